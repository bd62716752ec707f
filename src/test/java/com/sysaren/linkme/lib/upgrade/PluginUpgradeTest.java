/*
 * Tests checkPluginUpgrade. The host starts with some bundles at version 1, each bundle file
 * overwritten with "old <pkg>". StubServer answers getAssembly or getAssemblyV2 from the
 * bundles.json and manifest.json in src/test/data. The tests then check the bundle files, the
 * download folder, the manifest and version map held by Small, and the form the request carried.
 */
package com.sysaren.linkme.lib.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.sysaren.linkme.example.Host;
import com.sysaren.linkme.lib.upgrade.secure.IUpLibSignContract;

import net.wequick.small.Small;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PluginUpgradeTest {
  private static final File DATA = new File("src/test/data");

  /**
   * Every package is installed at version 1. Its file is written after Host.start, with text that
   * can't be mistaken for the served bytes.
   */
  private Application start(String... pkgs) throws Exception {
    Map<String, Integer> installed = new HashMap<>();
    for (String pkg : pkgs) {
      installed.put(pkg, 1);
    }
    Application app = Host.start(installed);
    for (String pkg : pkgs) {
      Files.write(Small.getBundle(pkg).getFile().toPath(), ("old " + pkg).getBytes());
    }
    return app;
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()));
  }

  @Test
  public void changedBundlesAreDownloadedCheckedAndUpgradedAndUnlistedOnesDeleted()
      throws Exception {
    Application app = start("a", "b", "c");
    StubServer server = StubServer.start(DATA);
    File a = Small.getBundle("a").getFile();
    File c = Small.getBundle("c").getFile();
    IUpgradeContract.Factory.getSingleInstance().checkPluginUpgrade(app);

    File newA = new File(DATA, "files/liba.so");
    // The wait is on the length only; the content comparison on the next line confirms that the
    // served bytes replaced the old ones.
    assertTrue(Host.await(() -> a.length() == newA.length()));
    assertEquals(read(newA), read(a));
    // V2 is asked while the HOST_VERSION metadata is present. The second test removes that
    // metadata and expects getAssembly instead.
    Map<String, String> form = server.last("/cms/getAssemblyV2").form;
    assertEquals("1.0.0", form.get("apkVersion"));
    assertEquals("master", form.get("branchName"));
    assertEquals("1.0.0", form.get("hostVersion"));
    // The signature is expected to cover apkVersion and branchName, in that order, signed with the
    // UPDATE_PLUGIN key.
    assertEquals(IUpLibSignContract.Factory.getSingleInstance()
            .getSignature(IUpLibSignContract.SingleKeyType.UPDATE_PLUGIN, "1.0.0", "master"),
        form.get("signature"));
    assertEquals(new JSONObject(read(new File(DATA, "manifest.json"))).toString(),
        Small.getManifest().toString());
    // Bundle b still holds its marker text, so it was not upgraded.
    assertEquals("old b", read(Small.getBundle("b").getFile()));
    // Bundle c was installed but is expected to be absent from the answer, so its file and its
    // version entry are both removed, which leaves a and b.
    assertFalse(c.exists());
    assertEquals(2, Small.getBundleVersions().size());
    assertFalse(Small.getBundleVersions().containsKey("c"));
  }

  @Test
  public void withoutHostVersionAskGetAssemblyAndANewBundleIsOnlyDownloaded() throws Exception {
    Application app = start("b");
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData.remove("HOST_VERSION");
    StubServer server = StubServer.start(DATA);
    IUpgradeContract.Factory.getSingleInstance().checkPluginUpgrade(app);

    // Here a is not installed, so its file is expected only to be downloaded into small_download,
    // not turned into a bundle.
    File downloaded = new File(app.getFilesDir(), "small_download/liba.so");
    assertTrue(Host.await(() -> downloaded.length() == new File(DATA, "files/liba.so").length()));
    assertTrue(server.last("/cms/getAssembly") != null);
    // The sleep gives any late install the time to happen before the check that a is still not a
    // bundle.
    Thread.sleep(300);
    assertEquals(null, Small.getBundle("a"));
    assertEquals("old b", read(Small.getBundle("b").getFile()));
  }
}
