/*
 * Gives the build branch and the host version, each read as a string from the app's manifest
 * meta-data through AppUtil.getMetaData, so each is null when the key is missing.
 */
package com.sysaren.linkme.immutable.utils;

import android.content.Context;

/**
 * What the app's build wrote into its manifest's meta-data.
 */
public class CiUtil {

  /**
   * The branch the app was built from (BRANCH_NAME).
   */
  public static String getBranchName(Context context) {
    return AppUtil.getMetaData(context, "BRANCH_NAME");
  }

  /**
   * The version of the host the plug-ins are built for (HOST_VERSION), or null when the app has
   * none.
   */
  public static String getHostVersion(Context context) {
    return AppUtil.getMetaData(context, "HOST_VERSION");
  }
}
