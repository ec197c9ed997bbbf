/*
 * Handles a notification broadcast by starting VPNotificationActivity, unless DataManager reports
 * that a notification prompt is already visible; in that case the broadcast is only logged. Before
 * the activity starts, an isApplicationActive flag is written into the notification bundle. It is
 * false when the bundle marks the broadcast as a shade tap, and otherwise it takes the value
 * stored in the default shared preferences.
 */
package org.vp.android.apps.search.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.VPNotificationActivity;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * Starts VPNotificationActivity for a received push notification, unless a
 * notification prompt is already showing.
 */
public class VPNotificationReceiver extends BroadcastReceiver {
    private static final String _TAG = VPNotificationReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        VPLog.d(_TAG, "--- Start onReceive");

        if(!(DataManager.getInstance().isNotificationPromptVisible())) {

            // The bundle is looked up under the gcm_notification_bundle string resource.
            // getBoolean is called on it right away, so the incoming intent must carry that extra.
            Bundle notificationBundle = intent.getBundleExtra(context.getString(R.string.gcm_notification_bundle));

            //a tap in the notification shade never counts as the application being active
            boolean notificationShadeTap = notificationBundle.getBoolean("notificationShadeTap", false);
            boolean isApplicationActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isApplicationActive", false);

            VPLog.d(_TAG, "adding IS_APPLICATION_ACTIVE to intent: " + isApplicationActive);

            if (notificationShadeTap) {
                notificationBundle.putBoolean("isApplicationActive", false);
            } else {
                notificationBundle.putBoolean("isApplicationActive", isApplicationActive);
            }

            Intent i = new Intent(context, VPNotificationActivity.class);
            // Copying the incoming extras brings along the bundle just changed in place, so the
            // activity receives the updated isApplicationActive flag.
            i.putExtras(intent);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity
            // and has no task to start into.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            VPLog.d(_TAG, "Starting VPNotificationActivity");
            context.startActivity(i);
        } else {
            VPLog.d(_TAG, "Notification alert already showing, but we got another alert");
        }
    }
}
