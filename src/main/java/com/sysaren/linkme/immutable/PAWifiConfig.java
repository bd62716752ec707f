/*
 * Chooses the CMS base URL from the environment that Environment.init stored. The check ignores
 * case, and before init it picks the production server.
 */
package com.sysaren.linkme.immutable;

/**
 * The app's server settings. The test servers (stg) are used only when the host set up the "stg"
 * environment; otherwise the production ones (prd).
 */
public class PAWifiConfig {

  public static boolean isStg() {
    return "stg".equalsIgnoreCase(Environment.env);
  }

  public static String getCmsUrl() {
    return isStg() ?
        "https://test-cms.upgrade.example:61443"
        :
        "https://cms.upgrade.example";
  }
}
