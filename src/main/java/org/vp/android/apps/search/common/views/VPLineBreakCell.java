/*
 * Draws a divider. The inner view with id line takes its colour from key C (black when C is
 * missing) and its opacity from ALPHA, and key CH sets the whole cell's height in dp. The colour
 * is applied first, and ALPHA then rewrites only the alpha channel of that colour.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPLineBreakCell extends VPTableViewCell {

	@SuppressWarnings("unused")
	private static final String _TAG = VPLineBreakCell.class.getName();
	
	public VPLineBreakCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_line_break_cell, parent, false);
	}
	
	@Override
	public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		String colorValue = HashMapHelper.getString(values, "C");
		// ALPHA is a fraction scaled to 0–255; for example, 0.5 gives (int)127.5 = 127. It is
		// computed even when the key is missing but used only behind its check.
		int alpha = (int)(HashMapHelper.getFloat(values, "ALPHA") * 255f);
		float heightValue = HashMapHelper.getFloat(values, "CH");
		
		View line = mView.findViewById(R.id.line);
		
		if (values.containsKey("C")) {
			// An unparsable colour falls back to medium gray.
			int color = ColorHelper.parseColor(colorValue, ctx.getResources().getColor(R.color.medium_gray));
			line.setBackgroundColor(color);
		} else {
			line.setBackgroundColor(Color.BLACK);
		}
		
		// Applied after the colour step, this replaces any alpha the parsed colour had and keeps
		// only its red, green and blue.
		if (values.containsKey("ALPHA")) {
			// The line background was set above with setBackgroundColor, so it is a ColorDrawable
			// holding the line colour.
			int red = Color.red(((ColorDrawable)line.getBackground()).getColor());
			int green = Color.green(((ColorDrawable)line.getBackground()).getColor());
			int blue = Color.blue(((ColorDrawable)line.getBackground()).getColor());
			line.setBackgroundColor(Color.argb(alpha, red, green, blue));
		}
	
		if (values.containsKey("CH")) {
			// This resizes the whole cell, not just the line; for example, CH of 1 gives one dp
			// converted to pixels.
			mView.getLayoutParams().height = VPUtil.dpToPx(heightValue, mView.getResources());
		}
	}
}
