/*
 * Robolectric tests that launch the search screen through AppHost and check how the map, the
 * filter panel, the list and gallery views, drawing and the back button behave. Each test first
 * waits in start() until the count label reports a finished search. It then reads the activity's
 * private state (map, markers, bubbles, listings, criteria) by reflection through field(). Input
 * is driven by synthetic touch events, clicks and Robolectric dialog shadows, and each step polls
 * with AppHost.waitFor until the asynchronous search settles. The server is shared by every test
 * in the class and runs from the first test to the last.
 */
package org.vp.android.apps.search.listingsearch;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.fragments.VPMultiselectCriteriaFragment;
import org.vp.android.apps.search.common.views.GalleryTableViewCell;
import org.vp.android.apps.search.common.views.ListingTableViewCell;
import org.vp.android.apps.search.common.views.MapCountBubble;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.fragments.GroupedMenuViewFragment;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.fragments.MapConfigFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPLSKeywordFieldFragment;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The search screen's map jobs, from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SearchMapTest {

    /**
     * Runs once before any test in the class, so every test's launch finds the server already up.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Runs once after the last test, so the server started in server() is shut down only after all
     * tests finish.
     */
    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /**
     * Reads a field by name with getDeclaredField, which looks only at the runtime class and not
     * its superclasses. The result is cast unchecked to whatever T the caller expects, so a wrong
     * type shows up as a ClassCastException at the caller. Reflection failures become
     * AssertionError so the test fails instead of throwing a checked exception.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Launches the activity and allows up to 15000 ms for the first search, detected by "found" in
     * the count label. The other helpers assume this first search has finished.
     */
    static SearchActivity start() {
        SearchActivity sa = AppHost.launch(SearchActivity.class);
        assertTrue(AppHost.waitFor(15000, () -> count(sa).contains("found")));
        return sa;
    }

    /**
     * Reads the count label, which holds either "N found" or the no-results message.
     */
    static String count(SearchActivity sa) {
        return ((TextView) sa.findViewById(R.id.lblCount)).getText().toString();
    }

    /** Moves the camera and waits for the search of the new region. */
    static void moveTo(SearchActivity sa, double lat, double lon, float zoom, String expect) {
        ((TextView) sa.findViewById(R.id.lblCount)).setText("");
        // The label was blanked just before this, so the wait below cannot match the text left by
        // the previous search.
        GoogleMap map = field(sa, "mMap");
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
        // The expected text is a regex matched against the whole label; for example "\\d+ found"
        // accepts "12 found" but not "No properties found...".
        assertTrue(AppHost.waitFor(10000, () -> count(sa).matches(expect)));
    }

    /**
     * Returns the activity's own list object through reflection, so later calls see the results of
     * any newer search.
     */
    static ArrayList<HashMap<String, Object>> listings(SearchActivity sa) {
        return field(sa, "listings");
    }

    /** A finger tap on the map just above a marker's anchor. */
    static void tapMap(SearchActivity sa, LatLng p) {
        GoogleMap map = field(sa, "mMap");
        // Converts the coordinate to screen pixels with the map's current projection, so this must
        // run after any camera move has been applied.
        Point pt = map.getProjection().toScreenLocation(p);
        View v = ((SupportMapFragment) sa.getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y - 6, 0));
        // Down and up are sent at the same point, 50 ms apart, so the map receives a single short
        // press with no movement.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt.x, pt.y - 6, 0));
    }

    /**
     * Returns the first marker whose listing count equals pileSize, or null if there is none.
     * HashMap iteration order is unspecified, so when several markers match, which one is returned
     * is arbitrary.
     */
    static MapPoint pin(SearchActivity sa, int pileSize) {
        HashMap<?, MapPoint> pins = field(sa, "markerMap");
        for (MapPoint p : pins.values()) {
            if (p.getList().size() == pileSize) {
                return p;
            }
        }
        return null;
    }

    /**
     * The opening view shows count bubbles whose counts add up to the 40 results and no price
     * markers. Zooming in to 16 replaces them with markers, and a three-listing pile is labelled
     * "+3".
     */
    @Test
    public void browseShowsBubblesThenPinsPilesAndCounts() {
        SearchActivity sa = start();
        assertEquals("40 found", count(sa));
        HashMap<?, MapCountBubble> bubbles = field(sa, "bubbleMap");
        int sum = 0;
        for (MapCountBubble b : bubbles.values()) {
            sum += b.getCount();
        }
        assertEquals(40, sum);
        assertTrue(((HashMap<?, ?>) field(sa, "markerMap")).isEmpty());

        moveTo(sa, 43.65742, -70.25431, 16, "\\d+ found");
        MapPoint pile = pin(sa, 3);
        assertEquals("+3", pile.getDisplayPrice());
        // A single pin shows an abbreviated price such as "350k" or "1.2M".
        assertTrue(pin(sa, 1).getDisplayPrice().matches("[\\d.]+[kM]"));
        assertEquals(count(sa), listings(sa).size() + " found");
        // Bubbles can still remain at this zoom only when 30 or fewer listings came back.
        assertTrue(((HashMap<?, ?>) field(sa, "bubbleMap")).isEmpty() || listings(sa).size() <= 30);

        // An area with no listings leaves the label with the no-results hint rather than "0
        // found".
        moveTo(sa, 43.55, -70.10, 16, "No properties found.*");
        assertEquals("No properties found.  Try zooming out or adjust map filters.", count(sa));
    }

    /**
     * Tapping the busiest count bubble should zoom the camera in by 2.1 levels, centre it on the
     * bubble and start a new search.
     */
    @Test
    public void countBubbleTapZoomsInAndSearches() {
        SearchActivity sa = start();
        GoogleMap map = field(sa, "mMap");
        float zoom = map.getCameraPosition().zoom;
        HashMap<?, MapCountBubble> bubbles = field(sa, "bubbleMap");
        MapCountBubble big = null;
        for (MapCountBubble b : bubbles.values()) {
            // Keeps the bubble with the largest count; on a tie the one seen first stays.
            big = big == null || b.getCount() > big.getCount() ? b : big;
        }
        ((TextView) sa.findViewById(R.id.lblCount)).setText("");
        // The label was blanked just before the tap, so the wait at the end only passes once the
        // search triggered by the zoom reports.
        tapMap(sa, big.getCoord());
        // For example, a starting zoom of 12.0 must become 14.1, within 0.01.
        assertEquals(zoom + 2.1, map.getCameraPosition().zoom, 0.01);
        assertEquals(big.getCoord(), map.getCameraPosition().target);
        assertTrue(AppHost.waitFor(10000, () -> count(sa).contains("found")));
    }

    /**
     * Sets one criterion of each cell kind in the filter panel in turn, checks each row's label
     * and the filtered listings, then clears everything back to 40 results.
     */
    @Test
    public void refineCriteriaSearchesAgain() {
        SearchActivity sa = start();
        sa.findViewById(R.id.lblFilter).performClick();
        // The result of this wait is ignored; if the panel never appears, the cast on the next
        // line receives null.
        AppHost.waitFor(2000, () -> sa.getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName()) != null);
        MapConfigFragment f = (MapConfigFragment) sa.getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName());
        RecyclerView list = f.getView().findViewById(R.id.cell_list);
        TextView propCount = f.getView().findViewById(R.id.propCount);

        // LIST: Min Price $500k
        AlertDialog d = openCell(list, 1);
        // Item 4 of the minimum price menu is the one the next asserts expect to read "$500k".
        shadowOf(d).clickOnItem(4);
        // The count must both look like "N found" and differ from "40 found", so the stale count
        // from before the change is not accepted.
        assertTrue(AppHost.waitFor(10000, () -> propCount.getText().toString().matches("\\d+ found") && !propCount.getText().toString().equals("40 found")));
        assertEquals("Min Price: $500k", label(list, 1));
        for (HashMap<String, Object> l : listings(sa)) {
            assertTrue(((Number) l.get("L_LISTING_PRICE_UNFORMATTED")).intValue() >= 500000);
        }
        String after = propCount.getText().toString();
        // SORT: price ascending
        d = openCell(list, 12);
        shadowOf(d).clickOnItem(0);
        assertEquals("Sort: Price Ascending", label(list, 12));
        // The condition calls prices() three times per poll and only compares the first two
        // prices, which is enough to show the order changed.
        assertTrue(AppHost.waitFor(10000, () -> prices(sa).size() > 1 && prices(sa).get(0) <= prices(sa).get(1)));
        // MULTILIST: Condo and Land
        d = openCell(list, 6);
        shadowOf(d).clickOnItem(1);
        shadowOf(d).clickOnItem(3);
        // In a multi-select dialog the choices take effect only through the positive button, after
        // items 1 and 3 are ticked.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Property Type: Condo, Land", label(list, 6));
        assertTrue(AppHost.waitFor(10000, () -> allHave(sa, "LINE3", "(Condo|Land).*")));
        // GROUPED: West End
        d = openCell(list, 7);
        shadowOf(d).clickOnItem(1);
        assertEquals("Neighborhood: West End", label(list, 7));
        assertTrue(AppHost.waitFor(10000, () -> allHave(sa, "LINE4", "West End.*")));
        // TEXT: zip 04102
        d = openCell(list, 9);
        ((EditText) shadowOf(d).getView()).setText("04102");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Zip Code: 04102", label(list, 9));
        // DATE: listed since 2025-01-01
        row(list, 8).performClick();
        // The picker is the most recent dialog Robolectric recorded, since this row opens a plain
        // DatePickerDialog rather than an alert list.
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 0 is the first month, which the label
        // shows as "01/".
        dp.updateDate(2025, 0, 1);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("01/01/2025", label(list, 8));
        // KEYWORDTEXT: the library from list/keywords, a tap on "garage"
        row(list, 10).performClick();
        String tag = VPLSKeywordFieldFragment.class.getName();
        AppHost.waitFor(2000, () -> sa.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog kd = ((VPLSKeywordFieldFragment) sa.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        RecyclerView kw = kd.findViewById(R.id.cellList);
        // Waits until the keyword list has loaded more than three entries and its first row is
        // bound, before typing into the search field.
        assertTrue(AppHost.waitFor(10000, () -> kw.getAdapter() != null && kw.getAdapter().getItemCount() > 3 && kw.findViewHolderForAdapterPosition(0) != null));
        ((EditText) kd.findViewById(R.id.keywordSearchField)).setText("garage");
        kd.findViewById(R.id.done_button).performClick();
        assertEquals("Keywords: garage", label(list, 10));
        // The criteria string is read straight from the activity field, confirming the keyword
        // reached the search and not just the row label.
        assertTrue(AppHost.waitFor(10000, () -> SearchMapTest.<String>field(sa, "criteria").contains("Keywords: garage")));
        // The earlier neighborhood filter must still hold after the keyword search.
        assertTrue(allHave(sa, "LINE4", "West End.*"));
        // Clear: back to the defaults and 40 found
        f.getView().findViewById(R.id.clear_button).performClick();
        // Clear must undo every criterion set above, so the count returns to the unfiltered 40.
        assertTrue(AppHost.waitFor(10000, () -> propCount.getText().toString().equals("40 found")));
        assertEquals("Min Price: No Min", label(list, 1));
    }

    @Test
    public void criteriaDialogsComeBackWhenTheScreenIsRecreated() {
        ActivityController<SearchActivity> c = AppHost.launched(SearchActivity.class);
        assertTrue(AppHost.waitFor(15000, () -> count(c.get()).contains("found")));
        c.get().findViewById(R.id.lblFilter).performClick();
        // Each entry holds the filter cell position, the fragment tag its dialog is shown under,
        // and the title expected after recreation.
        String[][] dialogs = {{"6", VPMultiselectCriteriaFragment.class.getName(), "Property Type"},
                {"7", GroupedMenuViewFragment.class.getName(), "Neighborhood"}};
        for (String[] d : dialogs) {
            // The panel is looked up again on each pass because recreate() replaces the activity
            // and its fragments.
            AppHost.waitFor(2000, () -> c.get().getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName()) != null);
            openCell(c.get().getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName()).getView().findViewById(R.id.cell_list), Integer.parseInt(d[0]));
            // recreate() destroys the activity and builds a new one; the dialog must be restored
            // by the fragment manager under its tag, and c.get() now returns the new instance.
            c.recreate();
            AlertDialog shown = (AlertDialog) ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag(d[1])).getDialog();
            assertEquals(d[2], String.valueOf(shadowOf(shown).getTitle()));
            shadowOf(shown).clickOnItem(1);
            // Dismissing here keeps the next pass from finding this dialog as the latest one.
            shown.dismiss();
        }
    }

    /**
     * Scrolls the screen's cell list until the row at pos is bound, allowing up to 3000 ms; it
     * returns null if the row never binds.
     */
    static CellAdapter.ViewHolder holder(SearchActivity sa, int pos) {
        RecyclerView cells = sa.findViewById(R.id.cell_list);
        AppHost.waitFor(3000, () -> {
            cells.scrollToPosition(pos);
            return cells.findViewHolderForAdapterPosition(pos) != null;
        });
        return (CellAdapter.ViewHolder) cells.findViewHolderForAdapterPosition(pos);
    }

    /**
     * The List and Gallery buttons change the cell type in the same RecyclerView. The Map button
     * hides that list and resets selectedViewType to 0.
     */
    @Test
    public void switchMapListGallery() {
        SearchActivity sa = start();
        RecyclerView cells = sa.findViewById(R.id.cell_list);
        sa.findViewById(R.id.btnList).performClick();
        assertTrue(holder(sa, 0).cell instanceof ListingTableViewCell);
        assertEquals(View.VISIBLE, cells.getVisibility());
        // In list mode the adapter holds exactly one row per loaded listing.
        assertEquals(listings(sa).size(), cells.getAdapter().getItemCount());
        sa.findViewById(R.id.btnGallery).performClick();
        assertTrue(holder(sa, 0).cell instanceof GalleryTableViewCell);
        sa.findViewById(R.id.btnMap).performClick();
        assertEquals(0, (int) SearchMapTest.<Integer>field(sa, "selectedViewType"));
        assertTrue(AppHost.waitFor(3000, () -> cells.getVisibility() != View.VISIBLE));
        // tapping the active List again returns to the map
        sa.findViewById(R.id.btnList).performClick();
        sa.findViewById(R.id.btnList).performClick();
        assertEquals(0, (int) SearchMapTest.<Integer>field(sa, "selectedViewType"));
    }

    /**
     * A single pin, a pile, a list row and a gallery photo each open the detail screen with the
     * index of the listing that was tapped.
     */
    @Test
    public void openListingFromPinPileAndRow() {
        SearchActivity sa = start();
        moveTo(sa, 43.65742, -70.25431, 17, "\\d+ found");
        MapPoint single = pin(sa, 1);
        // Waits for the marker-drawing task to finish, so the pin exists on the map before it is
        // tapped.
        AppHost.waitFor(5000, () -> SearchMapTest.<AsyncTask<?, ?, ?>>field(sa, "drawSignsTask").getStatus() == AsyncTask.Status.FINISHED);
        tapMap(sa, single.getCoordinate());
        ListingDetailActivity d = AppHost.follow(ListingDetailActivity.class, 3000);
        // The index passed to the detail screen is the listing's position in the full results
        // list, not in the pin.
        assertEquals(listings(sa).indexOf(single.getList().get(0)), d.getIntent().getIntExtra("ARG_LISTING_INDEX", -1));

        MapPoint pile = pin(sa, 3);
        tapMap(sa, pile.getCoordinate());
        AppHost.follow(ListingDetailActivity.class, 3000);
        // Tapping a pile records its listings as the selection, while the detail data manager
        // still receives the whole results array.
        assertEquals(pile.getList(), field(sa, "selectedPileOfListings"));
        assertEquals(listings(sa), ListingDetailActivityDataManager.getInstance().getListingsArray());

        sa.findViewById(R.id.btnList).performClick();
        HashMap<String, Object> row = listings(sa).get(0);
        holder(sa, 0).cell.getView().findViewById(R.id.contentContainer).performClick();
        d = AppHost.follow(ListingDetailActivity.class, 3000);
        assertEquals(0, d.getIntent().getIntExtra("ARG_LISTING_INDEX", -1));
        assertEquals(row.get("L_CD_MLS"), ListingDetailActivityDataManager.getInstance().getListingsArray().get(0).get("L_CD_MLS"));

        sa.findViewById(R.id.btnGallery).performClick();
        // The gallery row at position 1 is used, and tapping its first photo must pass index 1.
        ViewPager photos = holder(sa, 1).cell.getView().findViewById(R.id.photoPager);
        assertTrue(AppHost.waitFor(3000, () -> photos.getChildCount() > 0));
        photos.getChildAt(0).performClick();
        assertEquals(1, AppHost.follow(ListingDetailActivity.class, 3000).getIntent().getIntExtra("ARG_LISTING_INDEX", -1));
    }

    /**
     * The tablet-size landscape qualifier switches the screen to its two-pane layout.
     */
    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletOpensDetailBesideTheListAndClosesIt() {
        SearchActivity sa = start();
        moveTo(sa, 43.65742, -70.25431, 17, "\\d+ found");
        MapPoint single = pin(sa, 1);
        AppHost.waitFor(5000, () -> SearchMapTest.<AsyncTask<?, ?, ?>>field(sa, "drawSignsTask").getStatus() == AsyncTask.Status.FINISHED);
        tapMap(sa, single.getCoordinate());
        String tag = ListingDetailFragment.class.getName();
        assertTrue(AppHost.waitFor(3000, () -> sa.getSupportFragmentManager().findFragmentByTag(tag) != null));
        // On a tablet the detail opens as a fragment in the side container instead of a new
        // activity. The list stays visible with the tapped pin's row selected.
        assertEquals(R.id.listing_detail_fragment_container, sa.getSupportFragmentManager().findFragmentByTag(tag).getId());
        assertEquals(View.VISIBLE, sa.findViewById(R.id.cell_list).getVisibility());
        CellAdapter adapter = (CellAdapter) ((RecyclerView) sa.findViewById(R.id.cell_list)).getAdapter();
        // The selected row is matched to the pin by its L_CD_MLS value.
        assertEquals(single.getCD_MLS(), adapter.getObjects().get(adapter.getSelectedItemPosition()).get("L_CD_MLS"));
        assertTrue(SearchMapTest.<Boolean>field(sa, "detailShowing"));

        sa.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.closeButton).performClick();
        // Closing counts as done whether the fragment was removed or only hidden, as long as
        // detailShowing is false.
        assertTrue(AppHost.waitFor(3000, () -> !SearchMapTest.<Boolean>field(sa, "detailShowing")
                && (sa.getSupportFragmentManager().findFragmentByTag(tag) == null || !sa.getSupportFragmentManager().findFragmentByTag(tag).isVisible())));

        // a pile's listings stay the table when the map searches again
        moveTo(sa, 43.65741, -70.25431, 17, "\\d+ found");
        // The move just above nudges latitude by 0.00001, enough to trigger a new search while
        // keeping the same pins in view.
        MapPoint pile = pin(sa, 3);
        AppHost.waitFor(5000, () -> SearchMapTest.<AsyncTask<?, ?, ?>>field(sa, "drawSignsTask").getStatus() == AsyncTask.Status.FINISHED);
        tapMap(sa, pile.getCoordinate());
        assertEquals(pile.getList(), field(sa, "selectedPileOfListings"));
        // The camera moves again by the same small step, so the pile selection has to survive a
        // second search.
        moveTo(sa, 43.65743, -70.25431, 17, "\\d+ found");
        ArrayList<HashMap<String, Object>> table = field(sa, "selectedPileOfListings");
        // Compared by L_CD_MLS values in order, because the new search can supply different map
        // objects for the same listings.
        assertEquals(pile.getList().stream().map(l -> l.get("L_CD_MLS")).collect(Collectors.toList()),
                table.stream().map(l -> l.get("L_CD_MLS")).collect(Collectors.toList()));
    }

    /** Draw on, then a finger around 43.648-43.658 N, 70.26-70.28 W; waits for the search inside it. */
    static void draw(SearchActivity sa) {
        // Turns drawing mode on; the drawing canvas then receives the finger events below.
        sa.findViewById(R.id.btnDraw).performClick();
        View canvas = sa.findViewById(R.id.drawCanvas);
        GoogleMap map = field(sa, "mMap");
        LatLng[] corners = {new LatLng(43.6580, -70.2800), new LatLng(43.6580, -70.2600), new LatLng(43.6480, -70.2600), new LatLng(43.6480, -70.2800)};
        long t = SystemClock.uptimeMillis();
        // Runs five times for four corners, and i % 4 returns to the first corner on the last
        // pass, closing the outline. Event times advance by 1 ms per point.
        for (int i = 0; i <= corners.length; i++) {
            Point p = map.getProjection().toScreenLocation(corners[i % corners.length]);
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p.x, p.y, 0));
        }
        // Only the lift ends the gesture; its coordinates of 0, 0 are not part of the outline.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(AppHost.waitFor(10000, () -> SearchMapTest.<String>field(sa, "criteria").contains("Drawn area")));
    }

    /**
     * Drawing an area limits the search to listings inside it, and turning drawing off again
     * removes that limit.
     */
    @Test
    public void drawAreaSearchesInsideItOnly() {
        SearchActivity sa = start();
        draw(sa);
        View canvas = sa.findViewById(R.id.drawCanvas);
        assertEquals(View.VISIBLE, canvas.getVisibility());
        int inside = listings(sa).size();
        assertTrue(inside > 0 && inside < 40);
        for (HashMap<String, Object> l : listings(sa)) {
            double lat = ((Number) l.get("LL_RES_LAT")).doubleValue();
            double lon = ((Number) l.get("LL_RES_LONG")).doubleValue();
            // The bounds are 0.0001 degrees wider than the drawn corners, so listings lying on the
            // edge still pass.
            assertTrue(lat > 43.6479 && lat < 43.6581 && lon > -70.2801 && lon < -70.2599);
        }
        // A second press of the draw button turns drawing off, removes "Drawn area" from the
        // criteria and hides the canvas.
        sa.findViewById(R.id.btnDraw).performClick();
        assertTrue(AppHost.waitFor(10000, () -> !SearchMapTest.<String>field(sa, "criteria").contains("Drawn area")));
        assertEquals(View.INVISIBLE, canvas.getVisibility());
    }

    /**
     * Back closes the filter panel first, then returns from list view to the map, and only from
     * the map asks whether to start a new search or exit.
     */
    @Test
    public void backClosesPanelsThenAsksNewSearchOrExit() {
        SearchActivity sa = start();
        sa.findViewById(R.id.lblFilter).performClick();
        AppHost.waitFor(2000, () -> sa.getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName()) != null);
        sa.onBackPressed();
        AppHost.waitFor(2000, () -> sa.getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName()) == null);
        assertEquals(null, sa.getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName()));
        sa.findViewById(R.id.btnList).performClick();
        sa.onBackPressed();
        assertEquals(0, (int) SearchMapTest.<Integer>field(sa, "selectedViewType"));
        sa.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to start a new search or exit?", shadowOf(d).getMessage().toString());
        assertEquals("New Search", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The test expects pressing "New Search" to finish the activity.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(2000, sa::isFinishing));
    }

    /**
     * Waits up to 1000 ms for a showing alert, but returns the latest recorded alert even if the
     * wait timed out, which may be an older dialog.
     */
    static AlertDialog openCell(RecyclerView list, int pos) {
        row(list, pos).performClick();
        AppHost.waitFor(1000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Scrolls until the row at pos is bound, since RecyclerView creates views only for visible
     * positions.
     */
    static View row(RecyclerView list, int pos) {
        AppHost.waitFor(2000, () -> {
            list.scrollToPosition(pos);
            return list.findViewHolderForAdapterPosition(pos) != null;
        });
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String label(RecyclerView list, int pos) {
        return ((TextView) row(list, pos).findViewById(R.id.label)).getText().toString();
    }

    /**
     * Collects the numeric prices in list order, used to check sorting and the minimum-price
     * filter.
     */
    static ArrayList<Integer> prices(SearchActivity sa) {
        ArrayList<Integer> p = new ArrayList<>();
        for (HashMap<String, Object> l : listings(sa)) {
            p.add(((Number) l.get("L_LISTING_PRICE_UNFORMATTED")).intValue());
        }
        return p;
    }

    /**
     * Returns true for an empty list. A missing key becomes the text "null", which fails patterns
     * such as "West End.*".
     */
    static boolean allHave(SearchActivity sa, String key, String regex) {
        for (Map<String, Object> l : listings(sa)) {
            if (!String.valueOf(l.get(key)).matches(regex)) {
                return false;
            }
        }
        return true;
    }
}
