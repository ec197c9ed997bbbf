/*
 * Exercises the Connect hub's lists for a logged-out user against the local server. It covers the
 * tabs and the default tab, a site default that removes the agents tab, calling the company, an
 * office's call, directions and agent choices, searching agents by name, calling or texting an
 * agent, and messaging an agent. Its static helpers are shared with the other Connect tests: open
 * the hub from any screen's toolbar, take the next intent the application started, wait for an
 * alert's text, and pick from a list dialog. Under name order the z message test runs last, and it
 * leaves a client id in DataManager.
 */
package org.vp.android.apps.search.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.connect.activities.ConnectActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.AppHost.find;
import static org.vp.android.apps.search.AppHost.shows;
import static org.vp.android.apps.search.AppHost.tap;
import static org.vp.android.apps.search.AppHost.type;

/** Connect hub while logged out: tabs, company, offices, agents, call or text, then a message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp") // a tall screen shows every row of the lists
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectListsTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /** Opens the hub from the toolbar's contact icon of the given screen. */
    static ConnectActivity hub(Activity from) {
        ((ViewGroup) from.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        // The contact icon is the toolbar's first child. The hub is a separate activity, so follow
        // waits up to five seconds for it to start and returns it.
        return AppHost.follow(ConnectActivity.class, 5000);
    }

    static Intent nextStarted() {
        // Each call takes the intent off the application's queue, so two calls return two
        // successive starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until the latest alert's message contains text. */
    static boolean alertSays(String text) {
        // The alert appears only after a server reply, hence the ten-second poll; the null check
        // covers the time before any alert exists.
        return AppHost.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
    }

    /** Picks item i of the latest list dialog, whose title must be title. */
    static void pick(String title, int i) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Checking the title first makes a wrong or stale dialog fail the test instead of having
        // an item clicked in it.
        assertEquals(title, String.valueOf(shadowOf(d).getTitle()));
        shadowOf(d).clickOnItem(i);
        AppHost.waitFor(0, () -> true);
    }

    @Test
    public void hubOpensOnAgentsAndSwitchesTabs() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        assertEquals(View.VISIBLE, c.findViewById(R.id.notLoggedInTabs).getVisibility());
        // Logged out, the hub uses the logged-out tab bar and opens on the agents list.
        assertEquals(View.GONE, c.findViewById(R.id.loggedInTabs).getVisibility());
        assertTrue(shows(c, "Frank Moss"));
        tap(c, "Offices");
        assertTrue(shows(c, "Harbor Realty Old Port"));
        // The selected tab is marked by a white background.
        assertEquals(Color.WHITE, ((ColorDrawable) c.findViewById(R.id.officesButton).getBackground()).getColor());
        tap(c, "Company");
        assertTrue(shows(c, "Contact Harbor Realty"));
    }

    @Test
    public void tabChoiceFollowsHidesAgents() throws Exception {
        SearchActivity s = AppHost.launch(SearchActivity.class);
        // a site whose defaults hide the agents
        HashMap<String, Object> site = JsonHelper.jsonObjectToHashMap(new JSONObject(AppHost.store().site.toString()));
        site.put("HIDES_AGENTS", "0");
        AppDefaults.getInstance().setAppDefaults(site);
        ConnectActivity c = hub(s);
        // With HIDES_AGENTS set to "0", the agents tab disappears and the hub opens on the offices
        // list.
        assertEquals(View.GONE, c.findViewById(R.id.agentsButton).getVisibility());
        assertTrue(shows(c, "Harbor Realty West End"));
        tap(c, "Harbor Realty West End");
        // The office dialog then has two items instead of the three seen in
        // officesCallDirectionsAndAgents; the agents choice is dropped.
        assertEquals(2, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getItems().length);
    }

    @Test
    public void companyCallDialsItsNumberOrSaysDeviceCannot() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        tap(c, "Company");
        assertTrue(shows(c, "Harbor Realty has two offices"));
        c.findViewById(R.id.phoneIcon).performClick();
        assertEquals("tel:207-555-0100", nextStarted().getDataString());
        // With checkActivities on, Robolectric stops resolving the dial intent, so the second tap
        // takes the branch for a device without a dialer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        c.findViewById(R.id.phoneIcon).performClick();
        assertTrue(shows(c, "Device cannot make calls."));
    }

    @Test
    public void officesCallDirectionsAndAgents() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        tap(c, "Offices");
        tap(c, "Harbor Realty Old Port");
        pick("Contact Harbor Realty Old Port", 0);
        assertEquals("tel:207-555-0102", nextStarted().getDataString());
        tap(c, "Harbor Realty Old Port");
        pick("Contact Harbor Realty Old Port", 1);
        Intent i = nextStarted();
        assertEquals("com.google.android.apps.maps", i.getPackage());
        // Directions go to the Maps app's navigation URI in driving mode, with the office's
        // latitude and longitude joined by an encoded comma.
        assertEquals("google.navigation:mode=d&q=43.6585%2C-70.256", i.getDataString());
        tap(c, "Harbor Realty Old Port");
        pick("Contact Harbor Realty Old Port", 2);
        assertTrue(shows(c, "Carla Nguyen"));
        // Choosing agents filters the list to that office, so an agent from the other office is
        // absent.
        assertTrue(find(c.getWindow().getDecorView(), "Ann Lee") == null);
    }

    @Test
    public void agentsSearchByNameAsOneTypes() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        assertTrue(shows(c, "Ann Lee"));
        SearchView search = c.findViewById(R.id.searchBar);
        // Passing false leaves the query unsubmitted; the list filters as the text changes. "ri"
        // keeps two names and drops a third, and "rin" narrows it further.
        search.setQuery("ri", false);
        assertTrue(AppHost.waitFor(10000, () -> find(c.getWindow().getDecorView(), "Ann Lee") == null));
        assertTrue(shows(c, "Erin Walsh"));
        assertTrue(shows(c, "David Price"));
        search.setQuery("rin", false);
        assertTrue(AppHost.waitFor(10000, () -> find(c.getWindow().getDecorView(), "David Price") == null));
    }

    @Test
    public void callOrTextAnAgent() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        tap(c, "207-555-0122");
        // Tapping an agent's phone number opens a dialog in which item 0 calls and item 1 texts.
        pick("Contact Ben Ortiz", 0);
        assertEquals("tel:207-555-0122", nextStarted().getDataString());
        tap(c, "207-555-0122");
        pick("Contact Ben Ortiz", 1);
        assertEquals("sms:207-555-0122", nextStarted().getDataString());
    }

    @Test
    public void z_agentMessageWhenLoggedOutNeedsNameAndEmailThenMakesTheContact() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        tap(c, "Carla Nguyen");
        tap(c, "Send");
        // Sending with empty fields shows a "... is required" message and makes no request.
        assertTrue(shows(c, " is required"));
        // an account with a password: the lead is kept under it, the app is not handed its contact
        type(c, "Name", "Dana Demo");
        type(c, "Email", "demo@example.com");
        tap(c, "Send");
        assertTrue(alertSays("Thank you, we will be in contact soon."));
        // The server stores the lead under the existing contact, 1001.
        assertEquals("1001", AppHost.store().webLeads.get(AppHost.store().webLeads.size() - 1).get("cd_Contact").getAsString());
        // Because that email belongs to an account with a password, DataManager is left without a
        // client id.
        assertTrue(StringHelper.strSafe(DataManager.getInstance().getClientId()).isEmpty());
        // Clearing the previous alert makes alertSays wait for a new one rather than match the old
        // one.
        ShadowAlertDialog.reset();
        type(c, "Name", "Lee Fox");
        type(c, "Email", "lee.fox@example.com");
        tap(c, "Send");
        assertTrue(alertSays("Thank you, we will be in contact soon."));
        // A new email instead creates a contact, logs it in, and makes the agent written to its
        // agent.
        assertTrue(DataManager.getInstance().getClientId().length() > 0);
        assertEquals("203", DataManager.getInstance().getClientAgent());
    }
}
