/*
 * Drives the search screen through its account tasks against the local server that AppHost starts
 * once per class and stops after it: saving and then updating a search, marking a listing
 * favourite and back, reopening a saved search by its id with and without the open-house option,
 * and opening a saved search from a link. Every account action is expected to bring up the login
 * screen first, and login puts stored credentials in place and then finishes the way that screen
 * does, so the test never types into it. The helpers field, holder, listings and start come from
 * SearchMapTest, and saveSearch gives the later tests a search id. Each step waits on a visible
 * label, a fragment or a field, because results appear only after the action that starts them.
 */
package org.vp.android.apps.search.listingsearch;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.DefaultActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;
import org.vp.android.apps.search.common.views.VPSingleButtonTableViewCell;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.fragments.VPSavedSearchFragment;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.vp.android.apps.search.listingsearch.SearchMapTest.field;
import static org.vp.android.apps.search.listingsearch.SearchMapTest.holder;
import static org.vp.android.apps.search.listingsearch.SearchMapTest.listings;

/** The search screen's account jobs: save, favourite, run a saved search, open a shared search. */
@RunWith(RobolectricTestRunner.class)
public class SearchAccountTest {

    /**
     * The server starts once for the whole class, before any test builds an activity.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /**
     * True once the login fragment, found by its class name used as a tag, is attached within 3000
     * ms.
     */
    static boolean loginScreenShown(SearchActivity sa) {
        return AppHost.waitFor(3000, () -> sa.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()) != null);
    }

    /** Logs in as the login screen does, then tells the search screen. */
    static void login(SearchActivity sa) {
        // The keystore helper gets an email plus the hash that vpserver.Store.hashPass gives for
        // that email and password, so validateAccount can read them back as it would after a real
        // login.
        HashMap<String, Object> creds = new HashMap<>();
        creds.put("email", "demo@example.com");
        creds.put("hashedPass", vpserver.Store.hashPass("demo@example.com", "demo1234"));
        KeystoreUserPass.getInstance().save(sa, creds);
        AccountHelper.getInstance().validateAccount(sa);
        // Login counts as done only when DataManager holds client id 1001; the 10000 ms wait
        // allows for the round trip to the server.
        assertTrue(AppHost.waitFor(10000, () -> "1001".equals(DataManager.getInstance().getClientId())));
        // as the login screen does on success: it removes itself and tells the host
        sa.getSupportFragmentManager().beginTransaction()
                .remove(sa.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName())).commit();
        // loginSuccess is called only after the login fragment has been removed, in the same order
        // the screen uses.
        sa.loginSuccess();
    }

    /**
     * Reads the status message inside the progress bar, where the save and favourite confirmations
     * appear.
     */
    static String message(SearchActivity sa) {
        return ((TextView) sa.findViewById(R.id.activity_progress_bar).findViewById(R.id.message)).getText().toString();
    }

    /** Min Price $500k and the map at its start; Save → login → save form → Save Search. */
    static int saveSearch(SearchActivity sa) {
        // Menu item 1 is the min price entry, so 500000 here is the $500k floor that
        // runSavedSearchAndItsOpenHouseVariant later checks against the listings.
        VPCriteriaMenu menu = field(sa, "mapCriteriaMenu");
        menu.getMenuItems().get(1).setCurrentValue("500000");
        sa.findViewById(R.id.btnSave).performClick();
        // Save must ask for login before anything is saved.
        assertTrue(loginScreenShown(sa));
        login(sa);
        return submitSaveForm(sa, "Save Search");
    }

    /**
     * Waits for the save form's fragment, its view and its cell list adapter. It then brings the
     * last cell on screen, checks that it is a single button cell labelled buttonText, and clicks
     * it. It returns the cdSearchID the activity holds afterwards.
     */
    static int submitSaveForm(SearchActivity sa, String buttonText) {
        String tag = VPSavedSearchFragment.class.getName();
        assertTrue(AppHost.waitFor(10000, () -> sa.getSupportFragmentManager().findFragmentByTag(tag) != null
                && sa.getSupportFragmentManager().findFragmentByTag(tag).getView() != null
                && ((RecyclerView) sa.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.cell_list)).getAdapter() != null));
        RecyclerView cells = sa.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.cell_list);
        // The button is always the last row, so its position is the item count minus one; for
        // example, a form of 8 rows puts it at position 7.
        int last = cells.getAdapter().getItemCount() - 1;
        // RecyclerView binds a holder only for rows on screen, so the wait repeats the scroll
        // until the last row has one.
        AppHost.waitFor(3000, () -> {
            cells.scrollToPosition(last);
            return cells.findViewHolderForAdapterPosition(last) != null;
        });
        CellAdapter.ViewHolder button = (CellAdapter.ViewHolder) cells.findViewHolderForAdapterPosition(last);
        assertTrue(button.cell instanceof VPSingleButtonTableViewCell);
        assertEquals(buttonText, ((TextView) button.cell.getView().findViewById(R.id.button)).getText().toString());
        ((TextView) sa.findViewById(R.id.activity_progress_bar).findViewById(R.id.message)).setText("");
        // The message was cleared just above, so the wait below can match only the confirmation
        // from this click and not one left by an earlier save.
        button.cell.getView().findViewById(R.id.button).performClick();
        assertTrue(AppHost.waitFor(10000, () -> message(sa).equals("Search saved to your account.")));
        return field(sa, "cdSearchID");
    }

    /**
     * The first save needs login and must give a positive id. A second Save, with a search already
     * current, offers a "Save as" dialog with two choices. Choosing item 0 must resubmit under the
     * same id, with the button now reading Update Search.
     */
    @Test
    public void saveSearchLogsInFirstThenSaves() {
        SearchActivity sa = SearchMapTest.start();
        assertTrue(saveSearch(sa) > 0);
        // Waits for the save form to close before pressing Save again; the result is not asserted.
        AppHost.waitFor(3000, () -> sa.getSupportFragmentManager().findFragmentByTag(VPSavedSearchFragment.class.getName()) == null);
        // saving again offers Existing Search / Save New
        sa.findViewById(R.id.btnSave).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save as", org.robolectric.Shadows.shadowOf(d).getTitle().toString());
        assertEquals(2, d.getListView().getCount());
        // Existing Search updates the search just saved
        int id = field(sa, "cdSearchID");
        org.robolectric.Shadows.shadowOf(d).clickOnItem(0);
        assertEquals(id, submitSaveForm(sa, "Update Search"));
    }

    /**
     * The first tap on a heart only brings up login. After login the listings list is replaced,
     * which is checked by reference against before. The first row that is not yet a favourite is
     * then marked and unmarked, and its L_CD_MLS must stay the same, so the row still holds the
     * same listing.
     */
    @Test
    public void favouriteAndUnfavouriteFromARow() {
        SearchActivity sa = SearchMapTest.start();
        sa.findViewById(R.id.btnList).performClick();
        holder(sa, 0).cell.getView().findViewById(R.id.favoriteIcon).performClick();
        assertTrue(loginScreenShown(sa));
        Object before = listings(sa);
        login(sa);
        assertTrue(AppHost.waitFor(10000, () -> listings(sa) != before));
        // Scans from row 0 to the first listing with no ISFAVORITE value; a listing that is
        // already a favourite carries YES.
        int i = 0;
        while (listings(sa).get(i).get("ISFAVORITE") != null) {
            i++;
        }
        // The lambdas below need a final copy of the index.
        final int row = i;
        String id = (String) listings(sa).get(row).get("L_CD_MLS");
        holder(sa, row).cell.getView().findViewById(R.id.favoriteIcon).performClick();
        assertTrue(AppHost.waitFor(10000, () -> message(sa).endsWith(" has been added to your favorites.")));
        assertTrue(AppHost.waitFor(10000, () -> "YES".equals(listings(sa).get(row).get("ISFAVORITE"))));
        assertEquals(id, listings(sa).get(row).get("L_CD_MLS"));
        holder(sa, row).cell.getView().findViewById(R.id.favoriteIcon).performClick();
        assertTrue(AppHost.waitFor(10000, () -> listings(sa).get(row).get("ISFAVORITE") == null));
    }

    /**
     * Saves a drawn-area search with min price $500k, then builds a second SearchActivity from an
     * intent carrying that id. The new screen must restore the price, a map region containing the
     * saved centre, the drawn polygon and the Drawn area criterion, and it must show only listings
     * at or above 500000.
     */
    @Test
    public void runSavedSearchAndItsOpenHouseVariant() {
        SearchActivity first = SearchMapTest.start();
        SearchMapTest.draw(first);
        int id = saveSearch(first);
        GoogleMap map = field(first, "mMap");
        LatLngBounds saved = map.getProjection().getVisibleRegion().latLngBounds;

        Intent i = new Intent(first, SearchActivity.class).putExtra(SearchActivity.EXTRA_CD_SEARCH_ID, id)
                .putExtra(SearchActivity.EXTRA_ALLOW_BACK_PRESS, true);
        SearchActivity sa = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        assertTrue(AppHost.waitFor(15000, () -> SearchMapTest.count(sa).contains("found")));
        VPCriteriaMenu menu = field(sa, "mapCriteriaMenu");
        assertEquals("500000", menu.getMenuItems().get(1).currentValue());
        GoogleMap m = field(sa, "mMap");
        assertTrue(m.getProjection().getVisibleRegion().latLngBounds.contains(saved.getCenter()));
        assertTrue(SearchMapTest.<Boolean>field(sa, "drawing") && field(sa, "drawnPolygon") != null);
        assertTrue(SearchMapTest.<String>field(sa, "criteria").contains("Drawn area"));
        for (HashMap<String, Object> l : listings(sa)) {
            assertTrue(((Number) l.get("L_LISTING_PRICE_UNFORMATTED")).intValue() >= 500000);
        }
        // panning searches again (no location fix here)
        SearchMapTest.moveTo(sa, 43.60, -70.10, 16, "No properties found.*");

        // The same intent still carries the search id and back-press flag and now gains the
        // open-house flag. The new screen must open in view type 1, with every listing's
        // INFORMATION_LINE starting with Open House.
        i.putExtra(SearchActivity.EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH, "yes");
        SearchActivity oh = Robolectric.buildActivity(SearchActivity.class, i).setup().get();
        assertTrue(AppHost.waitFor(15000, () -> SearchMapTest.count(oh).contains("found")));
        assertEquals(1, (int) SearchMapTest.<Integer>field(oh, "selectedViewType"));
        for (HashMap<String, Object> l : listings(oh)) {
            assertTrue(String.valueOf(l.get("INFORMATION_LINE")).startsWith("Open House"));
        }
    }

    /**
     * After saving, the client id is cleared. The app's URL scheme must route search links to
     * DefaultActivity and listing links to ListingDetailActivity. Opening the search link must end
     * on a SearchActivity that restores the min price and holds a currentSavedSearch.
     */
    @Test
    public void sharedSearchLinkOpensTheSearch() {
        SearchActivity first = SearchMapTest.start();
        int id = saveSearch(first);
        DataManager.getInstance().setClientId(null);

        Uri link = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_scheme) + "://search?sid=" + id);
        // queryIntentActivities lists the matching activities, and only the first match is
        // checked.
        List<ResolveInfo> r = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, link), 0);
        assertEquals(DefaultActivity.class.getName(), r.get(0).activityInfo.name);
        Uri lid = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_scheme) + "://listing?lid=100101");
        r = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, lid), 0);
        assertEquals(ListingDetailActivity.class.getName(), r.get(0).activityInfo.name);

        Robolectric.buildActivity(DefaultActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        SearchActivity sa = AppHost.follow(SearchActivity.class, 20000);
        assertTrue(AppHost.waitFor(15000, () -> "".equals(DataManager.getInstance().getIncomingSearch())));
        VPCriteriaMenu menu = field(sa, "mapCriteriaMenu");
        assertTrue(AppHost.waitFor(15000, () -> "500000".equals(menu.getMenuItems().get(1).currentValue())));
        assertNotNull(field(sa, "currentSavedSearch"));
    }
}
