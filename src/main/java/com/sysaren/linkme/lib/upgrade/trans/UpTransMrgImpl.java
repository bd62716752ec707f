/*
 * Keeps transfer tasks in a map keyed by a random id and drives them on request or when
 * connectivity changes. add builds a task for download nodes, and each id-based call looks the
 * task up and delegates to it. A receiver registered at construction resumes eligible tasks when
 * Wi-Fi connects and suspends Wi-Fi-only tasks when it drops.
 */
package com.sysaren.linkme.lib.upgrade.trans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.sysaren.linkme.immutable.log.Lg;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class UpTransMrgImpl implements IUpTransMrg {

    private Map<String, UpTransTask> tasks;

    UpTransMrgImpl(Context context) {
        this.tasks = new HashMap<>();
        registerConnectivityReceiver(context.getApplicationContext());
    }

    @Override
    public UpTransNode getTransNode(String id) {
        // An unknown id returns null instead of throwing. The same check makes every id-based
        // method do nothing for ids that are not in the map.
        if (tasks.containsKey(id))
            return tasks.get(id).upTransNode;
        return null;
    }

    @Override
    public void setTransCallback(String id, UpTransCallback callback) {
        if (tasks.containsKey(id))
            tasks.get(id).setUpTransCallback(callback);
    }

    @Override
    public UpTransCallback getTransCallback(String id) {
        if (tasks.containsKey(id))
            return tasks.get(id).getUpTransCallback();
        return null;
    }

    @Override
    public void add(UpTransNode node, UpTransCallback callback, boolean immediately) {
        // Any id the node already has is overwritten, and add returns nothing, so callers must
        // read node.id afterwards to address the task.
        node.id = UUID.randomUUID().toString();
        // Only download nodes become tasks. Any other transfer type gets an id but is dropped, so
        // later lookups for it return null.
        if (node.transType == UpTransNode.TransType.Download) {
            UpDownloadTask task = new UpDownloadTask(node, callback);
            tasks.put(node.id, task);
            // checkTask always runs first. The task starts now only if the check passes and
            // immediately is true; otherwise it waits for start or for a Wi-Fi reconnect that
            // finds it eligible.
            if (task.checkTask() && immediately) {
                task.runTask();
            }
        }
    }

    @Override
    public void start(String taskId) {
        if (tasks.containsKey(taskId)) {
            tasks.get(taskId).runTask();
        }
    }

    @Override
    public void stop(String taskId) {
        if (tasks.containsKey(taskId)) {
            tasks.get(taskId).pauseTask();
        }
    }

    @Override
    public void remove(String taskId) {
        if (tasks.containsKey(taskId)) {
            // The task is cancelled before its entry is dropped, so it receives the cancel while
            // it is still reachable.
            tasks.get(taskId).cancelTask();
            tasks.remove(taskId);
        }
    }

    @Override
    public void hangupTask(String id) {
        if (tasks.containsKey(id)) {
            tasks.get(id).hangupTask();
        }
    }

    @Override
    public void clear() {
        // Cancels every task, then empties the map, so every earlier id becomes unknown.
        for (Map.Entry<String, UpTransTask> entry : tasks.entrySet()) {
            entry.getValue().cancelTask();
        }
        tasks.clear();
    }

    private void hangupWifiOnlyTasks() {
        for (Map.Entry<String, UpTransTask> entry : tasks.entrySet()) {
            UpTransTask task = entry.getValue();
            // Runs when Wi-Fi is not connected. Only OnlyWifi tasks are suspended; the others keep
            // their state.
            if (task.upTransNode.transNetwork == UpTransNode.TransNetwork.OnlyWifi)
                task.hangupTask();
        }
    }

    private void resumeAutoTasks() {
        for (Map.Entry<String, UpTransTask> entry : tasks.entrySet()) {
            UpTransTask task = entry.getValue();
            // A task restarts only if it is Pending or Failed and marked autoActive. For example,
            // a Failed task with autoActive false stays failed.
            if ((task.upTransNode.transStatus == UpTransNode.TransStatus.Pending ||
                    task.upTransNode.transStatus == UpTransNode.TransStatus.Failed) && task.upTransNode.autoActive)
                task.runTask();
        }
    }

    private void registerConnectivityReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Any exception here, including one from a null Wi-Fi NetworkInfo, is logged
                    // instead of escaping the receiver.
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService
                                (Context.CONNECTIVITY_SERVICE);
                        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                        Bundle connectInfo = new Bundle();
                        connectInfo.putBoolean(Constance.WIFI_CONNECT_INFO_ID, wifiInfo.isConnected());
                        connectInfo.putBoolean(Constance.MOBILE_CONNECT_INFO_ID, mobileInfo != null && mobileInfo.isConnected());

                        // Only Wi-Fi decides the action; mobile connectivity never resumes tasks.
                        if (wifiInfo.isConnected()) {
                            resumeAutoTasks();
                        } else {
                            hangupWifiOnlyTasks();
                        }
                    }
                } catch (Exception e) {
                    Lg.w(e);
                }
            }
        };

        context.registerReceiver(receiver, intentFilter);
    }
}
