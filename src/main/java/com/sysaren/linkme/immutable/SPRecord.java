/*
 * Reads and writes values in one private SharedPreferences file: the git SHA of the last accepted
 * version report, and a switch that defaults to false.
 */
package com.sysaren.linkme.immutable;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the app keeps in its SharedPreferences.
 */
public class SPRecord {
  private static final String NAME = "com.sysaren.linkme.app";
  private static final String GIT_SHA = "GIT_SHA_VALUE";
  private static final String MW_CACHE_SWITCH = "MW_CACHE_SWITCH";

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
  }

  /**
   * The git SHA of the last version report that the server took.
   */
  public static String getGitShaValue(Context context) {
    // null until a SHA has been saved.
    return preferences(context).getString(GIT_SHA, null);
  }

  public static void setGitShaValue(Context context, String gitSha) {
    // apply writes to disk in the background, but reads in this process see the new value at once.
    preferences(context).edit().putString(GIT_SHA, gitSha).apply();
  }

  /**
   * Whether the analytics session is told before the process ends.
   */
  public static boolean getMWCacheSwitch(Context context) {
    return preferences(context).getBoolean(MW_CACHE_SWITCH, false);
  }
}
