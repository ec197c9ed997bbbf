/*
 * Drives an agent's profile inside the Connect hub while no one is logged in. A tall screen
 * ensures every row is laid out. The tests run in name order against one local server. Test a
 * covers links, the photo, the info panels and closing. Test b covers the contacts permission
 * flow. Test c opens the agent page from a listing detail and survives recreation. Test d taps a
 * heart, which for a logged-out user leads through account creation to a new account tied to that
 * agent. Helpers from ConnectListsTest open the hub, read the next started intent and wait for
 * alerts.
 */
package org.vp.android.apps.search.connect;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAListingsFragment;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.connect.activities.ConnectActivity;
import org.vp.android.apps.search.detail.Detail;
import org.vp.android.apps.search.connect.activities.PAAgentDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.AppHost.shows;
import static org.vp.android.apps.search.AppHost.tap;
import static org.vp.android.apps.search.AppHost.type;
import static org.vp.android.apps.search.connect.ConnectListsTest.alertSays;
import static org.vp.android.apps.search.connect.ConnectListsTest.hub;
import static org.vp.android.apps.search.connect.ConnectListsTest.nextStarted;

/** An agent's page while logged out: profile, contacts, the heart with registration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectAgentTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    static String chosen() {
        // Links open through a chooser, so the real target is the intent wrapped in EXTRA_INTENT.
        // "%40" is turned back into "@" because the email address comes back escaped in the URI
        // string.
        return ((Intent) nextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString().replace("%40", "@");
    }

    static void idle(int seconds) {
        // Advances Robolectric's paused main looper by the given time so that posted work runs;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void a_profileLinksPhotoAboutTestimonialsListingsAndClose() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        tap(c, "Ann Lee");
        assertTrue(shows(c, "ann.lee@example.com"));
        assertEquals("Ann Lee", ((TextView) c.findViewById(R.id.header)).getText().toString());
        // While a profile is open, its header shows the agent's name and the logged-out tab bar is
        // hidden.
        assertEquals(View.GONE, c.findViewById(R.id.notLoggedInTabs).getVisibility());
        tap(c, "ann.lee@example.com");
        assertEquals("mailto:ann.lee@example.com", chosen());
        tap(c, "annlee.example.com");
        assertEquals("http://annlee.example.com", chosen());
        c.findViewById(R.id.facebookIcon).performClick();
        assertEquals("https://facebook.example.com/annlee", chosen());
        c.findViewById(R.id.twitterIcon).performClick();
        assertEquals("http://twitter.example.com/annlee", chosen());
        // An agent with no LinkedIn link gets no icon at all, rather than an icon that does
        // nothing.
        assertEquals(View.GONE, c.findViewById(R.id.linkedinIcon).getVisibility());

        c.findViewById(R.id.agentImage).performClick();
        // The two-second idle lets the photo's change finish before visibility is checked. Tapping
        // the full-screen photo again returns to the content.
        idle(2);
        assertEquals(View.VISIBLE, c.findViewById(R.id.fullScreenAgentPhotoContainer).getVisibility());
        c.findViewById(R.id.fullScreenAgentPhotoContainer).performClick();
        idle(2);
        assertEquals(View.VISIBLE, c.findViewById(R.id.contentContainer).getVisibility());

        tap(c, "About Me");
        assertTrue(shows(c, "Ann Lee, Harbor Realty West End"));
        assertTrue(shows(c, "Ann has sold homes on the West End"));
        c.findViewById(R.id.close_button).performClick();
        tap(c, "Testimonials");
        assertTrue(shows(c, "Patient and honest"));
        c.findViewById(R.id.close_button).performClick();
        tap(c, "Sold Listings");
        // Sold listings open as a fragment tagged with its class name, and back returns to the
        // profile rather than leaving the hub.
        assertNotNull(c.getSupportFragmentManager().findFragmentByTag(PAListingsFragment.class.getName()));
        assertTrue(shows(c, "1 Listing"));
        c.onBackPressed();
        assertTrue(shows(c, "ann.lee@example.com"));
        c.findViewById(R.id.close_button).performClick();
        // Closing the profile returns to the agent list, with the logged-out tabs visible again.
        assertTrue(shows(c, "Frank Moss"));
        assertEquals(View.VISIBLE, c.findViewById(R.id.notLoggedInTabs).getVisibility());
    }

    @Test
    public void b_addToContactsAsksForThePermissionFirst() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        tap(c, "Ann Lee");
        tap(c, "Add to Contacts");
        // The app explains itself before asking. The WRITE_CONTACTS request with code 10 is made
        // only after the positive button is pressed.
        assertTrue(alertSays("You must allow this app access to your contacts"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(c).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Robolectric does not answer permission requests itself, so the test grants the
        // permission and delivers the result to the activity with the same request code.
        c.onRequestPermissionsResult(10, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(alertSays("Ann Lee has been added to your address book."));
        // raw contact, name, photo, e-mail, phone, address
        assertEquals(6, shadowOf(c.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).size());
    }

    @Test
    public void c_listingDetailOpensTheAgentPageOnceAcrossRecreation() {
        ListingDetailActivity detail = Detail.open();
        Detail.row(detail, "VPHostAgentContactInfoTableViewCell", "Erin Walsh").performClick();
        // The agent row on the detail page opens a list dialog, and item 2 of that dialog starts
        // the agent page.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent profile = nextStarted();
        // The agent is identified to the new page only by the code in ARG_CD_AGENT.
        assertEquals("205", profile.getStringExtra(PAAgentDetailActivity.ARG_CD_AGENT));
        ActivityController<PAAgentDetailActivity> page = Robolectric.buildActivity(PAAgentDetailActivity.class, profile).setup();
        assertTrue(shows(page.get(), "erin.walsh@example.com"));
        page.recreate();
        // Exactly one fragment after recreate shows that the restored fragment is reused rather
        // than added a second time.
        assertEquals(1, page.get().getSupportFragmentManager().getFragments().size());
        assertTrue(shows(page.get(), "erin.walsh@example.com"));
        page.get().findViewById(R.id.close_button).performClick();
        // Closing finishes the activity without doing so at once, so the test polls for
        // isFinishing.
        assertTrue(AppHost.waitFor(3000, () -> page.get().isFinishing()));
    }

    @Test
    public void d_heartWhenLoggedOutRegistersWithTheAgentThenBrands() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        assertTrue(shows(c, "Ben Ortiz"));
        ((RecyclerView) c.findViewById(R.id.cell_list)).getChildAt(1).findViewById(R.id.heart).performClick();
        type(c, "First Name", "Pat");
        type(c, "Last Name", "Quinn");
        type(c, "Email", "pat.quinn@example.com");
        type(c, "Password", "secret1");
        // The registration form keeps showing which agent is being chosen.
        assertTrue(shows(c, "Ben Ortiz"));
        tap(c, "Create Account");
        // Creating the account starts a new hub activity on the logged-in tabs, showing the chosen
        // agent's page.
        ConnectActivity mine = AppHost.follow(ConnectActivity.class, 10000);
        assertEquals(View.VISIBLE, mine.findViewById(R.id.loggedInTabs).getVisibility());
        assertTrue(shows(mine, "ben.ortiz@example.com"));
        // The new client's agent code and image path are now held in DataManager.
        assertEquals("202", DataManager.getInstance().getClientAgent());
        assertTrue(DataManager.getInstance().getClientAgentImage().endsWith("/img/26a69a.png"));
    }
}
