/*
 * Keys for the extras carried in the upgrade broadcast that UpdateHostMgr sends.
 */
package com.sysaren.linkme.lib.upgrade;

public class AppMainConstants {
  // bundle keys
  public static final String VERSION_NODE = "versionNode";
  public static final String TRANS_NODE_ID = "transNodeId";
}
