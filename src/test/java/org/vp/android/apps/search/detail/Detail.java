/*
 * Test helpers that reach a listing's detail page in one of two ways: as a user does, through
 * search and the list view, or through the app's listing link. Both entry points wait for the
 * page's cells via loaded before returning. Rows are found in the CellAdapter's data, where each
 * row is a map whose "N" key names its cell class. The list is then scrolled until that position
 * has a view.
 */
package org.vp.android.apps.search.detail;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.vp.android.apps.search.AppHost;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.util.HashMap;
import java.util.List;

/** Reaching the detail page as the app does, and finding its rows. */
public final class Detail {

    private Detail() {
    }

    /** Start, list view, tap the first listing: the phone's detail page with its cells loaded. */
    public static ListingDetailActivity open() {
        SearchActivity search = AppHost.launch(SearchActivity.class);
        TextView count = search.findViewById(R.id.lblCount);
        // The count label containing "found" shows the search has returned before the list view is
        // chosen.
        AppHost.waitFor(15000, () -> count.getText().toString().contains("found"));
        search.findViewById(R.id.btnList).performClick();
        RecyclerView list = search.findViewById(R.id.cell_list);
        AppHost.waitFor(5000, () -> list.getChildCount() > 0);
        // The row's contentContainer is the part that opens the detail page.
        list.getChildAt(0).findViewById(R.id.contentContainer).performClick();
        return loaded(AppHost.follow(ListingDetailActivity.class, 5000));
    }

    /** The app running, the link url_scheme://listing?lid=id opened (as Android starts the activity for it). */
    static ListingDetailActivity link(String id) {
        return loaded(linked(id).get());
    }

    /** As link, with the controller that can recreate the page. */
    static ActivityController<ListingDetailActivity> linked(String id) {
        AppHost.launch(SearchActivity.class);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vphomesearch://listing?lid=" + id));
        // Building the activity from the view intent mirrors how the system starts it for the
        // link.
        return Robolectric.buildActivity(ListingDetailActivity.class, link).setup();
    }

    public static ListingDetailActivity loaded(ListingDetailActivity a) {
        // The page counts as loaded once the mortgage cell appears or more than three rows exist.
        // The wait's result is ignored, so the page is returned even if it times out.
        AppHost.waitFor(10000, () -> index(a, "VPInlineMortgageCell") >= 0 || rows(a).size() > 3);
        return a;
    }

    static RecyclerView list(ListingDetailActivity a) {
        return a.findViewById(R.id.cell_list);
    }

    static List<HashMap<String, Object>> rows(ListingDetailActivity a) {
        RecyclerView.Adapter ad = list(a).getAdapter();
        return ((CellAdapter) ad).getObjects();
    }

    /** Index of the first row of cell class n whose text keys contain text, or -1. */
    static int index(ListingDetailActivity a, String n, String... text) {
        List<HashMap<String, Object>> rows = rows(a);
        for (int i = 0; i < rows.size(); i++) {
            // Only the first text argument is used. It is matched against the whole row map's
            // toString, so it can hit any key or value.
            if (HashMapHelper.getString(rows.get(i), "N").equals(n)
                    && (text.length == 0 || rows.get(i).toString().contains(text[0]))) {
                return i;
            }
        }
        return -1;
    }

    /** The shown view of that row (scrolled into view). */
    public static View row(ListingDetailActivity a, String n, String... text) {
        int i = index(a, n, text);
        if (i < 0) {
            throw new AssertionError("no row " + n);
        }
        RecyclerView list = list(a);
        AppHost.waitFor(3000, () -> {
            // RecyclerView binds views only for positions on screen, so the list is scrolled and
            // polled for up to three seconds until a holder exists.
            list.scrollToPosition(i);
            return list.findViewHolderForAdapterPosition(i) != null;
        });
        // If that wait timed out, the holder is null here and the call throws.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }
}
