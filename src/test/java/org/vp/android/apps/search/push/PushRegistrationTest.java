/*
 * Robolectric tests that run the app's push registration against the local test server, plus one
 * analytics check. AppHost starts that server once for the whole class, so its store keeps state
 * from one test to the next. In each registration test, an activity or the token-refresh service
 * asks for RegistrationIntentService to start. runRegistration then runs that service by hand and
 * waits for its local completion broadcast. Only after that does the test check the saved token,
 * the sent flag, the topic subscription and the server's notificationTokens map.
 */
package org.vp.android.apps.search.push;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.DefaultActivity;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.services.RegistrationIntentService;
import org.vp.android.apps.search.common.services.VPInstanceIDListenerService;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering for push at the start and on a token refresh; the toolbar taps tracked. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /** Runs the registration service the app asked for, as Android would; true once it broadcast completion. */
    private static boolean runRegistration(Application app) {
        // Robolectric records service starts but does not run them, so this takes the queued
        // intent and the service is built and started below.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // A one-element array, because the anonymous receiver can capture only effectively final
        // locals but still has to set the flag.
        boolean[] done = new boolean[1];
        // The receiver is registered before the service starts, so a completion broadcast sent
        // during startCommand is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter(app.getString(R.string.gcm_registration_complete)));
        // startCommand(0, 1) hands the intent to the service with flags 0 and start id 1, as the
        // system would.
        Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
        return AppHost.waitFor(10000, () -> done[0]);
    }

    @Test
    public void startRegistersTokenWithServerAndTopic() {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume; the app must ask for the
        // registration service on the way, which runRegistration asserts.
        Robolectric.buildActivity(DefaultActivity.class).setup();
        assertTrue(runRegistration(app));
        String token = AccountHelper.getInstance().fetchNotificationToken(app);
        // Only checks that a token of some length was saved, not its format.
        assertTrue(token.length() > 20);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.gcm_sent_token_to_server), false));
        // The topic set is kept in its own preferences file, "gms_gcm_pubsub"; if the set is
        // absent, getStringSet gives null and this line throws instead of failing the assertion.
        assertTrue(app.getSharedPreferences("gms_gcm_pubsub", 0).getStringSet("topics", null).contains("/topics/global"));
        // The token can reach the server store after the broadcast, so this polls instead of
        // checking once.
        assertTrue(AppHost.waitFor(10000, () -> AppHost.store().notificationTokens.containsValue(token)));
    }

    @Test
    public void tokenRefreshRegistersAgainForTheContactUntilLogout() {
        Application app = RuntimeEnvironment.getApplication();
        // Logs in first, so the registration is sent for a contact and the server keys the token
        // by that contact.
        PushOpenTest.login();

        // Simulates a token refresh by starting the listener service with the InstanceID action;
        // it must queue a new RegistrationIntentService start, which runRegistration asserts.
        Robolectric.buildService(VPInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        assertTrue(runRegistration(app));
        String token = AccountHelper.getInstance().fetchNotificationToken(app);
        assertTrue(AppHost.waitFor(10000, () -> token.equals(AppHost.store().notificationTokens.get("1001"))));

        AccountHelper.getInstance().logOut(app);
        // Logging out must remove the contact's entry from the server.
        assertTrue(AppHost.waitFor(10000, () -> !AppHost.store().notificationTokens.containsKey("1001")));
    }

    @Test
    public void toolbarTapSendsAnalyticsEvent() {
        SearchActivity search = AppHost.launch(SearchActivity.class);
        ViewGroup toolbar = search.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Not every toolbar child has an icon_text label, so the null case is skipped.
            TextView label = toolbar.getChildAt(i).findViewById(R.id.icon_text);
            if (label != null && label.getText().toString().equals("contact")) {
                // Taps every child labelled "contact". If none matches, nothing is clicked, and
                // the checks below read an older hit or throw on an empty list.
                toolbar.getChildAt(i).performClick();
            }
        }
        List<Map<String, String>> hits = VPPublicApplication.getInstance().getDefaultTracker().getHits();
        // Assumes the tap added the newest hit.
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals("UA-00000000-0", hit.get("&tid"));
        assertEquals("UniversalActivity", hit.get("&ec"));
        assertEquals("Contact Toolbar Item Tap", hit.get("&ea"));
    }
}
