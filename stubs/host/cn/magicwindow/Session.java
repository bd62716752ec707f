/*
 * Stand-in for the analytics SDK's session: the library tells it that the process is about to end.
 * It only logs that.
 */
package cn.magicwindow;

import android.util.Log;

public class Session {

  public static void onKillProcess() {
    Log.i("Session", "onKillProcess");
  }
}
