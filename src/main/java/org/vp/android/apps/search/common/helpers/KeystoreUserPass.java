/*
 * Single shared instance that loads, saves and deletes a user credentials map. It delegates each
 * call to TokenHelper with the same store name and entry key, so all three calls act on the same
 * single stored record.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;

import java.util.HashMap;

public class KeystoreUserPass {
    private static final String _TAG = KeystoreUserPass.class.getName();
    /**
     * Created eagerly when the class loads; the private constructor prevents other instances.
     */
    private static KeystoreUserPass ourInstance = new KeystoreUserPass();
    private static final String KEYSTORE_DISK_NAME = "vpuserpassstore";

    public static KeystoreUserPass getInstance() {
        return ourInstance;
    }

    private KeystoreUserPass() {
    }

    public HashMap load(Context ctx) {
        VPLog.d(_TAG, "--- Start load ---");
        return TokenHelper.load(ctx, KEYSTORE_DISK_NAME, "USER_CREDS");
    }

    public void save(Context ctx, HashMap data) {
        VPLog.d(_TAG, "--- Start save ---");
        TokenHelper.save(ctx, data, KEYSTORE_DISK_NAME, "USER_CREDS");
    }

    public void delete(Context ctx) {
        VPLog.d(_TAG, "--- Start delete ---");
        TokenHelper.delete(ctx, KEYSTORE_DISK_NAME, "USER_CREDS");
    }
}
