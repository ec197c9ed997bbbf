/*
 * Runs on the IntentService worker thread to fetch a registration token for the sender id
 * resource, pass it to AccountHelper, and subscribe it to each topic in TOPICS. The outcome is
 * recorded as a boolean preference under gcm_sent_token_to_server. Whether the steps succeed or
 * fail, a local broadcast named by gcm_registration_complete is then sent.
 */
package org.vp.android.apps.search.common.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * Obtains a GCM registration token, saves it for the account and subscribes
 * to the notification topics.
 */
public class RegistrationIntentService extends IntentService {

    private static final String _TAG = RegistrationIntentService.class.getName();
    /**
     * Each name is subscribed under the /topics/ prefix, so global becomes /topics/global.
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        VPLog.d(_TAG, "--- Start onHandleIntent ---");

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        String token = null;

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on network work, which onHandleIntent may do because it runs off the
            // main thread.
            token = instanceID.getToken(getString(R.string.gcm_default_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            VPLog.i(_TAG, "GCM Registration Token received");

            savePushToken(token);

            subscribeTopics(token);

            // Reached only when the token was fetched, saved and subscribed to every topic. An
            // exception in any of those steps jumps to the catch block, which stores false
            // instead.
            sharedPreferences.edit().putBoolean(getString(R.string.gcm_sent_token_to_server), true).apply();

        } catch (Exception e) {
            VPLog.d(_TAG, "Failed to complete token refresh");

            sharedPreferences.edit().putBoolean(getString(R.string.gcm_sent_token_to_server), false).apply();
        }

        // Sent after both the success and the failure branch, so anyone waiting for registration
        // always gets a completion signal.
        Intent registrationComplete = new Intent(getString(R.string.gcm_registration_complete));
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void savePushToken(String token) {
        VPLog.d(_TAG, "--- Start savePushToken ---");

        AccountHelper.getInstance().updateNotificationToken(this, token);
        AccountHelper.getInstance().postNotificationToken(this);
    }

    /**
     * Any IOException from a subscription is left to propagate to onHandleIntent's catch block,
     * which records the failed state.
     */
    private void subscribeTopics(String token) throws IOException {
        VPLog.d(_TAG, "--- Start subscribeTopics ---");

        for (String topic : TOPICS) {
            VPLog.d(_TAG, "Subscribing to topic: /topics/" + topic);

            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
