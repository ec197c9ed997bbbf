/*
 * Renders one table row as three text columns from a value map. The base call sets the background
 * and the "VA" action, and an "A" key then replaces the click listener. "V1" to "V3" go through
 * MushParser into v1 to v3, and "A1" to "A3" set each column's gravity when present.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPThreeColumnTableViewCell extends VPTableViewCell {
    private final static String _TAG = VPThreeColumnTableViewCell.class.getName();

    public VPThreeColumnTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_three_column_table_view_cell, parent, false);
    }

    /* (non-Javadoc)
     * @see org.vp.android.apps.search.common.views.VPTableViewCell#configureCellForValues(android.content.Context, java.util.HashMap)
     */
    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        // This runs before the "A" block so that block's listener replaces the one the base class
        // set for "VA".
        super.configureCellForValues(ctx, values);

        // Local literals and other iVars
        // (most self-explanatory)
        String V1       = HashMapHelper.getString(values, "V1");
        String V2       = HashMapHelper.getString(values, "V2");
        String V3       = HashMapHelper.getString(values, "V3");

        int A1   = HashMapHelper.getInt(values, "A1");
        int A2   = HashMapHelper.getInt(values, "A2");
        int A3   = HashMapHelper.getInt(values, "A3");

        final String   A    = HashMapHelper.getString(values, "A");

        // Configure everything!

        // Action Function
        if (values.containsKey("A")) {
            mView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    performActionIfAvailable(A, values);
                }
            });
        }

        TextView v1 = (TextView)mView.findViewById(R.id.v1);
        TextView v2 = (TextView)mView.findViewById(R.id.v2);
        TextView v3 = (TextView)mView.findViewById(R.id.v3);

        // V1
        v1.setText(MushParser.attributedStringFromMush(V1));
        // Without "A1", the getInt result is ignored and the earlier gravity stays; with "A1" = 17
        // (Gravity.CENTER), the first column is centered.
        if (values.containsKey("A1")) v1.setGravity(A1);

        // V2
        v2.setText(MushParser.attributedStringFromMush(V2));
        if (values.containsKey("A2")) v2.setGravity(A2);

        // V3
        v3.setText(MushParser.attributedStringFromMush(V3));
        if (values.containsKey("A3")) v3.setGravity(A3);
    }
}
