package org.vp.android.apps.search.common.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.receivers.VPNotificationReceiver;

public class VPGcmListenerService extends GcmListenerService {

    private static final String _TAG = VPGcmListenerService.class.getName();

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        VPLog.d(_TAG, "--- Start onMessageReceived ---");

        if (from.startsWith("/topics/")) {
            // message received from some topic.
        }

        // Cleared before sendNotification, which sets the flag to true on this same bundle for the
        // tap intent.
        data.putBoolean("notificationShadeTap", false);

        sendNotification(data);

        boolean isApplicationActive = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isApplicationActive", false);

        // When the app is running, the receiver is also triggered right away instead of only after
        // a tap.
        if (isApplicationActive) {
            // sendNotification left the flag true on this bundle. It is reset here so the direct
            // broadcast is not treated as a shade tap.
            data.putBoolean("notificationShadeTap", false);
            sendBroadcast(buildNotificationBundleIntent(data));
        }
    }

    /**
     * Create and show a notification containing the received GCM message.
     *
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    private void sendNotification(Bundle data) {

        VPLog.d(_TAG, "--- Start sendNotification ---");
        VPLog.d(_TAG, "data: " + data);

	    //each message needs a unique notification identifier
	    int notificationId = (int) System.nanoTime();

	    if (data.containsKey("t") && data.containsKey("i")) {
		    VPLog.d(_TAG, "lookup key: " + StringHelper.intValue(data.getString("i", "")));

		    //the combination of the i for identifier and the t for the type is used to
		    //  build a unique key for the message
		    notificationId = StringHelper.intValue(data.getString("i", ""));
		    char[] pushTypeCharArray = data.getString("t", "").toCharArray();

		    for (int i = 0; i< pushTypeCharArray.length; i++) {
			    notificationId += pushTypeCharArray[i];
		    }
	    }

        String pushType = data.getString("t", "");

        VPLog.d(_TAG, "pushType: " + pushType);
        VPLog.d(_TAG, "notificationId: " + notificationId);

        // The notification id also serves as the request code, so each notification gets its own
        // PendingIntent instead of reusing another's. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = buildVPNotificationBroadcastPendingIntent(data, notificationId);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

	    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

	    //set the title and the message then set the custom view
	    String title = getString(R.string.app_name);
		// A missing message key yields null here, so strSafe is applied before the text reaches
		// the view.
		String message = StringHelper.strSafe(data.getString("message"));

       notificationBuilder = notificationBuilder.setContent(getComplexNotificationView(title, message));

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private PendingIntent buildVPNotificationBroadcastPendingIntent(Bundle data, int requestCode) {

        VPLog.d(_TAG, "--- Start buildVPNotificationBroadcastPendingIntent ---");

        VPLog.d(_TAG, "Setting PendingIntent to VPNotificatinoReceiver");

        // Marks the tap path. The receiver forces isApplicationActive to false for it, whatever
        // the stored preference says.
        data.putBoolean("notificationShadeTap", true);

        return PendingIntent.getBroadcast(this, requestCode, buildNotificationBundleIntent(data),
                PendingIntent.FLAG_ONE_SHOT);
    }

    private Intent buildNotificationBundleIntent(Bundle data) {
        Intent intent = new Intent(this, VPNotificationReceiver.class);
        intent.putExtra(getString(R.string.gcm_notification_bundle), data);

        return intent;
    }

    private RemoteViews getComplexNotificationView(String title, String message) {
        VPLog.d(_TAG, "--- Start getComplexNotificationView ---");
        VPLog.d(_TAG, "title: " + title + "  message: " + message);

        // Using RemoteViews to bind custom layouts into Notification
        RemoteViews notificationView = new RemoteViews(
                getPackageName(),
                R.layout.vp_notification
        );

        // Set the title and message TextViews of the layout
        notificationView.setTextViewText(R.id.title, title);

        notificationView.setTextViewText(R.id.text, message);

        return notificationView;
    }
}
