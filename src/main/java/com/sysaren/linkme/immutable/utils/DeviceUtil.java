/*
 * Returns the device's ANDROID_ID as stored in the secure settings.
 */
package com.sysaren.linkme.immutable.utils;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtil {

  /**
   * The device's id (ANDROID_ID).
   */
  public static String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
}
