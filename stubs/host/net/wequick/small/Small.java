/*
 * Stand-in for the Small plug-in framework, the host that loads this library as one of its bundles.
 * It is not the framework: it only keeps, for the life of the process, what the host hands it at
 * start (its context and its installed bundles) and what the library changes, with the members the
 * library calls.
 */
package net.wequick.small;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class Small {
  private static Context context;
  private static final Map<String, Integer> versions = new HashMap<>();
  private static final Map<String, Bundle> bundles = new HashMap<>();
  private static JSONObject manifest;

  /**
   * The host's start: its context, and its installed bundles (package to version), each in the
   * file lib[pkg].so of bundlesDir.
   */
  public static synchronized void setUp(Context context, File bundlesDir,
                                        Map<String, Integer> installed) {
    Small.context = context;
    versions.clear();
    versions.putAll(installed);
    bundles.clear();
    for (String pkg : installed.keySet()) {
      bundles.put(pkg, new Bundle(bundlesDir, pkg));
    }
  }

  public static Context getContext() {
    return context;
  }

  public static synchronized Map<String, Integer> getBundleVersions() {
    return new HashMap<>(versions);
  }

  public static synchronized boolean updateManifest(JSONObject manifest, boolean force) {
    Small.manifest = manifest;
    return true;
  }

  public static synchronized JSONObject getManifest() {
    return manifest;
  }

  public static synchronized Bundle getBundle(String pkg) {
    return bundles.get(pkg);
  }

  /**
   * The bundle is gone: its file is deleted.
   */
  public static synchronized void setBundleDelete(String pkg) {
    Bundle bundle = bundles.remove(pkg);
    if (bundle != null) {
      bundle.getFile().delete();
    }
  }

  public static synchronized void rmBundleVersions(String pkg) {
    versions.remove(pkg);
  }
}
