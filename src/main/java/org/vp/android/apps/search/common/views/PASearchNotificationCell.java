/*
 * Binds one saved-search notification row that sits inside a SwipeLayout. Tapping the content
 * container runs the action named by VA. Dragging from the right edge reveals a delete button that
 * runs the action named by DA, when one is given. The run date is shown as given, and five change
 * counts each appear as a labelled line only when positive. The search name is bold until the row
 * has a last-viewed value. Every visibility and typeface is set in both branches, so reused cells
 * stay consistent.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class PASearchNotificationCell extends VPTableViewCell {
    private static final String _TAG = PASearchNotificationCell.class.getName();

    // Constructor
    public PASearchNotificationCell(Object delegate, ViewGroup root) {
        super(delegate, root);
        mView = LayoutInflater.from(ctx).inflate(R.layout.pa_search_notification_cell, root, false);
    }

    // Configure Cell Values
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // First setup the touch listener for the content container instead of the entire cell
        // ------------------------------------------------------------------------------
        final String VA = HashMapHelper.getString(values, "VA");
        // Removes any listener left on the root, so the row action fires only from the content
        // container and not from the rest of the swipe layout.
        mView.setOnClickListener(null);
        mView.findViewById(R.id.contentContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VA was read into a final local at bind time, so a later change to the map's VA
                // is not seen by this tap.
                performActionIfAvailable(VA, values);
            }
        });

        // Get values
        // ------------------------------
        String MSS_NM_SEARCH = HashMapHelper.getString(values, "MSS_NM_SEARCH");
        String MSSN_DT_RUN = HashMapHelper.getString(values, "MSSN_DT_RUN");
        int MSSN_JSONNEWLISTINGSLIST_COUNT = HashMapHelper.getInt(values, "MSSN_JSONNEWLISTINGSLIST_COUNT");
        int MSSN_JSONSOLDLIST_COUNT = HashMapHelper.getInt(values, "MSSN_JSONSOLDLIST_COUNT");
        int MSSN_JSONPRICECHANGELIST_COUNT = HashMapHelper.getInt(values, "MSSN_JSONPRICECHANGELIST_COUNT");
        int MSSN_JSONSTATUSCHANGELIST_COUNT = HashMapHelper.getInt(values, "MSSN_JSONSTATUSCHANGELIST_COUNT");
        int MSSN_JSONOPENHOUSELIST_COUNT = HashMapHelper.getInt(values, "MSSN_JSONOPENHOUSELIST_COUNT");
        String MSSN_DT_LASTVIEWED = HashMapHelper.getString(values, "MSSN_DT_LASTVIEWED");
        final String DA = HashMapHelper.getString(values, "DA");

        // Get views
        // ------------------------------
        TextView searchName = (TextView)mView.findViewById(R.id.searchName);
        TextView dt_Run = (TextView)mView.findViewById(R.id.dt_Run);
        TextView nListings = (TextView)mView.findViewById(R.id.nListings);
        TextView soldListings = (TextView)mView.findViewById(R.id.soldListings);
        TextView openHouses = (TextView)mView.findViewById(R.id.openHouses);
        TextView priceChanges = (TextView)mView.findViewById(R.id.priceChanges);
        TextView statusChanges = (TextView)mView.findViewById(R.id.statusChanges);
        TextView deleteButton = (TextView)mView.findViewById(R.id.delete_button);
        SwipeLayout swipeLayout = (SwipeLayout) mView.findViewById(R.id.swipe);
        // Set on every bind, so the swipe always opens from the right edge to reveal the hidden
        // view.
        swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);

        // Assign data
        // ---------------------------------------
        searchName.setText(MSS_NM_SEARCH);
        // The run date string is shown unformatted after the "Delivered: " prefix.
        dt_Run.setText("Delivered: " + MSSN_DT_RUN);
        // Each count row is hidden at zero and shown again when its count is positive, so a reused
        // cell does not keep rows hidden by an earlier bind.
        if (MSSN_JSONNEWLISTINGSLIST_COUNT > 0) {
            // For example, a count of 3 shows "New Listings: 3". The other four counts follow the
            // same pattern with their own labels.
            nListings.setText("New Listings: " + String.valueOf(MSSN_JSONNEWLISTINGSLIST_COUNT));
            nListings.setVisibility(View.VISIBLE);
        } else {
            nListings.setVisibility(View.GONE);
        }
        if (MSSN_JSONSOLDLIST_COUNT > 0) {
            soldListings.setText("Sold Listings: " + String.valueOf(MSSN_JSONSOLDLIST_COUNT));
            soldListings.setVisibility(View.VISIBLE);
        } else {
            soldListings.setVisibility(View.GONE);
        }
        if (MSSN_JSONPRICECHANGELIST_COUNT > 0) {
            priceChanges.setText("Price Changes: " + String.valueOf(MSSN_JSONPRICECHANGELIST_COUNT));
            priceChanges.setVisibility(View.VISIBLE);
        } else {
            priceChanges.setVisibility(View.GONE);
        }
        if (MSSN_JSONSTATUSCHANGELIST_COUNT > 0) {
            statusChanges.setText("Status Changes: " + String.valueOf(MSSN_JSONSTATUSCHANGELIST_COUNT));
            statusChanges.setVisibility(View.VISIBLE);
        } else {
            statusChanges.setVisibility(View.GONE);
        }
        if (MSSN_JSONOPENHOUSELIST_COUNT > 0) {
            openHouses.setText("Open Houses: " + String.valueOf(MSSN_JSONOPENHOUSELIST_COUNT));
            openHouses.setVisibility(View.VISIBLE);
        } else {
            openHouses.setVisibility(View.GONE);
        }
        if (StringHelper.isStringValid(MSSN_DT_LASTVIEWED)) {
            // A valid last-viewed value gives regular text, and none gives bold. Setting both
            // cases stops a reused cell from keeping the previous row's weight.
            searchName.setTypeface(Typeface.DEFAULT);
        } else {
            searchName.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (StringHelper.isStringValid(DA)) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DA is the action name itself and was captured at bind time, like VA above.
                    performActionIfAvailable(DA, values);
                }
            });
        } else {
            // Without a delete action the button is hidden; like the count rows it is shown again
            // on a later bind that has one.
            deleteButton.setVisibility(View.GONE);
        }
    }

}
