/*
 * Reads the app's own version name and manifest meta-data through the package manager. A failed
 * lookup is logged and turns into null instead of an exception.
 */
package com.sysaren.linkme.immutable.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sysaren.linkme.immutable.log.Lg;

public class AppUtil {

  /**
   * The channel the app was built for: the meta-data CHANNEL of its manifest.
   */
  public static String getChannelName(Context context) {
    return getMetaData(context, "CHANNEL");
  }

  /**
   * The installed version name, or null when it can't be read.
   */
  public static String getVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Lg.w(e);
    }
    return null;
  }

  /**
   * Package-private so that CiUtil can share it. It returns null when the package is not found,
   * when the app has no meta-data, or when the key is absent.
   */
  static String getMetaData(Context context, String name) {
    try {
      Bundle metaData = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      // The meta-data bundle is null when the manifest declares none.
      return metaData == null ? null : metaData.getString(name);
    } catch (PackageManager.NameNotFoundException e) {
      Lg.w(e);
    }
    return null;
  }
}
