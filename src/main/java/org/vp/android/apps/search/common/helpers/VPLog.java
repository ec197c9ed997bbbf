/*
 * Forwards each message to android.util.Log at the same level only when AppDefaults reports a
 * debug release; in other builds the call is dropped. The AppDefaults singleton is consulted on
 * every call.
 */
package org.vp.android.apps.search.common.helpers;

import android.util.Log;

/**
 * Do not use android.util.Log ever.  this is a wrapper class
 */
public class VPLog {

    public static void d(String tag, String message) {
        if(AppDefaults.getInstance().getIsDebugRelease()) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if(AppDefaults.getInstance().getIsDebugRelease()) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if(AppDefaults.getInstance().getIsDebugRelease()) {
            Log.e(tag, message);
        }
    }

    public static void i(String tag, String message) {
        if(AppDefaults.getInstance().getIsDebugRelease()) {
            Log.i(tag, message);
        }
    }

}
