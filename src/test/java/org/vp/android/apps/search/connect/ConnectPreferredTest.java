/*
 * Follows one contact through the hub across tests run in name order against one local server.
 * Test a sends a company web lead that creates the contact, then stores its keystore credentials
 * in creds. Every later test launches through start, which saves those credentials again so the
 * app begins logged in. Test b makes an agent preferred from its profile. Test c checks that the
 * logged-in hub opens on that agent and refuses a second choice. Test d writes to the preferred
 * agent.
 */
package org.vp.android.apps.search.connect;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.connect.activities.ConnectActivity;
import org.vp.android.apps.search.connect.fragments.PAAgentsFragment;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.vp.android.apps.search.AppHost.find;
import static org.vp.android.apps.search.AppHost.shows;
import static org.vp.android.apps.search.AppHost.tap;
import static org.vp.android.apps.search.AppHost.type;
import static org.vp.android.apps.search.connect.ConnectListsTest.alertSays;
import static org.vp.android.apps.search.connect.ConnectListsTest.hub;

/** A company web lead makes the contact, who then chooses a preferred agent and writes to it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectPreferredTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /** The contact the web lead makes; its credentials stay on the device across the app's starts. */
    static HashMap<String, Object> creds;

    static SearchActivity start() {
        // creds is null until test a stores it, so the first launch starts with no saved
        // credentials.
        if (creds != null) {
            // Saved before the launch so the credentials are already in place when the app starts.
            KeystoreUserPass.getInstance().save(RuntimeEnvironment.getApplication(), creds);
        }
        return AppHost.launch(SearchActivity.class);
    }

    static List<HashMap<String, Object>> rows(ConnectActivity c) {
        // Reads the adapter's row maps rather than views, so rows off screen can still be checked.
        return ((CellAdapter) ((RecyclerView) c.findViewById(R.id.cell_list)).getAdapter()).getObjects();
    }

    @Test
    public void a_companyLeadNeedsNameAndEmailThenShowsTheNewFormAndTakesAnAgent() {
        ConnectActivity c = hub(start());
        tap(c, "Company");
        // The logo row getting a drawable shows the company content has loaded before the form is
        // used.
        assertTrue(AppHost.waitFor(5000, () -> c.findViewById(R.id.image) != null && ((ImageView) c.findViewById(R.id.image)).getDrawable() != null)); // the logo row
        tap(c, "Send");
        assertTrue(shows(c, " is required"));
        type(c, "Name", "Robin Stone");
        type(c, "Email", "robin.stone@example.com");
        type(c, "Phone", "207-555-0188");
        ((EditText) find(c.getWindow().getDecorView(), "I would like to hear from an agent.")).setText("Please call me.");
        tap(c, "Send");
        assertTrue(alertSays("Thank you, we will be in contact soon."));
        assertEquals("Please call me.", AppHost.store().webLeads.get(AppHost.store().webLeads.size() - 1).get("WL_MESSAGE").getAsString());
        assertTrue(DataManager.getInstance().getClientId().length() > 0);
        // After the lead, the contact is logged in and the list is rebuilt with the logged-in
        // form. Its row data names sendLoggedInWL.
        assertTrue(AppHost.waitFor(10000, () -> rows(c).toString().contains("sendLoggedInWL")));
        assertTrue(rows(c).toString().contains("V1=207-555-0188")); // the new contact's phone fills the next form
        // The new contact's credentials are kept for the later tests to restore.
        creds = KeystoreUserPass.getInstance().load(c);

        find(c.getWindow().getDecorView(), "Choose an agent (optional)").performClick();
        assertTrue(AppHost.waitFor(5000, () -> c.findViewById(R.id.list) != null));
        ListView agents = c.findViewById(R.id.list);
        // The agent picker has six entries, and position 2 is the agent checked below.
        assertEquals(6, agents.getAdapter().getCount());
        agents.performItemClick(null, 2, 0);
        assertTrue(shows(c, "Carla Nguyen"));
        ShadowAlertDialog.reset();
        tap(c, "Send");
        assertTrue(alertSays("Thank you, we will be in contact soon."));
        JsonObject lead = AppHost.store().webLeads.get(AppHost.store().webLeads.size() - 1);
        assertEquals("203", lead.get("cd_Agent").getAsString());
        // The lead carries the chosen agent's code and an action value of "4", as the server
        // stored them.
        assertEquals("4", lead.get("WL_ACTION").getAsString());
    }

    @Test
    public void b_profileHeartChoosesThePreferredAgentAndLeavesFromTheConfirmation() {
        ConnectActivity c = hub(start());
        tap(c, "David Price");
        assertTrue(shows(c, "david.price@example.com"));
        // Logged in, the profile hides the create-account button.
        assertEquals(View.GONE, c.findViewById(R.id.createAccountButton).getVisibility());
        c.findViewById(R.id.heartIcon).performClick();
        assertTrue(alertSays("David Price is now your preferred agent."));
        // The activity stays open while the confirmation shows. Only its positive button leads on
        // to a new hub.
        assertFalse(c.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConnectActivity mine = AppHost.follow(ConnectActivity.class, 5000);
        assertEquals("204", DataManager.getInstance().getClientAgent());
        assertTrue(DataManager.getInstance().getClientAgentImage().endsWith("/img/8e24aa.png"));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.loggedInTabs).getVisibility());
    }

    @Test
    public void c_myAgentTabFirstAndNoSecondPreferredAgent() {
        ConnectActivity c = hub(start());
        assertEquals(View.GONE, c.findViewById(R.id.notLoggedInTabs).getVisibility());
        assertTrue(shows(c, "david.price@example.com"));
        // The logged-in hub opens on the preferred agent's page without the header.
        assertEquals(View.GONE, c.findViewById(R.id.header_container).getVisibility());
        tap(c, "Agents");
        assertTrue(shows(c, "Frank Moss"));
        RecyclerView list = c.findViewById(R.id.cell_list);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.heart).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.heart).getVisibility());
        PAAgentsFragment agents = (PAAgentsFragment) c.getSupportFragmentManager().findFragmentByTag(PAAgentsFragment.class.getName());
        // Row 0's heart is hidden, so the fragment's heartClicked is called directly with that
        // row's data to reach the refusal.
        agents.heartClicked(rows(c).get(0));
        assertTrue(alertSays("You cannot reassign a previously assigned preferred agent."));
    }

    @Test
    public void d_messageToMyAgentNeedsTheName() {
        ConnectActivity c = hub(start());
        assertTrue(shows(c, "Write to David"));
        // The name is cleared first to show that it stays required even for a logged-in contact.
        type(c, "Name", "");
        tap(c, "Send");
        assertTrue(shows(c, "Name is required"));
        type(c, "Name", "Robin Stone");
        // Clearing the old alert makes alertSays wait for the reply to this send.
        ShadowAlertDialog.reset();
        tap(c, "Send");
        assertTrue(alertSays("Thank you, we will be in contact soon."));
    }
}
