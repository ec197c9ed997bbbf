/*
 * Starts the app process and loads its remote configuration. onCreate stores the singleton,
 * chooses the test or production API base by debug flag, and registers activity lifecycle
 * callbacks and a local notification receiver. It then posts a bootstrap request, and that
 * callback stores the app defaults and chains a second request for mortgage calculator defaults.
 * Two flags are set only inside these callbacks, so isInitialized stays false until both loads, or
 * the skip of the mortgage load, have finished. Resume and pause callbacks keep an
 * isApplicationActive boolean in default SharedPreferences, and getDefaultTracker builds an
 * analytics tracker from the loaded defaults.
 */
package org.vp.android.apps.search.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.receivers.VPNotificationReceiver;
import org.vp.android.apps.search.listingsearch.helpers.ContextManager;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculatorDefaults;

public class VPPublicApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String _TAG = VPPublicApplication.class.getName();

    private boolean isAppDefaultsInitialized;
    private boolean isMortgageDefaultsInitialized;

    protected boolean forceLoginForDetailPage;
    protected boolean useCondoTitleForMultipleCondos;
    protected boolean usesFacebookTracking;

    private String notificationToken;

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static VPPublicApplication ourInstance;

    public static VPPublicApplication getInstance() {
        return ourInstance;
    }

    private Tracker mTracker;

    private BroadcastReceiver mVPNotificationReceiver;

    public VPPublicApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VPLog.d(_TAG, "--- Start onCreate ---");

        // Set before anything else in onCreate, so code that calls getInstance during the rest of
        // startup already sees this instance.
        ourInstance = this;

        ContextManager.init(this);

        // The debug flag must be set before it is read below to pick the base URL.
        AppDefaults.getInstance().setDebugRelease(this);
        AppDefaults.getInstance().init(getString(R.string._SITE), getString(R.string._BOOTSTRAP_VERSION));

        if (AppDefaults.getInstance().getIsDebugRelease()) {
            // Debug builds get the test API base and a display label; release builds get the
            // production base and an empty label.
            AppDefaults.getInstance().setVpAgentAPIBaseURLString(getString(R.string.VPAgentAPIBaseTestURLString));
            AppDefaults.getInstance().setTestVSProductionDisplay(getString(R.string.TestVSProductionDisplay));
        } else {
            AppDefaults.getInstance().setVpAgentAPIBaseURLString(getString(R.string.VPAgentAPIBaseURLString));
            AppDefaults.getInstance().setTestVSProductionDisplay("");
        }

        this.isAppDefaultsInitialized = false;
        this.isMortgageDefaultsInitialized = false;

        // These fields are protected and reset to false here, so a subclass that wants them on has
        // to set them after calling super.onCreate().
        this.forceLoginForDetailPage = false;
        this.useCondoTitleForMultipleCondos = false;
        this.usesFacebookTracking = false;

        // Reset applicationActive flag
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Removes any value left from an earlier process, so until an activity resumes the key is
        // absent rather than stale.
        prefs.edit().remove("isApplicationActive").apply();

        // Setup registerActivityLifecycleCallbacks
        registerActivityLifecycleCallbacks(this);

        // Setup VPNotificationReceiver
        mVPNotificationReceiver = new VPNotificationReceiver();
        // Notification broadcasts arrive through LocalBroadcastManager on the action named by the
        // vp_notification_broadcast string resource.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mVPNotificationReceiver,
                new IntentFilter(getString(R.string.vp_notification_broadcast)));

        // "Unknown" is what the API client receives if the package lookup throws.
        String versionName = "Unknown";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            VPLog.e(_TAG, "Error determining versionName: " + ex.toString());
        }

        // The client is initialised before the bootstrap post below, which goes through the same
        // instance.
        VPPublicApiClient.getInstance().init(
                Build.VERSION.SDK_INT,
                versionName,
                getString(R.string._BUILD_VERSION),
                AppDefaults.getInstance().getSite());

        // The base URL has the path appended directly, so it must end with a slash; with bootstrap
        // version 3 and site abc the query becomes "?bootStrapVersion=3&site=abc".
        String _APP_URL = AppDefaults.getInstance().getVpAgentAPIBaseURLString() + "utility/plistToJson?bootStrapVersion=" + AppDefaults.getInstance().getBootstrapVersion() + "&site=" + AppDefaults.getInstance().getSite();
        VPLog.d(_TAG, "Bootstrapping from : " + _APP_URL);
        VPPublicApiClient.getInstance().post(getApplicationContext(),
                _APP_URL,
                (HashMap<String, Object>) null,
                null,
                null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object json) {
                        // The result is a map whose RESPONSE_JSON entry is taken as a JSONObject
                        // and converted to a HashMap of app defaults.
                        HashMap<String, Object> ad = JsonHelper.jsonObjectToHashMap((JSONObject) ((HashMap) json).get("RESPONSE_JSON"));
                        VPLog.d(_TAG, "ad: " + ad);

                        AppDefaults.getInstance().setAppDefaults(ad);

                        // Runs only after the new defaults have been stored on the line above.
                        AccountHelper.getInstance().validateAccount(VPPublicApplication.this);

                        // The mortgage defaults URL comes from the bootstrap response itself, so
                        // this second request can only start once the first has returned.
                        String mcAppURL = AppDefaults.getInstance().getAppValueAsString("MC_APP_URL");
                        VPLog.d(_TAG, "mcAppURL: " + mcAppURL);
                        if (StringHelper.isStringValid(mcAppURL)) {
                            VPPublicApiClient.getInstance().post(getApplicationContext(),
                                    mcAppURL,
                                    (HashMap<String, Object>) null,
                                    null,
                                    null,
                                    new VPCallback() {

                                        @Override
                                        public void onPostExecute(Object json) {
                                            VPLog.d(_TAG, "done mcAppURL");

                                            HashMap<String, Object> mc = JsonHelper.jsonObjectToHashMap((JSONObject) ((HashMap) json).get("RESPONSE_JSON"));

                                            // An empty result is only logged; init still runs with
                                            // the empty map and the flag is still set, so
                                            // isInitialized can turn true without any mortgage
                                            // values.
                                            if (mc.size() == 0) {
                                                VPLog.d(_TAG, "Unable to load Mortgage Default Values");
                                            }

                                            MortgageCalculatorDefaults.getInstance().init(mc);
                                            isMortgageDefaultsInitialized = true;
                                            VPLog.d(_TAG, "isMortgateDefaultsInitialized: " + isMortgageDefaultsInitialized);
                                        }
                                    });
                        } else {
                            VPLog.d(_TAG, "Warn: mcAppURL is not a valid string");
                            // Without a mortgage URL the flag is set here, so isInitialized does
                            // not wait on a request that is never made.
                            isMortgageDefaultsInitialized = true;
                        }

                        // Set after the mortgage request has only been started, so this flag can
                        // be true while the mortgage flag is still false.
                        isAppDefaultsInitialized = true;
                    }
                }
        );

        InstanceStateHelper.purgeItems(this);
    }

    public String getNotificationToken() {
        VPLog.d(_TAG, "--- Start getNotificationToken ---");
        return notificationToken;
    }

    public void setNotificationToken(String notificationToken) {
        VPLog.d(_TAG, "--- Start setNotificationToken ---");
        this.notificationToken = notificationToken;
    }

    /**
     * Both flags start false in onCreate; true only after the bootstrap callback and the mortgage
     * step have each finished.
     */
    public boolean isInitialized() {
        VPLog.d(_TAG, "--- Start isInitialized ---");
        return isAppDefaultsInitialized && isMortgageDefaultsInitialized;
    }

    /**
     * Built once and cached under synchronization; the GA_ACCOUNT value is read at the first call,
     * so a call before the bootstrap defaults arrive fixes the tracker to whatever AppDefaults
     * held then.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(
                    AppDefaults.getInstance()
                            .getAppValueAsString("GA_ACCOUNT"));
        }
        return mTracker;
    }

    public boolean forceLoginForDetailPage() {
        return this.forceLoginForDetailPage;
    }

    public boolean useCondoTitleForMultipleCondos() {
        return this.useCondoTitleForMultipleCondos;
    }

    public boolean usesFacebookTracking() {
        return this.usesFacebookTracking;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Update ContextManager with current Activity
        ContextManager.init(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) {
        VPLog.d(_TAG, "--- Start onActivityResumed ---");
        VPLog.d(_TAG, activity.getClass().getName() + " resumed");

        // Update SharedPreferences variable to TRUE
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Switching activities pauses the old one before resuming the new one, so the flag drops
        // to false briefly and comes back to true.
        prefs.edit().putBoolean("isApplicationActive", true).apply();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        VPLog.d(_TAG, "--- Start onActivityPaused ---");
        VPLog.d(_TAG, activity.getClass().getName() + " paused");

        // Update SharedPreferences variable to FALSE
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // When the last activity is paused and no other resumes, the flag stays false.
        prefs.edit().putBoolean("isApplicationActive", false).apply();
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
