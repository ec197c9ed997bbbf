package org.vp.android.apps.search.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.connect.activities.ConnectActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connect hub: tabs, company, offices, agents, calling and texting (jobs 1-5). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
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
        return AppHost.follow(ConnectActivity.class, 5000);
    }

    /** The first view under root showing text (a TextView whose text contains it), or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Waits until text shows, then taps it (or the nearest ancestor that takes taps). */
    static void tap(Activity a, String text) {
        View root = a.getWindow().getDecorView();
        assertTrue("no " + text, AppHost.waitFor(10000, () -> find(root, text) != null));
        View v = find(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        AppHost.waitFor(0, () -> true);
    }

    static boolean shows(Activity a, String text) {
        return AppHost.waitFor(10000, () -> find(a.getWindow().getDecorView(), text) != null);
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void hubOpensOnAgentsAndSwitchesTabs() {
        ConnectActivity c = hub(AppHost.launch(SearchActivity.class));
        assertEquals(View.VISIBLE, c.findViewById(R.id.notLoggedInTabs).getVisibility());
        assertTrue(shows(c, "Carla Nguyen"));
        tap(c, "Offices");
        assertTrue(shows(c, "Harbor Realty Old Port"));
        tap(c, "Company");
        assertTrue(shows(c, "Contact Harbor Realty"));
    }
}
