/*
 * Runs the upgrade library end to end in one Robolectric test against StubServer, fed from the
 * data folder, and prints each result. It first sets up the host, fake bundle files and Wi-Fi,
 * registers the APK info the device will read, and listens for the library's local upgrade
 * broadcast. Then it runs four stages in order, each waiting for its result before the next
 * starts. The stages are the automatic check with its dialog and download, the manual check with
 * its listener, the plug-in check, and two version reports. Waiting uses Host.await on the main
 * looper, and quiet waits for the server to go idle.
 */
package com.sysaren.linkme.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sysaren.linkme.immutable.SPRecord;
import com.sysaren.linkme.lib.upgrade.AppMainConstants;
import com.sysaren.linkme.lib.upgrade.IUpgradeContract;
import com.sysaren.linkme.lib.upgrade.R;
import com.sysaren.linkme.lib.upgrade.UpdateHostMgr;
import com.sysaren.linkme.lib.upgrade.UpgradeView;
import com.sysaren.linkme.lib.upgrade.trans.IUpLibTransContract;

import net.wequick.small.Small;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part: it sets up the host and the device, calls the library as the app does,
 * and prints what comes back, one line an event. Its inputs come from the data folder named by
 * -Dexample.data (the servers' versions and bundles, and host.json: the installed bundles, the
 * channel of the manual check and the version report).
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeExample {
  /**
   * Indexed by versionType + 1, so a versionType of -1 reads NONE and 2 reads MANUAL.
   */
  private static final String[] TYPES = {"NONE", "OPTION", "FORCE", "MANUAL"};
  /**
   * The receiver adds to this list on the main looper while await conditions read its size.
   */
  private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
  private Activity activity;
  private StubServer server;

  private static void say(String line) {
    System.out.println("[example] " + line);
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void run() throws Exception {
    // Falls back to example/data, relative to the working directory, when the property is not set.
    File data = new File(System.getProperty("example.data", "example/data"));
    JsonObject host = JsonParser.parseString(read(new File(data, "host.json"))).getAsJsonObject();
    Map<String, Integer> installed = new Gson().fromJson(host.get("installedBundles"),
        new TypeToken<Map<String, Integer>>() { }.getType());
    Application app = Host.start(installed);
    Map<String, File> files = new HashMap<>();
    // Each installed bundle's file gets a known text, so the plug-in stage can show whether the
    // file was replaced or deleted.
    for (String pkg : installed.keySet()) {
      files.put(pkg, Small.getBundle(pkg).getFile());
      Files.write(files.get(pkg).toPath(), (pkg + " version " + installed.get(pkg)).getBytes());
    }
    Host.network(app, "wifi");
    server = StubServer.start(data);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    JsonObject versions = JsonParser.parseString(read(new File(data, "versions.json")))
        .getAsJsonObject();
    for (String channel : versions.keySet()) {
      String name = versions.getAsJsonObject(channel).get("VersionName").getAsString();
      // stub.files must name the folder that holds app.apk. One path is registered for each
      // channel's version name, because the download path is built from that name.
      Host.readApk(app, new File(System.getProperty("stub.files"), "app.apk"),
          new File(app.getExternalFilesDir(null), "version/示例应用_" + name + ".apk").getPath());
    }
    say("installed: version 1.0.0 (code 1), channel official, bundles " + installed);

    // Local broadcasts are delivered on the main looper, so they arrive while await idles it.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        UpdateHostMgr.VersionNode node = (UpdateHostMgr.VersionNode)
            intent.getSerializableExtra(AppMainConstants.VERSION_NODE);
        String id = intent.getStringExtra(AppMainConstants.TRANS_NODE_ID);
        say("broadcast: version " + node.versionName + " (code " + node.versionCode + "), type "
            + TYPES[node.versionType + 1]
            + (id == null ? "" : ", APK downloaded and checked, transfer " + id));
        // A transfer id means the APK for this version has been downloaded. The dialog is then
        // opened with that transfer's node.
        if (id != null) {
          new UpgradeView(activity).show(node, IUpLibTransContract.Factory.getSingleInstance()
              .getITransMrg(activity).getTransNode(id));
        }
        broadcasts.add(intent);
      }
    }, new IntentFilter(UpdateHostMgr.BROADCAST_UPGRADE));

    IUpgradeContract contract = IUpgradeContract.Factory.getSingleInstance();
    say("-- automatic check on Wi-Fi");
    contract.checkAppUpgrade(app);
    // Two broadcasts are expected: the version found, then the downloaded APK. If both have not
    // arrived within 20 seconds, the dialog step below is skipped.
    Host.await(() -> broadcasts.size() == 2);
    // The library saves its answer in version/.version. read throws if the file is not there.
    say("saved answer: " + read(new File(app.getExternalFilesDir(null), "version/.version")));
    if (broadcasts.size() == 2) {
      update(ShadowAlertDialog.getLatestAlertDialog());
    }

    String channel = host.get("manualChannel").getAsString();
    say("-- manual check, channel " + channel);
    AtomicReference<UpdateHostMgr.VersionNode> found = new AtomicReference<>();
    // The listener stores the node once the check ends, and await polls until it is set.
    contract.checkAppUpgradeManual(activity, (node, trans) -> found.set(node), channel);
    Host.await(() -> found.get() != null);
    UpdateHostMgr.VersionNode node = found.get();
    say("listener: " + (node.success ? "version " + node.versionName + " (code "
        + node.versionCode + "), type " + TYPES[node.versionType + 1] : "no answer"));
    // The dialog opens only for a successful answer that offers an upgrade, and here it opens
    // without a transfer node.
    if (node.success && node.versionType != UpdateHostMgr.VersionNode.TYPE_NONE) {
      new UpgradeView(activity).show(node, null);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      update(dialog);
      // Clicked after the update attempt. The printed showing state tells whether the close button
      // dismissed the dialog.
      dialog.findViewById(R.id.close_button).performClick();
      say("dialog closed; showing: " + dialog.isShowing());
    }

    say("-- plug-in check");
    contract.checkPluginUpgrade(app);
    // The plug-in check gives no callback, so its end is taken to be one second without requests.
    quiet();
    // Prints the V2 request's form when that request was made, and otherwise the older path's
    // form.
    StubServer.Received assembly = server.last("/cms/getAssemblyV2");
    say("asked " + (assembly != null ? "getAssemblyV2" : "getAssembly") + ", signature "
        + (assembly != null ? assembly : server.last("/cms/getAssembly")).form.get("signature"));
    for (StubServer.Received r : server.received) {
      if (r.path.startsWith("/files/lib")) {
        say("bundle downloaded: " + r.path.substring("/files/".length()));
      }
    }
    // A missing file means the library deleted the bundle. Otherwise its text shows whether it
    // still holds what was written at start.
    for (String pkg : installed.keySet()) {
      File file = files.get(pkg);
      say("bundle " + pkg + ": " + (!file.exists() ? "deleted" : "now \"" + read(file).trim()
          + "\""));
    }

    JsonObject report = host.getAsJsonObject("report");
    String sha = report.get("gitSha").getAsString();
    // The same report runs twice with the same SHA, so the second run shows whether the saved SHA
    // stops a repeat.
    for (int i = 0; i < 2; i++) {
      say("-- version report, git SHA " + sha);
      int requests = server.received.size();
      contract.reportAppVersion(app, report.get("branchName").getAsString(),
          report.get("versionName").getAsString(), report.get("versionCode").getAsInt(), sha);
      quiet();
      // A request counts as sent only if the server's received list grew during this round.
      StubServer.Received sent = server.received.size() > requests ? server.last(
          "/cms/uploadApkUpdateInfo") : null;
      say(sent == null ? "nothing sent" : "sent " + sent.form + "; saved SHA now "
          + SPRecord.getGitShaValue(app));
    }
  }

  /** Presses the dialog's update button, and follows it to the installer or a failure. */
  private void update(AlertDialog dialog) throws Exception {
    TextView button = dialog.findViewById(R.id.force_update_button);
    TextView size = dialog.findViewById(R.id.update_filesize_textview);
    ProgressBar progress = dialog.findViewById(R.id.update_progressbar);
    say("dialog: " + ((TextView) dialog.findViewById(R.id.update_message)).getText()
        .toString().replace("\n", " / ") + " [" + button.getText() + "]");
    button.performClick();
    // Holds the last printed progress, so a new line is printed only when the percent or the size
    // text changes.
    AtomicReference<String> shown = new AtomicReference<>("");
    Host.await(() -> {
      String now = progress.getProgress() + "% " + size.getText();
      if (!now.equals(shown.getAndSet(now))) {
        say("progress: " + now);
      }
      // The wait ends on either of the two button labels the dialog moves to once the download has
      // ended, toward the installer or a failure.
      return "安装更新".equals(button.getText().toString())
          || "重新下载".equals(button.getText().toString());
    });
    // The installer intent, if the dialog started one; null when none was started.
    Intent install = shadowOf(activity).getNextStartedActivity();
    say("dialog: [" + button.getText() + "] " + size.getText() + (install == null ? ""
        : "; installer: " + install.getAction() + " " + install.getData() + " "
        + install.getType()));
  }

  /** Waits until the servers have taken no request for a second. */
  private void quiet() throws Exception {
    // Arrays so that the lambda can update them. seen starts at -1, so the first round always
    // records the current count and time.
    int[] seen = {-1};
    long[] since = {0};
    Host.await(() -> {
      if (server.received.size() != seen[0]) {
        seen[0] = server.received.size();
        since[0] = System.currentTimeMillis();
      }
      // True once the count has stayed the same for over 1000 ms. await still gives up after 20
      // seconds.
      return System.currentTimeMillis() - since[0] > 1000;
    });
  }
}
