/*
 * Shows a title label whose background is the app's default icon tint and whose text is the "L"
 * value from the map.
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

public class VPUpdatesTitleTableViewCell extends VPTableViewCell {
	private final static String _TAG = VPUpdatesTitleTableViewCell.class.getName();
	
	private int tintColor;
	
	public VPUpdatesTitleTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_updates_title_table_view_cell, parent, false);
		
		// The tint is read once per cell from AppDefaults, so a later change to that default shows
		// only in cells built afterwards.
		tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
	}
	
	/* (non-Javadoc)
	 * @see org.vp.android.apps.search.common.views.VPTableViewCell#configureCellForValues(android.content.Context, java.util.HashMap)
	 */
	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		String L = HashMapHelper.getString(values, "L");
		
		TextView label = (TextView)mView.findViewById(R.id.label);
		
		label.setBackgroundColor(tintColor);
		// Text is set without a validity check, so whatever getString returns for "L" replaces the
		// previous title of a reused cell.
		label.setText(L);
	}
}
