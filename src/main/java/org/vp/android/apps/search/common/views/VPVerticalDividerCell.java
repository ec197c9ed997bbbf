/*
 * Inflates a thin divider line cell and styles its line view from a values map. Color, background
 * resource and height are each applied only when their key is present.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPVerticalDividerCell extends VPTableViewCell {
    private static final String _TAG = VPVerticalDividerCell.class.getName();

    public VPVerticalDividerCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        // Inflating with attachToRoot false gives the view layout params suited to the parent
        // without adding it to the parent.
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_vertical_divider_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // All three values are read up front, but the containsKey checks below decide which ones
        // are applied.
        int BC_RESOURCE = HashMapHelper.getInt(values, "BC_RESOURCE");
        int BG_RESOURCE = HashMapHelper.getInt(values, "BG_RESOURCE");
        int H = HashMapHelper.getInt(values, "H");

        final View line = mView.findViewById(R.id.line);
        if (values.containsKey("BC_RESOURCE")) {
            line.setBackgroundColor(BC_RESOURCE);
        }
        // When both keys are given, the resource is set after the color and replaces it as the
        // background.
        if (values.containsKey("BG_RESOURCE")) {
            line.setBackgroundResource(BG_RESOURCE);
        }
        if (values.containsKey("H")) {
            // The height goes straight into the existing layout params and is in pixels.
            line.getLayoutParams().height = H;
        }
    }
}
