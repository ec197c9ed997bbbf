/*
 * Starts the search screen under Robolectric in different location situations: a granted location,
 * location permission refused, and a geocoder that returns set answers. It checks where the map
 * goes, what the screen shows, and the market stats panel. It ends with direct checks of criteria
 * display text and of MushParser's span output. The location helper grants permission and sets a
 * last known GPS location, so it must run before start() launches the activity; a test that skips
 * it sees the permission alert instead. The fragment helper looks up panels by their class name
 * tag. BoundedGeocoder is active only in the test that names it in @Config.
 */
package org.vp.android.apps.search.listingsearch;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.fragments.LocateMeOptionsFragment;
import org.vp.android.apps.search.listingsearch.fragments.MapConfigFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPChartFragment;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.listingsearch.SearchMapTest.count;
import static org.vp.android.apps.search.listingsearch.SearchMapTest.field;

/** Locating (start, options, place search) and market stats, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SearchLocateTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /**
     * Works on the Robolectric application: grants fine location, enables the GPS provider, and
     * sets that provider's last known location, stamped with the current time. Callers do not use
     * the returned Location.
     */
    static Location fix(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        return l;
    }

    /**
     * Waits up to 3000 ms for the panel, then casts whatever the manager holds. If the panel never
     * appears the result is null, and the caller's next call fails.
     */
    static <T> T fragment(SearchActivity sa, Class<T> cls) {
        AppHost.waitFor(3000, () -> sa.getSupportFragmentManager().findFragmentByTag(cls.getName()) != null);
        return cls.cast(sa.getSupportFragmentManager().findFragmentByTag(cls.getName()));
    }

    /**
     * With the location at 43.66, -70.26, the map must centre there at zoom 15. It must also run a
     * search whose count differs from the 40 the default start region gives.
     */
    @Test
    public void locateAtStartGoesToTheFixAndSearches() {
        fix(43.6600, -70.2600);
        SearchActivity sa = SearchMapTest.start();
        GoogleMap map = field(sa, "mMap");
        assertTrue(AppHost.waitFor(10000, () -> map.getCameraPosition().zoom == 15));
        assertEquals(new LatLng(43.6600, -70.2600), map.getCameraPosition().target);
        assertTrue(AppHost.waitFor(10000, () -> count(sa).matches("\\d+ found") && !count(sa).equals("40 found")));
    }

    /**
     * With no location granted, start shows the ask alert. Its positive button requests fine
     * location. Feeding a denied result back through onRequestPermissionsResult, with the recorded
     * request code, must raise the denial alert.
     */
    @Test
    public void locationDeniedShowsTheAlert() {
        SearchActivity sa = SearchMapTest.start();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow access to Location", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(1000, () -> shadowOf(sa).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(sa).getLastRequestedPermission().requestedPermissions[0]);
        sa.onRequestPermissionsResult(shadowOf(sa).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Location permission denied.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Each tap on the locate button opens the options panel again. Satellite switches the map type
     * and closes the panel. Current Location brings the camera from 43.66, -70.25 at zoom 13 back
     * to the location at zoom 15. Touring sets continuousLocating. Close shuts the panel and keeps
     * the satellite type.
     */
    @Test
    public void locateMeOptions() {
        fix(43.6500, -70.2700);
        SearchActivity sa = SearchMapTest.start();
        GoogleMap map = field(sa, "mMap");
        sa.findViewById(R.id.ivFindLocation).performClick();
        fragment(sa, LocateMeOptionsFragment.class).getView().findViewById(R.id.lblSatellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(AppHost.waitFor(2000, () -> sa.getSupportFragmentManager().findFragmentByTag(LocateMeOptionsFragment.class.getName()) == null));

        // The camera is moved away first, so arriving back at the location shows that the option
        // moved it.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(43.66, -70.25), 13));
        sa.findViewById(R.id.ivFindLocation).performClick();
        fragment(sa, LocateMeOptionsFragment.class).getView().findViewById(R.id.lblCurrentLocation).performClick();
        assertEquals(new LatLng(43.6500, -70.2700), map.getCameraPosition().target);
        assertEquals(15, map.getCameraPosition().zoom, 0.001);

        sa.findViewById(R.id.ivFindLocation).performClick();
        fragment(sa, LocateMeOptionsFragment.class).getView().findViewById(R.id.lblTouring).performClick();
        assertTrue(SearchMapTest.<Boolean>field(sa, "continuousLocating"));

        sa.findViewById(R.id.ivFindLocation).performClick();
        fragment(sa, LocateMeOptionsFragment.class).getView().findViewById(R.id.lblClose).performClick();
        assertTrue(AppHost.waitFor(2000, () -> sa.getSupportFragmentManager().findFragmentByTag(LocateMeOptionsFragment.class.getName()) == null));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    /**
     * Builds a US address with one address line and locality Portland; the list shows the two
     * joined, as in "Deering Oaks Park, Portland".
     */
    static Address address(String line, double lat, double lon) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, line);
        a.setLocality("Portland");
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    /** Android's Geocoder under Robolectric: its bounded name search answers what the test sets. */
    @Implements(Geocoder.class)
    public static class BoundedGeocoder {
        /**
         * The field is static because Robolectric creates shadow instances itself, so the test can
         * reach the answers only through the class.
         */
        static List<Address> answers = new ArrayList<>();

        /**
         * Only the bounded overload is replaced. It returns answers for any name, count and
         * bounds, so any narrowing by the typed text happens in the screen.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double lat0, double lon0, double lat1, double lon1) {
            return answers;
        }
    }

    /**
     * Of the two answers, only Deering Oaks Park contains "deering", so one row appears. Picking
     * it centres the map there at zoom 12 and hides the list. An empty query then hides the list
     * again.
     */
    @Test
    @Config(shadows = BoundedGeocoder.class)
    public void findAPlaceByText() {
        SearchActivity sa = SearchMapTest.start();
        BoundedGeocoder.answers = new ArrayList<>(Arrays.asList(
                address("Deering Oaks Park", 43.6605, -70.2710),
                address("Portland Head Light, Cape Elizabeth", 43.6231, -70.2079)));
        SearchView sv = sa.findViewById(R.id.locationSearch);
        ListView list = sa.findViewById(R.id.locationSearchList);
        sv.setQuery("deering", true);
        assertTrue(AppHost.waitFor(10000, () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Deering Oaks Park, Portland", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        GoogleMap map = field(sa, "mMap");
        assertEquals(new LatLng(43.6605, -70.2710), map.getCameraPosition().target);
        assertEquals(12, map.getCameraPosition().zoom, 0.001);
        assertEquals(View.GONE, list.getVisibility());

        // The list is made visible by hand, so the empty-query wait can see it being hidden.
        list.setVisibility(View.VISIBLE);
        sv.setQuery("", true);
        assertTrue(AppHost.waitFor(5000, () -> list.getVisibility() == View.GONE));
    }

    /**
     * Collects the text of every TextView under v, depth first, one per line. For a cell list this
     * gives the visible table as one string, which also serves as the assertion message.
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /**
     * Stats opens the chart panel, whose cells must mention 90 Days, Homes Sold and Avg List
     * Price. Its action image opens the criteria panel and hides the chart.
     */
    @Test
    public void marketStatsAndRefineFromThere() {
        SearchActivity sa = SearchMapTest.start();
        sa.findViewById(R.id.btnStats).performClick();
        VPChartFragment f = fragment(sa, VPChartFragment.class);
        RecyclerView cells = f.getView().findViewById(R.id.cell_list);
        assertTrue(AppHost.waitFor(5000, () -> cells.getChildCount() > 0));
        String shown = texts(cells);
        assertTrue(shown, shown.contains("90 Days") && shown.contains("Homes Sold") && shown.contains("Avg List Price"));
        f.getView().findViewById(R.id.actionImage).performClick();
        assertTrue(fragment(sa, MapConfigFragment.class) != null);
        assertTrue(AppHost.waitFor(2000, () -> !f.isVisible()));
    }
    /**
     * Builds a criteria item named Beds with key BEDS and the given type. Options come as label,
     * value pairs, so ("Any", "", "2+", "2") makes two options; the count must be even, or the
     * loop reads past the end.
     */
    static VPCriteriaMenuItem item(String type, String... options) {
        ArrayList<ArrayList<String>> opts = new ArrayList<>();
        for (int i = 0; i < options.length; i += 2) {
            opts.add(new ArrayList<>(Arrays.asList(options[i], options[i + 1])));
        }
        return new VPCriteriaMenuItem(new ArrayList<Object>(Arrays.asList("Beds", "BEDS", "", type, opts)));
    }

    /**
     * Checks display rules by type. For MULTILIST, values joined with | show their labels. An
     * empty value or an unset date shows only the name. A date given in millis shows as
     * MM/dd/yyyy. SORT turns "price up" into the value "price DESC", shown as Price Descending.
     * LIST shows the chosen label.
     */
    @Test
    public void criteriaTextsAndMushRules() {
        VPCriteriaMenuItem multi = item("MULTILIST", "One", "1", "Two", "2", "Three", "3");
        multi.setCurrentValue("2|3");
        assertEquals("Beds: Two, Three", multi.currentDisplayValue());
        multi.setCurrentValue("");
        assertEquals("Beds", multi.currentDisplayValue());
        VPCriteriaMenuItem date = item("DATE");
        assertEquals("Beds", date.currentDisplayValue());
        // GregorianCalendar months are zero based, so (2025, 2, 4) is 4 March and shows as
        // 03/04/2025.
        date.setCurrentValue(String.valueOf(new java.util.GregorianCalendar(2025, 2, 4).getTimeInMillis()));
        assertEquals("03/04/2025", date.currentDisplayValue());
        VPCriteriaMenuItem sort = item("SORT", "Price", "price");
        sort.setCurrentValue("price up");
        assertEquals("price DESC", sort.currentValue());
        assertEquals("Beds: Price Descending", sort.currentDisplayValue());
        VPCriteriaMenuItem list = item("LIST", "Any", "", "2+", "2");
        list.setCurrentValue("2");
        assertEquals("Beds: 2+", list.currentDisplayValue());

        // Braces hold a colour, a |, then the text. A bg prefix gives a background span and a bare
        // # gives a foreground span. The colour gains full alpha, so #FFFF00 becomes 0xFFFFFF00.
        // The braces and codes drop out of the text.
        Spannable m = MushParser.attributedStringFromMush("Hi {bg#FFFF00|sale} and {#FF0000|red}");
        assertEquals("Hi sale and red", m.toString());
        BackgroundColorSpan[] bg = m.getSpans(0, m.length(), BackgroundColorSpan.class);
        assertEquals(1, bg.length);
        assertEquals(0xFFFFFF00, bg[0].getBackgroundColor());
        assertEquals("sale", m.subSequence(m.getSpanStart(bg[0]), m.getSpanEnd(bg[0])).toString());
        ForegroundColorSpan[] fg = m.getSpans(0, m.length(), ForegroundColorSpan.class);
        assertEquals(1, fg.length);
        assertEquals(0xFFFF0000, fg[0].getForegroundColor());
    }
}
