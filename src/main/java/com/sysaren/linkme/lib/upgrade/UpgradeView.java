/*
 * Shows the upgrade dialog for a new version: a message with the version name and log, plus one
 * button that either installs an already downloaded package or starts a manual download through
 * UpdateHostMgr. Download progress is sampled every 500 ms and delivered on the main thread to the
 * progress bar and size label. A succeeded transfer is checked and then handed to the system
 * installer through an ACTION_VIEW intent. show must run before download, installApk or
 * updateProgress, because it creates the dialog and views they use. Cancelling the dialog stops
 * the manual download, and for a forced upgrade it ends the process.
 */
package com.sysaren.linkme.lib.upgrade;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.magicwindow.Session;

import com.sysaren.linkme.immutable.SPRecord;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.upgrade.trans.UpTransNode;

import java.io.File;
import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import net.wequick.small.Small;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * 升级窗口
 */
public class UpgradeView {

    /**
     * Version on offer; its versionType decides whether cancelling exits the process, and its name
     * and log fill the message.
     */
    private UpdateHostMgr.VersionNode versionNode;
    /**
     * Last known transfer. installApk replaces it, so a later click installs the checked file
     * instead of downloading again.
     */
    private UpTransNode transNode;
    private Context context;

    /**
     * Created by show and replaced on each call; null before that, which isShowing checks.
     */
    private AlertDialog dialog;
    private TextView fileSizeTextView;
    private ProgressBar progressBar;
    private View cancelButton;
    private View closeButton;
    private TextView forceUpdateButton;
    /**
     * Child 0 is shown at first and again after failure or install; child 1 is shown while a
     * download runs.
     */
    private ViewFlipper viewFlipper;

    public UpgradeView(Context context) {
        this.context = context;
    }

    public void show(UpdateHostMgr.VersionNode versionNode, UpTransNode transNode) {
        this.versionNode = versionNode;
        this.transNode = transNode;

        dialog = new AlertDialog.Builder(context).create();
        // Back cancels the dialog, but a touch outside does not; download() turns cancelling off
        // while it runs.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Any cancel stops the manual download. When the upgrade is forced it also ends the whole
        // process.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
                try {
                    if (UpgradeView.this.versionNode.versionType == UpdateHostMgr.VersionNode.TYPE_FORCE) {
                        if (SPRecord.getMWCacheSwitch(context)) {
                            Session.onKillProcess();
                        }
                        System.exit(0);
                    }
                } catch (Exception e) {
                    Lg.e("Exception", e);
                }
            }
        });

        View contentView = View.inflate(context, R.layout.dialog_update, null);
        progressBar = contentView.findViewById(R.id.update_progressbar);

        closeButton = contentView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() fires the OnCancelListener above, so closing also stops the download
                // and, for a forced upgrade, exits.
                dialog.cancel();
            }
        });

        TextView tvDetail = contentView.findViewById(R.id.update_message);
        // versionName and versionLog are read directly, so both must be set. Each '|' in the log
        // starts a new indented line, e.g. "a|b" becomes "a\n\tb".
        String updateDetail = "发现新版本\t\t" + versionNode.versionName + "\n\n" +
                "更新日志\n\t" + versionNode.versionLog.replace("|", "\n\t");
        tvDetail.setText(updateDetail);

        fileSizeTextView = contentView.findViewById(R.id.update_filesize_textview);
        viewFlipper = contentView.findViewById(R.id.flipper);
        viewFlipper.setDisplayedChild(0);
        forceUpdateButton = contentView.findViewById(R.id.force_update_button);
        forceUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Installs directly only if the earlier transfer succeeded and its file still
                    // exists. Otherwise, or if any check or the install throws, it falls through
                    // to a new download.
                    if (UpgradeView.this.transNode != null
                            && UpgradeView.this.transNode.getTransStatus() == UpTransNode.TransStatus.Succeed
                            && !TextUtils.isEmpty(UpgradeView.this.transNode.localPath)
                            && new File(UpgradeView.this.transNode.localPath).exists()) {
                        installApk(UpgradeView.this.transNode);
                        return;
                    }
                } catch (Exception e) {

                }
                viewFlipper.setDisplayedChild(1);
                progressBar.setVisibility(View.VISIBLE);
                download();
            }
        });

        // Relabels the button when show gets a finished transfer; the click handler still checks
        // that the file exists.
        if (transNode != null && transNode.getTransStatus() == UpTransNode.TransStatus.Succeed) {
            forceUpdateButton.setText("安装更新");
        }

        cancelButton = contentView.findViewById(R.id.update_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.setView(contentView, 0, 0, 0, 0);
        dialog.show();
    }

    public void download() {
        try {
            // sample keeps only the newest progress node in each 500 ms window. The work is
            // subscribed on the io scheduler, and results are observed on the main thread so the
            // views can be touched.
            createDownloadObservable()
                    .sample(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // While the transfer runs, Back cannot cancel the dialog; onError and
                            // a Succeed node turn cancelling back on.
                            dialog.setCancelable(false);
                        }
                    })
                    .subscribe(new Subscriber<UpTransNode>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Returns to the first view with a retry label and stops the manual
                            // download in UpdateHostMgr.
                            dialog.setCancelable(true);
                            viewFlipper.setDisplayedChild(0);
                            fileSizeTextView.setText("下载失败");
                            forceUpdateButton.setText("重新下载");
                            cancel();
                        }

                        @Override
                        public void onNext(UpTransNode upTransNode) {
                            updateProgress(upTransNode.getCompleteSize(), upTransNode.getTotalSize());
                            // The Succeed node comes through onNext before completion, so the
                            // install starts here and onCompleted has nothing to do. If installApk
                            // throws, RxJava's subscribe wrapper routes the error to onError.
                            if (upTransNode.getTransStatus() == UpTransNode.TransStatus.Succeed) {
                                dialog.setCancelable(true);
                                installApk(upTransNode);
                            }
                        }
                    });

        } catch (Exception e) {
            Lg.e("Exception", e);
        }
    }

    private Observable<UpTransNode> createDownloadObservable() {
        return Observable.create(new Observable.OnSubscribe<UpTransNode>() {
            @Override
            public void call(final Subscriber<? super UpTransNode> subscriber) {
                // Each subscription starts a manual download. Running nodes are emitted; Succeed
                // is emitted and then completes; Failed, Pending or Canceled raise an error. Other
                // statuses, and events after unsubscribe, are ignored.
                UpdateHostMgr.getInstance(context).downloadManual(versionNode, new UpdateHostMgr.UpgradeListener() {
                    @Override
                    public void onUpgrade(UpdateHostMgr.VersionNode versionNode, UpTransNode trans) {
                        if (!subscriber.isUnsubscribed()) {
                            if (trans.getTransStatus() == UpTransNode.TransStatus.Running) {
                                subscriber.onNext(trans);
                            } else if (trans.getTransStatus() == UpTransNode.TransStatus.Succeed) {
                                subscriber.onNext(trans);
                                subscriber.onCompleted();
                            } else if (trans.getTransStatus() == UpTransNode.TransStatus.Failed ||
                                    trans.getTransStatus() == UpTransNode.TransStatus.Pending ||
                                    trans.getTransStatus() == UpTransNode.TransStatus.Canceled) {
                                subscriber.onError(new IllegalStateException("trans status illegal."));
                            }
                        }
                    }
                });
            }
        });
    }

    private void installApk(UpTransNode upTransNode) {
        // Stops the manual download first, then validates the file against versionNode. A failed
        // check throws, so the click path falls back to downloading and the Rx path reaches
        // onError.
        cancel();
        if (!UpdateHostMgr.getInstance(context).checkApk(versionNode, upTransNode, true)) {
            throw new IllegalStateException("trans file illegal.");
        }

        // The installer opens only while this app is in front. The button is still relabelled
        // below, so the user can start the install later.
        if (isTopActivityOwnApp()){
            try {
                File apkFile = new File(upTransNode.localPath);
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                //兼容7.0 file provider的处理
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String packageName = Small.getContext().getPackageName();
                    Uri apkUri = FileProvider.getUriForFile(context, packageName + ".fileprovider", apkFile);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                }
                context.startActivity(intent);

            } catch (Exception e) {
                Lg.e("Exception", e);
            }
        }
        // Keeps the checked transfer so the next button click takes the direct install path.
        this.transNode = upTransNode;
        viewFlipper.setDisplayedChild(0);
        forceUpdateButton.setText("安装更新");
    }

    public void cancel() {
        try {
            // Called from the cancel listener, the error path and installApk; a failure is only
            // logged.
            UpdateHostMgr.getInstance(context).cancelManual();
        } catch (Exception e) {
            Lg.e("Exception", e);
        }
    }

    /**
     * False before show has created a dialog.
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void updateProgress(long completeSize, long totalSize) {
        // Multiplies before dividing, in long arithmetic; totalSize must be positive. E.g. 5242880
        // of 20971520 bytes gives 100*5242880/20971520 = 25.
        progressBar.setProgress((int) (100 * completeSize / totalSize));
        fileSizeTextView.setText(formatSize(completeSize) + "/" + formatSize(totalSize));
    }

    /**
     * 判断最前台的Activity是否属于本应用，查询失败时视为属于
     */
    private boolean isTopActivityOwnApp() {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for at most one task, the front one. An empty list throws, which counts as this
            // app being on top.
            ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
            String topPkgName = info.topActivity.getPackageName();
            if (!TextUtils.isEmpty(topPkgName) && topPkgName.equals(context.getPackageName())) {
                return true;
            }
        } catch (Exception e) {
            Lg.e("Exception", e);
            return true;
        }
        return false;
    }

    private String formatSize(long completeSize) {
        DecimalFormat df = new DecimalFormat("0.00");
        // Zero or negative sizes show as "0.00M".
        if (completeSize <= 0) {
            return "0.00M";
        }
        // Bytes to MiB with two decimals, e.g. 1572864 / 1048576 = 1.5, shown as "1.50M".
        double fileSize = (double) completeSize / (1024 * 1024);
        return df.format(fileSize) + "M";
    }
}
