/*
 * Renders the header of an agent detail page: an optional branding logo, the agent photo over a
 * tinted drop shadow, and an add-to-contacts label. Taps on the photo and on the label are passed
 * to performActionIfAvailable under fixed action names, together with the values map bound in
 * configureCellForValues. The tint color is read once in the constructor and shared by every bind.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class AgentDetailHeaderCell extends VPTableViewCell {
	private static final String _TAG = AgentDetailHeaderCell.class.getName();

	private int tintColor;
	
	public AgentDetailHeaderCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		
		mView = LayoutInflater.from(ctx).inflate(R.layout.agent_detail_header_cell, parent, false);

		tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
	}
	
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		String BRANDING_LOGO = HashMapHelper.getString(values, "BRANDING_LOGO");
		String PHOTO = HashMapHelper.getString(values, "PHOTO");

		ImageView companyImage = (ImageView)mView.findViewById(R.id.companyImage);
		TextView addToContacts = (TextView)mView.findViewById(R.id.addToContacts);
		ImageView agentImage = (ImageView)mView.findViewById(R.id.agentImage);
		View agentImageDropShadow = mView.findViewById(R.id.agentImageDropShadow);

		
		// The logo is set only when BRANDING_LOGO is a valid string, which is then looked up as a
		// drawable resource name.
		if (StringHelper.isStringValid(BRANDING_LOGO)) {
			companyImage.setImageResource(VPUtil.getIdentifierWithString(ctx, BRANDING_LOGO, "drawable"));
		}
		
		addToContacts.setTextColor(tintColor);
		
		
		if (StringHelper.isStringValid(PHOTO)) {
			// Picasso shows the portrait no-photo image both while the URL loads and if loading
			// fails, so the slot is never left empty.
			Picasso.with(ctx).load(PHOTO).placeholder(Globals._NO_PHOTO_IMAGE_PORTRAIT).error(Globals._NO_PHOTO_IMAGE_PORTRAIT).into(agentImage);

		} else {
			agentImage.setImageResource(Globals._NO_PHOTO_IMAGE_PORTRAIT);
		}

		agentImage.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {				        	
	        	// The action name is fixed, so the handler has to find the photo through the
	        	// values map.
	        	performActionIfAvailable("imgToFullScreen", values);
	        }
	    });


				        
        // The cast requires the shadow view's background to be a nine-patch; any other drawable
        // throws ClassCastException here.
        NinePatchDrawable agentImageBg = (NinePatchDrawable)agentImageDropShadow.getBackground(); 
        // Black times each channel plus the tint recolors the whole shadow to the tint while
        // keeping its alpha.
        agentImageBg.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
	        
	    addToContacts.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {				        	
	        	performActionIfAvailable("addToMyContacts", values);
	        }
	    });
	}


}
