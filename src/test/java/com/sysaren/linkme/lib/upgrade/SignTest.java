/*
 * Checks IUpLibSignContract.getSignature. It throws before Host.start, and after it gives
 * lowercase hex digests that depend on the key type, the digest type and every value.
 */
package com.sysaren.linkme.lib.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysaren.linkme.example.Host;
import com.sysaren.linkme.lib.upgrade.secure.IUpLibSignContract;
import com.sysaren.linkme.lib.upgrade.secure.IUpLibSignContract.SingleKeyType;
import com.sysaren.linkme.lib.upgrade.secure.IUpLibSignContract.SingleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignTest {

  @Test
  public void signsOnlyAfterInit() {
    IUpLibSignContract sign = IUpLibSignContract.Factory.getSingleInstance();
    try {
      // Any RuntimeException passes. The AssertionError thrown by fail is an Error, so this catch
      // doesn't hide it.
      sign.getSignature(SingleKeyType.UPDATE_PLUGIN, "1.0.0");
      fail("signed before init");
    } catch (RuntimeException expected) {
    }
    Host.start(Collections.<String, Integer>emptyMap());

    String sha1 = sign.getSignature(SingleKeyType.UPDATE_PLUGIN, "1.0.0", "master");
    // 40 hex digits means the default digest is expected to be SHA-1, and the next line confirms
    // this by naming SHA1. SHA256 gives 64 hex digits.
    assertTrue(sha1, sha1.matches("[0-9a-f]{40}"));
    assertEquals(sha1, sign.getSignature(SingleKeyType.UPDATE_PLUGIN, SingleType.SHA1, "1.0.0", "master"));
    assertTrue(sign.getSignature(SingleKeyType.UPDATE_PLUGIN, SingleType.SHA256, "1.0.0", "master")
        .matches("[0-9a-f]{64}"));
    // Changing one value or the key type must change the signature.
    assertNotEquals(sha1, sign.getSignature(SingleKeyType.UPDATE_PLUGIN, "1.0.1", "master"));
    assertNotEquals(sha1, sign.getSignature(SingleKeyType.APP, "1.0.0", "master"));
    // A null value gives null instead of a signature.
    assertNull(sign.getSignature(SingleKeyType.UPDATE_PLUGIN, "1.0.0", null));
  }
}
