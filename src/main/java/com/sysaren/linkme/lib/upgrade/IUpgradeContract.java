/*
 * Entry contract for the upgrade library: it covers initialization with an environment, automatic
 * and manual checks of the host app version, plugin upgrade checks and reporting build
 * information. The nested Factory hands out one shared IUpgradeContractImpl, so every caller works
 * with the same object.
 */
package com.sysaren.linkme.lib.upgrade;

import android.content.Context;

public interface IUpgradeContract {
  void init(Context context, String environment);

  /**
   * 检查app升级
   *
   * @param context Context
   */
  void checkAppUpgrade(Context context);


  /**
   * 手动检查app升级
   *
   * @param c               Context
   * @param upgradeListener 升级监听
   * @param channel         渠道，为空时使用应用自身的渠道
   */
  void checkAppUpgradeManual(Context c, UpdateHostMgr.UpgradeListener upgradeListener, String channel);

  /**
   * 插件升级
   */
  void checkPluginUpgrade(Context context);

  /**
   * 上报版本更新信息
   */
  void reportAppVersion(Context context, String branchName,
                        String versionName,
                        int versionCode,
                        String gitSHA);

  class Factory {
    /**
     * Created eagerly when Factory is first used, and never replaced afterwards.
     */
    private static IUpgradeContract instance = new IUpgradeContractImpl();

    public static IUpgradeContract getSingleInstance() {
      return instance;
    }
  }
}
