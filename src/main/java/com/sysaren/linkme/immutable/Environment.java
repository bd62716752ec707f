/*
 * Keeps the environment name, product, channel and version name as static values, set once by init
 * and read by the getters and by PAWifiConfig. Before init, every getter except getDeviceType
 * returns null.
 */
package com.sysaren.linkme.immutable;

import android.content.Context;

import com.sysaren.linkme.immutable.utils.AppUtil;

/**
 * The app's environment, sent as the headers of the upgrade requests. The host hands it in once
 * at start; the channel and version are read from the app itself.
 */
public class Environment {
  /**
   * Package-private so that PAWifiConfig can choose the servers from it.
   */
  static String env;
  private static String product;
  private static String channel;
  private static String versionName;

  /**
   * @param env     "stg" for the test servers, "prd" for the production ones
   * @param product the product name the servers know the app by
   */
  public static void init(Context context, String env, String product) {
    Environment.env = env;
    Environment.product = product;
    // Read from the package manager only at init, so later changes to the app's info are not
    // picked up.
    channel = AppUtil.getChannelName(context);
    versionName = AppUtil.getVersionName(context);
  }

  public static String getProduct() {
    return product;
  }

  public static String getChannel() {
    return channel;
  }

  public static String getDeviceType() {
    return "ANDROID";
  }

  public static String getVersionName() {
    return versionName;
  }
}
