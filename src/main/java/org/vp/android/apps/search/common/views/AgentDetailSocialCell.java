/*
 * Renders the social links row of an agent detail page. Each of the Facebook, Twitter, LinkedIn
 * and Pinterest icons is tinted and made tappable when its URL key holds a valid string, and is
 * set to GONE otherwise. A tap sends only an action name plus the full values map to
 * performActionIfAvailable, so the handler reads the URL from the map.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class AgentDetailSocialCell extends VPTableViewCell {
	private static final String _TAG = AgentDetailSocialCell.class.getName();

	private int tintColor;
	
	public AgentDetailSocialCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		
		mView = LayoutInflater.from(ctx).inflate(R.layout.agent_detail_social_cell, parent, false);

		tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
	}
	
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		// Only the validity of these strings is used here; the URLs themselves reach the handler
		// through the values map.
		String A_FACEBOOKURL = HashMapHelper.getString(values, "A_FACEBOOKURL");
		String A_TWITTERURL = HashMapHelper.getString(values, "A_TWITTERURL");
		String A_LINKEDINURL = HashMapHelper.getString(values, "A_LINKEDINURL");
		String A_PINTERESTURL = HashMapHelper.getString(values, "A_PINTERESTURL");
		
		ImageView facebookIcon = (ImageView)mView.findViewById(R.id.facebookIcon);
		ImageView twitterIcon = (ImageView)mView.findViewById(R.id.twitterIcon);
		ImageView linkedinIcon = (ImageView)mView.findViewById(R.id.linkedinIcon);
		ImageView pinterestIcon = (ImageView)mView.findViewById(R.id.pinterestIcon);

		
		//////////
		//Facebook
		//////////
		
		if (StringHelper.isStringValid(A_FACEBOOKURL)) {
			// The black multiplier with the tint as the added color paints the whole icon in the
			// tint, keeping its alpha.
			facebookIcon.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
			facebookIcon.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {			        	
		        	// Each network has its own action name, such as facebookClicked, so one
		        	// handler can tell the four icons apart.
		        	performActionIfAvailable("facebookClicked", values);
		        }
		    });
			
		} else {
			// GONE removes the icon from the layout, so the remaining icons close up instead of
			// leaving a gap.
			facebookIcon.setVisibility(View.GONE);
		}
		

		
		//////////
		//Twitter
		//////////


		if (StringHelper.isStringValid(A_TWITTERURL)) {
			// Same tint as the Facebook icon: every pixel becomes the tint color.
			twitterIcon.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
			twitterIcon.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {			        	
		        	performActionIfAvailable("twitterClicked", values);
		        }
		    });

		} else {
			// With no Twitter URL the icon takes no space in the row.
			twitterIcon.setVisibility(View.GONE);
		}
		
		
		//////////
		//Linkedin
		//////////
		
		if (StringHelper.isStringValid(A_LINKEDINURL)) {
			// LinkedIn follows the same tint-and-wire pattern as the icons above.
			linkedinIcon.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
			linkedinIcon.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {			        	
		        	performActionIfAvailable("linkedinClicked", values);
		        }
		    });

		} else {
			linkedinIcon.setVisibility(View.GONE);
		}

		
		//////////
		//Pinterest
		//////////
		
		
		if (StringHelper.isStringValid(A_PINTERESTURL)) {
			// Pinterest is tinted and wired like the other three icons.
			pinterestIcon.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));
			pinterestIcon.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {			        	
		        	performActionIfAvailable("pinterestClicked", values);
		        }
		    });

		} else {
			// The four checks are independent, so any mix of icons from none to all four can be
			// shown.
			pinterestIcon.setVisibility(View.GONE);
		}
		
	}	
}
