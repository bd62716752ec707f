/*
 * Contract for a registry of transfer tasks keyed by the id that add assigns. Every other call
 * finds a task by that id.
 */
package com.sysaren.linkme.lib.upgrade.trans;

public interface IUpTransMrg {
     UpTransNode getTransNode(String id);

     void setTransCallback(String id, UpTransCallback callback);

     UpTransCallback getTransCallback(String id);

     void add(UpTransNode node, UpTransCallback callback, boolean immediately);

     void start(String taskId);

     void stop(String taskId);

     void remove(String taskId);

     void hangupTask(String id);

     void clear();
}
