/*
 * Entry point to the transfer manager. Factory lazily creates one shared contract under a lock,
 * and that contract hands out the manager.
 */
package com.sysaren.linkme.lib.upgrade.trans;

import android.content.Context;

public interface IUpLibTransContract {
    IUpTransMrg getITransMrg(Context context);

    class Factory {
        private static IUpLibTransContract instance;
        private static final Object lock = new Object();

        public static IUpLibTransContract getSingleInstance() {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UpLibTransContractImpl();
                }
                return instance;
            }
        }

    }
}
