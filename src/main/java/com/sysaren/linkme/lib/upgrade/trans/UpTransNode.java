/*
 * A mutable record of one transfer, shared by the manager, the task thread and the callbacks. The
 * Builder sets its request fields, and the running task updates the status and sizes, which are
 * volatile so other threads see the latest values.
 */
package com.sysaren.linkme.lib.upgrade.trans;

/**
 * One transfer, as the transfer manager and its callbacks see it. The id is set by the manager
 * when the node is added; status and sizes are updated by the task as it runs.
 */
public class UpTransNode {

  public enum TransType {
    Download
  }

  public enum TransNetwork {
    Any, OnlyWifi
  }

  public enum TransStatus {
    Pending, Running, Succeed, Failed, Canceled
  }

  public String id;
  public String url;
  public String localPath;
  public TransType transType;
  /**
   * The defaults: any network, Pending, not resumable, and auto-start allowed.
   */
  public TransNetwork transNetwork = TransNetwork.Any;
  public volatile TransStatus transStatus = TransStatus.Pending;
  public boolean supportBreakpoint;
  /**
   * Whether the manager may start the task by itself, as when Wi-Fi comes back. A task the user
   * stopped is not.
   */
  public volatile boolean autoActive = true;
  /**
   * Bytes in the local file so far, including those from an earlier run when resuming. With
   * totalSize it gives progress; 2500 of 10000 is 25%.
   */
  volatile long completeSize;
  /**
   * Package-private, so only classes in this package, such as the task, set the sizes.
   */
  volatile long totalSize;

  public String getId() {
    return id;
  }

  public TransStatus getTransStatus() {
    return transStatus;
  }

  public long getCompleteSize() {
    return completeSize;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public static class Builder {
    /**
     * Each Builder fills one node, and build returns that same node rather than a copy.
     */
    private final UpTransNode node = new UpTransNode();

    public Builder url(String url) {
      node.url = url;
      return this;
    }

    public Builder local(String localPath) {
      node.localPath = localPath;
      return this;
    }

    public Builder download() {
      node.transType = TransType.Download;
      return this;
    }

    /**
     * A download that was stopped goes on from the bytes already in its file.
     */
    public Builder supportBreakpoint() {
      node.supportBreakpoint = true;
      return this;
    }

    public Builder onlyWifi() {
      node.transNetwork = TransNetwork.OnlyWifi;
      return this;
    }

    public UpTransNode build() {
      return node;
    }
  }
}
