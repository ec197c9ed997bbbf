/*
 * Shows the row's "V" string in the platform's single-line list item layout, with no listeners or
 * styling of its own.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPSimpleItemTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPSimpleItemTableViewCell.class.getName();

    public VPSimpleItemTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        mView = LayoutInflater.from(ctx).inflate(android.R.layout.simple_list_item_1, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        String V = HashMapHelper.getString(values, "V");

        // android.R.id.text1 is the id that the platform's simple_list_item_1 layout gives its
        // only TextView.
        TextView text1 = (TextView) mView.findViewById(android.R.id.text1);
        text1.setText(V);
    }
}
