/*
 * Shared constants: a cache folder under external storage, fixed when the class loads, and two
 * Bundle keys for connection flags.
 */
package com.sysaren.linkme.lib.upgrade.trans;

import android.os.Environment;

public class Constance {

    public static final String BASE_CACHE = Environment.getExternalStorageDirectory()+"/LinkMeCache/";
    public static final String WIFI_CONNECT_INFO_ID = "wifi_connect_info_id";
    public static final String MOBILE_CONNECT_INFO_ID = "mobile_connect_info_id";

}
