/*
 * Runs one HTTP download for a transfer node on its own thread and keeps the node's status and
 * sizes current, reporting each change through the base class callback. runTask starts the thread.
 * pauseTask, cancelTask and hangupTask only clear the worker field and set the status, and the
 * running thread stops at its next read once it is no longer the worker. finish changes the status
 * only while the calling thread is still the worker, so a stopped thread cannot overwrite the
 * status that stop set.
 */
package com.sysaren.linkme.lib.upgrade.trans;

import android.text.TextUtils;

import com.sysaren.linkme.immutable.log.Lg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the node's url to its local path on a thread of its own. With supportBreakpoint it asks
 * only for the bytes the file lacks (Range), and appends them when the server gives a part (206).
 */
class UpDownloadTask extends UpTransTask {
  /**
   * The thread that runs the download now; a thread that is no longer it stops.
   */
  private volatile Thread worker;

  UpDownloadTask(UpTransNode upTransNode, UpTransCallback upTransCallback) {
    super(upTransNode, upTransCallback);
  }

  @Override
  boolean checkTask() {
    return !TextUtils.isEmpty(upTransNode.url) && !TextUtils.isEmpty(upTransNode.localPath);
  }

  @Override
  synchronized void runTask() {
    // While a worker is set, runTask does nothing, so one task never runs two downloads at once.
    if (worker != null) {
      return;
    }
    // A paused task had autoActive cleared; starting it again lets the manager resume it on its
    // own.
    upTransNode.autoActive = true;
    upTransNode.transStatus = UpTransNode.TransStatus.Running;
    worker = new Thread(new Runnable() {
      @Override
      public void run() {
        download();
      }
    }, "UpDownload-" + upTransNode.id);
    worker.start();
  }

  @Override
  void pauseTask() {
    upTransNode.autoActive = false;
    stop(UpTransNode.TransStatus.Pending);
  }

  @Override
  void cancelTask() {
    stop(UpTransNode.TransStatus.Canceled);
  }

  @Override
  void hangupTask() {
    stop(UpTransNode.TransStatus.Pending);
  }

  private void stop(UpTransNode.TransStatus status) {
    synchronized (this) {
      // A finished download keeps Succeed. A repeated stop with the same status changes nothing
      // and reports nothing.
      if (upTransNode.transStatus == UpTransNode.TransStatus.Succeed
          || upTransNode.transStatus == status) {
        return;
      }
      // Clearing the worker is what stops the thread, since its copy loop checks isWorker before
      // each write.
      worker = null;
      upTransNode.transStatus = status;
    }
    report();
  }

  private boolean isWorker() {
    return worker == Thread.currentThread();
  }

  private void download() {
    // Reports Running before any network work starts.
    report();
    HttpURLConnection conn = null;
    try {
      File file = new File(upTransNode.localPath);
      File dir = file.getParentFile();
      if (dir != null && !dir.exists()) {
        dir.mkdirs();
      }
      // The resume point is the file's current length when resuming is allowed, else 0. A
      // 3000-byte partial file sends Range bytes=3000-.
      long start = upTransNode.supportBreakpoint && file.exists() ? file.length() : 0;
      conn = (HttpURLConnection) new URL(upTransNode.url).openConnection();
      if (start > 0) {
        conn.setRequestProperty("Range", "bytes=" + start + "-");
      }
      int code = conn.getResponseCode();
      // For a ranged request, both sizes become start, and the task finishes as Succeed without
      // reading a byte.
      if (code == 416 && start > 0) {
        // the file holds every byte already
        upTransNode.completeSize = upTransNode.totalSize = start;
      } else {
        // A 200 answer carries the whole file, so start is reset and the file is overwritten. 206
        // keeps start and appends. Any other code fails the task.
        if (code == HttpURLConnection.HTTP_OK) {
          start = 0;
        } else if (code != HttpURLConnection.HTTP_PARTIAL) {
          throw new IOException("download response code " + code);
        }
        upTransNode.completeSize = start;
        // The total is the resume point plus this response's length; for example, 3000 + 7000 =
        // 10000.
        upTransNode.totalSize = start + conn.getContentLengthLong();
        InputStream in = conn.getInputStream();
        OutputStream out = new FileOutputStream(file, start > 0);
        try {
          byte[] buffer = new byte[8192];
          int len;
          while ((len = in.read(buffer)) != -1) {
            // A stop or a newer worker ends the copy here. stop already set and reported the
            // status, and the finally blocks still close the streams and the connection.
            if (!isWorker()) {
              return;
            }
            out.write(buffer, 0, len);
            upTransNode.completeSize += len;
            // One report per buffer read, so the callback sees progress at most every 8 KB.
            report();
          }
        } finally {
          out.close();
          in.close();
        }
      }
      finish(UpTransNode.TransStatus.Succeed);
    } catch (Exception e) {
      Lg.e("download " + upTransNode.url, e);
      // The status becomes Failed only if this thread is still the worker. A failure after a stop
      // is only logged.
      finish(UpTransNode.TransStatus.Failed);
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  private void finish(UpTransNode.TransStatus status) {
    synchronized (this) {
      if (!isWorker()) {
        return;
      }
      worker = null;
      upTransNode.transStatus = status;
    }
    report();
  }
}
