/*
 * Asks the server whether a newer host app build exists, decides how urgent the upgrade is,
 * downloads the APK and announces it through a local broadcast. checkUpdate starts either a manual
 * check, whose result goes to the caller's listener, or an automatic one that goes to
 * autoUpgradeListener. getVersion posts the request, convertVersionNode compares the answer with
 * the installed version code, and the raw JSON is cached in a .version file for offline use.
 * Downloads run through the transfer manager as one UpTransNode at a time, and broadcastListener
 * verifies each finished APK before broadcasting. The shared manualChecking flag holds back
 * automatic work until cancelManual clears it.
 */
package com.sysaren.linkme.lib.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.sysaren.linkme.immutable.Environment;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.AppUtil;
import com.sysaren.linkme.immutable.utils.IoUtil;
import com.sysaren.linkme.lib.upgrade.http.VersionResponse;
import com.sysaren.linkme.lib.upgrade.trans.IUpLibTransContract;
import com.sysaren.linkme.lib.upgrade.trans.UpTransCallback;
import com.sysaren.linkme.lib.upgrade.trans.UpTransNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class UpdateHostMgr {
  /**
   * The double-checked locking in getInstance relies on volatile so that other threads see a fully
   * built instance.
   */
  private static volatile UpdateHostMgr instance;
  /**
   * Action of the local broadcast sent when an automatic check finds a version, or when an
   * automatic download finishes and passes verification; its extras use the AppMainConstants keys.
   */
  public static final String BROADCAST_UPGRADE = "broadcast_upgrade";
  private Context context;
  /**
   * Set by a manual check or a manual download and cleared only by cancelManual; while it is set,
   * automatic checks return early and downloadApk does nothing.
   */
  private boolean manualChecking;
  /**
   * Pending version request from checkVersion; it is unsubscribed and replaced on every new check.
   */
  public Subscription subscription;
  /**
   * The single download task this manager owns; addDownloadTask and cancelPendingTasks remove it
   * from the transfer manager before dropping the reference.
   */
  private UpTransNode transNode;

  private UpdateHostMgr(Context context) {
    this.context = context;
  }

  /**
   * The context from the first call is kept for the life of the process; contexts passed in later
   * calls are ignored.
   */
  public static UpdateHostMgr getInstance(Context context) {
    if (instance == null) {
      synchronized (UpdateHostMgr.class) {
        if (instance == null) {
          instance = new UpdateHostMgr(context);
        }
      }
    }
    return instance;
  }

  /**
   * Used by automatic checks. On a successful result it broadcasts the version, then queues the
   * APK download for the force, optional and manual types, while TYPE_NONE only logs. A failed
   * check, where success is false, does nothing.
   */
  private UpgradeListener autoUpgradeListener = new UpgradeListener() {
    @Override
    public void onUpgrade(VersionNode versionNode, UpTransNode node) {
      if (versionNode.success) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(AppMainConstants.VERSION_NODE, versionNode);
        // checkVersion passes a null node, so when this listener is called from a check no trans
        // node id is added.
        if (node != null) {
          bundle.putString(AppMainConstants.TRANS_NODE_ID, node.getId());
        }
        Intent intent = new Intent(BROADCAST_UPGRADE);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Lg.i("versionNode.versionType:" + versionNode.versionType);
        if (versionNode.versionType == VersionNode.TYPE_FORCE) {
          downloadApk(versionNode);

        } else if (versionNode.versionType == VersionNode.TYPE_OPTION) {
          downloadApk(versionNode);

        } else if (versionNode.versionType == VersionNode.TYPE_MANUAL) {
          downloadApk(versionNode);
        } else if (versionNode.versionType == VersionNode.TYPE_NONE) {
          Lg.i("no need to upgrade host app");
        }
      }
    }
  };


  /**
   * if 'autoCheck' is true, the version is checked and downloaded in the background,
   * unless a manual check is running.
   * if 'autoCheck' is false, the result is handed to 'downloadListener'.
   *
   * @param autoCheck true or false
   */
  public void checkUpdate(boolean autoCheck,
                          UpgradeListener downloadListener,
                          String channel) {

    // The flag is set before the query, so any automatic check or background download that arrives
    // in the meantime is skipped.
    if (!autoCheck) {//手动检查
      manualChecking = true;
      //并没有去匹配是否有新版本，有则更新，没有提示已经最新
      checkVersion(downloadListener, channel);
    } else {//自动检查，有版本自动更新
      if (manualChecking) {
        return;
      }
      manualChecking = false;
      if (isNetworkAvailable(context)) { //网络可用，检查新的版本

        // Online: query the server; the result is saved to disk and then handed to
        // autoUpgradeListener.
        checkVersion(autoUpgradeListener, channel);
      } else {
        // Offline: reuse the last saved server answer, re-evaluated against the installed version,
        // and queue its download; because the download is automatic it is limited to Wi-Fi and is
        // not started on other networks.
        VersionNode versionNode = getValidVersionNodeFromDisk();
        if (versionNode != null) {
          downloadApk(versionNode);
        }
      }

    }
  }



  /**
   * Cold observable: each subscription sends a new POST with channel, device type, product and
   * current version name as headers, then emits one parsed VersionResponse or an error.
   */
  public Observable<VersionResponse> getVersion(final String channel) {
    return Observable.create(new Observable.OnSubscribe<VersionResponse>() {
      @Override
      public void call(Subscriber<? super VersionResponse> subscriber) {
        try {

          String url = MainConfig.getHostUpdateUrl();
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setRequestMethod("POST");

          if (!TextUtils.isEmpty(channel)) {
            conn.addRequestProperty("channel", channel);
          } else {
            // A null or empty channel falls back to the app's own channel name.
            conn.addRequestProperty("channel", AppUtil.getChannelName(context));
          }
          conn.addRequestProperty("deviceType", "ANDROID");
          conn.addRequestProperty("product", Environment.getProduct());
          conn.addRequestProperty("version", AppUtil.getVersionName(context));

          conn.connect();
          int responseCode = conn.getResponseCode();

          // Only HTTP 200 counts as success; any other code becomes an IllegalStateException that
          // carries the code.
          if (responseCode == 200) {
            InputStream inputStream = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(inputStream);
            BufferedReader br = new BufferedReader(isr);
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = br.readLine()) != null) {
              stringBuilder.append(line);
            }
            String result = stringBuilder.toString();
            br.close();

            Gson gson = new Gson();
            VersionResponse response = gson.fromJson(result, VersionResponse.class);
            //存入json,用于后面使用上次成功的json数据
            if (!subscriber.isUnsubscribed()) {
              // The raw body travels with the response so that convertVersionNode can copy it into
              // versionData for saveVersionNodeToDisk.
              response.jsonToSave = result;
              subscriber.onNext(response);
              subscriber.onCompleted();
            }
          } else {
            if (!subscriber.isUnsubscribed()) {
              subscriber.onError(new IllegalStateException("response code " + responseCode));
            }
            Log.i("upgrade", "update http request fail response code:" + responseCode);
          }
        } catch (Exception e) {
          e.printStackTrace();
          // Network and parse exceptions end up here and reach the subscriber through onError,
          // unless it has already unsubscribed.
          if (!subscriber.isUnsubscribed()) {
            subscriber.onError(e);
          }
        }
      }
    });
  }

  /**
   * Runs a check with the app's own channel and returns the resulting subscription, so the caller
   * can cancel it.
   */
  public Subscription testCheckVersion(UpgradeListener downloadListener) {
    checkVersion(downloadListener, null);
    return subscription;
  }

  /**
   * Any earlier request is cancelled first, so only the latest listener gets called. The request
   * and the disk write run on the IO scheduler, and the listener is called on the main thread.
   */
  public void checkVersion(final UpgradeListener downloadListener, String channel) {
    if (subscription != null) {
      if (!subscription.isUnsubscribed()) {
        subscription.unsubscribe();
      }
      subscription = null;
    }
    subscription =
        getVersion(channel)
            .map(new Func1<VersionResponse, VersionNode>() {
              @Override
              public VersionNode call(VersionResponse response) {
                return convertVersionNode(response);
              }
            }).doOnNext(new Action1<VersionNode>() {
          @Override
          public void call(VersionNode versionNode) {
            // Runs before delivery to the listener, so the cache is written even for a TYPE_NONE
            // result; nodes without versionData are skipped inside saveVersionNodeToDisk.
            saveVersionNodeToDisk(versionNode);
          }
        })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<VersionNode>() {
              @Override
              public void onCompleted() {
              }

              @Override
              public void onError(Throwable e) {
                if (downloadListener != null) {
                  // A failed request still reaches the listener, as a default node with success
                  // false and TYPE_NONE.
                  downloadListener.onUpgrade(new VersionNode(), null);
                }
              }

              @Override
              public void onNext(VersionNode versionNode) {
                if (downloadListener != null) {
                  downloadListener.onUpgrade(versionNode, null);
                }
              }
            });
  }

  /**
   * Returns a node with success false when data or channelInfo is missing. Otherwise the type
   * starts as NONE and becomes FORCE when the installed code is below the server's, after which an
   * upgradeList entry matching the installed code overrides it. Example: installed 10, server 12,
   * entry {versionCode 10, upgradeType 0} gives TYPE_OPTION; with no matching entry the type stays
   * TYPE_FORCE; installed 12 gives TYPE_NONE.
   */
  public VersionNode convertVersionNode(VersionResponse response) {
    VersionNode versionNode = new VersionNode();

    if (response == null || response.data == null
        || response.data.channelInfo == null) {
      return versionNode;
    }

    versionNode.success = true;
    versionNode.versionType = VersionNode.TYPE_NONE;
    versionNode.versionName = response.data.channelInfo.versionName;
    versionNode.versionCode = response.data.channelInfo.versionCode;
    versionNode.versionLog = response.data.channelInfo.versionLog;
    versionNode.versionAddress = response.data.channelInfo.versionAddress;
    versionNode.versionData = response.jsonToSave;

    int currVersionCode = 0;
    try {
      //已经安装的版本

      PackageInfo packageInfo = context.getPackageManager().
          getPackageInfo(context.getPackageName(), 0);
      // If the package lookup fails, the installed code stays 0, so any positive server code
      // counts as newer.
      currVersionCode = packageInfo.versionCode;
    } catch (Exception e) {
      Lg.w(e);

    }
    //判断当前版本是否低于最新的版本
    if (currVersionCode < response.data.channelInfo.versionCode) {
      //低于最新的版本，默认强制更新
      versionNode.versionType = VersionNode.TYPE_FORCE;

      for (int i = 0; i < response.data.channelInfo.upgradeList.size(); i++) {
        //从已经安装的版本开始算，找到是什么类型
        if (response.data.channelInfo.upgradeList.get(i).versionCode == currVersionCode) {
          int upgradeType = response.data.channelInfo.upgradeList.get(i).upgradeType;
          if (upgradeType == VersionNode.TYPE_FORCE) {
            versionNode.versionType = VersionNode.TYPE_FORCE;
          } else if (upgradeType == VersionNode.TYPE_OPTION) {
            versionNode.versionType = VersionNode.TYPE_OPTION;
          } else if (upgradeType == VersionNode.TYPE_MANUAL) {
            versionNode.versionType = VersionNode.TYPE_MANUAL;
          } else {
            // Any unrecognised upgradeType means no upgrade from this installed version.
            versionNode.versionType = VersionNode.TYPE_NONE;
          }
          break;
        }
      }

    }
    return versionNode;
  }


  //后台下载，下载成功后发送广播；wifi 下立即开始下载
  public void downloadApk(VersionNode versionNode) {
    // Background download for automatic checks, skipped while a manual check is active. It is
    // always limited to Wi-Fi, and it starts at once only when Wi-Fi is connected; otherwise it is
    // queued but not started.
    if (manualChecking) {
      return;
    }
    if (isWifiConnected()) {
      addDownloadTask(versionNode, true, true, broadcastListener);
    } else {
      addDownloadTask(versionNode, true, false, broadcastListener);
    }
  }

  /**
   * Same as downloadApk, but transfer callbacks go to the given listener instead of
   * broadcastListener.
   */
  public void downloadApkForTest(VersionNode vn, UpgradeListener downloadListener) {
    if (manualChecking) {
      return;
    }

    if (isWifiConnected()) {
      addDownloadTask(vn, true, true, downloadListener);
    } else {
      addDownloadTask(vn, true, false, downloadListener);
    }
  }

  //手动下载，不限 wifi，直接开始下载
  public void downloadManual(VersionNode versionNode, UpgradeListener downloadListener) {
    // Starts at once on any network, and sets manualChecking so automatic checks leave this
    // download alone until cancelManual.
    manualChecking = true;
    addDownloadTask(versionNode, false, true, downloadListener);
  }

  /**
   * isAuto limits the transfer to Wi-Fi, and start decides whether the transfer manager begins it
   * immediately. Any previous task is removed first, then stale files are pruned. Nothing is
   * queued when getVersionDirectory returns null because external storage is not mounted.
   */
  private void addDownloadTask(final VersionNode versionNode,
                               boolean isAuto,
                               boolean start,
                               final UpgradeListener downloadListener) {
    if (transNode != null) {
      Lg.i("addDownloadTask2Mgr,is auto" + isAuto + ",start:" + start);
      IUpLibTransContract.Factory
          .getSingleInstance()
          .getITransMrg(context)
          .remove(transNode.getId());
      transNode = null;
    }


    String dir = getVersionDirectory(context);
    if (dir != null) {
      try {
        File directory = new File(dir);
        File[] files = directory.listFiles();
        if (files != null) {
          for (File file : files) {
            // Keeps the .version cache, the .nadt file and any file whose name contains the target
            // versionName; for example, with target 3.2.0 an older prefix_3.1.0.apk is deleted,
            // while prefix_3.2.0.apk stays so the download can resume.
            if (file.getName().equals(".version")) {

            } else if (file.getName().equals(".nadt")) {

            } else if (!file.getName().contains(versionNode.versionName)) {
              file.delete();
            }
          }
        }
      } catch (Exception e) {}

      StringBuilder sb = new StringBuilder();
      sb.append("示例应用")
          .append("_").append(versionNode.versionName)
          .append(".apk");
      // The path is a fixed prefix plus the version name and .apk, so the same version always maps
      // to the same file, which lets a breakpoint download continue where it stopped.
      String path = dir + File.separator + sb.toString();
      UpTransNode.Builder builder = new UpTransNode.Builder()
          .url(versionNode.versionAddress)
          .local(path)
          .download()
          .supportBreakpoint();
      if (isAuto) {
        builder.onlyWifi();
      }
      transNode = builder.build();

      IUpLibTransContract.Factory
          .getSingleInstance()
          .getITransMrg(context)
          .add(transNode, new UpTransCallback() {
            // Each callback from the transfer manager is passed on together with the version node,
            // so the listener can inspect the node's transfer status.
            @Override
            public void onTrans(UpTransNode node) {

              if (downloadListener != null) {
                downloadListener.onUpgrade(versionNode, node);
              }
            }
          }, start);
    }
  }

  /**
   * Stops the pending version request and the current download, then clears manualChecking so
   * automatic checks run again.
   */
  public void cancelManual() {
    cancelPendingTasks();
    manualChecking = false;
  }

  private void cancelPendingTasks() {
    if (subscription != null) {
      if (!subscription.isUnsubscribed()) {
        subscription.unsubscribe();
      }
      subscription = null;
    }
    if (transNode != null) {
      Lg.i("doCancel");
      IUpLibTransContract.Factory
          .getSingleInstance()
          .getITransMrg(context)
          .remove(transNode.getId());
      transNode = null;
    }
  }

  /**
   * True when there is an active network that reports itself available; an error from the system
   * service counts as offline.
   */
  private static boolean isNetworkAvailable(Context context) {
    try {
      ConnectivityManager conMgr = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = conMgr.getActiveNetworkInfo();
      if (info != null) {
        return info.isAvailable();
      }
    } catch (Exception e) {
      Lg.e("Exception", e);
    }
    return false;
  }

  /**
   * True only when the active, available network is of type Wi-Fi.
   */
  private boolean isWifiConnected() {
    try {
      ConnectivityManager conMgr = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = conMgr.getActiveNetworkInfo();
      if (info != null && info.isAvailable()) {
        return info.getType() == ConnectivityManager.TYPE_WIFI;
      }
    } catch (Exception e) {
      Lg.e("Exception", e);
    }
    return false;
  }

  /**
   * Returns <external files dir>/version, or <external
   * storage>/Android/data/<package>/files/version when the external files dir is null, and creates
   * the directory if it is missing. It returns null when external storage is not mounted, which
   * turns off both caching and downloads.
   */
  private String getVersionDirectory(Context context) {
    String dir = null;
    if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
      StringBuilder sbSdcard = new StringBuilder();
      File filDir = context.getExternalFilesDir(null);
      if (filDir != null) {
        sbSdcard.append(filDir.getAbsolutePath()).append(File.separator).append("version").append(File.separator);
      } else {
        String sdcardPath = android.os.Environment.getExternalStorageDirectory().getPath();
        sbSdcard.append(sdcardPath).append("/Android/data/").append(context.getPackageName()).
            append("/files/").append(File.separator).append("version").append(File.separator);
      }
      File file = new File(sbSdcard.toString());
      if (!file.exists() || !file.isDirectory()) {
        file.mkdirs();
      }
      dir = file.getAbsolutePath();
    }
    return dir;
  }

  private File getVersionFile() {
    String dir = getVersionDirectory(context);
    return dir == null ? null : new File(dir, ".version");
  }

  /**
   * Overwrites .version with the raw server JSON; a node without versionData, such as a failed
   * conversion, writes nothing.
   */
  public void saveVersionNodeToDisk(VersionNode versionNode) {
    try {
      File file = getVersionFile();
      if (file != null && versionNode.versionData != null) {
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
        IoUtil.writeAllCharsAndClose(writer, versionNode.versionData);
      }
    } catch (Exception e) {
      Lg.e("Exception", e);
    }
  }

  /**
   * Re-parses the saved JSON and runs convertVersionNode against the currently installed version,
   * so once the app has been upgraded the cached answer yields TYPE_NONE and null is returned. A
   * missing or unreadable file also returns null.
   */
  public VersionNode getValidVersionNodeFromDisk() {
    try {
      File file = getVersionFile();
      if (file != null) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
            "utf-8"));
        String data = IoUtil.readAllCharsAndClose(reader);
        if (data != null) {
          VersionResponse response = new Gson().fromJson(data, VersionResponse.class);
          VersionNode versionNode = convertVersionNode(response);
          if (versionNode != null && versionNode.versionType != VersionNode.TYPE_NONE) {
            return versionNode;
          }
        }
      }
    } catch (Exception e) {
      Lg.e("Exception", e);
    }
    return null;
  }

  /**
   * An APK is valid only if its archive has the expected versionCode, the same package name as
   * this app and the same signing certificates as the installed app. On any mismatch or error the
   * file is deleted when deleteIfInvalid is set; an empty localPath returns false without touching
   * any file.
   */
  public boolean checkApk(VersionNode versionNode, UpTransNode node, boolean deleteIfInvalid) {
    if (!TextUtils.isEmpty(node.localPath)) {
      try {
        PackageInfo packageInfo = context.getPackageManager().
            getPackageArchiveInfo(node.localPath,
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
        if (packageInfo != null && packageInfo.versionCode == versionNode.versionCode
            && context.getPackageName().equals(packageInfo.packageName)
            && hasInstalledSignatures(packageInfo)) {
          return true;
        }
      } catch (Exception e) {
        Lg.e("Exception", e);
      }
      if (deleteIfInvalid) {
        try {
          new File(node.localPath).delete();
        } catch (Exception e) {
          Lg.e("Exception", e);
        }
      }
    }
    return false;
  }

  /**
   * Compares the two signature sets, so their order does not matter; a missing or empty set on
   * either side counts as a mismatch.
   */
  private boolean hasInstalledSignatures(PackageInfo archiveInfo) {
    try {
      PackageInfo installed = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      if (archiveInfo.signatures == null || archiveInfo.signatures.length == 0
          || installed.signatures == null || installed.signatures.length == 0) {
        return false;
      }
      return new HashSet<Signature>(Arrays.asList(archiveInfo.signatures))
          .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
    } catch (Exception e) {
      Lg.e("Exception", e);
    }
    return false;
  }

  /**
   * Listener for automatic downloads. Once the transfer has succeeded and the type is force or
   * optional, the APK is verified and a broadcast carries the version and the trans node id.
   * Manual-type versions and files that fail verification produce no broadcast.
   */
  private UpgradeListener broadcastListener = new UpgradeListener() {
    @Override
    public void onUpgrade(VersionNode versionNode, UpTransNode node) {
      if (versionNode != null && node != null) {
        if (node.getTransStatus() == UpTransNode.TransStatus.Succeed) {
          if (versionNode.versionType == VersionNode.TYPE_FORCE
              || versionNode.versionType == VersionNode.TYPE_OPTION) {
            if (checkApk(versionNode, node, true)) {
              Bundle bundle = new Bundle();
              bundle.putSerializable(AppMainConstants.VERSION_NODE, versionNode);
              bundle.putString(AppMainConstants.TRANS_NODE_ID, node.getId());
              Intent intent = new Intent(BROADCAST_UPGRADE);
              intent.putExtras(bundle);
              LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
          }
        }
      }
    }
  };

  /**
   * Receives either a check result with a null transfer node or a download callback that includes
   * the transfer node.
   */
  public interface UpgradeListener {
    void onUpgrade(VersionNode versionNode, UpTransNode upTransNode);
  }


  /**
   * Serializable so it can travel in the broadcast Bundle. The default values, success false and
   * TYPE_NONE, mark a failed result, and versionData holds the raw server JSON used for the disk
   * cache.
   */
  public static class VersionNode implements Serializable {
    public static final int TYPE_NONE = -1;
    public static final int TYPE_OPTION = 0;
    public static final int TYPE_FORCE = 1;
    public static final int TYPE_MANUAL = 2;

    public boolean success = false;
    public int versionType = TYPE_NONE;
    public String versionName;
    public int versionCode;
    public String versionLog;
    public String versionAddress;
    public String versionData;
  }
}
