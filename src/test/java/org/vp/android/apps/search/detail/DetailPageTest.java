/*
 * Exercises the listing detail screen against the replacement server, opened from a search result
 * by Detail.open or alone from a deep link by Detail.link. Most checks read the screen's row model
 * through Detail.rows, index and row, which find a row by its cell type and a fragment of its
 * data, with -1 from index when none matches, and compare it with listings, agents, offices and
 * leads read straight from AppHost.store(). The server is started once for the class and tests run
 * in name order, so leads, accounts, favourites and trackers written by one test stay in the store
 * for the next. The helpers at the end drive the price tracker dialog, read the listing's id from
 * its map row, send a synthetic horizontal swipe and report the first visible row.
 */
package org.vp.android.apps.search.detail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.connect.activities.PAAgentDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.VPGalleryActivity;

import java.time.Duration;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.vp.android.apps.search.AppHost.shows;
import static org.vp.android.apps.search.AppHost.tap;
import static org.vp.android.apps.search.AppHost.type;
import static vpserver.SearchApi.money;
import static org.vp.android.apps.search.detail.Detail.index;
import static org.vp.android.apps.search.detail.Detail.row;
import static org.vp.android.apps.search.detail.Detail.rows;
import static org.robolectric.Shadows.shadowOf;

/** The listing detail page, reached from a search result or the deep link. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DetailPageTest {

    /**
     * One server serves every test here; startServer retries while another run holds the port.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Clears AppHost's reference so a later class starts its own server.
     */
    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    @Test
    public void a_detailPage() {
        ListingDetailActivity a = Detail.open();
        assertEquals("Contact Agent", ((TextView) a.findViewById(R.id.contactLabel)).getText().toString());
        // the subheading reads on the button and fits a 320dp phone (Robolectric's default screen)
        TextView sub = a.findViewById(R.id.contactButtonDescription);
        assertEquals(Color.WHITE, sub.getCurrentTextColor());
        // The subheading must fit on one line: its measured width with the view's own paint may
        // not exceed the view's width less both paddings.
        assertTrue(sub.getPaint().measureText(sub.getText().toString()) <= sub.getWidth() - sub.getTotalPaddingLeft() - sub.getTotalPaddingRight());
        // the on-demand section replaces its placeholder
        AppHost.waitFor(5000, () -> index(a, "VPFiveColumnTableViewCell", "V2=Listed") >= 0);
        assertTrue(index(a, "VPOneColumnTableViewCell", "Loading the listing history") < 0);
        // the price row shows the monthly payment; mortgage section starts collapsed
        assertTrue(rows(a).get(index(a, "VPTwoColumnTableViewCell", "/mo")).get("V2").toString().matches("Est\\. \\$[\\d,]+/mo"));
        assertEquals(-1, index(a, "VPInlineMortgageCell"));
        // n is the row count with the mortgage section collapsed, the state the page opens in.
        int n = rows(a).size();
        int title = index(a, "VPExpandableTitleCell", "Mortgage Calculator");
        row(a, "VPExpandableTitleCell", "Mortgage Calculator").performClick();
        assertEquals(title + 1, index(a, "VPInlineMortgageCell"));
        // Count and flag are joined into one string so a single assertEquals checks both:
        // expanding adds two rows and clears COLLAPSED, so with n = 40 the expected value is
        // "42NO".
        assertEquals(n + 2 + "NO", rows(a).size() + "" + rows(a).get(title).get("COLLAPSED"));
        row(a, "VPExpandableTitleCell", "Mortgage Calculator").performClick();
        // Collapsing removes the added rows again and sets the flag back to YES.
        assertEquals(n + "YES", rows(a).size() + "" + rows(a).get(title).get("COLLAPSED"));
        // jump to the mortgage section from the price row, and to the form from the contact button
        row(a, "VPTwoColumnTableViewCell", "/mo").performClick();
        // Tapping the price row scrolls until the calculator's title is the first visible row;
        // first(a) reads that position.
        AppHost.waitFor(3000, () -> first(a) == index(a, "VPExpandableTitleCell", "Mortgage Calculator"));
        // The jump also expands the section, so the inline calculator row is present.
        assertTrue(index(a, "VPInlineMortgageCell") > 0);
        a.findViewById(R.id.contactContainer).performClick();
        AppHost.waitFor(3000, () -> first(a) == index(a, "VPExpandableTitleCell", "Request Information"));
        assertEquals(index(a, "VPExpandableTitleCell", "Request Information"), first(a));
        a.findViewById(R.id.closeButton).performClick();
        // The close button finishes the activity rather than starting another.
        assertTrue(a.isFinishing());
    }

    @Test
    public void b_swipeToNextAndPrevious() {
        ListingDetailActivity a = Detail.open();
        String first = mls(a);
        // A negative dx drags left, which moves on to the next listing: a new detail activity is
        // started and this one finishes.
        swipe(a, -300);
        ListingDetailActivity next = Detail.loaded(AppHost.follow(ListingDetailActivity.class, 5000));
        assertTrue(a.isFinishing());
        assertTrue(!mls(next).isEmpty() && !mls(next).equals(first));
        swipe(next, 300);
        // A positive dx drags right and returns to the listing first shown.
        assertEquals(first, mls(Detail.loaded(AppHost.follow(ListingDetailActivity.class, 5000))));
        // a listing opened alone by its link has no other listing to go on to
        ListingDetailActivity linked = Detail.link("100103");
        // A listing opened alone by its link has no neighbours, so the swipe starts a detail
        // screen for the same listing again.
        swipe(linked, -300);
        assertEquals("100103", mls(Detail.loaded(AppHost.follow(ListingDetailActivity.class, 5000))));
    }

    @Test
    public void c_shareListing() {
        ListingDetailActivity a = Detail.open();
        a.findViewById(R.id.shareButton).performClick();
        Intent[] chooser = new Intent[1];
        // The assignment inside the lambda keeps the first started intent, a chooser whose
        // EXTRA_INTENT is the actual send.
        assertTrue(AppHost.waitFor(10000, () -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("lid=" + mls(a)));
        // Besides the text, the send intent carries an attached stream.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void d_requestShowing() {
        ListingDetailActivity a = Detail.open();
        ((EditText) row(a, "VPSingleValueEditTableViewCell", "WL_NAME").findViewById(R.id.value)).setText("Pat Doe");
        // Submitting with only a name fails, and the reason appears in the message view of the
        // progress bar area.
        row(a, "VPSingleButtonTableViewCell", "submitWebleadForm").findViewById(R.id.button).performClick();
        assertEquals("Email is required", ((TextView) a.findViewById(R.id.fragment_progress_bar).findViewById(R.id.message)).getText().toString());
        ((EditText) row(a, "VPSingleValueEditTableViewCell", "WL_EMAIL").findViewById(R.id.value)).setText("pat@example.com");
        row(a, "VPCheckBoxTableViewCell").performClick();
        row(a, "VPReadOnlyTextPickerCell").findViewById(R.id.txt).performClick();
        // A condition that never holds makes waitFor simply run the looper for a second, so the
        // picker fragment can appear.
        AppHost.waitFor(1000, () -> false);
        Fragment picker = a.getSupportFragmentManager().findFragmentByTag(VPTablePickerFragment.class.getName());
        ListView agents = picker.getView().findViewById(R.id.list);
        for (int i = 0; i < agents.getCount(); i++) {
            if (agents.getItemAtPosition(i).toString().contains("Ben Ortiz")) {
                // The item is clicked with a null view; every row whose text contains the agent's
                // name is clicked.
                agents.performItemClick(null, i, i);
            }
        }
        AppHost.waitFor(1000, () -> false);
        assertTrue(index(a, "VPReadOnlyTextPickerCell", "Ben Ortiz") >= 0);
        row(a, "VPSingleButtonTableViewCell", "submitWebleadForm").findViewById(R.id.button).performClick();
        assertTrue(AppHost.waitFor(5000, () -> index(a, "VPOneColumnTableViewCell", "Ben Ortiz will contact you to set up a showing") >= 0));
        // After a successful submit the form's submit row is gone from the page.
        assertEquals(-1, index(a, "VPSingleButtonTableViewCell", "submitWebleadForm"));
        JsonObject lead = AppHost.store().webLeads.get(0);
        // The stored lead's action, agent and listing are checked together as one space-separated
        // string.
        assertEquals("3 202 " + mls(a), lead.get("WL_ACTION").getAsString() + " " + lead.get("cd_Agent").getAsString() + " " + lead.get("cd_MLS").getAsString());
        // Submitting a lead with a new email also creates an account on the server, and the lead
        // carries that account's contact id.
        assertEquals(lead.get("cd_Contact").getAsString(), AppHost.store().accountByEmail("pat@example.com").get("cd_Contact").getAsString());
    }

    @Test
    public void e_deepLinkOpenHouseAndAgent() {
        ListingDetailActivity a = Detail.link("100103");
        assertEquals("100103", mls(a));
        row(a, "VPOneColumnTableViewCell", "Open House").performClick();
        // The calendar insert goes through a chooser, so the event is the intent in its
        // EXTRA_INTENT.
        Intent event = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Open House: 8 Middle St Unit 8", event.getStringExtra(CalendarContract.Events.TITLE));
        // The event runs exactly two hours: end minus begin equals 2 × 3,600,000 ms.
        assertTrue(event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) == 2 * 3600000L);
        row(a, "VPHostAgentContactInfoTableViewCell").performClick();
        AppHost.waitFor(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        // The third item of the agent's contact menu opens the agent's profile screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(PAAgentDetailActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("205", profile.getStringExtra("ARG_CD_AGENT"));
        // a listing the server does not have
        Robolectric.buildActivity(ListingDetailActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("vphomesearch://listing?lid=999"))).setup();
        assertTrue(AppHost.waitFor(5000, () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("issues retrieving that listing. (ID: 999)")));
    }

    @Test
    public void f_favouriteAndPriceTrackerAfterLogin() {
        ListingDetailActivity a = Detail.open();
        // the demo account's stored favourite (notifications.json) is this listing: the heart starts
        // unfavoured both on this page and on the one fetched again after the login
        AppHost.store().favorites("1001").remove(mls(a));
        // Tapping the heart while logged out opens the login fragment instead of saving a
        // favourite.
        row(a, "VPFixedLeftImageLabelTableViewCell").performClick();
        AppHost.waitFor(1000, () -> false);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()));
        // logged in as the stored credentials are at a start; the login screen reports success
        HashMap<String, Object> creds = new HashMap<>();
        creds.put("email", "demo@example.com");
        creds.put("hashedPass", vpserver.Store.hashPass("demo@example.com", "demo1234"));
        KeystoreUserPass.getInstance().save(a, creds);
        // validateAccount logs in with the just-stored credentials, as would happen at start-up.
        AccountHelper.getInstance().validateAccount(a);
        assertTrue(AppHost.waitFor(10000, () -> "1001".equals(DataManager.getInstance().getClientId())));
        // The login fragment is popped before loginSuccess so the page itself handles the success.
        a.getSupportFragmentManager().popBackStack();
        // The old adapter is kept so the wait below can tell when the page has been fetched again
        // for the account.
        Object before = Detail.list(a).getAdapter();
        a.loginSuccess();
        // the heart is tapped on the page fetched again for the account
        AppHost.waitFor(5000, () -> Detail.list(a).getAdapter() != before && index(a, "VPFixedLeftImageLabelTableViewCell") >= 0);
        // The server's live set for the demo account; it changes as the heart is tapped.
        java.util.Set<String> favs = AppHost.store().favorites("1001");
        row(a, "VPFixedLeftImageLabelTableViewCell").performClick();
        assertTrue(AppHost.waitFor(5000, () -> index(a, "VPFixedLeftImageLabelTableViewCell", "IS_FAVORITE=YES") >= 0));
        assertTrue(favs.contains(mls(a)));
        row(a, "VPFixedLeftImageLabelTableViewCell").performClick();
        assertTrue(AppHost.waitFor(5000, () -> index(a, "VPFixedLeftImageLabelTableViewCell", "IS_FAVORITE=NO") >= 0));
        assertTrue(favs.isEmpty());
        // price tracker: set, update, remove
        tracker(a, "Watch the price", "900000", DialogInterface.BUTTON_POSITIVE);
        tracker(a, "$900,000", "850000", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("850000", AppHost.store().priceTrackers("1001").get(mls(a)).get("PT").getAsString());
        tracker(a, "$850,000", "", DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(5000, () -> index(a, "VPOneColumnTableViewCell", "Watch the price") >= 0));
        assertTrue(AppHost.store().priceTrackers("1001").isEmpty());
    }

    @Test
    public void g_tablesChartAndPicturesFromTheListingsData() {
        ListingDetailActivity a = Detail.open();
        JsonObject l = AppHost.store().listing(mls(a));
        // The unformatted price is the base for the values derived below.
        double price = l.get("L_LISTING_PRICE_UNFORMATTED").getAsDouble();
        View summary = row(a, "VPSixColumnTableViewCell");
        assertEquals(l.get("BEDS").getAsString() + "\nBeds", text(summary, R.id.v1));
        // Price per square foot is price divided by SQFT, formatted by the server's money: 500000
        // over 2000 gives money(250.0).
        assertEquals(money(price / l.get("SQFT").getAsDouble()) + "\n$/Sq Ft", text(summary, R.id.v5));
        assertEquals(0xFFCCCCCC, ((ColorDrawable) row(a, "VPLineBreakCell").findViewById(R.id.line).getBackground()).getColor());
        // The monthly tax column is the yearly TAXES divided by 12.
        assertEquals(money(l.get("TAXES").getAsDouble() / 12) + "/mo", text(row(a, "VPThreeColumnTableViewCell"), R.id.v3));
        // The features section is an HTML page loaded into a WebView; the shadow keeps the last
        // data loaded.
        String html = shadowOf((WebView) row(a, "VPHTMLViewTableViewCell")).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<li>" + l.getAsJsonArray("FEATURES").get(0).getAsString() + "</li>"));
        // The office comes from the listing's agent, whose office code leads to the office's name.
        String office = AppHost.store().office(AppHost.store().agent(l.get("A_CD_AGENT").getAsString()).get("O_CD_OFFICE").getAsString()).get("O_NM_OFFICE").getAsString();
        assertEquals("Listing courtesy of " + office, text(row(a, "VPFixedRightImageLabelTableViewCell"), R.id.columnOne));
        // the loan row carries the calculator's payment, as the price row does
        row(a, "VPExpandableTitleCell", "Mortgage Calculator").performClick();
        // The calculator's payment column is labelled "Payment\n", which is stripped to leave the
        // amount alone.
        String payment = text(row(a, "VPFourColumnTableViewCell"), R.id.v4).replace("Payment\n", "");
        assertEquals("Est. " + payment + "/mo", rows(a).get(index(a, "VPTwoColumnTableViewCell", "/mo")).get("V2"));
        assertTrue(AppHost.waitFor(5000, () -> index(a, "VPFiveColumnTableViewCell", "V2=Listed") >= 0));
        assertEquals("Price History", text(row(a, "VPChartTableViewCell"), R.id.chartTitle));
        assertEquals(money(price), text(row(a, "VPFiveColumnTableViewCell", "V2=Listed"), R.id.v3));
        // The "See all" row opens the photo gallery.
        row(a, "VPRightImageLabelTableViewCell", "See all").performClick();
        assertEquals(VPGalleryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** The agent picked in the request form after an account made on the page is the one shown and sent. */
    @Test
    public void h_agentPickedAfterAnAccountMadeOnThePage() {
        ListingDetailActivity a = Detail.open();
        // Tapping the heart while logged out brings up the login form, where a new account is
        // made.
        row(a, "VPFixedLeftImageLabelTableViewCell").performClick();
        type(a, "First Name", "Sam");
        type(a, "Last Name", "Reed");
        type(a, "Email", "sam.reed@example.com");
        type(a, "Password", "secret9");
        tap(a, "Create Account");
        assertTrue(shows(a, "An account has been created for Sam Reed"));
        // Moves the device clock on three seconds so delayed work queued after account creation
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // the page fetched again for the new account fills in its name
        assertTrue(AppHost.waitFor(10000, () -> index(a, "VPSingleValueEditTableViewCell", "Sam Reed") >= 0));
        row(a, "VPReadOnlyTextPickerCell").findViewById(R.id.txt).performClick();
        AppHost.waitFor(1000, () -> false);
        Fragment picker = a.getSupportFragmentManager().findFragmentByTag(VPTablePickerFragment.class.getName());
        ListView agents = picker.getView().findViewById(R.id.list);
        // Chooses whichever of the first two picker rows differs from the agent already set: if
        // the cell's current agent id is "201" row 1, else row 0.
        int other = rows(a).get(index(a, "VPReadOnlyTextPickerCell")).get("V1").equals("201") ? 1 : 0;
        // Picker rows are maps holding the agent's name and code.
        HashMap<?, ?> chosen = (HashMap<?, ?>) agents.getItemAtPosition(other);
        agents.performItemClick(null, other, other);
        AppHost.waitFor(1000, () -> false);
        assertTrue(index(a, "VPReadOnlyTextPickerCell", "V=" + chosen.get("A_FULLNAME")) >= 0);
        row(a, "VPSingleButtonTableViewCell", "submitWebleadForm").findViewById(R.id.button).performClick();
        assertTrue(AppHost.waitFor(5000, () -> index(a, "VPOneColumnTableViewCell", "Thank you") >= 0));
        // The newest lead is the last one, since earlier tests have already stored theirs.
        JsonObject lead = AppHost.store().webLeads.get(AppHost.store().webLeads.size() - 1);
        assertEquals(chosen.get("cd_Agent"), lead.get("cd_Agent").getAsString());
    }

    /**
     * Text of the TextView with the given id inside a row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tracker(ListingDetailActivity a, String shown, String price, int button) {
        row(a, "VPOneColumnTableViewCell", shown).performClick();
        // The latest alert is read at once, without waiting, straight after the row click.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(price);
        d.getButton(button).performClick();
        // An empty price removes the tracker, so there is no new price row to wait for.
        if (!price.isEmpty()) {
            assertTrue(AppHost.waitFor(5000, () -> index(a, "VPOneColumnTableViewCell", vpserver.SearchApi.money(Double.parseDouble(price))) >= 0));
        }
    }

    /** The listing's L_CD_MLS, from its map row. */
    static String mls(ListingDetailActivity a) {
        // The map row is used because it carries the listing's L_CD_MLS in its data.
        return HashMapHelper.getString(rows(a).get(index(a, "VPMapTableViewCell")), "L_CD_MLS");
    }

    /** A quick horizontal fling across the list, below the photo. */
    static void swipe(ListingDetailActivity a, int dx) {
        RecyclerView list = Detail.list(a);
        long t = SystemClock.uptimeMillis();
        // The gesture is centred on the list: with width 320 and dx -300 it runs from x 310 to 10.
        float x = list.getWidth() / 2f - dx / 2f;
        // 40 px above the list's bottom keeps the touch below the photo.
        float y = list.getHeight() - 40;
        // Down, two moves and up span only 40 ms, which reads as a fast fling rather than a slow
        // drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static int first(ListingDetailActivity a) {
        // The layout manager reports the first visible row position, which the jump checks compare
        // with a row's index.
        return ((LinearLayoutManager) Detail.list(a).getLayoutManager()).findFirstVisibleItemPosition();
    }
}
