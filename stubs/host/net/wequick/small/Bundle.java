/*
 * Stand-in for a bundle of the Small plug-in framework (see Small): its file, and the patch file
 * that a downloaded upgrade is written to.
 */
package net.wequick.small;

import java.io.File;

public class Bundle {
  private final File file;
  private final File patchFile;

  Bundle(File dir, String pkg) {
    String name = "lib" + pkg.replaceAll("\\.", "_") + ".so";
    file = new File(dir, name);
    patchFile = new File(new File(dir, "patch"), name);
    patchFile.getParentFile().mkdirs();
  }

  public File getFile() {
    return file;
  }

  public File getPatchFile() {
    return patchFile;
  }

  /**
   * The downloaded patch takes the bundle's place.
   */
  public void upgrade() {
    file.delete();
    patchFile.renameTo(file);
  }
}
