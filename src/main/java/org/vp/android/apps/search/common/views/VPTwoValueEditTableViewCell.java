/*
 * Shows two editable text fields tied to keys "V1" and "V2" of a value map. The constructor builds
 * one VPTextWatcher per field with no map, and each configure hands the watchers the current map.
 * It then fills hints from "PH1" and "PH2" and text from "V1" and "V2", draws a 1dp border in "BC"
 * or light gray, and applies "KTA" as the input type of both fields when positive.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;

public class VPTwoValueEditTableViewCell extends VPTableViewCell {
	private final static String _TAG = VPTwoValueEditTableViewCell.class.getName();
	
	private EditText txt1;
	private EditText txt2;
    private VPTextWatcher txt1Watcher;
    private VPTextWatcher txt2Watcher;
	
	public VPTwoValueEditTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_two_value_edit_table_view_cell, parent, false);
		
		txt1 = (EditText)mView.findViewById(R.id.txt1);
		txt2 = (EditText)mView.findViewById(R.id.txt2);
		
		// Create text change listeners; the value map is attached in configureCellForValues
	    txt1Watcher = new VPTextWatcher(null, "V1", txt1);
	    txt2Watcher = new VPTextWatcher(null, "V2", txt2);

	    txt1.addTextChangedListener(txt1Watcher);
	    txt2.addTextChangedListener(txt2Watcher);
	}
	
	/* (non-Javadoc)
	 * @see org.vp.android.apps.search.common.views.VPTableViewCell#configureCellForValues(android.content.Context, java.util.HashMap)
	 */
	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		// The map is attached before the setText calls below, so any watcher callback they trigger
		// already refers to this row's map and not the one from the cell's previous configure.
		txt1Watcher.setMap(values);
		txt2Watcher.setMap(values);
		
		// Local literals and other iVars
		// (most self-explanatory)
		String PH1       = HashMapHelper.getString(values, "PH1");
		String V1 		 = HashMapHelper.getString(values, "V1");
		String PH2       = HashMapHelper.getString(values, "PH2");
		String V2 		 = HashMapHelper.getString(values, "V2");
		String BC		 = HashMapHelper.getString(values, "BC");
		
		int    KTA	 	 = HashMapHelper.getInt(values, "KTA");
		
		if (StringHelper.isStringValid(PH1)) {
			txt1.setHint(PH1);
		} else {
			// Invalid values become empty strings rather than being skipped, so a reused cell
			// shows no hint or text from the previous row.
			txt1.setHint("");
		}
		
		if (StringHelper.isStringValid(V1)) {
			txt1.setText(V1);
		} else {
			txt1.setText("");
		}
		
		if (StringHelper.isStringValid(PH2)) {
			txt2.setHint(PH2);
		} else {
			txt2.setHint("");
		}
		
		if (StringHelper.isStringValid(V2)) {
			txt2.setText(V2);
		} else {
			txt2.setText("");
		}
		
		// Border color
		int borderColor = Color.LTGRAY;
		// mutate gives each field its own drawable state, so the stroke set here does not spread
		// to other views sharing the background resource; the cast requires that background to be
		// a GradientDrawable.
		GradientDrawable txt1Bg = (GradientDrawable)txt1.getBackground().mutate();
		GradientDrawable txt2Bg = (GradientDrawable)txt2.getBackground().mutate();
		
	    if (StringHelper.isStringValid(BC)) {
			borderColor = ColorHelper.parseColor(BC);
		}
		
	    txt1Bg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), borderColor);
	    txt2Bg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), borderColor);
	    
	    if (KTA > 0) {
    		txt1.setInputType(KTA);
    		txt2.setInputType(KTA);
    	}
	}
}
