/*
 * Builds one manager lazily and shares it through a static field. Only the first call's context is
 * used.
 */
package com.sysaren.linkme.lib.upgrade.trans;

import android.content.Context;

public class UpLibTransContractImpl implements IUpLibTransContract {

    private static volatile IUpTransMrg transMrg;

    @Override
    public synchronized IUpTransMrg getITransMrg(Context context) {
        if (transMrg == null) {
            transMrg = new UpTransMrgImpl(context);
        }
        return transMrg;
    }
}
