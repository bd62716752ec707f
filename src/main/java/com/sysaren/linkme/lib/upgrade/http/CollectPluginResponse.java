/*
 * Serializable response that holds only a code and a message.
 */
package com.sysaren.linkme.lib.upgrade.http;

import java.io.Serializable;

public class CollectPluginResponse implements Serializable {
    public String code;
    public String msg;
}
