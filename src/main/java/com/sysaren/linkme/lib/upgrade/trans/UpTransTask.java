/*
 * Base of the transfer tasks. It holds the node and a replaceable callback, and declares the calls
 * the manager makes to check, start, pause, cancel and hang up a task. report sends the node to
 * whichever callback is set at that moment.
 */
package com.sysaren.linkme.lib.upgrade.trans;

/**
 * A transfer run by the transfer manager. Every change of the node is reported to the callback,
 * from the thread that made it.
 */
abstract class UpTransTask {
  UpTransNode upTransNode;
  /**
   * Volatile so that a callback set from one thread is seen by the task's worker thread.
   */
  private volatile UpTransCallback upTransCallback;

  UpTransTask(UpTransNode upTransNode, UpTransCallback upTransCallback) {
    this.upTransNode = upTransNode;
    this.upTransCallback = upTransCallback;
  }

  UpTransCallback getUpTransCallback() {
    return upTransCallback;
  }

  void setUpTransCallback(UpTransCallback upTransCallback) {
    this.upTransCallback = upTransCallback;
  }

  void report() {
    // Read once into a local, so a callback cleared between the null check and the call is not
    // invoked through a null reference.
    UpTransCallback callback = upTransCallback;
    if (callback != null) {
      callback.onTrans(upTransNode);
    }
  }

  /**
   * Whether the task can run at all.
   */
  abstract boolean checkTask();

  /**
   * Starts the task, unless it is running.
   */
  abstract void runTask();

  /**
   * The user stops the task: it waits until it is started again.
   */
  abstract void pauseTask();

  /**
   * The task is dropped. A finished one stays as it is.
   */
  abstract void cancelTask();

  /**
   * The network the task needs is gone: it waits until it comes back.
   */
  abstract void hangupTask();
}
