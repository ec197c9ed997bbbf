/*
 * Binds a row of four text columns. Each column is filled from markup in "V1" through "V4", parsed
 * by MushParser, and aligned by an optional gravity in "A1" through "A4". When the map has an
 * action under "A", tapping the row passes that action and the map to performActionIfAvailable.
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

public class VPFourColumnTableViewCell extends VPTableViewCell {

	private static final String _TAG = VPFourColumnTableViewCell.class.getName();
	
	public VPFourColumnTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_four_column_table_view_cell, parent, false);
	}

	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		String V1 = HashMapHelper.getString(values, "V1");
		String V2 = HashMapHelper.getString(values, "V2");
		String V3 = HashMapHelper.getString(values, "V3");
		String V4 = HashMapHelper.getString(values, "V4");
		// Alignments are read up front but applied only when their key is present. An absent key
		// leaves whatever gravity the layout or an earlier bind set.
		int A1 = HashMapHelper.getInt(values, "A1");
		int A2 = HashMapHelper.getInt(values, "A2");
		int A3 = HashMapHelper.getInt(values, "A3");
	 	int A4 = HashMapHelper.getInt(values, "A4");

		final String action = HashMapHelper.getString(values, "A");
		// The listener captures the final action and values of this bind, so a tap uses the map
		// that was bound when the listener was attached.
		if (values.containsKey("A")) {
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performActionIfAvailable(action, values);
				}
			});
		}

		TextView v1 = (TextView)mView.findViewById(R.id.v1);
		TextView v2 = (TextView)mView.findViewById(R.id.v2);
		TextView v3 = (TextView)mView.findViewById(R.id.v3);
		TextView v4 = (TextView)mView.findViewById(R.id.v4);

		v1.setText(MushParser.attributedStringFromMush(V1));
		if (values.containsKey("A1"))
			v1.setGravity(A1);
		v2.setText(MushParser.attributedStringFromMush(V2));
		if (values.containsKey("A2"))
			v2.setGravity(A2);
		v3.setText(MushParser.attributedStringFromMush(V3));
		if (values.containsKey("A3"))
			v3.setGravity(A3);
		v4.setText(MushParser.attributedStringFromMush(V4));
		if (values.containsKey("A4"))
			v4.setGravity(A4);
	}

	
	
}
