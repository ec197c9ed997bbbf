/*
 * Renders one table row as six text columns filled from a value map. The constructor inflates the
 * six-column layout. configureCellForValues first lets the base class set the background and the
 * "VA" click action, and may then replace that listener with one for "A". It writes "V1" to "V6"
 * through MushParser into the TextViews v1 to v6, and sets each column's gravity from "A1" to "A6"
 * when that key is present.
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

public class VPSixColumnTableViewCell extends VPTableViewCell {
    private final static String _TAG = VPSixColumnTableViewCell.class.getName();

    public VPSixColumnTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_six_column_table_view_cell, parent, false);
    }

    /* (non-Javadoc)
     * @see org.vp.android.apps.search.common.views.VPTableViewCell#configureCellForValues(android.content.Context, java.util.HashMap)
     */
    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        // This must run first: the base call sets or clears the "VA" listener, and the "A" block
        // below has to come after it so its listener wins.
        super.configureCellForValues(ctx, values);

        // Local literals and other iVars
        // (most self-explanatory)
        String V1       = HashMapHelper.getString(values, "V1");
        String V2       = HashMapHelper.getString(values, "V2");
        String V3       = HashMapHelper.getString(values, "V3");
        String V4       = HashMapHelper.getString(values, "V4");
        String V5       = HashMapHelper.getString(values, "V5");
        String V6       = HashMapHelper.getString(values, "V6");

        int    A1   = HashMapHelper.getInt(values, "A1");
        int    A2   = HashMapHelper.getInt(values, "A2");
        int    A3   = HashMapHelper.getInt(values, "A3");
        int    A4   = HashMapHelper.getInt(values, "A4");
        int    A5   = HashMapHelper.getInt(values, "A5");
        int    A6   = HashMapHelper.getInt(values, "A6");
        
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
        
        // All six views are looked up on every configure, so the ids v1 to v6 must exist in the
        // inflated layout, or the matching setText below throws a NullPointerException.
        TextView v1 = (TextView)mView.findViewById(R.id.v1);
        TextView v2 = (TextView)mView.findViewById(R.id.v2);
        TextView v3 = (TextView)mView.findViewById(R.id.v3);
        TextView v4 = (TextView)mView.findViewById(R.id.v4);
        TextView v5 = (TextView)mView.findViewById(R.id.v5);
        TextView v6 = (TextView)mView.findViewById(R.id.v6);

        // V1
        v1.setText(MushParser.attributedStringFromMush(V1));
        // Gravity is applied only when "A1" is in the map, so a row without it keeps the layout's
        // gravity or the one left by an earlier configure of this cell; for example "A1" = 5
        // (Gravity.RIGHT) right-aligns the first column.
        if (values.containsKey("A1")) v1.setGravity(A1);

        // V2
        v2.setText(MushParser.attributedStringFromMush(V2));
        if (values.containsKey("A2")) v2.setGravity(A2);

        // V3
        v3.setText(MushParser.attributedStringFromMush(V3));
        if (values.containsKey("A3")) v3.setGravity(A3);

        // V4
        v4.setText(MushParser.attributedStringFromMush(V4));
        if (values.containsKey("A4")) v4.setGravity(A4);

        // V5
        v5.setText(MushParser.attributedStringFromMush(V5));
        if (values.containsKey("A5")) v5.setGravity(A5);

        // V6
        v6.setText(MushParser.attributedStringFromMush(V6));
        if (values.containsKey("A6")) v6.setGravity(A6);
    }
}
