/*
 * Renders one contact row of the agent detail list: an icon and a line of text, both painted in
 * the app's default icon tint, with an optional tap action. The constructor inflates the layout
 * and reads the tint once, and configureCellForValues then binds each values map to that same
 * view.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class AgentDetailContactCell extends VPTableViewCell {
	private static final String _TAG = AgentDetailContactCell.class.getName();

	private int tintColor;
	
	public AgentDetailContactCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		
		mView = LayoutInflater.from(ctx).inflate(R.layout.agent_detail_contact_cell, parent, false);

		// Parsed once per cell from the DEFAULT_ICON_TINT app value and reused on every bind.
		tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
	}
	
	public void configureCellForValues(final Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		String value = HashMapHelper.getString(values, "V");
		String iconName = HashMapHelper.getString(values, "I");
		final String action = HashMapHelper.getString(values, "VA");
		
		
		ImageView icon = (ImageView)mView.findViewById(R.id.icon);
		TextView text = (TextView)mView.findViewById(R.id.text);

		icon.setImageResource(VPUtil.getIdentifierWithString(ctx, iconName, "drawable"));
        // The black multiplier zeroes every RGB channel and the tint is then added, so each pixel
        // takes the tint color while its alpha is kept.
        icon.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
		text.setTextColor(tintColor);
		text.setText(value);
		
		// The row listener is attached only for a valid action name, and a tap hands that name and
		// the whole map to performActionIfAvailable.
		if (StringHelper.isStringValid(action)) {
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performActionIfAvailable(action, values);
				}
			});
		}
	}
}
