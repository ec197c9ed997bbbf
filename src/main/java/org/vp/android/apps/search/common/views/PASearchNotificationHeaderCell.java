/*
 * Binds a section header whose whole root view is a TextView. Its text comes from the L value, and
 * its background is the DEFAULT_ICON_TINT app colour.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class PASearchNotificationHeaderCell extends VPTableViewCell {
    private static final String _TAG = PASearchNotificationHeaderCell.class.getName();

    // Constructor
    public PASearchNotificationHeaderCell(Object delegate, ViewGroup root) {
        super(delegate, root);
        mView = LayoutInflater.from(ctx).inflate(R.layout.pa_search_notification_header_cell, root, false);
    }

    // Configure Cell Values
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // Get HashMap values
        // ------------------------------
        String L = HashMapHelper.getString(values, "L");

        // Get views
        // -------------------------------
        TextView header = (TextView) mView;

        // Assign data to views
        // -----------------------------
        header.setText(L);
        // Use Default tint as background color
        int headerBgColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        // The tint is parsed again on every bind instead of being cached in the constructor.
        header.setBackgroundColor(headerBgColor);
    }

}
