package org.vp.android.apps.search.listingsearch.helpers;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Keeps a weak reference to the most recently created Activity, so code without a view can show
 * dialogs; falls back to the Application context once that Activity is gone.
 */
public class ContextManager {
    private static WeakReference<Activity> activityRef;
    private static Context appContext;

    public static void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        if (ctx.getApplicationContext() != null) {
            appContext = ctx.getApplicationContext();
        }
        if (ctx instanceof Activity) {
            activityRef = new WeakReference<>((Activity) ctx);
        }
    }

    public static Context getContext() {
        Activity activity = (activityRef != null) ? activityRef.get() : null;
        return (activity != null) ? activity : appContext;
    }
}
