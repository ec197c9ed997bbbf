/*
 * Binds a text-only cell: the text comes from "V", and an optional typeface name and size come
 * from "FN" and "FS".
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class VPExpandableTextViewTableViewCell extends VPTableViewCell {

	private static final String _TAG = VPExpandableTextViewTableViewCell.class.getName();

	public VPExpandableTextViewTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_expandable_text_view_table_view_cell, parent, false);
	}

	@Override
	public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		String V1 = HashMapHelper.getString(values, "V");
		String fontName = HashMapHelper.getString(values, "FN");
		float fontSize = HashMapHelper.getFloat(values, "FS");


		TextView tv = (TextView)mView.findViewById(R.id.tv);

		// When "V" is not a valid string, the text view keeps whatever text it already had.
		if (StringHelper.isStringValid(V1)) {
			tv.setText(V1);
		}

		// Font and size are applied together, and only when the name is valid and the size is
		// positive. The size is in dip, so 14 at a density of 2 renders as 28 px.
		if (StringHelper.isStringValid(fontName) && fontSize > 0.0f) {
			tv.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		}


	}


}
