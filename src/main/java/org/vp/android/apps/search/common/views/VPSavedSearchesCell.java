/*
 * Builds a swipeable saved-search row showing a name and a contact line, with run, share and
 * delete buttons revealed by dragging from the right edge. Each tap goes through
 * performActionIfAvailable: the content area uses the action named by "VA", run and share use
 * fixed action names, and delete uses "DA". The two static methods work on a cell supplied by the
 * caller and switch it between a loading state and a stats state: blankStatsCell shows the spinner
 * and hides the stats table and description, and updateStatsCell hides the spinner, fills the
 * figures from a stats map and fades both views back in.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class VPSavedSearchesCell extends VPTableViewCell {
    private static final String _TAG = VPSavedSearchesCell.class.getName();

    public VPSavedSearchesCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_saved_searches_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        String BG = HashMapHelper.getString(values, "BG");
        final String N = HashMapHelper.getString(values, "N");
        final String S = HashMapHelper.getString(values, "S");
        final String D = HashMapHelper.getString(values, "D");
        final String DT = HashMapHelper.getString(values, "DT");
        final String DA = HashMapHelper.getString(values, "DA");
        final String CC = HashMapHelper.getString(values, "CC");
        final String VA = HashMapHelper.getString(values, "VA");

        // The root gets no click listener; row taps are handled only by contentContainer below, so
        // taps do not reach the swipe buttons through the root.
        mView.setOnClickListener(null);
        mView.findViewById(R.id.contentContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable(VA, values);
            }
        });

        if (StringHelper.isStringValid(BG)) {
            // 0xFFFF0000 is opaque red, passed to parseColor together with BG.
            int bgColor = ColorHelper.parseColor(BG, 0xFFFF0000);
            mView.setBackgroundColor(bgColor);
        } else
            mView.setBackgroundColor(0);

        TextView searchName = (TextView) mView.findViewById(R.id.searchName);
        searchName.setText(N);

        TextView contactName = (TextView) mView.findViewById(R.id.contactName);
        contactName.setText(S);

        SwipeLayout swipeLayout = (SwipeLayout) mView.findViewById(R.id.swipe);

        swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);

        View actionButton = mView.findViewById(R.id.action_button);

        TextView runButton = (TextView) actionButton.findViewById(R.id.run_button);
        TextView shareButton = (TextView) actionButton.findViewById(R.id.share_button);
        TextView deleteButton = (TextView) actionButton.findViewById(R.id.delete_button);

        // The layout's label is kept unless DT is a valid string.
        if (StringHelper.isStringValid(DT))
            deleteButton.setText(DT);

        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Run and share use fixed action names; only the delete action comes from the
                // row's values.
                performActionIfAvailable("runSearch", values);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable("shareSearch", values);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performActionIfAvailable(DA, values);
            }
        });

        // Runs the action named by CC last and passes this cell, so it sees the view with all text
        // and listeners already set.
        performActionIfAvailable(this, CC, values);
    }

    /**
     * Every value is read from the stats map by key: active, contract, sold, offmarket and
     * criteria (the description).
     */
    public static void updateStatsCell(Context ctx, VPTableViewCell cell, HashMap<String, Object> stats) {
        View mView = cell.getView();

        ProgressBar pb = (ProgressBar) mView.findViewById(R.id.searchingindicator);
        pb.setVisibility(View.GONE);

        TableLayout statsTable =   (TableLayout) mView.findViewById(R.id.statsTable);
        TextView activeValue =     (TextView) mView.findViewById(R.id.activeValue);
        TextView contractValue =   (TextView) mView.findViewById(R.id.contractValue);
        TextView soldValue =       (TextView) mView.findViewById(R.id.soldValue);
        TextView offMarektValue =  (TextView) mView.findViewById(R.id.offMarketValue);
        TextView theDescription =  (TextView) mView.findViewById(R.id.thedescription);

        activeValue.setText(HashMapHelper.getString(stats, "active"));
        contractValue.setText(HashMapHelper.getString(stats, "contract"));
        soldValue.setText(HashMapHelper.getString(stats, "sold"));
        offMarektValue.setText(HashMapHelper.getString(stats, "offmarket"));
        theDescription.setText(HashMapHelper.getString(stats, "criteria"));

        // Fading in reverses the INVISIBLE state that blankStatsCell leaves these two views in.
        AnimationHelper.fadeViewIn(ctx, statsTable);
        AnimationHelper.fadeViewIn(ctx, theDescription);
    }

    /**
     * Shows the spinner and hides the stats with INVISIBLE rather than GONE, so the row keeps its
     * size while loading.
     */
    public static void blankStatsCell(VPTableViewCell cell) {
        View mView = cell.getView();

        ProgressBar pb = (ProgressBar) mView.findViewById(R.id.searchingindicator);
        pb.setVisibility(View.VISIBLE);

        TableLayout statsTable =   (TableLayout) mView.findViewById(R.id.statsTable);
        TextView theDescription =  (TextView) mView.findViewById(R.id.thedescription);

        statsTable.setVisibility(View.INVISIBLE);
        theDescription.setVisibility(View.INVISIBLE);
    }
}
