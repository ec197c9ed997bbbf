/*
 * Entry screen that gets the app ready and then opens SearchActivity. onCreate stores a
 * shared-search id from an incoming link, starts RegistrationIntentService when Play Services is
 * available, and starts AppsFlyer when it is enabled. onResume registers a local receiver for the
 * registration-complete broadcast. It then starts a background thread that polls the application's
 * initialized flag and runs a callback. On the UI thread, that callback either opens
 * SearchActivity or shows a fatal connection alert. onPause undoes the receiver registration and
 * the Facebook activation from onResume, so the two methods must stay paired.
 */
package org.vp.android.apps.search.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.services.RegistrationIntentService;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

public class DefaultActivity extends AppCompatActivity {

    private static final String _TAG = DefaultActivity.class.getName();
    /**
     * Created once in onCreate, then registered in onResume and unregistered in onPause. It only
     * logs whether the token-sent preference is set.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Milliseconds the polling thread from onResume has waited so far. It is reset to 0 on each
     * resume and advanced only by that thread.
     */
    private int numWaitTime;
    /**
     * The thread polls every _INTERVAL ms and gives up after _MAX_WAIT ms, which is at most 10000
     * / 100 = 100 sleeps.
     */
    private static final long _INTERVAL = 100;
    private static final int _MAX_WAIT = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);

        // A shared-search link carries the search id as "sid"; SearchActivity runs it.
        Uri deepLink = getIntent().getData();
        // getQueryParameter throws for opaque URIs such as "mailto:x", so only hierarchical links
        // are read. A link without "sid" stores null.
        if (deepLink != null && deepLink.isHierarchical()) {
            DataManager.getInstance().setIncomingSearch(deepLink.getQueryParameter("sid"));
        }

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                // Reads the flag stored under the gcm_sent_token_to_server key. When the flag has
                // never been written, the default false logs the warning.
                boolean sentToken = sharedPreferences
                        .getBoolean(getString(R.string.gcm_sent_token_to_server), false);
                if (sentToken) {
                    VPLog.d(_TAG, getString(R.string.gcm_send_message));
                } else {
                    VPLog.w(_TAG, getString(R.string.gcm_token_error_message));
                }
            }
        };

        // checkPlayServices returns false and shows its own dialog whenever Play Services is not
        // usable, so the service starts only on a supported device.
        if(checkPlayServices()){
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        if(AppDefaults.getInstance().usesAppsFlyerTracking()){
            // Only the second ";"-separated part of the resource is passed to AppsFlyer. If the
            // string has no ";", the array holds one element and init is skipped.
            String[] af_ids = getString(R.string._APPSFLYERID).split(";");
            if(af_ids.length > 1) {
                AppsFlyerLib.getInstance().init(this, af_ids[1]);
                VPLog.d(_TAG, "AppsFlyerLib init with dev key: " + af_ids[1]);
            }
        }
    }

    @Override
    public void onResume() {
        VPLog.d(_TAG, "--- Start onResume ---");
        super.onResume();
        // Only broadcasts whose action equals the gcm_registration_complete string reach the
        // receiver. Each registration here is matched by unregisterReceiver in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(getString(R.string.gcm_registration_complete)));

        if(((VPPublicApplication)getApplication()).usesFacebookTracking()) {
            VPLog.d(_TAG, "activating Facebook app");
            AppEventsLogger.activateApp(this);
        }

        // Runs once the wait ends, whether or not initialization finished. It branches on
        // hasAppDefaults rather than isInitialized, so a timed-out wait still opens SearchActivity
        // if defaults are present.
        final VPCallback callback = new VPCallback() {
            @Override
            public void onPostExecute(Object obj) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!AppDefaults.getInstance().hasAppDefaults()) {
                            VPLog.e(_TAG, "AppDefaults are not init");
                            // there's no internet and no cache of the clients app defaults
                            DialogHelper.showAlert(DefaultActivity.this, "Could not connect to the internet. Please verify your phones connection settings and re-try the application.", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Ends the whole process when the alert is dismissed, because
                                    // no screen can work without the app defaults.
                                    System.exit(0);
                                }
                            });
                        } else {
                            // Starts each pass through this screen with an empty recently-viewed
                            // list before SearchActivity opens.
                            DataManager.getInstance().setRecentlyViewed(new ArrayList<>());

                            // ************** CHECK SEARCH NOTIFICATION ****************
                            if(StringHelper.isStringValid(DataManager.getInstance().getSearchNotificationId())){
                            }

                            Intent i = new Intent(DefaultActivity.this, SearchActivity.class);
                            startActivity(i);
                        }
                    }
                });
            }
        };

        // Reset before each new thread, so every resume gets the full _MAX_WAIT allowance.
        numWaitTime = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VPPublicApplication app = ((VPPublicApplication)getApplication());
                // Example: if the app becomes initialized after about 350 ms, the loop sleeps four
                // times and then leaves normally. If the flag never becomes true, the else branch
                // fires once numWaitTime reaches 10000.
                while (!app.isInitialized()) {
                    VPLog.d(_TAG, "Waited " + numWaitTime + "ms for application to initialize.");
                    // if it's been less than _MAX_WAIT milliseconds wait
                    if (numWaitTime < _MAX_WAIT) {
                        try {
                            // If the sleep is interrupted, the increment is skipped, so that round
                            // does not count toward _MAX_WAIT.
                            Thread.sleep(_INTERVAL);
                            numWaitTime += _INTERVAL;
                        } catch (InterruptedException e) {
                            VPLog.e(_TAG, "Sleep interrupted: " + e.toString());
                        }
                    } else {
                        // it's been too long so just fail on the ui thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPostExecute(null);
                            }
                        });
                        // Returning here keeps the normal-exit call below from running the
                        // callback a second time.
                        return;
                    }
                }

                VPLog.d(_TAG, "Done waiting for app to initialize: " + app.isInitialized());
                // Called from the background thread. The callback switches to the UI thread itself
                // before touching views or starting activities.
                callback.onPostExecute(null);
            }
        }).start();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Must mirror the registration in onResume. Unregistering a receiver that was never
        // registered would throw.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

        if(((VPPublicApplication)getApplication()).usesFacebookTracking()) {
            VPLog.d(_TAG, "deactivating Facebook app");
            AppEventsLogger.deactivateApp(this);
        }
    }

    //checks if Google Play Services is supported on this client OS/Device -- returns true if so
    private boolean checkPlayServices() {
        VPLog.d(_TAG, "--- Start checkPlayServices ---");
        boolean bool;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Only SUCCESS yields true. Every other code shows a dialog and yields false.
        if (resultCode != ConnectionResult.SUCCESS) {
            // A user-recoverable error gets the Play Services dialog, which lets the user fix the
            // problem. Other errors get an alert that closes this activity when dismissed.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9000).show();
            } else {
                VPLog.i(_TAG, "This device is not supported.");
                DialogHelper.showAlert(this, "Google Play Services is required to use this App.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
            bool = false;
        } else {
            bool = true;
        }

        return bool;
    }
}
