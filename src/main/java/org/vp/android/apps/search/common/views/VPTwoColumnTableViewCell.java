/*
 * Renders one table row as two text columns from a value map. The base call sets the background
 * and the "VA" action, and an "A" key then replaces the click listener. "V1" and "V2" go through
 * MushParser into v1 and v2, with "A1" and "A2" setting their gravity when present.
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

public class VPTwoColumnTableViewCell extends VPTableViewCell {
    private final static String _TAG = VPTwoColumnTableViewCell.class.getName();

    public VPTwoColumnTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_two_column_table_view_cell, parent, false);
    }

    /* (non-Javadoc)
     * @see org.vp.android.apps.search.common.views.VPTableViewCell#configureCellForValues(android.content.Context, java.util.HashMap)
     */
    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        // This must precede the "A" block, or the base class would overwrite the "A" listener with
        // the "VA" one or clear it.
        super.configureCellForValues(ctx, values);

        // Local literals and other iVars
        // (most self-explanatory)
        String V1	 = HashMapHelper.getString(values, "V1");
        String V2    = HashMapHelper.getString(values, "V2");

        int    A1    = HashMapHelper.getInt(values, "A1");
        int    A2    = HashMapHelper.getInt(values, "A2");
        
        final String   A     = HashMapHelper.getString(values, "A");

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

        // V1
        v1.setText(MushParser.attributedStringFromMush(V1));
        if (values.containsKey("A1")) v1.setGravity(A1);

        // V2
        v2.setText(MushParser.attributedStringFromMush(V2));
        // Gravity stays as set by the layout or an earlier configure unless "A2" is in the map.
        if (values.containsKey("A2")) v2.setGravity(A2);
    }
}
