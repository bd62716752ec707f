/*
 * Forwards debug, info, warning and error messages to android.util.Log. A warning takes only a
 * throwable; an error takes a message and a throwable.
 */
package com.sysaren.linkme.immutable.log;

import android.util.Log;

/**
 * The app's log, written to Android's log under one tag.
 */
public class Lg {
  private static final String TAG = "LinkMe";

  public static void d(String msg) {
    Log.d(TAG, msg);
  }

  public static void i(String msg) {
    Log.i(TAG, msg);
  }

  public static void w(Throwable tr) {
    Log.w(TAG, tr);
  }

  public static void e(String msg, Throwable tr) {
    Log.e(TAG, msg, tr);
  }
}
