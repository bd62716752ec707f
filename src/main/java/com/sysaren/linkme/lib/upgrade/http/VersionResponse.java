/*
 * Serializable response to a version query. Gson annotations map capitalised JSON keys onto the
 * channel's version code, name, address and log, and onto each upgrade entry.
 */
package com.sysaren.linkme.lib.upgrade.http;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class VersionResponse implements Serializable {

    public String code;
    public String msg;
    public Data data;
    /**
     * Has no annotation, so Gson matches it to a key with this exact name.
     */
    public String jsonToSave;

    public class Data implements Serializable {
        public ChannelInfo channelInfo;

        public class ChannelInfo implements Serializable {
            @SerializedName("VersionCode")
            public int versionCode;
            @SerializedName("VersionName")
            public String versionName;
            @SerializedName("VersionAddress")
            public String versionAddress;
            @SerializedName("VersionLog")
            public String versionLog;

            /**
             * Has no annotation, so Gson reads it from the key upgradeList.
             */
            public ArrayList<Element> upgradeList;

            /**
             * Pairs an integer upgrade type with a version code, read from UpgradeType and
             * VersionCode.
             */
            public class Element implements Serializable {
                @SerializedName("UpgradeType")
                public int upgradeType;
                @SerializedName("VersionCode")
                public int versionCode;
            }

        }
    }
}
