/*
 * Shows a statistics table: a header row followed by twelve data rows, all built and added to the
 * root container in the constructor in place of the layout's own children. configureCellForValues
 * fills the three header labels from Header1 to Header3. It fills data row i from entry i of the
 * statistics list: label, first, second and third texts, plus drawable names for the second and
 * third columns. Rows beyond the list are cleared. Nothing is changed when the map is null or
 * empty. Fonts are 12 dp, or 20 dp when the is_tablet resource is true.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class StatsCell extends VPTableViewCell {
    private static final String _TAG = StatsCell.class.getName();

    /**
     * Holds the values map from the most recent bind.
     */
    private HashMap<String, Object> stats;

    /**
     * 12 dp by default; the constructor raises both sizes to 20 dp when the is_tablet boolean
     * resource is true.
     */
    private float headerFontSize = 12;
    private float dataFontSize = 12;

    /**
     * Uses the same row layout as the data rows, but its column views are switched to label-only
     * variants in the constructor.
     */
    private VPStatsRow headerRow;
    private VPStatsRow row1;
    private VPStatsRow row2;
    private VPStatsRow row3;
    private VPStatsRow row4;
    private VPStatsRow row5;
    private VPStatsRow row6;
    private VPStatsRow row7;
    private VPStatsRow row8;
    private VPStatsRow row9;
    private VPStatsRow row10;
    private VPStatsRow row11;
    private VPStatsRow row12;
    private ViewGroup container;

    private Typeface headerStyle = Typeface.DEFAULT_BOLD;
    private Typeface dataStyle = Typeface.DEFAULT;

    // Constructor
    public StatsCell(Object delegate, ViewGroup root) {
        super(delegate, root);

        // This must run before the rows are styled, because the header fonts below are applied
        // within the constructor.
        if (ctx.getResources().getBoolean(R.bool.is_tablet)) {
            headerFontSize = 20;
            dataFontSize = 20;
        }

        mView = LayoutInflater.from(ctx).inflate(R.layout.stats_cell, root, false);

        // Get a VPStatsRow object for holding these fields
        // ----------------------------------------------------
        headerRow = new VPStatsRow(ctx);
        row1 = new VPStatsRow(ctx);
        row2 = new VPStatsRow(ctx);
        row3 = new VPStatsRow(ctx);
        row4 = new VPStatsRow(ctx);
        row5 = new VPStatsRow(ctx);
        row6 = new VPStatsRow(ctx);
        row7 = new VPStatsRow(ctx);
        row8 = new VPStatsRow(ctx);
        row9 = new VPStatsRow(ctx);
        row10 = new VPStatsRow(ctx);
        row11 = new VPStatsRow(ctx);
        row12 = new VPStatsRow(ctx);

        container = (ViewGroup)mView;
        // Drops whatever children the inflated layout had, so the container holds exactly thirteen
        // views: headerRow first, then row1 to row12 in order.
        container.removeAllViews();
        container.addView(headerRow.getView());
        container.addView(row1.getView());
        container.addView(row2.getView());
        container.addView(row3.getView());
        container.addView(row4.getView());
        container.addView(row5.getView());
        container.addView(row6.getView());
        container.addView(row7.getView());
        container.addView(row8.getView());
        container.addView(row9.getView());
        container.addView(row10.getView());
        container.addView(row11.getView());
        container.addView(row12.getView());

        // Header-specific stuff (for this screen only)
        // ------------------------------------------------
        headerRow.getView().findViewById(R.id.secondRow).setVisibility(View.GONE);
        headerRow.getView().findViewById(R.id.secondRowImage).setVisibility(View.GONE);
        // In the header, the second and third columns show only their label views; the value text
        // and image views are hidden.
        headerRow.getView().findViewById(R.id.secondRowLabel).setVisibility(View.VISIBLE);

        headerRow.getView().findViewById(R.id.thirdRow).setVisibility(View.GONE);
        headerRow.getView().findViewById(R.id.thirdRowImage).setVisibility(View.GONE);
        headerRow.getView().findViewById(R.id.thirdRowLabel).setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE, so the header keeps the space of the label column.
        headerRow.getView().findViewById(R.id.labelRow).setVisibility(View.INVISIBLE);

        // Set header fonts
        // -----------------------------
        ((TextView)headerRow.getView().findViewById(R.id.firstRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerFontSize);
        ((TextView)headerRow.getView().findViewById(R.id.firstRow)).setTypeface(headerStyle);
        ((TextView)headerRow.getView().findViewById(R.id.secondRowLabel)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerFontSize);
        ((TextView)headerRow.getView().findViewById(R.id.secondRowLabel)).setTypeface(headerStyle);
        ((TextView)headerRow.getView().findViewById(R.id.thirdRowLabel)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerFontSize);
        ((TextView)headerRow.getView().findViewById(R.id.thirdRowLabel)).setTypeface(headerStyle);
    }

    // Configure Cell Values
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        // Debug log marking the start of each bind.
        VPLog.d(_TAG, "--- Start configureCellForValues ---");
        super.configureCellForValues(ctx, values);

        // Store the values
        // ------------------------------
        stats = values;

        // Check if the full stats were sent to populate the array properly
        // --------------------------------------------------------------------
        if (stats != null && stats.size() > 0) {
            // Stats is valid

            // HEADER
            // --------------------------------------------------
            ((TextView)headerRow.getView().findViewById(R.id.firstRow)).setText(HashMapHelper.getString(stats, "Header1"));
            ((TextView)headerRow.getView().findViewById(R.id.secondRowLabel)).setText(HashMapHelper.getString(stats, "Header2"));
            ((TextView)headerRow.getView().findViewById(R.id.thirdRowLabel)).setText(HashMapHelper.getString(stats, "Header3"));

            // DATA
            // -------------------------------------------------
            // Store views for easier processing (avoids variable abuse)
            ArrayList<VPStatsRow> rows = new ArrayList<VPStatsRow>(12);
            rows.add(row1);
            rows.add(row2);
            rows.add(row3);
            rows.add(row4);
            rows.add(row5);
            rows.add(row6);
            rows.add(row7);
            rows.add(row8);
            rows.add(row9);
            rows.add(row10);
            rows.add(row11);
            rows.add(row12);

            for (int i = 0; i < rows.size(); i++) {
                // Fetched again on each of the twelve iterations; each fetch reads the same key
                // from the same map.
                ArrayList<HashMap<String, Object>> statistics = HashMapHelper.getArrayList(stats, "statistics");
                // Rows past the number of statistics have their text and images cleared, so fewer
                // than twelve entries leaves the remaining rows empty.
                if (statistics.size() > i) {
                    // Entry 0 fills row1, entry 1 fills row2, and so on.
                    VPStatsRow row = rows.get(i);
                    HashMap<String, Object> statMap = statistics.get(i);

                    ((TextView)row.getView().findViewById(R.id.labelRow)).setText(HashMapHelper.getString(statMap, "label"));

                    ((TextView)row.getView().findViewById(R.id.firstRow)).setText(HashMapHelper.getString(statMap, "first"));

                    ((TextView)row.getView().findViewById(R.id.secondRow)).setText(HashMapHelper.getString(statMap, "second"));

                    // Turns the secondImage name into a drawable resource id; the code treats 0 as
                    // meaning no image.
                    int secondRes = VPUtil.getIdentifierWithString(ctx, HashMapHelper.getString(statMap, "secondImage"), "drawable");
                    if (secondRes != 0) {
                        ((ImageView)row.getView().findViewById(R.id.secondRowImage))
                                .setImageResource(secondRes);
                    } else {
                        // INVISIBLE keeps the image's width, so the column stays aligned with the
                        // other rows.
                        row.getView().findViewById(R.id.secondRowImage).setVisibility(View.INVISIBLE);
                    }

                    ((TextView)row.getView().findViewById(R.id.thirdRow)).setText(HashMapHelper.getString(statMap, "third"));

                    // Same lookup as for the second column, using the thirdImage name.
                    int thirdRes = VPUtil.getIdentifierWithString(ctx, HashMapHelper.getString(statMap, "thirdImage"), "drawable");
                    if (thirdRes != 0) {
                        ((ImageView)row.getView().findViewById(R.id.thirdRowImage))
                                .setImageResource(VPUtil.getIdentifierWithString(ctx, HashMapHelper.getString(statMap, "thirdImage"), "drawable"));
                    } else {
                        row.getView().findViewById(R.id.thirdRowImage).setVisibility(View.INVISIBLE);
                    }

                    // Set styles
                    ((TextView)row.getView().findViewById(R.id.labelRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, headerFontSize);
                    ((TextView)row.getView().findViewById(R.id.labelRow)).setTypeface(headerStyle);
                    ((TextView)row.getView().findViewById(R.id.firstRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, dataFontSize);
                    ((TextView)row.getView().findViewById(R.id.firstRow)).setTypeface(dataStyle);
                    ((TextView)row.getView().findViewById(R.id.secondRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, dataFontSize);
                    ((TextView)row.getView().findViewById(R.id.secondRow)).setTypeface(dataStyle);
                    ((TextView)row.getView().findViewById(R.id.thirdRow)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, dataFontSize);
                    ((TextView)row.getView().findViewById(R.id.thirdRow)).setTypeface(dataStyle);

                    // Hide the last row when DOM stats are to be hidden
                    // ----------------------------------------------------------------------------
                    if (AppDefaults.getInstance().hideDomStats() && i==11) {
                        row.getView().setVisibility(View.GONE);
                    }
                } else {
                    // Rows without a matching entry get empty texts and no images. For example,
                    // nine entries clear rows 10 to 12 (i from 9 to 11). Their fonts and
                    // visibility are left unchanged.
                    VPStatsRow row = rows.get(i);
                    ((TextView)row.getView().findViewById(R.id.labelRow)).setText("");
                    ((TextView)row.getView().findViewById(R.id.firstRow)).setText("");
                    ((TextView)row.getView().findViewById(R.id.secondRow)).setText("");
                    ((TextView)row.getView().findViewById(R.id.thirdRow)).setText("");
                    ((ImageView)row.getView().findViewById(R.id.secondRowImage)).setImageDrawable(null);
                    ((ImageView)row.getView().findViewById(R.id.thirdRowImage)).setImageDrawable(null);
                }
            }
        }
    }

}
