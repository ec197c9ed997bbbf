// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID. A token per sender and scope is made
// once (random) and kept on the device: SharedPreferences "gms_iid", key "token|<sender>|<scope>".
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.security.SecureRandom;

public final class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("gms_iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        // The token is made locally and this never fails, whereas the library fetches it over the
        // network and may throw IOException.
        if (token == null) {
            byte[] b = new byte[48];
            new SecureRandom().nextBytes(b);
            token = android.util.Base64.encodeToString(b, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP
                    | android.util.Base64.NO_PADDING);
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
