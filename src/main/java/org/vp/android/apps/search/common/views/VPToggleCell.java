/*
 * Shows a labeled on/off switch bound to the "V" entry of a value map and reports user flips
 * through the "TA" action. configureCellForValues detaches the change listener, sets the switch
 * from "V", styles the label and background, then reattaches the listener, which calls toggle.
 * toggle compares the switch with the value still in the map, writes the flipped value back as
 * "YES" or "NO", and invokes "TA".
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPToggleCell extends VPTableViewCell {
	private final static String _TAG = VPToggleCell.class.getName();
	
	/**
	 * This is reassigned on every configure, and toggle reads this field rather than the
	 * listener's view.
	 */
	private Switch toggle;
	
	public VPToggleCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_toggle_cell, parent, false);
	}
	
	/* (non-Javadoc)
	 * @see org.vp.android.apps.search.common.views.VPTableViewCell#configureCellForValues(android.content.Context, java.util.HashMap)
	 */
	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		// Local literals and other iVars
		// (most self-explanatory)
		boolean V    	 	 = HashMapHelper.getBoolean(values, "V");
		String L     	 	 = HashMapHelper.getString(values, "L");
		boolean DISABLED 	 = HashMapHelper.getBoolean(values, "DISABLED");
		
		String L_MT			 = HashMapHelper.getString(values, "L_MT");	// Mush text
		int    L_MTA 		 = HashMapHelper.getInt(values, "L_MTA");		// Mush text align
		
		String BC 			 = HashMapHelper.getString(values, "BC");
		
		float FS			 = HashMapHelper.getFloat(values, "FS");
		
		TextView label = (TextView)mView.findViewById(R.id.label);
		toggle = (Switch)mView.findViewById(R.id.toggle);
		
		// Configure everything!
		
		toggle.setOnCheckedChangeListener(null);
		toggle.setChecked(V);
		
		if (StringHelper.isStringValid(L)) {
			label.setText(L);
		}
		
		if (DISABLED) {
			toggle.setVisibility(View.GONE);
			// A disabled row hides the switch and unchecks it whatever "V" says; the listener is
			// still detached at this point, so the map is not changed.
			toggle.setChecked(false);
			label.setTextColor(Color.LTGRAY);
		} else {
			label.setTextColor(Color.BLACK);
			toggle.setVisibility(View.VISIBLE);
		}
		
		// Mush text
		if (StringHelper.isStringValid(L_MT)) {
			// Mush text, when valid, replaces any plain "L" label set above.
			label.setText(MushParser.attributedStringFromMush(L_MT));
		}
		
		// Mush text alignment
		if (L_MTA > 0) {
			label.setGravity(L_MTA);
		}
		
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggle(values);
			}
		});
		
		// This runs after the base class, so a valid "BC" overrides the "BG" color or the
		// transparent reset made there.
		if (StringHelper.isStringValid(BC)) {
			int bgColor = ColorHelper.parseColor(BC, Color.TRANSPARENT);
			mView.setBackgroundColor(bgColor);
		}
		
		// Font size
		if (FS > 0f) {
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FS);
		}
	}
	
	// Delegates
	
	private void toggle(HashMap<String, Object> values) {
		VPLog.d(_TAG, "--- Start toggle ---");
		String TA      		 = HashMapHelper.getString(values, "TA");
		boolean V    		 = HashMapHelper.getBoolean(values, "V");
		
		// If the switch is checked and "V" is false, "YES" is written; if "V" is true, "NO" is
		// written whatever the switch shows; if the switch is off and "V" is false, nothing is
		// written and no action is called.
		if (toggle.isChecked() && V == false) {
			values.put("V", "YES");
			performActionIfAvailable(TA, values);
		} else if (V == true) {
			values.put("V", "NO");
			performActionIfAvailable(TA, values);
		}
	}
}
