/*
 * Implements the upgrade contract by delegating each call. init configures WiFiSign for the
 * environment. App checks go through the UpdateHostMgr singleton, and plugin work uses a new
 * UpdatePluginMgr on each call. Automatic and manual checks differ only in what they pass: the
 * automatic check uses the manager's own listener and the app's channel, while the manual check
 * uses the caller's listener and channel.
 */
package com.sysaren.linkme.lib.upgrade;

import android.content.Context;

import com.sysaren.linkme.lib.upgrade.secure.WiFiSign;

public class IUpgradeContractImpl implements IUpgradeContract {

  @Override
  public void init(Context context, String environment) {
    WiFiSign.getInstance()
        .init(context, environment);
  }

  @Override
  public void checkAppUpgrade(Context context) {
    // autoCheck is true with a null listener and channel, so the manager uses its internal
    // listener, which broadcasts and downloads, and the request falls back to the app's own
    // channel.
    UpdateHostMgr.getInstance(context)
        .checkUpdate(true, null, null);
  }

  @Override
  public void checkAppUpgradeManual(Context c,
                                    UpdateHostMgr.UpgradeListener upgradeListener,
                                    String channel) {
    // Marks a manual check as running, which blocks later automatic checks and background
    // downloads until UpdateHostMgr.cancelManual is called.
    UpdateHostMgr.getInstance(c)
        .checkUpdate(false,
            upgradeListener, channel);
  }

  @Override
  public void checkPluginUpgrade(Context context) {
    new UpdatePluginMgr(context).checkUpgrade();
  }

  @Override
  public void reportAppVersion(Context context, String branchName, String versionName, int versionCode, String gitSHA) {
    new UpdatePluginMgr(context).reportVersionInfo(context, branchName, versionName,
        versionCode, gitSHA);
  }
}
