/*
 * Callback handed a task's node, attached per task through the manager.
 */
package com.sysaren.linkme.lib.upgrade.trans;

public interface UpTransCallback {

    void onTrans(UpTransNode node);

}
