/*
 * Landing screen for notification taps that passes the notification bundle to
 * VPNotificationHelper.handlePush, or closes at once when the intent carries no such bundle.
 */
package org.vp.android.apps.search.common.activities;

import android.content.Intent;
import android.os.Bundle;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPNotificationHelper;

/**
 * This Activity is to be used as the target of any PendingIntents for push notifications.
 */
public class VPNotificationActivity extends UniversalActivity {

    private static final String _TAG = VPNotificationActivity.class.getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VPLog.d(_TAG, "--- Start onCreate ---");
        Intent intent = getIntent();

        if(intent != null && intent.hasExtra(getString(R.string.gcm_notification_bundle))){
            VPLog.d(_TAG, "handling notification");
            Bundle bund = intent.getBundleExtra(getString(R.string.gcm_notification_bundle));
            // Removes the extra before handling, so a later read of this same intent no longer
            // finds the bundle.
            intent.removeExtra(getString(R.string.gcm_notification_bundle));
            VPNotificationHelper.handlePush(this, bund);
        }else{
            VPLog.w(_TAG, "intent does not have " + getString(R.string.gcm_notification_bundle));
            // Without a notification bundle there is nothing to show, so the screen closes
            // immediately.
            finish();
        }
    }
}
