/*
 * Binds a section header with an expand/collapse arrow. The title is parsed from "V1" markup by
 * MushParser and aligned with gravity "A1", and the arrow icon reflects the "COLLAPSED" flag. When
 * an action exists under "A", tapping the header passes that action and this map to
 * performActionIfAvailable.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPExpandableTitleCell extends VPTableViewCell {

	private static final String _TAG = VPExpandableTitleCell.class.getName();
	
	public VPExpandableTitleCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_expandable_title_cell, parent, false);
	}

	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		String V1 = HashMapHelper.getString(values, "V1");
		int A1 = HashMapHelper.getInt(values, "A1");
		boolean COLLAPSED = HashMapHelper.getBoolean(values, "COLLAPSED");
		String iconColor = HashMapHelper.getString(values, "IC");
		final String action = HashMapHelper.getString(values, "A");

		TextView v1 = (TextView)mView.findViewById(R.id.v1);
		ImageView icon = (ImageView)mView.findViewById(R.id.icon);

		v1.setText(MushParser.attributedStringFromMush(V1));
		// Gravity is set even when "A1" is absent, in which case it takes whatever
		// HashMapHelper.getInt returns for a missing key.
		v1.setGravity(A1);
		// The "collapsed" drawable is chosen only when the key exists and is true; an absent or
		// false flag shows "expanded". Both drawables are resolved by resource name at bind time.
		if (values.containsKey("COLLAPSED") && COLLAPSED)
			icon.setImageResource(VPUtil.getIdentifierWithString(mView.getContext(), "collapsed", "drawable"));
		else
			icon.setImageResource(VPUtil.getIdentifierWithString(mView.getContext(), "expanded", "drawable"));
		icon.setColorFilter(ColorHelper.parseColor(iconColor));

		if (values.containsKey("A")) {
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performActionIfAvailable(action, values);
				}
			});
		}
	}

	
	
}
