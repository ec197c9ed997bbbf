/*
 * Renders one agent row in an agent list: photo, name, office, primary phone, a profile label and
 * a favorite heart. Tapping the row or the profile label sends viewAgentProfile, the phone sends
 * callOrText and the heart sends heartClicked, each with the bound values map. The heart's state
 * compares the row's A_CD_AGENT with the client agent id held by DataManager, so it depends on
 * that shared state at bind time. The tint color is read once in the constructor.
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
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

public class AgentTableViewCell extends VPTableViewCell {
	private static final String _TAG = AgentTableViewCell.class.getName();

	private int tintColor;
	
	public AgentTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		
		mView = LayoutInflater.from(ctx).inflate(R.layout.agent_table_view_cell, parent, false);

		tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
	}
	
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		// The whole row and the profile label both trigger viewAgentProfile, so a tap anywhere on
		// the row opens the profile.
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performActionIfAvailable("viewAgentProfile", values);
			}
		});
		
		String A_DISABLE_DETAILPAGE = HashMapHelper.getString(values, "A_DISABLE_DETAILPAGE");
		String A_CD_AGENT = HashMapHelper.getString(values, "A_CD_AGENT");
		String A_FACEBOOKURL = HashMapHelper.getString(values, "A_FACEBOOKURL");
		String A_TWITTERURL = HashMapHelper.getString(values, "A_TWITTERURL");
		String A_LINKEDINURL = HashMapHelper.getString(values, "A_LINKEDINURL");
		String A_PINTERESTURL = HashMapHelper.getString(values, "A_PINTERESTURL");
		String A_PRIMARYPHONE = HashMapHelper.getString(values, "A_PRIMARYPHONE");
		String PHOTO = HashMapHelper.getString(values, "PHOTO");
		String A_FULLNAME = HashMapHelper.getString(values, "A_FULLNAME");
		String O_NM_OFFICE = HashMapHelper.getString(values, "O_NM_OFFICE");
		String O_ADDRESS_01 = HashMapHelper.getString(values, "O_ADDRESS_01");
		String O_CITY = HashMapHelper.getString(values, "O_CITY");
		String O_CD_STATE = HashMapHelper.getString(values, "O_CD_STATE");
		String O_ZIPCODE = HashMapHelper.getString(values, "O_ZIPCODE");	
		String A_EMAIL = HashMapHelper.getString(values, "A_EMAIL");	
		String A_MISC_TEXT = HashMapHelper.getString(values, "A_MISC_TEXT");	
		
		ImageView heart = (ImageView)mView.findViewById(R.id.heart);
		ImageView agentImage = (ImageView)mView.findViewById(R.id.agentImage);
		View agentImageDropShadow = mView.findViewById(R.id.agentImageDropShadow);
		TextView agentName = (TextView)mView.findViewById(R.id.agentName);
		TextView officeName = (TextView)mView.findViewById(R.id.officeName);
		TextView primaryPhone = (TextView)mView.findViewById(R.id.primaryPhone);
		TextView profileLabel = (TextView)mView.findViewById(R.id.profileLabel);
		
        // The shadow background must be a nine-patch for this cast; it is recolored entirely to
        // the tint.
        NinePatchDrawable agentImageBg = (NinePatchDrawable)agentImageDropShadow.getBackground(); 
        agentImageBg.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));

        profileLabel.setTextColor(tintColor);

        profileLabel.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {	        	
	        	performActionIfAvailable("viewAgentProfile", values);
	        }
	    });

        
		//////////
		//hide profileLabel
		//////////

		if (StringHelper.isStringValid(A_DISABLE_DETAILPAGE)) {
			profileLabel.setVisibility(View.GONE);
		} else {
	        profileLabel.setVisibility(View.VISIBLE);
		}

		
		//////////
		//Favorite Agent Status
		//////////
		
		VPLog.d(_TAG, "clientAgent: " + StringHelper.intValue(DataManager.getInstance().getClientAgent()));
		VPLog.d(_TAG, "A_CD_AGENT: " + StringHelper.intValue(A_CD_AGENT));

		
		// Three heart states. A client agent id above zero that differs from this agent hides the
		// heart. A string match with the client agent shows it green. Otherwise it is tinted and
		// tappable. The first test compares ints and the second compares strings, so ids like "07"
		// and "7" pass the first test yet fail the second and fall through to the tappable state.
		// A recycled row starts from the shown, untappable heart.
		heart.setVisibility(View.VISIBLE);
		heart.setOnClickListener(null);
		// Clearing the listener does not reset clickability, which an earlier setOnClickListener
		// may have turned on, so it is switched off here.
		heart.setClickable(false);
		// Example: client agent 12 and row agent 30 gives 12 > 0 and 30 != 12, so the heart hides;
		// client 12 and row 12 fails this test and matches as strings, so it turns green.
		if (StringHelper.intValue(DataManager.getInstance().getClientAgent()) > 0 && StringHelper.intValue(A_CD_AGENT) != StringHelper.intValue(DataManager.getInstance().getClientAgent())) {
			//another agent is already the client's agent
			heart.setVisibility(View.GONE);
		} else if (StringHelper.strSafe(DataManager.getInstance().getClientAgent()).equals(A_CD_AGENT)) {
			//favorite agent
			heart.setColorFilter(Color.GREEN);
		} else {
			//not favorite agent
			heart.setColorFilter(tintColor);
			
			heart.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {			        	
		        	performActionIfAvailable("heartClicked", values);
		        }
		    });
		}
		

	
		

		
		//////////
		//Social
		//////////
		if (StringHelper.intValue(DataManager.getInstance().getClientAgent()) > 0 && StringHelper.intValue(A_CD_AGENT) != StringHelper.intValue(DataManager.getInstance().getClientAgent())) {
			//do nothing for now...
		} else if (		StringHelper.isStringValid(A_FACEBOOKURL)) {
			//facebook
		} else if (	StringHelper.isStringValid(A_TWITTERURL)) {
			//twitter url
		} else if (StringHelper.isStringValid(A_LINKEDINURL)) {
			//linkedin
		} else if (StringHelper.isStringValid(A_PINTERESTURL)) {
			//pinterest
		}

		
		//////////
		//Name - Phone - Organization
		//////////
		
		if (StringHelper.isStringValid(A_PRIMARYPHONE)) {
		} else if (StringHelper.isStringValid(A_PRIMARYPHONE)) {
			//phone
		}

		
		
		//////////
		//Image
		//////////
		if (StringHelper.isStringValid(PHOTO)) {
			// A loading image shows during the download and the portrait no-photo image replaces
			// it if the load fails.
			Picasso.with(ctx).load(PHOTO).placeholder(Globals._LOADING_IMAGE).error(Globals._NO_PHOTO_IMAGE_PORTRAIT).into(agentImage);

		} else {
			agentImage.setImageResource(Globals._NO_PHOTO_IMAGE_PORTRAIT);
		}

	
		
		//name
		agentName.setText(A_FULLNAME);
		
		//officeName
		officeName.setText(O_NM_OFFICE);
		
		//primaryPhone
		primaryPhone.setText(A_PRIMARYPHONE);
		
		// The listener is set without checking A_PRIMARYPHONE, so the phone view is tappable even
		// when no number is shown.
		primaryPhone.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {	        	
	        	performActionIfAvailable("callOrText", values);
	        }
	    });
	}

}
