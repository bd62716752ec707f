/*
 * Adapter that forwards every call to the WiFiSign singleton, so all instances share one signer
 * and one init state.
 */
package com.sysaren.linkme.lib.upgrade.secure;

import android.content.Context;

public class UpLibSignContractImpl implements IUpLibSignContract {
    public void init(Context context, String environment){
        WiFiSign.getInstance().init(context,environment);
    }

    @Override
    public String getSignature(SingleKeyType keyType, String... inputs) {
       // The overload without a digest always signs with SHA1.
       return WiFiSign.getInstance().getSignature(keyType,SingleType.SHA1,inputs);
    }

    @Override
    public String getSignature(SingleKeyType keyType, SingleType singleType, String... inputs) {
        return WiFiSign.getInstance().getSignature(keyType,singleType,inputs);
    }

}
