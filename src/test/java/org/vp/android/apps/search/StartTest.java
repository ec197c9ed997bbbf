/*
 * Checks the cold start against the test server, which is started once for the class. Launching
 * the search screen must leave the application initialised with the server's bootstrap values,
 * such as the site name and the mortgage defaults. The toolbar must carry its three labelled icons
 * in order, and the first search must end with a numeric count.
 */
package org.vp.android.apps.search;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculatorDefaults;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the launcher waits for the bootstrap, then the search screen shows its first search. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @AfterClass
    public static void stop() {
        AppHost.stopServer();
    }

    @Test
    public void launcherOpensSearchWithToolbarMapAndCount() {
        SearchActivity search = AppHost.launch(SearchActivity.class);

        // These asserts run with no wait of their own, so they rely on launch returning only after
        // the bootstrap has finished.
        assertTrue(VPPublicApplication.getInstance().isInitialized());
        assertEquals("demo", AppDefaults.getInstance().getAppValueAsString("SITE"));
        assertTrue(MortgageCalculatorDefaults.getInstance().getDefaults().containsKey("PMI_RATES"));

        List<String> icons = new ArrayList<>();
        ViewGroup toolbar = search.findViewById(R.id.toolbar);
        // Only toolbar children holding an icon_text label are collected; other children are
        // skipped, so the expected list names just the labelled icons in child order.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            TextView label = toolbar.getChildAt(i).findViewById(R.id.icon_text);
            if (label != null) {
                icons.add(label.getText().toString());
            }
        }
        assertEquals("[contact, search, account]", icons.toString());

        TextView count = search.findViewById(R.id.lblCount);
        // The whole text must be digits followed by " found": "12 found" passes, while "found"
        // alone or a longer sentence keeps the poll going until the 15 s run out.
        assertTrue(AppHost.waitFor(15000, () -> count.getText().toString().matches("\\d+ found")));
    }
}
