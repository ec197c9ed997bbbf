// Stand-in for com.appsflyer.AppsFlyerLib (AppsFlyer ad-attribution SDK, not served): the calls run and only
// log locally; nothing is sent anywhere.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String devKey) {
        Log.d(TAG, "init (local stand-in, no attribution)");
    }

    public void setCustomerUserId(String id) {
        Log.d(TAG, "customer user id: " + id);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "event (not sent): " + eventName + " " + eventValues);
    }
}
