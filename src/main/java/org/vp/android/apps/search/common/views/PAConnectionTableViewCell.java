/*
 * Renders one connection row whose label comes from L1, written in MUSH markup and parsed into
 * styled text. The optional FS value overrides the label's text size. The trailing arrow is shown
 * only when ACC holds a valid string. A tap on the row runs the action named by the row's own VA
 * value.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class PAConnectionTableViewCell extends VPTableViewCell {
    private static final String _TAG = PAConnectionTableViewCell.class.getName();

    // Constructor
    public PAConnectionTableViewCell(Object delegate, ViewGroup root) {
        super(delegate, root);
        mView = LayoutInflater.from(ctx).inflate(R.layout.pa_connection_table_view_cell, root, false);
    }

    // Configure Cell Values
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // Get attributes
        // ------------------------------------------------
        String ACC = HashMapHelper.getString(values, "ACC");
        String L1 = HashMapHelper.getString(values, "L1");
        HashMapHelper.getString(values, "LA1");
        HashMapHelper.getString(values, "VA");

        // Build attributed string from MUSH
        // ------------------------------------
        Spanned spannedL1 = MushParser.attributedStringFromMush(L1);

        // Get font size (optional)
        // ------------------------------------
        float FS = HashMapHelper.getFloat(values, "FS");

        // Find views
        // -----------------------------
        TextView connectionType = (TextView)mView.findViewById(R.id.connectionType);
        connectionType.setText(spannedL1);
        // A size of zero or below keeps the size set by the layout. The size is given in dp, so FS
        // 16 is 16 dp scaled by density but not by the user's font scale.
        if (FS > 0) {
            // Set font size
            connectionType.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FS);
        }
        ImageView arrow = (ImageView)mView.findViewById(R.id.arrow);

        // Hide/show arrow
        // --------------------
        if (StringHelper.isStringValid(ACC)) {
            arrow.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the label can take up the arrow's space.
            arrow.setVisibility(View.GONE);
        }

        // Set listener
        // -----------------------------------------------
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values map is handed over as is, and VA is read from it only when the tap
                // happens.
                didPressView(values);
            }
        });
    }

    // Press view
    // ----------------
    private void didPressView(HashMap<String, Object> values) {
        String VA = HashMapHelper.getString(values, "VA");
        if (StringHelper.isStringValid(VA)) {
            // VA is itself the action name. If VA is missing or not valid, a tap does nothing.
            performActionIfAvailable(VA, values);
        }
    }

}
