/*
 * Declares the signing API: callers call init once with a context and an environment, then request
 * a signature for a key type and, optionally, a digest. Factory returns one shared implementation,
 * created when Factory is first loaded.
 */
package com.sysaren.linkme.lib.upgrade.secure;

import android.content.Context;

public interface IUpLibSignContract {

    void init(Context context, String environment);

    String getSignature(SingleKeyType keyType, String... inputs);

    String getSignature(SingleKeyType keyType, SingleType singleType, String... inputs);

    enum SingleKeyType {
        APP_NEW, ANYDOOR, APP, MAP, SHOP_INFO, SDK, PADC_HUZHONG, SDK_BILLING, MPUSH, PERSONAL_AP, UPDATE_PLUGIN, LINKME
    }

    enum SingleType {
		/**
		 * Each constant carries the digest name handed to the signer; for example, SHA256 yields
		 * "SHA-256".
		 */
		SHA1("SHA-1"), SHA256("SHA-256");
        private String type;

        SingleType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    enum Des3KeyType {
        APP_NEW, APP_CACHE, APP
    }

    class Factory {
        private static IUpLibSignContract instance = new UpLibSignContractImpl();

        public static IUpLibSignContract getSingleInstance() {
            return instance;
        }
    }
}
