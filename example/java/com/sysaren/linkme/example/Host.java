/*
 * Test helpers that set up the host app and the device under Robolectric, before the library runs
 * and while it runs. start fills in the shadow package info and meta-data that AppUtil and CiUtil
 * read, sets the device id and storage state, then sets up Small and initializes Environment and
 * the upgrade contract, in that order. network, readApk and await change or drive the shadowed
 * system services afterwards. All of them act through Robolectric shadows, so they work only
 * inside a Robolectric test.
 */
package com.sysaren.linkme.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.sysaren.linkme.immutable.Environment;
import com.sysaren.linkme.lib.upgrade.IUpgradeContract;

import net.wequick.small.Small;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host app's and the device's part, played on Robolectric: what the app and the device give
 * the library before it runs.
 */
public final class Host {
  /** The key that signs the installed app and the APKs the servers give. */
  public static final Signature SIGNATURE = new Signature("0a1b2c3d4e5f");

  /** The app's one Application: the library's singletons keep the first context they get. */
  private static Application app;

  private Host() {
  }

  /**
   * The app as installed (version 1.0.0, code 1, channel and branch in its meta-data), the
   * device (its id, mounted storage), Small with the installed bundles, and the library's init.
   */
  public static Application start(Map<String, Integer> bundles) {
    // Kept across calls, so this class and the library's singletons see the same Application.
    if (app == null) {
      app = RuntimeEnvironment.getApplication();
    }
    // This is the mutable info that the shadow PackageManager hands back. The fields set below
    // become what getPackageInfo and getApplicationInfo return to the library.
    PackageInfo info = shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName());
    info.versionCode = 1;
    info.versionName = "1.0.0";
    info.signatures = new Signature[] {SIGNATURE};
    Bundle metaData = new Bundle();
    metaData.putString("CHANNEL", "official");
    metaData.putString("BRANCH_NAME", "master");
    metaData.putString("HOST_VERSION", "1.0.0");
    // AppUtil.getChannelName reads CHANNEL; CiUtil reads BRANCH_NAME and HOST_VERSION.
    info.applicationInfo.metaData = metaData;
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    // Order matters. Environment.init reads the channel and version set above, so the package info
    // has to be filled first, and the contract's init comes last.
    Small.setUp(app, new File(app.getFilesDir(), "bundles"), bundles);
    Environment.init(app, "stg", "linkme");
    IUpgradeContract.Factory.getSingleInstance().init(app, "stg");
    return app;
  }

  /** The network: "wifi", "mobile" or none (null). */
  public static void network(Context context, String type) {
    network(context, type, true);
  }

  /** The same, on a device with or without a mobile radio: without one, there is no mobile info. */
  public static void network(Context context, String type, boolean mobileRadio) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Both infos are built on every call, and only the one named by type is CONNECTED. "wifi"
    // gives wifi CONNECTED and mobile DISCONNECTED; null gives both DISCONNECTED.
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0,
        true, "wifi".equals(type) ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    NetworkInfo mobile = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0,
        true, "mobile".equals(type) ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    // Cleared first so that a null type leaves no active network.
    shadowOf(cm).setActiveNetworkInfo(null);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileRadio ? mobile : null);
    if (type != null) {
      shadowOf(cm).setActiveNetworkInfo("wifi".equals(type) ? wifi : mobile);
    }
    // Receivers registered for connectivity changes learn from this broadcast that the state above
    // is new.
    context.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /**
   * What the device will read from the APK when it is downloaded to path: its package and version
   * from the file, and the key that signed it (which Robolectric can't read).
   */
  public static void readApk(Context context, File apk, String path) {
    PackageManager pm = context.getPackageManager();
    // When the file can't be parsed the info is null, and nothing is registered for path.
    PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
    if (info != null) {
      info.signatures = new Signature[] {SIGNATURE};
      // Registered under the download path, not the source file's path, so a later lookup of the
      // downloaded file finds this info with the app's signature.
      shadowOf(pm).setPackageArchiveInfo(path, info);
    }
  }

  /** Runs the main looper until the condition holds; false after 20 seconds. */
  public static boolean await(BooleanSupplier condition) throws InterruptedException {
    // Each round runs the tasks posted to the main looper and then checks the condition. Between
    // rounds it sleeps 20 ms so that background threads can progress.
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
