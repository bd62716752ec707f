/*
 * Runs the library's automatic app-upgrade check against StubServer and watches its local upgrade
 * broadcasts to see what it reports, what it saves and when it downloads. setUp starts the host
 * with no bundles, points StubServer at src/test/data, hands Host.readApk the path of the 2.0.0
 * APK and registers the receiver. tearDown unregisters the receiver. The receiver fills
 * broadcasts, and node and downloads read that list and StubServer.received back. The tests change
 * the network with Host.network and then wait with Host.await or sleep before they count requests.
 */
package com.sysaren.linkme.lib.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sysaren.linkme.example.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StubServer;

/**
 * The transfer manager registers its Wi-Fi receiver once per process, and Robolectric drops
 * receivers after each test: the test that needs it runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppUpgradeTest {
  /**
   * The APK comes from the folder named by the stub.files property, which is also where StubServer
   * looks for a /files/ request it can't find in its data folder. The first test can therefore
   * compare the served bytes with the saved file.
   */
  private static final File APK = new File(System.getProperty("stub.files"), "app.apk");
  /**
   * The list is copy-on-write because the receiver adds to it while the test thread reads its size
   * and its items.
   */
  private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };
  private Application app;
  private StubServer server;
  private File versionDir;

  @Before
  public void setUp() throws Exception {
    app = Host.start(Collections.<String, Integer>emptyMap());
    server = StubServer.start(new File("src/test/data"));
    versionDir = new File(app.getExternalFilesDir(null), "version");
    // The path given here is the same file that the first test later compares, byte for byte, with
    // APK.
    Host.readApk(app, APK, new File(versionDir, "示例应用_2.0.0.apk").getPath());
    // Only intents with the BROADCAST_UPGRADE action reach the list, in the order they are sent.
    LocalBroadcastManager.getInstance(app)
        .registerReceiver(receiver, new IntentFilter(UpdateHostMgr.BROADCAST_UPGRADE));
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /**
   * Reads the VersionNode carried by the i-th broadcast. It throws IndexOutOfBoundsException if
   * fewer broadcasts have arrived, and it gives null if that intent has no such extra.
   */
  private UpdateHostMgr.VersionNode node(int i) {
    return (UpdateHostMgr.VersionNode) broadcasts.get(i)
        .getSerializableExtra(AppMainConstants.VERSION_NODE);
  }

  /**
   * Counts the requests for /files/app.apk that StubServer has taken since setUp cleared its list,
   * so a download that is started again counts twice.
   */
  private int downloads() {
    int n = 0;
    for (StubServer.Received r : server.received) {
      n += r.path.equals("/files/app.apk") ? 1 : 0;
    }
    return n;
  }

  @Test
  public void autoCheckOnWifiBroadcastsSavesAndDownloadsAtOnce() throws Exception {
    Host.network(app, "wifi");
    IUpgradeContract.Factory.getSingleInstance().checkAppUpgrade(app);

    // On Wi-Fi, one check is expected to give two broadcasts: first the version found, then the
    // download it started.
    assertTrue(Host.await(() -> broadcasts.size() == 2));
    // StubServer answers 400 unless all four of these headers are present and non-empty. The
    // channel is official because the automatic check names none.
    StubServer.Received request = server.last("/pawf-core/rest/V2/getVersion");
    assertEquals("official", request.headers.getFirst("channel"));
    assertEquals("ANDROID", request.headers.getFirst("deviceType"));
    assertEquals("linkme", request.headers.getFirst("product"));
    assertEquals("1.0.0", request.headers.getFirst("version"));

    UpdateHostMgr.VersionNode found = node(0);
    assertEquals("2.0.0", found.versionName);
    assertEquals(2, found.versionCode);
    // An automatic check of the official channel is expected to be TYPE_OPTION. A manual check of
    // beta gives TYPE_MANUAL instead (see ManualCheckTest).
    assertEquals(UpdateHostMgr.VersionNode.TYPE_OPTION, found.versionType);
    // The first broadcast has no TRANS_NODE_ID and the second has one, which tells the version
    // report apart from the report of the queued download.
    assertNull(broadcasts.get(0).getStringExtra(AppMainConstants.TRANS_NODE_ID));
    assertTrue(broadcasts.get(1).getStringExtra(AppMainConstants.TRANS_NODE_ID) != null);
    // The answer is expected to be saved to .version. The offline check in the next test works
    // from such a saved answer.
    assertTrue(new String(Files.readAllBytes(new File(versionDir, ".version").toPath()), "utf-8")
        .contains("\"VersionName\":\"2.0.0\""));
    assertArrayEquals(Files.readAllBytes(APK.toPath()),
        Files.readAllBytes(new File(versionDir, "示例应用_2.0.0.apk").toPath()));
  }

  @Test
  public void autoCheckOffWifiAndOfflineWaitForWifi() throws Exception {
    Host.network(app, "mobile");
    IUpgradeContract.Factory.getSingleInstance().checkAppUpgrade(app);
    // On a mobile network the result is still broadcast, but after 300 ms no APK request has
    // reached the server, because the download waits for Wi-Fi.
    assertTrue(Host.await(() -> broadcasts.size() == 1));
    Thread.sleep(300);
    assertEquals(0, downloads());

    // offline, the saved answer still needs an upgrade: the download is queued again
    Host.network(app, null);
    IUpgradeContract.Factory.getSingleInstance().checkAppUpgrade(app);
    // The switch to Wi-Fi is what releases the queued download, so the second broadcast can only
    // come after this line.
    Host.network(app, "wifi");
    assertTrue(Host.await(() -> broadcasts.size() == 2));
    // The count is exactly 1: the check made on the mobile network did not start a download of its
    // own.
    assertEquals(1, downloads());
    assertTrue(broadcasts.get(1).getStringExtra(AppMainConstants.TRANS_NODE_ID) != null);

    // once the installed version has caught up, nothing is queued
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .versionCode = 2;
    // This repeats the offline, then Wi-Fi sequence. The installed versionCode is now 2, the same
    // as the saved 2.0.0 answer's versionCode, so no download is expected.
    Host.network(app, null);
    IUpgradeContract.Factory.getSingleInstance().checkAppUpgrade(app);
    Host.network(app, "wifi");
    Thread.sleep(500);
    // The sleep lets background work finish and idle() runs anything posted to the main looper, so
    // a late download would still show up in the count below.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, downloads());
  }
}
