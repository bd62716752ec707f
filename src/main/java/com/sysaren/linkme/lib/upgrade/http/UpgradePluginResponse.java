/*
 * Serializable response with a code, a message and a data block that holds a list of bundles and a
 * manifest string.
 */
package com.sysaren.linkme.lib.upgrade.http;

import java.io.Serializable;
import java.util.List;

public class UpgradePluginResponse implements Serializable {

    /**
     * One bundle entry; each field, size included, is kept as a string.
     */
    public static class ServerBundle implements Serializable {
        public String filesize;
        public String pkg;
        public String version;
        public String url;
        public String md5;
    }

    public static class DataEntity implements Serializable {
        public List<ServerBundle> bundles;
        public String manifest;
    }

    public String code;
    public DataEntity data;
    public String msg;

}
