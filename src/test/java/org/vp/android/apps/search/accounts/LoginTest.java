/*
 * Drives the account flows through the real screens against the test server: signing in, creating
 * accounts, the login that saving a search or tapping a favourite heart asks for, upload of rows
 * left in the local database, an agent's listings and agent preselection. The server runs for the
 * whole class, and the letter prefixes fix the run order. The static helpers (swipe, idle,
 * accountIcon, pick, chooseAgent) are reused by the My Account tests. The h2400dp qualifier gives
 * a 2400dp-tall screen.
 */
package org.vp.android.apps.search.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.annotation.Config;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.DataHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.connect.activities.ConnectActivity;
import org.vp.android.apps.search.connect.activities.PAAgentDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.AppHost.find;
import static org.vp.android.apps.search.AppHost.shows;
import static org.vp.android.apps.search.AppHost.tap;
import static org.vp.android.apps.search.AppHost.type;

/** Login, registration and the logins other screens ask for; legacy upload; an agent's listings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    /** Swipes the row showing text open (to the left), so its buttons show. */
    static void swipe(Activity a, String text) {
        // Fails at once, naming the text, when the row is not shown, instead of failing later on a
        // null view.
        assertTrue("no " + text, shows(a, text));
        View v = find(a.getWindow().getDecorView(), text);
        // Climbs from the matching text up to its SwipeLayout; the text must sit inside one, or
        // the climb reaches a parent that is not a View and the cast fails.
        while (!(v instanceof com.daimajia.swipe.SwipeLayout)) {
            v = (View) v.getParent();
        }
        // The drag starts 10 px inside the row's right edge, at half its height.
        float x = v.getWidth() - 10, y = v.getHeight() / 2f;
        // Each pair is an action and a leftward offset: down at x, moves to x-200 and x-600, then
        // up at x-600, a 600 px drag to the left that opens the row.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], x - e[1], y, 0));
        }
        // Lets the row finish opening before the caller taps one of its buttons.
        idle(1);
    }

    /** Lets the app's delayed work (2 s messages) run. */
    static void idle(int seconds) {
        // Moves the paused main looper's clock forward so that messages posted with a delay run;
        // idle(3) lets a 2 s message pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // A condition that is never true turns this into a fixed 300 ms pause after the looper has
        // caught up.
        AppHost.waitFor(300, () -> false);
    }

    static void accountIcon(Activity a) {
        ((ViewGroup) a.findViewById(R.id.toolbar)).getChildAt(4).performClick();
        // A zero timeout with a condition that is already true makes one pass through waitFor,
        // used as a single step after the click rather than as a wait.
        AppHost.waitFor(0, () -> true);
    }

    /**
     * Opens the login form from a fresh search screen, switches to the existing-account tab, fills
     * both fields and submits. The outcome is left to the caller, since an empty or wrong password
     * is a valid input here.
     */
    static SearchActivity logIn(String email, String password) {
        SearchActivity s = AppHost.launch(SearchActivity.class);
        accountIcon(s);
        tap(s, "Existing Account");
        type(s, "Email", email);
        type(s, "Password", password);
        tap(s, "Sign In");
        return s;
    }

    @Test
    public void a_loginChecksFieldsAndPasswordThenStoresCredentialsAndBrands() {
        // An empty password is stopped by the form's own check before any request is sent.
        SearchActivity s = logIn("demo@example.com", "");
        assertTrue(shows(s, "Password is required"));
        // Each idle(3) lets the delayed work of the message just shown run before the next
        // attempt.
        idle(3);
        type(s, "Password", "wrong-pass");
        tap(s, "Sign In");
        assertTrue(shows(s, "Invalid email or password."));
        idle(3);
        type(s, "Password", "demo1234");
        tap(s, "Sign In");
        assertTrue(shows(s, "Dana Demo is logged in."));
        idle(3);
        // After a good sign-in the client id, the stored credentials and the agent branding must
        // all be set.
        assertEquals("1001", DataManager.getInstance().getClientId());
        HashMap<?, ?> creds = KeystoreUserPass.getInstance().load(RuntimeEnvironment.getApplication());
        // The keystore holds a hash of email and password rather than the password, and it must
        // equal the server's own hash of the same pair.
        assertEquals(vpserver.Store.hashPass("demo@example.com", "demo1234"), creds.get("hashedPass"));
        assertEquals("201", creds.get("cd_Agent"));
        assertEquals("201", DataManager.getInstance().getClientAgent());
        assertTrue(DataManager.getInstance().getClientAgentImage().endsWith(".png"));
        idle(1);
        // The login fragment can still be found by its tag, but after the extra second it is no
        // longer added.
        assertFalse(s.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()).isAdded());
    }

    /** Picks the row of the shown picker list whose map holds value. */
    static void pick(Activity a, String value) {
        ListView list = a.findViewById(R.id.list);
        // The list is looked up once before the wait, and the poll then waits up to 5 s for its
        // rows to fill.
        assertTrue(AppHost.waitFor(5000, () -> list != null && list.getCount() > 0));
        for (int i = 0; i < list.getCount(); i++) {
            // Each row's item is a map, and a row matches when any of its values equals value;
            // every matching row is clicked, not only the first.
            if (((HashMap<?, ?>) list.getItemAtPosition(i)).containsValue(value)) {
                list.performItemClick(null, i, i);
            }
        }
        AppHost.waitFor(0, () -> true);
    }

    /** Opens the agent picker (it opens once the agents have loaded, which the form does not wait for) and picks name. */
    static void chooseAgent(Activity a, String name) {
        // On every pass with no list shown, the field is tapped again, since a tap made before the
        // agents have loaded opens nothing; the poll ends once the list appears.
        assertTrue(AppHost.waitFor(5000, () -> {
            if (a.findViewById(R.id.list) == null) {
                tap(a, "Choose your agent");
            }
            return a.findViewById(R.id.list) != null;
        }));
        pick(a, name);
    }

    @Test
    public void b_createAccountDuplicateSwitchesToLoginThenNewWithAgent() {
        SearchActivity s = AppHost.launch(SearchActivity.class);
        accountIcon(s);
        type(s, "First Name", "Pat");
        type(s, "Last Name", "Quinn");
        type(s, "Email", "demo@example.com");
        // With no password typed, the form's own check answers before any request is made.
        tap(s, "Create Account");
        assertTrue(shows(s, "Password is required"));
        idle(3);
        type(s, "Password", "secret1");
        tap(s, "Create Account");
        // The email already belongs to an account, so the create request is refused and the form
        // turns to login.
        assertTrue(shows(s, "Please login"));
        idle(3);
        tap(s, "Email me my password");
        // Sending the password needs an email in the field, so this first request is refused and
        // the email is typed again below.
        assertTrue(shows(s, "You must enter your email to receive your password."));
        idle(3);
        type(s, "Email", "demo@example.com");
        tap(s, "Email me my password");
        assertTrue(shows(s, "Your password has been sent to demo@example.com."));
        idle(3);
        tap(s, "Reset my password");
        // Reset opens a chooser; the intent it wraps must carry a link ending in the reset path.
        assertTrue(((Intent) shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getDataString().endsWith("/account/resetPassword"));
        // Back on the new-account tab only the email is changed; the names typed at the start are
        // still used in the message below.
        tap(s, "New Account");
        type(s, "Email", "pat.quinn@example.com");
        chooseAgent(s, "Ben Ortiz");
        assertTrue(shows(s, "Ben Ortiz"));
        tap(s, "Create Account");
        assertTrue(shows(s, "An account has been created for Pat Quinn"));
        // Reads the server's store directly, so the new account is checked on both sides and not
        // only in the app's message.
        assertEquals("Quinn", AppHost.store().accountByEmail("pat.quinn@example.com").get("CC_LASTNAME").getAsString());
        idle(3);
        // After the delayed work, the agent chosen in the picker is the client's agent and the new
        // email is the stored credential.
        assertEquals("202", DataManager.getInstance().getClientAgent());
        assertEquals("pat.quinn@example.com", KeystoreUserPass.getInstance().load(RuntimeEnvironment.getApplication()).get("email"));
        accountIcon(s);
        // Being logged in, the same account icon now leads on to the My Account screen.
        assertTrue(shows(AppHost.follow(AccountActivity.class, 5000), "Pat Quinn"));
    }

    @Test
    public void c_cancelLoginAndLoginAskedForBySaveSearchReturnsToIt() {
        SearchActivity s = AppHost.launch(SearchActivity.class);
        accountIcon(s);
        // Cancel closes the login that the account icon opened, without signing in.
        tap(s, "Cancel");
        idle(1);
        assertFalse(s.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()).isAdded());
        // Saving a search while logged out asks for login; the first time it is cancelled.
        s.findViewById(R.id.btnSave).performClick();
        tap(s, "Cancel");
        idle(1);
        assertFalse(s.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()).isAdded());
        // The second time the login goes through, and the app then returns to the save-search
        // prompt it interrupted.
        s.findViewById(R.id.btnSave).performClick();
        tap(s, "Existing Account");
        type(s, "Email", "demo@example.com");
        type(s, "Password", "demo1234");
        tap(s, "Sign In");
        assertTrue(shows(s, "is logged in."));
        idle(3);
        assertTrue(shows(s, "Name this search"));
    }

    @Test
    public void d_legacyFavoritesAndSearchesUploadedAfterLogin() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Opening and closing DataHelper first makes sure vp.db has the app's tables before the
        // raw inserts into them.
        new DataHelper(app).close();
        android.database.sqlite.SQLiteDatabase db = app.openOrCreateDatabase("vp.db", 0, null);
        // One favourite and one saved search of type 0 are written straight into the local tables
        // as leftover rows.
        db.execSQL("INSERT INTO favorites (cd_MLS) VALUES (?)", new Object[] {"100104"});
        db.execSQL("INSERT INTO my_markets (tpQuery, nmQuery, dsQuery, mapTypeSetting, drawing) VALUES (?, ?, ?, ?, ?)",
                new Object[] {0, "Munjoy Hill", "search?NEIGHBORHOOD=Munjoy%20Hill", 0, ""});
        SearchActivity s = logIn("demo@example.com", "demo1234");
        assertTrue(shows(s, "is logged in."));
        idle(3);
        // After login both rows must be uploaded and both local tables must end up empty; each
        // poll opens a new DataHelper to read them.
        assertTrue(AppHost.waitFor(5000, () -> new DataHelper(app).selectAllFavorites().isEmpty()
                && new DataHelper(app).selectMyMarkets(0).isEmpty()));
        accountIcon(s);
        AccountActivity a = AppHost.follow(AccountActivity.class, 5000);
        // The count is two: the favourite this user already had on the server plus the uploaded
        // one.
        assertTrue(shows(a, "Favorites (2)"));
        tap(a, "Saved Searches");
        tap(a, "Munjoy Hill");
        // menu() picks an entry from the latest alert dialog's list.
        MyAccountTest.menu("7 Day Changes");
        assertTrue(shows(a, "1 New Listings"));
        assertTrue(shows(a, "248 Quebec St"));
        a.onBackPressed();
        tap(a, "Munjoy Hill");
        MyAccountTest.menu("Open Houses");
        // Open Houses starts a screen whose intent asks for open houses and carries the search id;
        // the id must exceed 5000, which the default of 0 never does.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals("yes", i.getStringExtra("EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH"));
        assertTrue(i.getIntExtra("EXTRA_CD_SEARCH_ID", 0) > 5000);
    }

    @Test
    public void e_agentPageOpensTheAgentsListings() {
        SearchActivity s = AppHost.launch(SearchActivity.class);
        ((ViewGroup) s.findViewById(R.id.toolbar)).getChildAt(0).performClick();
        ConnectActivity c = AppHost.follow(ConnectActivity.class, 5000);
        tap(c, "Ann Lee");
        tap(c, "Active Listings");
        assertTrue(shows(c, "10 Listings"));
        // btnList switches the results to the list, where the listing rows can be found.
        c.findViewById(R.id.btnList).performClick();
        assertTrue(shows(c, "62 Deering St"));
        // Back returns to the agent's page, so the sold listings can be opened from it.
        c.onBackPressed();
        tap(c, "Sold Listings");
        assertTrue(shows(c, "1 Listing"));
    }

    @Test
    public void f_previousReleaseAgentIsPreselectedSentAndCleared() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // An agent code stored in the shared preferences is read as earlier branding; the
        // new-account form must preselect that agent.
        app.getSharedPreferences("AB_PREFERENCES", 0).edit().putString("A_CD_AGENT", "203").commit();
        SearchActivity s = AppHost.launch(SearchActivity.class);
        accountIcon(s);
        // find may first return a view that is not an EditText while the form loads, so the
        // instanceof check guards the cast and the text read.
        assertTrue(AppHost.waitFor(10000, () -> find(s.getWindow().getDecorView(), "Choose your agent") instanceof EditText
                && ((EditText) find(s.getWindow().getDecorView(), "Choose your agent")).getText().toString().equals("Carla Nguyen")));
        type(s, "First Name", "Lee");
        type(s, "Last Name", "Park");
        type(s, "Email", "lee.park@example.com");
        type(s, "Password", "secret2");
        tap(s, "Create Account");
        assertTrue(shows(s, "An account has been created for Lee Park"));
        idle(3);
        // The new account takes the preselected agent, and the earlier branding is then cleared to
        // an empty string so it is not used again.
        assertEquals("203", DataManager.getInstance().getClientAgent());
        assertEquals("", AccountHelper.readPreviousBranding(app));
    }

    @Test
    public void g_agentPagePickerReachesTheLoginItOpened() {
        AppHost.launch(SearchActivity.class);
        // The search screen is launched first to start the app; the agent page is then built
        // directly with the agent code in its intent.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PAAgentDetailActivity.class).putExtra(PAAgentDetailActivity.ARG_CD_AGENT, "203");
        PAAgentDetailActivity p = Robolectric.buildActivity(PAAgentDetailActivity.class, i).setup().get();
        assertTrue(shows(p, "Carla Nguyen"));
        // Create Account on the agent page opens a login form, and its picker must change the
        // agent away from the preselected one.
        p.findViewById(R.id.createAccountButton).performClick();
        chooseAgent(p, "Ben Ortiz");
        idle(1);
        assertEquals("Ben Ortiz", ((EditText) find(p.getWindow().getDecorView(), "Choose your agent")).getText().toString());
    }

    @Test
    public void h_favouriteHeartAsksForLoginThenAdds() {
        SearchActivity s = AppHost.launch(SearchActivity.class);
        assertTrue(AppHost.waitFor(15000, () -> ((TextView) s.findViewById(R.id.lblCount)).getText().toString().contains("found")));
        s.findViewById(R.id.btnList).performClick();
        // Waits until the list has bound a row with a shown heart before tapping it.
        assertTrue(AppHost.waitFor(10000, () -> s.findViewById(R.id.favoriteIcon) != null && s.findViewById(R.id.favoriteIcon).isShown()));
        // A heart tapped while logged out opens the login form instead of adding a favourite.
        s.findViewById(R.id.favoriteIcon).performClick();
        tap(s, "Existing Account");
        type(s, "Email", "demo@example.com");
        type(s, "Password", "demo1234");
        tap(s, "Sign In");
        assertTrue(shows(s, "is logged in."));
        idle(3);
        ViewGroup list = s.findViewById(R.id.cell_list);
        // Waiting for more than two children makes sure the child at index 2 exists before its
        // heart is tapped.
        assertTrue(AppHost.waitFor(10000, () -> list.getChildCount() > 2));
        list.getChildAt(2).findViewById(R.id.favoriteIcon).performClick();
        assertTrue(shows(s, "has been added to your favorites."));
    }
}
