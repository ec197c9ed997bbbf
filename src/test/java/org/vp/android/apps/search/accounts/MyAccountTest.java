/*
 * Drives the My Account screens as the demo user against the replacement server, one test per area
 * of the screen. Each test logs in afresh through myAccountStarted, which stores hashed
 * credentials, launches the app to the search screen, waits for the login to resolve and opens My
 * Account from the toolbar. The server is started once for the class, so whatever one test deletes
 * or changes in its store is still that way for the tests after it, and the tests run in name
 * order so that outcome is fixed. The password change and log-out sort last under the z_ prefix,
 * after every test that needs the original password. The dialog helpers read Robolectric's record
 * of the latest alert and reset it, so the next wait can see only a dialog shown after that point.
 */
package org.vp.android.apps.search.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PASimpleConnectionsFragment;
import org.vp.android.apps.search.accounts.fragments.VPCMLabelPickerFragment;
import org.vp.android.apps.search.common.activities.DefaultActivity;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.util.HashMap;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.AppHost.shows;
import static org.vp.android.apps.search.AppHost.tap;
import static org.vp.android.apps.search.AppHost.type;
import static org.vp.android.apps.search.accounts.LoginTest.accountIcon;
import static org.vp.android.apps.search.accounts.LoginTest.chooseAgent;
import static org.vp.android.apps.search.accounts.LoginTest.idle;
import static org.vp.android.apps.search.accounts.LoginTest.pick;
import static org.vp.android.apps.search.accounts.LoginTest.swipe;

/** My Account as the demo user: river, saved searches, favourites, trackers, notifications, details, password, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyAccountTest {

    /**
     * One server serves every test in the class; startServer keeps retrying for up to five minutes
     * while another run holds the port.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * stopServer also clears AppHost's static reference, so the next test class's startServer
     * starts a new server rather than reusing this one.
     */
    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /** Starts the app with the demo user's stored credentials and opens My Account from the toolbar. */
    static AccountActivity myAccount() {
        return myAccountStarted().get();
    }

    /** As myAccount, with the controller that can recreate the screen. */
    static ActivityController<AccountActivity> myAccountStarted() {
        // The hash comes from the server store's own hashPass, so the stored value is exactly what
        // the server accepts for this email and password.
        HashMap<String, Object> creds = new HashMap<>();
        creds.put("email", "demo@example.com");
        creds.put("hashedPass", vpserver.Store.hashPass("demo@example.com", "demo1234"));
        // Saving before the launch means the app starts with a stored login, as a returning user
        // would.
        KeystoreUserPass.getInstance().save(RuntimeEnvironment.getApplication(), creds);
        SearchActivity s = AppHost.launch(SearchActivity.class);
        // The client id only becomes the demo account's once the stored login has been checked;
        // waiting here keeps the toolbar tap from reaching a logged-out app.
        assertTrue(AppHost.waitFor(10000, () -> "1001".equals(DataManager.getInstance().getClientId())));
        accountIcon(s);
        // Drops any alerts recorded during launch, so alert() in the test waits for one shown on
        // the account screen.
        ShadowAlertDialog.reset();
        // AppHost.started takes intents from the start queue until one names AccountActivity, then
        // builds and sets it up; the launcher and search screens stay alive.
        return AppHost.started(AccountActivity.class, 5000);
    }

    /**
     * Polls the main looper for up to ten seconds until some alert has been recorded, failing the
     * test otherwise; the latest one may belong to an earlier screen, which is why alertOver
     * exists.
     */
    static AlertDialog alert() {
        assertTrue(AppHost.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message() {
        // String.valueOf turns a null message into the text "null", so the caller's assertEquals
        // fails with a readable value instead of throwing.
        String m = String.valueOf(shadowOf(alert()).getMessage());
        // Without this reset the next alert() would return this same dialog at once instead of
        // waiting for a new one.
        ShadowAlertDialog.reset();
        return m;
    }

    /** The alert shown over a: the host leaves earlier screens running, and they may show their own. */
    static AlertDialog alertOver(Activity a) {
        // A one-element array lets the lambda record its match, since a local captured by a lambda
        // must be effectively final.
        AlertDialog[] d = new AlertDialog[1];
        assertTrue(AppHost.waitFor(10000, () -> {
            for (Dialog x : ShadowDialog.getShownDialogs()) {
                // Dialogs wrap their owning activity in a context wrapper, so comparing its base
                // context by identity keeps only alerts shown over a; when several match, the last
                // in the loop wins.
                if (x instanceof AlertDialog && x.isShowing() && ((ContextWrapper) x.getContext()).getBaseContext() == a) {
                    d[0] = (AlertDialog) x;
                }
            }
            return d[0] != null;
        }));
        return d[0];
    }

    static void press(int button) {
        alert().getButton(button).performClick();
        ShadowAlertDialog.reset();
        // A zero timeout with a true condition still idles the main looper once for 20 ms, so the
        // click's handlers run before the caller goes on.
        AppHost.waitFor(0, () -> true);
    }

    static void menu(String item) {
        AlertDialog d = alert();
        // The items are read before the reset clears the record; the dialog object itself stays
        // usable for clickOnItem afterwards.
        CharSequence[] items = shadowOf(d).getItems();
        ShadowAlertDialog.reset();
        // Every item whose label equals item exactly is clicked; with no match nothing is clicked
        // and the test fails at its next assertion.
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(item)) {
                shadowOf(d).clickOnItem(i);
            }
        }
        AppHost.waitFor(0, () -> true);
    }

    static Intent started() {
        // Removes and returns the oldest intent the app asked to start, or null; each call
        // consumes one, so calls must follow the order of the starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void a_riverShowsCountsAndSavedSearchesRunChangesAndDelete() {
        AccountActivity a = myAccount();
        assertTrue(shows(a, "Dana Demo"));
        assertTrue(shows(a, "Saved Searches (1)"));
        assertTrue(shows(a, "Favorites (1)"));
        assertTrue(shows(a, "Search Notifications (1)"));
        // Tapping the river cell opens the saved searches list for the one search in the server's
        // data.
        tap(a, "Saved Searches");
        assertTrue(shows(a, "1 Search"));
        assertTrue(shows(a, "Neighborhood: West End"));
        // Tapping the search's row brings up the menu of actions that menu() then picks from.
        tap(a, "West End");
        menu("24 Hour Changes");
        assertEquals("No changes in the last 24 hours.", message());
        tap(a, "West End");
        menu("Run Search");
        // Running the search starts the search screen with the saved search's id as an int extra.
        assertEquals(6001, started().getIntExtra("EXTRA_CD_SEARCH_ID", 0));
        tap(a, "West End");
        menu("Share Search");
        // Sharing goes through a chooser, so the text being shared is on the intent inside its
        // EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("&sid=NjAwMQ&"));
        // Swiping the row brings up the Delete action tapped next.
        swipe(a, "West End");
        tap(a, "Delete");
        assertEquals("Are you sure you want to delete this search?", String.valueOf(shadowOf(alert()).getMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(a, "0 Searches"));
        // Going back returns to the river, whose count is fetched again and now reflects the
        // deletion.
        a.onBackPressed();
        assertTrue(shows(a, "Saved Searches (0)"));
    }

    @Test
    public void b_favoritesShareOpenAndRemove() {
        AccountActivity a = myAccount();
        tap(a, "Favorites");
        assertTrue(shows(a, "1 Favorite"));
        tap(a, "List");
        swipe(a, "47 Pine St Unit 6");
        tap(a, "Share");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("lid=100131"));
        tap(a, "47 Pine St Unit 6");
        assertEquals(ListingDetailActivity.class.getName(), started().getComponent().getClassName());
        // With a single favourite, findViewById's first match is that row's heart, and clicking it
        // removes the favourite on the server.
        a.findViewById(R.id.favoriteIcon).performClick();
        idle(2);
        assertTrue(shows(a, "0 Favorites"));
        assertTrue(shows(a, "You have no favorites."));
    }

    @Test
    public void c_priceTrackerUpdateAndRemove() {
        AccountActivity a = myAccount();
        // Creates a price tracker straight through the app's API client, so the list has one to
        // show without going through the detail page.
        VPPublicApiClient.getInstance().get(a, "search/setPriceTracker?cd_MLS=100101&price=900000", null);
        tap(a, "Price Trackers");
        assertTrue(shows(a, "1 Price Tracker"));
        tap(a, "List");
        assertTrue(shows(a, "$900,000"));
        swipe(a, "55 Carroll St Unit 8");
        tap(a, "Update");
        ((EditText) shadowOf(alert()).getView()).setText("850000");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(a, "$850,000"));
        swipe(a, "55 Carroll St Unit 8");
        tap(a, "Delete");
        assertTrue(shows(a, "0 Price Trackers"));
    }

    /**
     * Depth-first search for the first shown, still-empty field with the given hint; after "add
     * phone" the existing phone field already holds text, so only the new one can match.
     */
    static EditText blank(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))
                && ((EditText) root).getText().length() == 0 && root.isShown()) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText e = blank(((ViewGroup) root).getChildAt(i), hint);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void d_contactDetailsPhoneLabelAddressSaveAndDelete() {
        AccountActivity a = myAccount();
        View root = a.getWindow().getDecorView();
        tap(a, "My Details");
        assertTrue(shows(a, "207-555-0199"));
        // Clearing the first name makes Save fail its name check with the message read below.
        type(a, "First Name", "");
        tap(a, "Save");
        assertEquals("Please enter your first and last name.", message());
        type(a, "First Name", "Dana");
        tap(a, "add phone");
        assertTrue(AppHost.waitFor(5000, () -> blank(root, "Phone") != null));
        blank(root, "Phone").setText("207-555-0144");
        // Tapping the new phone's label opens the label picker.
        tap(a, "Mobile");
        assertTrue(shows(a, "Pick a Phone Label"));
        pick(a, "Work");
        tap(a, "add address");
        type(a, "Address", "12 Elm St");
        type(a, "City", "Portland");
        type(a, "Zip", "04101");
        tap(a, "Save");
        // A successful save leaves the details form and returns to the river, where the saved
        // searches cell is visible again.
        assertTrue(shows(a, "Saved Searches"));
        tap(a, "My Details");
        assertTrue(shows(a, "207-555-0144"));
        assertTrue(shows(a, "Work"));
        View v = AppHost.find(root, "12 Elm St");
        // Climbs from the address text to the nearest ancestor holding a delete button, which is
        // that address's own row.
        while (v.findViewById(R.id.delete_button) == null) {
            v = (View) v.getParent();
        }
        v.findViewById(R.id.delete_button).performClick();
        assertEquals("Are you sure you want to delete this address?", String.valueOf(shadowOf(alert()).getMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(5000, () -> AppHost.find(root, "12 Elm St") == null));
        // Saves and reopens My Details so the final checks read the details as fetched again from
        // the server.
        tap(a, "Save");
        tap(a, "My Details");
        assertTrue(shows(a, "207-555-0144"));
        assertNull(AppHost.find(root, "12 Elm St"));
    }

    @Test
    public void e_searchNotificationOpenAndRemove() {
        AccountActivity a = myAccount();
        tap(a, "Search Notifications");
        assertTrue(shows(a, "1 Search Notification"));
        assertTrue(shows(a, "New Listings: 3"));
        tap(a, "West End");
        assertTrue(shows(a, "West End Search Updates"));
        // Switches the notification's matches to the list form, which shows price changes and
        // addresses as rows.
        a.findViewById(R.id.btnList).performClick();
        assertTrue(shows(a, "Price Changes"));
        assertTrue(shows(a, "47 Pine St Unit 6"));
        // Opening the notification must have recorded a last-viewed date on the server's copy of
        // it.
        assertFalse(vpserver.Store.str(AppHost.store().searchNotifications.get(0), "MSSN_DT_LASTVIEWED").isEmpty());
        // the sold match shows its sale price on the photo
        View v = AppHost.find(a.getWindow().getDecorView(), "47 Pine St Unit 6");
        // Climbs from a match's text to the list that holds it.
        while (!(v instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        RecyclerView list = (RecyclerView) v;
        // A RecyclerView only binds rows near the screen, so the list is scrolled to its last row
        // before the overlay can be looked up.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(AppHost.waitFor(3000, () -> a.findViewById(R.id.soldOverlayValue) != null && a.findViewById(R.id.soldOverlayValue).isShown()));
        assertEquals("$535,000", ((TextView) a.findViewById(R.id.soldOverlayValue)).getText().toString());
        a.findViewById(R.id.close_button).performClick();
        // The "Delivered: " text identifies the notification's own row in the list.
        swipe(a, "Delivered: ");
        tap(a, "Delete");
        assertTrue(shows(a, "0 Search Notifications"));
    }

    @Test
    public void f_favoriteNotificationOpenAndRemove() {
        AccountActivity a = myAccount();
        tap(a, "Favorite Notifications");
        assertTrue(shows(a, "1 Favorite Notification"));
        // Tapping the notification opens the listing's detail screen.
        tap(a, "Price reduced to $1,085,000");
        assertEquals(ListingDetailActivity.class.getName(), started().getComponent().getClassName());
        swipe(a, "Price reduced");
        tap(a, "Delete");
        assertTrue(shows(a, "0 Favorite Notifications"));
    }

    @Test
    public void g_refusedCredentialsAskForLoginWithAgentPickerInMyAccount() {
        AccountActivity a = myAccount();
        HashMap<String, Object> creds = new HashMap<>();
        // Replaces the stored credentials with a bad hash and no email, so the next login check
        // made from the toolbar is refused.
        creds.put("hashedPass", "stale");
        KeystoreUserPass.getInstance().save(a, creds);
        accountIcon(a);
        a = AppHost.follow(AccountActivity.class, 5000);
        // The search screen left running may show an alert of its own, so the refusal is taken
        // from the dialogs owned by the new account screen.
        AlertDialog refused = alertOver(a);
        assertEquals("Your login is no longer valid. Please log in again.", String.valueOf(shadowOf(refused).getMessage()));
        // The negative button closes the refusal and leaves the login form, with its agent picker,
        // on screen.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();
        chooseAgent(a, "Carla Nguyen");
        idle(1);
        assertEquals("Carla Nguyen", ((EditText) AppHost.find(a.getWindow().getDecorView(), "Choose your agent")).getText().toString());
        tap(a, "Existing Account");
        type(a, "Email", "demo@example.com");
        type(a, "Password", "demo1234");
        tap(a, "Sign In");
        assertTrue(shows(a, "is logged in."));
        idle(3);
        assertTrue(shows(a, "Dana Demo"));
        // Signing in with the right password restores the demo account's client id.
        assertEquals("1001", DataManager.getInstance().getClientId());
    }

    @Test
    public void h_riverTakesNewCountsAndDropsAReplyAfterItIsLeft() {
        // The store's set is the server's own, so adding to it changes what the next fetch returns
        // without any API call.
        Set<String> favorites = AppHost.store().favorites("1001");
        favorites.add("100101");
        AccountActivity a = myAccount();
        // The expected count is taken from the set's size, so it holds whatever earlier tests left
        // in the store.
        assertTrue(shows(a, "Favorites (" + favorites.size() + ")"));
        // a list screen deletes a favourite and tells the river, which fetches its cells again
        favorites.remove("100101");
        // onFavoriteDeleted makes the river fetch its cells again, picking up the removal made
        // straight in the store.
        a.onFavoriteDeleted();
        assertTrue(shows(a, "Favorites (" + favorites.size() + ")"));
        // the river is left before the reply to such a fetch arrives
        Fragment river = a.getSupportFragmentManager().findFragmentByTag(PASimpleConnectionsFragment.class.getName());
        a.onFavoriteDeleted();
        // commitNow removes the fragment at once, before the second fetch's reply has been
        // handled; the idle then lets that reply arrive with the fragment already detached.
        a.getSupportFragmentManager().beginTransaction().remove(river).commitNow();
        idle(1);
        assertNull(river.getActivity());
    }

    @Test
    public void i_labelPickerKeepsItsLabelsWhenRecreated() {
        // The controller, not just the activity, is kept so the screen can be recreated mid-test.
        ActivityController<AccountActivity> c = myAccountStarted();
        tap(c.get(), "My Details");
        tap(c.get(), "Mobile");
        assertTrue(shows(c.get(), "Pick a Phone Label"));
        // recreate destroys and rebuilds the activity as on a configuration change; the picker
        // must come back with the same labels to choose from.
        c.recreate();
        assertTrue(shows(c.get(), "Pick a Phone Label"));
        pick(c.get(), "Work");
        // Picking a label removes the picker fragment from the manager.
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag(VPCMLabelPickerFragment.class.getName()));
    }

    @Test
    public void z_changePasswordThenLogOut() {
        Application app = RuntimeEnvironment.getApplication();
        AccountActivity a = myAccount();
        // An agent is set for the logged-in client here; the checks after log-out expect it
        // cleared.
        assertEquals("201", DataManager.getInstance().getClientAgent());
        tap(a, "My Details");
        tap(a, "Change Password");
        // The password form lies inside this container, and lookups are scoped to it so "Change
        // Password" elsewhere on screen is not matched.
        View pw = a.findViewById(R.id.activity_main_container);
        // Each row is new password, repeated password and expected message: a mismatch, three
        // characters under the six-character minimum, then a valid pair.
        String[][] tries = {{"abc123", "abc999", "Passwords do not match. Please re-enter."},
                {"abc", "abc", "Your password must have at least 6 characters."}, {"newpass1", "newpass1", "Your password has been changed."}};
        for (String[] t : tries) {
            type(pw, "New password", t[0]);
            type(pw, "Repeat new password", t[1]);
            tap(pw.findViewById(R.id.cell_list), "Change Password");
            assertTrue(shows(pw, t[2]));
            idle(3);
        }
        // After the change the keystore holds the hash of the new password, so the stored login
        // keeps working.
        assertEquals(vpserver.Store.hashPass("demo@example.com", "newpass1"), KeystoreUserPass.getInstance().load(app).get("hashedPass"));
        tap(a, "Log Out");
        assertEquals("You will now be logged out.", String.valueOf(shadowOf(alert()).getMessage()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(a, "You have been logged out."));
        // Log out removes the stored credentials entirely, so loading them returns null.
        assertNull(KeystoreUserPass.getInstance().load(app));
        assertFalse(StringHelper.isStringValid(DataManager.getInstance().getClientId()));
        assertFalse(StringHelper.isStringValid(DataManager.getInstance().getClientAgent()));
        assertFalse(StringHelper.isStringValid(DataManager.getInstance().getClientAgentImage()));
        idle(3);
        // After log-out the app starts the launcher activity again.
        assertEquals(DefaultActivity.class.getName(), started().getComponent().getClassName());
    }
}
