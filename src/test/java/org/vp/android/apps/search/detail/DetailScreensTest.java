/*
 * Tests the screens that the detail page opens (gallery, full-screen photo, map, description
 * popup) and the cells that load data on their own (points of interest, travel times, mortgage).
 * They run under Robolectric against one local server shared by the whole class. Synthetic touches
 * are built here: taps, double taps, and a two-finger pinch whose scale factor is fixed by its
 * spans. Private fields are read through reflection when no view exposes the state being checked.
 * The mortgage test also compares the screen against a separate MortgageCalculator and pins its
 * rules with worked numbers.
 */
package org.vp.android.apps.search.detail;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.views.TouchImageView;
import org.vp.android.apps.search.listingsearch.activities.FullScreenPhotoActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.VPGalleryActivity;
import org.vp.android.apps.search.listingsearch.activities.VPListingInformationPopupActivity;
import org.vp.android.apps.search.listingsearch.activities.VPPresentedMapActivity;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculator;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.detail.Detail.index;
import static org.vp.android.apps.search.detail.Detail.row;
import static org.vp.android.apps.search.detail.Detail.rows;

/** The screens and cells the detail page opens and the rules under them. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DetailScreensTest {
    /**
     * One server for the whole class, shared by all of its tests.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Stops the shared server once every test has run.
     */
    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /** The detail page, with a location fix near the listings. */
    private static ListingDetailActivity detail() {
        // Grants fine location before the page opens, so the page can ask for a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.6591);
        here.setLongitude(-70.2568);
        // Stamps the fix with the current time, so that it reads as a new reading.
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The provider must be enabled before a location is simulated on it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        // Opens the page only after the fix is in place, so the travel-time cells have a location
        // to start from.
        return Detail.open();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField only looks at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException. The cast to T is unchecked and fails at the
        // caller if the type is wrong.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static void tap(View v, float x, float y, long t) {
        // Down and up at the same point, 50 ms apart: a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        // The second tap goes down 120 ms after the first, 70 ms after the first lift, which is
        // close enough to count as a double tap.
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f, t);
        tap(v, v.getWidth() / 2f, v.getHeight() / 2f, t + 120);
    }

    /** Two fingers around the centre, their distance going from one span (90 % of it at the gesture's start) to the other. */
    private static void pinch(View v, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f;
        float cy = v.getHeight() / 2f;
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger needs its own pointer id, 1, to be tracked apart from the first.
        p[1].id = 1;
        float[] spans = {from, from, from * 0.9f, to, to}; // the gesture starts at the first move
        // Shifting the index into the action marks pointer 1 as the finger going down and, at the
        // end, going up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers sit symmetrically about the centre on one horizontal line, so only their
            // distance changes.
            c[0].x = cx - spans[i] / 2;
            c[1].x = cx + spans[i] / 2;
            c[0].y = c[1].y = cy;
            // Events are 20 ms apart. Only the first event reports one pointer, since the second
            // finger is not down yet.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], i == 0 ? 1 : 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lifts the last finger at t + 120, where the left finger was, to end the gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, cx - to / 2, cy, 0));
    }

    private static float[] matrix(TouchImageView v) {
        float[] m = new float[9];
        // Copies the image matrix's nine values, so MSCALE_X and MTRANS_X can be read by index.
        v.getImageMatrix().getValues(m);
        return m;
    }

    @Test
    public void galleryAndFullScreenPhoto() throws Exception {
        ListingDetailActivity a = detail();
        // the detail's photo pager changes the caption with the photo
        View cell = row(a, "VPGalleryCell");
        ((ViewPager) cell.findViewById(R.id.photoPager)).setCurrentItem(1);
        // Moving the pager to index 1 shows the second photo's caption.
        assertEquals("Living room", ((TextView) cell.findViewById(R.id.photoDescriptionLabel)).getText().toString());
        cell.findViewById(R.id.triggerThumbnailGallery).performClick();
        VPGalleryActivity g = AppHost.follow(VPGalleryActivity.class, 5000);
        RecyclerView grid = g.findViewById(R.id.cell_list);
        // The photo count comes from the gallery's private photos list, through reflection.
        int photos = ((List<?>) field(g, "photos")).size();
        // Waits until the grid has a child for every photo, so that getChildAt(1) exists.
        AppHost.waitFor(3000, () -> grid.getChildCount() == photos);
        grid.getChildAt(1).performClick();
        AppHost.waitFor(1000, () -> false);
        ViewPager pager = g.findViewById(R.id.gallery);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Tapping grid item 1 opens the pager on the second photo; the header counts from 1, so it
        // reads "2 of N".
        assertEquals("2 of " + photos, ((TextView) g.findViewById(R.id.headerLabel)).getText().toString());
        g.onBackPressed();
        AppHost.waitFor(1000, () -> false);
        // Back closes the pager and shows the grid again, without finishing the gallery.
        assertTrue(!g.isFinishing() && grid.getVisibility() == View.VISIBLE);
        // a pause and resume keeps one spacing between the photos
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(g);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(g);
        AppHost.waitFor(3000, () -> grid.getChildCount() == photos);
        // After a pause and resume the grid must still have exactly one item decoration, not one
        // more for each resume.
        assertEquals(1, grid.getItemDecorationCount());
        grid.getChildAt(1).performClick();
        AppHost.waitFor(1000, () -> false);
        // a pinch on the photo goes back to the grid too
        assertTrue(grid.getVisibility() != View.VISIBLE);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the page whose left edge equals the pager's scroll position is the one on
            // screen, so only that page is pinched.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                pinch(pager.getChildAt(i), 400, 180);
            }
        }
        AppHost.waitFor(1000, () -> false);
        // Pinching the photo down closes the pager and shows the grid again.
        assertEquals(View.VISIBLE, grid.getVisibility());
        grid.getChildAt(1).performClick();
        AppHost.waitFor(1000, () -> false);
        // A double tap on the pager opens the photo full screen; its intent is reused to build a
        // controller that can be recreated.
        doubleTap(pager);
        Intent photo = AppHost.follow(FullScreenPhotoActivity.class, 5000).getIntent();
        // zoomable photo: starts at the most zoom, pans, keeps zoom and place across a rotation, double tap leaves
        ActivityController<FullScreenPhotoActivity> c = Robolectric.buildActivity(FullScreenPhotoActivity.class, photo).setup();
        TouchImageView view = c.get().findViewById(R.id.photo);
        // Waits until the photo has loaded, which the test detects by an intrinsic width of 320.
        AppHost.waitFor(5000, () -> view.getDrawable() != null && view.getDrawable().getIntrinsicWidth() == 320);
        float[] m = matrix(view);
        // Fit scale for a 320 × 240 image is the smaller of the two view-to-image ratios. The
        // photo must start at that scale times the view's maximum zoom.
        float fit = Math.min(view.getWidth() / 320f, view.getHeight() / 240f);
        assertEquals(fit * view.getMaxZoom(), m[Matrix.MSCALE_X], 0.01);
        long t = SystemClock.uptimeMillis();
        // An 80 px drag to the right has to move the image right, so the translation grows.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 140, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 180, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 180, 100, 0));
        float[] panned = matrix(view);
        assertTrue(panned[Matrix.MTRANS_X] > m[Matrix.MTRANS_X]);
        // Recreating the activity, as happens on a rotation, must restore the same scale and, to
        // within 1 px, the same pan.
        c.recreate();
        TouchImageView again = c.get().findViewById(R.id.photo);
        AppHost.waitFor(5000, () -> again.getDrawable() != null && again.getDrawable().getIntrinsicWidth() == 320);
        assertEquals(panned[Matrix.MSCALE_X], matrix(again)[Matrix.MSCALE_X], 0.01);
        assertEquals(panned[Matrix.MTRANS_X], matrix(again)[Matrix.MTRANS_X], 1);
        pinch(again, 400, 180);
        // The 360 → 180 span halves the zoom; the tolerance is 0.05.
        assertEquals(panned[Matrix.MSCALE_X] / 2, matrix(again)[Matrix.MSCALE_X], 0.05);
        doubleTap(again);
        // A double tap on the full-screen photo closes it.
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void mapScreen() throws Exception {
        ListingDetailActivity a = detail();
        // Tapping the map cell's sign view opens the full map screen.
        row(a, "VPMapTableViewCell").findViewById(R.id.signView).performClick();
        VPPresentedMapActivity m = AppHost.follow(VPPresentedMapActivity.class, 5000);
        // The map screen's header repeats the map row's HEADER value.
        assertEquals(HashMapHelper.getString(rows(a).get(index(a, "VPMapTableViewCell")), "HEADER"), ((TextView) m.findViewById(R.id.headerLabel)).getText().toString());
        // The map is ready once the private mMap field is set. A failed reflective lookup counts
        // as not ready yet, so the lambda needs no checked exception.
        AppHost.waitFor(3000, () -> {
            try {
                return field(m, "mMap") != null;
            } catch (Exception e) {
                return false;
            }
        });
        com.google.android.gms.maps.GoogleMap map = field(m, "mMap");
        // The screen places exactly one marker, for this listing.
        List<?> points = field(m, "placedPoints");
        assertEquals(1, points.size());
        // The camera is centred on the listing's latitude, to within 1e-6.
        assertEquals(HashMapHelper.getDouble(rows(a).get(index(a, "VPMapTableViewCell")), "LL_RES_LAT"), map.getCameraPosition().target.latitude, 1e-6);
        m.findViewById(R.id.satelliteButton).performClick();
        // Satellite and map buttons switch the map type back and forth.
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        m.findViewById(R.id.mapButton).performClick();
        assertEquals(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Done closes the map screen.
        m.findViewById(R.id.doneButton).performClick();
        assertTrue(m.isFinishing());
    }

    @Test
    public void popupText() {
        ListingDetailActivity a = detail();
        row(a, "VPOneColumnTableViewCell", "Read the full description").performClick();
        VPListingInformationPopupActivity p = AppHost.follow(VPListingInformationPopupActivity.class, 5000);
        TextView text = p.findViewById(R.id.textView);
        // The popup adds a "Features" heading and a dash-led list after the description.
        assertTrue(text.getText().toString().contains("\n\nFeatures\n- "));
        // Exactly one StyleSpan is in the popup text.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), StyleSpan.class).length);
        p.findViewById(R.id.rightBarButton).performClick();
        assertTrue(p.isFinishing());
        // MushParser: markers removed, the span over the text they enclosed
        Spanned s = MushParser.attributedStringFromMush("a **bold** and //it// __u__");
        assertEquals("a bold and it u", s.toString());
        // The markers are stripped, and the first StyleSpan starts at 2, just after "a ", where
        // "bold" now begins.
        assertEquals(2, s.getSpanStart(s.getSpans(0, s.length(), StyleSpan.class)[0]));
    }

    /** Recreated (turned, or restored after the process was stopped), the screens keep what they showed. */
    @Test
    public void screensKeepTheirContentWhenRecreated() {
        // Opens the deep-linked page as a controller so that it can be recreated.
        ActivityController<ListingDetailActivity> d = Detail.linked("100103");
        Detail.loaded(d.get());
        d.recreate();
        ListingDetailActivity a = Detail.loaded(d.get());
        // After recreation there must be exactly one ListingDetailFragment, not a restored one
        // plus a new one.
        assertEquals(1, a.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ListingDetailFragment).count());
        row(a, "VPOneColumnTableViewCell", "Read the full description").performClick();
        // started waits for the popup and returns a controller for it, so the popup can be
        // recreated as well.
        ActivityController<VPListingInformationPopupActivity> p = AppHost.started(VPListingInformationPopupActivity.class, 5000);
        p.recreate();
        // The recreated popup still shows the full description with its features list.
        assertTrue(((TextView) p.get().findViewById(R.id.textView)).getText().toString().contains("\n\nFeatures\n- "));
        row(a, "VPMapTableViewCell").findViewById(R.id.signView).performClick();
        ActivityController<VPPresentedMapActivity> m = AppHost.started(VPPresentedMapActivity.class, 5000);
        m.recreate();
        // The recreated map screen keeps the header taken from the listing's map row.
        assertEquals(HashMapHelper.getString(rows(a).get(index(a, "VPMapTableViewCell")), "HEADER"), ((TextView) m.get().findViewById(R.id.headerLabel)).getText().toString());
        // Tears down the controllers in the reverse of the order they were opened: map, then
        // popup, then the page.
        for (ActivityController<?> c : new ActivityController<?>[] {m, p, d}) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void pointsOfInterest() {
        ListingDetailActivity a = Detail.link("100103");
        // Category buttons live in a pager inside the POI cell; the wait lets it create its first
        // page.
        ViewPager categories = row(a, "VPPOIMapTableViewCell").findViewById(R.id.poiCollectionView);
        AppHost.waitFor(2000, () -> categories.getChildCount() > 0);
        int at = index(a, "VPPOIMapTableViewCell");
        categories.getChildAt(0).findViewById(R.id.item1Container).performClick();
        // The first category inserts place rows right under the POI cell; the first place row sits
        // at at + 1.
        assertTrue(AppHost.waitFor(5000, () -> index(a, "VPTwoColumnTableViewCell", "place_id") == at + 1));
        // place_id of the first place from the first category, remembered so the next check can
        // find it.
        String school = HashMapHelper.getString(rows(a).get(at + 1), "place_id");
        categories.getChildAt(0).findViewById(R.id.item2Container).performClick();
        // Picking the second category must remove every row from the first one and put its own
        // places at the same spot.
        assertTrue(AppHost.waitFor(5000, () -> !rows(a).subList(at + 1, rows(a).size()).toString().contains(school) && index(a, "VPTwoColumnTableViewCell", "place_id") == at + 1));
        String restaurant = HashMapHelper.getString(rows(a).get(at + 1), "place_id");
        row(a, "VPTwoColumnTableViewCell", restaurant).performClick();
        // Tapping a place opens a three-item list dialog; the wait ends once that dialog has its
        // ListView.
        AppHost.waitFor(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(1);
        // Item 1 starts a chooser whose inner intent opens the place's website.
        Intent web = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The website must be the one the server stores for that place_id.
        assertEquals(AppHost.store().places.stream().filter(p -> p.get("place_id").getAsString().equals(restaurant)).findFirst().get().get("website").getAsString(), web.getDataString());
    }

    @Test
    public void walkAndDriveTimes() {
        ListingDetailActivity a = detail();
        View walk = row(a, "VPWalkDirectionsTableViewCell");
        TextView label = walk.findViewById(R.id.walkLabel);
        // After the location fix, the walk label gets a minutes estimate: "min" for one, "mins"
        // for more.
        assertTrue(AppHost.waitFor(5000, () -> label.getText().toString().matches("Walking Directions\n\\d+ mins? from you\\.")));
        walk.performClick();
        Intent nav = shadowOf(a).getNextStartedActivity();
        String lat = HashMapHelper.getString(rows(a).get(index(a, "VPWalkDirectionsTableViewCell")), "LL_RES_LAT");
        // Tapping starts navigation in walking mode (mode=w) to the listing, with q beginning with
        // the listing's latitude.
        assertTrue(nav.getDataString().startsWith("google.navigation:mode=w&q=" + lat));
        View drive = row(a, "VPDriveDirectionsTableViewCell");
        TextView driveLabel = drive.findViewById(R.id.walkLabel);
        assertTrue(AppHost.waitFor(5000, () -> driveLabel.getText().toString().matches("Driving Directions\n\\d+ mins? from you\\.")));
        drive.performClick();
        // The drive cell works the same way but in driving mode (mode=d).
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("google.navigation:mode=d&q="));
    }

    @Test
    public void mortgage() {
        ListingDetailActivity a = detail();
        // Monthly estimate shown on the price row, taken before the calculator opens.
        String estimate = HashMapHelper.getString(rows(a).get(index(a, "VPTwoColumnTableViewCell", "/mo")), "V2");
        row(a, "VPExpandableTitleCell", "Mortgage Calculator").performClick();
        View calc = row(a, "VPInlineMortgageCell");
        // The calculator's total and the price row's estimate come from the same payment figure.
        assertEquals("Est. " + ((TextView) calc.findViewById(R.id.headerTotalPaymentString)).getText() + "/mo", estimate);
        calc.findViewById(R.id.downPaymentLabel).performClick();
        // Item 0 of the down-payment menu opens a dialog for entering a percentage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("10");
        // A separate calculator gets the same price, taxes and 10 % down as the dialog. Its total
        // is what the screen must show after the change.
        MortgageCalculator m = new MortgageCalculator(a);
        m.setPurchasePriceString(HashMapHelper.getString(rows(a).get(index(a, "VPInlineMortgageCell")), "PRICE"));
        m.setPropertyTaxesString(HashMapHelper.getString(rows(a).get(index(a, "VPInlineMortgageCell")), "TAXES"));
        m.setDownPaymentPercentageString("10");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView total = calc.findViewById(R.id.headerTotalPaymentString);
        // The screen's total must match the separate calculator's total once the dialog is
        // confirmed.
        assertTrue(AppHost.waitFor(2000, () -> m.totalPaymentString().equals(total.getText().toString())));
        // the rules: 20 % down by default, P&I + taxes/12 + insurance (0.35 %/yr)/12, PMI above 80 % of the price
        MortgageCalculator r = new MortgageCalculator(a);
        r.setPurchasePriceString("$500,000");
        r.setPropertyTaxesString("6000");
        // Worked defaults: 20 % down on $500,000 leaves a $400,000 loan. The total is 2,528 +
        // 6000/12 + 0.35 % × 500,000/12 ≈ 2,528 + 500 + 145.83 = 3,173.83, which rounds to $3,174.
        // PMI is $0 because the loan is exactly 80 % of the price.
        assertEquals("$400,000 $2,528 $3,174 $0", r.loanAmountString() + " " + r.mortgagePaymentString() + " " + r.totalPaymentString() + " " + r.pmiPaymentString());
        r.setDownPaymentPercentageString("10");
        // At 10 % down the loan rises to $450,000, which is above 80 % of the price, so PMI of
        // $281 is added. The total becomes $3,771.
        assertEquals("$281 $3,771", r.pmiPaymentString() + " " + r.totalPaymentString());
    }
}
