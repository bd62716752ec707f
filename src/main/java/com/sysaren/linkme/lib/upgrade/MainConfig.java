/*
 * Builds the endpoint URLs for the upgrade library. The host version query picks a test or
 * production base by isStg(), while the plugin and version-report calls reuse the inherited CMS
 * base URL.
 */
package com.sysaren.linkme.lib.upgrade;

import com.sysaren.linkme.immutable.PAWifiConfig;

class MainConfig extends PAWifiConfig {


  public static String getHostUpdateUrl() {
    String url = isStg() ?
        "https://test-wifi.upgrade.example:61443"
        :
        "https://wifi.upgrade.example";
    url += "/pawf-core/rest/V2/getVersion";
    return url;
  }

  public static String getPluginUpdateUrl() {
    return getCmsUrl() + "/cms/getAssembly";
  }

  public static String getReportAppVersionUrl() {
    return getCmsUrl() + "/cms/uploadApkUpdateInfo";
  }
}
