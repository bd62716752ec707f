/*
 * Produces signatures through a native routine and guards it with a one-time init and input
 * checks. The native library loads when the class is first used. init stores the context and
 * environment, and getSignature checks the state, calls native code and screens a null result.
 */
package com.sysaren.linkme.lib.upgrade.secure;

import android.content.Context;

public class WiFiSign {


    /**
     * Double-checked locking: because instance is volatile, the unlocked first read sees a fully
     * built object.
     */
    public static WiFiSign getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new WiFiSign();
                }
            }
        }
        return instance;
    }

    private static volatile WiFiSign instance;
    private static Object lock;
    static {
        System.loadLibrary("WiFiSign");
        lock = new Object();
    }


    private Context context;
    private String environment;
    private volatile boolean initialized = false;


    private WiFiSign() {
    }


    public void init(Context context, String environment) {
        // Stores the application context so the singleton never holds the caller's shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.environment = environment;
        initialized = true;
    }


    public String getSignature(IUpLibSignContract.SingleKeyType keyType,
                               IUpLibSignContract.SingleType signType, String... values) {
        // Throws if init has not yet been called.
        checkInitialized();

        // If any input is null, null is returned at once, and neither the native call nor the
        // null-result check runs.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) return null;
        }
        // Enums go to native code as strings: the key type as its constant name, for example
        // "APP_NEW", and the digest as its name, for example "SHA-256".
        return verifySignature(getSignatureUpgrade(context, environment,
                keyType.name(), signType.getType(), values));
    }



    private void checkInitialized() {
        if (!initialized) throw new RuntimeException("WiFiSign not initialized!");
    }

    private String verifySignature(String signature) {
        rejectNullSignature(signature == null);
        return signature;
    }

    // A missing signature is only fatal outside the production environment.
    private void rejectNullSignature(boolean nullSignature) {
        // An environment of null never matches, so a null signature throws there too.
        if (nullSignature && !"prd".equalsIgnoreCase(environment))
            throw new RuntimeException("打包签名错误！");
    }


    private native String getSignatureUpgrade(Context context, String env, String key, String type, String... data);
}
