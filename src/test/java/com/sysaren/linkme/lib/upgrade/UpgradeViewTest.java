/*
 * Tests UpgradeView, the dialog shown after a manual check. The update button downloads the APK
 * and flips to the progress page, and once the download is done it opens the system installer. A
 * failed download offers a retry. Closing the dialog ends manual mode. The show helper takes the
 * same route as the host would: a manual check, a wait for the node, then the view, and it returns
 * the latest AlertDialog that Robolectric recorded.
 */
package com.sysaren.linkme.lib.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sysaren.linkme.example.Host;
import com.sysaren.linkme.lib.upgrade.trans.UpTransNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeViewTest {
  private Activity activity;
  private StubServer server;

  @Before
  public void setUp() throws Exception {
    Host.start(Collections.<String, Integer>emptyMap());
    server = StubServer.start(new File("src/test/data"));
    // A real started activity is needed: the dialog is built on it, and shadowOf(activity) records
    // the installer intent.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** The host's way to a dialog: a manual check for the channel, then the view. */
  private AlertDialog show(String channel) throws Exception {
    // An AtomicReference is used because the listener may set the node on another thread than the
    // one that waits for it.
    AtomicReference<UpdateHostMgr.VersionNode> found = new AtomicReference<>();
    IUpgradeContract.Factory.getSingleInstance().checkAppUpgradeManual(activity,
        (UpdateHostMgr.VersionNode node, UpTransNode trans) -> found.set(node), channel);
    assertTrue(Host.await(() -> found.get() != null));
    new UpgradeView(activity).show(found.get(), null);
    // This picks up the dialog just shown. If no dialog was shown, the result is null and text()
    // fails.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * It throws ClassCastException if the view with that id is not a TextView, and
   * NullPointerException if the dialog has no such view.
   */
  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void updateDownloadsChecksAndOpensTheInstaller() throws Exception {
    // The APK is placed at the path for 2.0.0 before the check, as in AppUpgradeTest.
    Host.readApk(activity, new File(System.getProperty("stub.files"), "app.apk"),
        new File(activity.getExternalFilesDir(null), "version/示例应用_2.0.0.apk").getPath());
    AlertDialog dialog = show("official");
    assertTrue(dialog.isShowing());
    // The tabs and newlines are part of the expected text: the version comes after two tabs, then
    // a blank line, a heading, and two log lines that each start with a tab.
    assertEquals("发现新版本\t\t2.0.0\n\n更新日志\n\t新的首页\n\t修复闪退",
        text(dialog, R.id.update_message));

    dialog.findViewById(R.id.force_update_button).performClick();
    // Child 1 of the flipper is the download page. The failed download in the next test returns
    // the flipper to child 0.
    assertEquals(1, ((ViewFlipper) dialog.findViewById(R.id.flipper)).getDisplayedChild());
    // The change of the button label is the sign that the download finished, and the progress bar
    // must then read 100.
    assertTrue(Host.await(() -> "安装更新".equals(text(dialog, R.id.force_update_button))));
    assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.update_progressbar)).getProgress());
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue(install.getData().toString(), install.getData().toString()
        .startsWith("content://com.sysaren.linkme.lib.upgrade.fileprovider/"));

    // closing ends the manual mode: automatic checks run again
    dialog.findViewById(R.id.close_button).performClick();
    assertFalse(dialog.isShowing());
    // After the dialog is closed, an automatic check must reach the server again, which it would
    // not do in manual mode.
    int requests = server.received.size();
    IUpgradeContract.Factory.getSingleInstance().checkAppUpgrade(activity);
    assertTrue(Host.await(() -> server.received.size() > requests));
  }

  @Test
  public void aDownloadTheServerCannotGiveOffersToRetry() throws Exception {
    // A download that fails is expected to bring back child 0, show the failure in the size field
    // and relabel the button so the download can be started again.
    AlertDialog dialog = show("broken");
    dialog.findViewById(R.id.force_update_button).performClick();
    assertTrue(Host.await(() -> "重新下载".equals(text(dialog, R.id.force_update_button))));
    assertEquals("下载失败", text(dialog, R.id.update_filesize_textview));
    assertEquals(0, ((ViewFlipper) dialog.findViewById(R.id.flipper)).getDisplayedChild());
  }
}
