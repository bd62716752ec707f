/*
 * Stand-in for the Small plug-in framework's file helper (see net.wequick.small.Small).
 */
package net.wequick.small.util;

import net.wequick.small.Small;

import java.io.File;

public class FileUtils {

  /**
   * Where a bundle new to the device is downloaded.
   */
  public static File getDownloadBundlePath() {
    File dir = new File(Small.getContext().getFilesDir(), "small_download");
    dir.mkdirs();
    return dir;
  }
}
