/*
 * Checks reportAppVersion. A report with a git SHA not seen before is posted to
 * uploadApkUpdateInfo as a signed form, and the SHA is stored in SPRecord only when the CMS
 * accepts it.
 */
package com.sysaren.linkme.lib.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sysaren.linkme.example.Host;
import com.sysaren.linkme.immutable.SPRecord;
import com.sysaren.linkme.lib.upgrade.secure.IUpLibSignContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
  private static final String REPORT = "/cms/uploadApkUpdateInfo";

  @Test
  public void aNewShaIsReportedSignedAndSavedOnlyWhenTaken() throws Exception {
    Application app = Host.start(Collections.<String, Integer>emptyMap());
    StubServer server = StubServer.start(new File("src/test/data"));
    IUpgradeContract contract = IUpgradeContract.Factory.getSingleInstance();

    contract.reportAppVersion(app, "master", "1.0.0", 1, "sha-1");
    // The stored SHA shows that the report was accepted, so waiting for it also waits for the
    // request.
    assertTrue(Host.await(() -> "sha-1".equals(SPRecord.getGitShaValue(app))));
    Map<String, String> form = server.last(REPORT).form;
    assertEquals("device-1", form.get("deviceId"));
    assertEquals("master", form.get("jobName"));
    assertEquals("1", form.get("versionCode"));
    // The nonce is expected to be 8 characters long. The stimestamp and the nonce are read back
    // from the form because they differ on every call.
    assertEquals(8, form.get("nonce").length());
    // The signature covers deviceId, jobName, version, versionCode, gitSha, stimestamp and nonce,
    // in this order, with the UPDATE_PLUGIN key.
    assertEquals(IUpLibSignContract.Factory.getSingleInstance().getSignature(
        IUpLibSignContract.SingleKeyType.UPDATE_PLUGIN, "device-1", "master", "1.0.0", "1",
        "sha-1", form.get("stimestamp"), form.get("nonce")), form.get("signature"));

    // the same SHA again: nothing is sent
    contract.reportAppVersion(app, "master", "1.0.0", 1, "sha-1");
    // a report the CMS refuses (no job name): nothing is saved
    contract.reportAppVersion(app, "", "1.0.1", 2, "sha-2");
    // There are two requests in all, the first report and the sha-2 report, because the repeated
    // sha-1 sent nothing. StubServer answers code 400 to the report with an empty jobName.
    assertTrue(Host.await(() -> server.received.size() == 2));
    assertEquals("sha-2", server.last(REPORT).form.get("gitSha"));
    Thread.sleep(300);
    // After that refusal, sha-1 must still be the stored value.
    assertEquals("sha-1", SPRecord.getGitShaValue(app));
  }
}
