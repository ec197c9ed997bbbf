/*
 * Renders a contact card with an image loaded by URL from key "I", up to six text lines from keys
 * L1 to L6 parsed by MushParser, and a background colour from "BG". The constructor inflates the
 * layout and looks up the seven child views once, so configureCellForValues only replaces their
 * content. A line is hidden when its key is missing or its string is empty, so the shown lines
 * close up with no blank rows. Every branch sets its view in both cases, so a view reused for new
 * values never keeps the text, image or colour from an earlier call.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPHostAgentContactInfoTableViewCell extends VPTableViewCell {

	@SuppressWarnings("unused")
	private static final String _TAG = VPHostAgentContactInfoTableViewCell.class.getName();
	
	private ImageView agentImage;
	private TextView line1;
	private TextView line2;
	private TextView line3;
	private TextView line4;
	private TextView line5;
	private TextView line6;
	
	public VPHostAgentContactInfoTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_host_agent_contact_info_table_view_cell, parent, false);
		
		// The lookups run once per cell here, and configureCellForValues reuses these references
		// on every call.
		agentImage = (ImageView)mView.findViewById(R.id.agentImage);
		line1 = (TextView)mView.findViewById(R.id.line1);
		line2 = (TextView)mView.findViewById(R.id.line2);
		line3 = (TextView)mView.findViewById(R.id.line3);
		line4 = (TextView)mView.findViewById(R.id.line4);
		line5 = (TextView)mView.findViewById(R.id.line5);
		line6 = (TextView)mView.findViewById(R.id.line6);

	}
	
	@Override
	public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		//Image
		if (values.containsKey("I")) {
			// The no-photo image shows while the URL loads and also replaces a failed load, so the
			// view never ends up blank.
			Picasso.with(ctx).load(HashMapHelper.getString(values, "I")).placeholder(Globals._NO_PHOTO_IMAGE).error(Globals._NO_PHOTO_IMAGE).into(agentImage);
		} else {
			// With no "I" key the image is reset on purpose, because the ImageView would otherwise
			// keep the picture from an earlier configure.
			agentImage.setImageResource(Globals._NO_PHOTO_IMAGE);
		}

		//Lines
		if ((values.containsKey("L1")) && (HashMapHelper.getString(values, "L1").length() > 0)) {
			line1.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "L1"))); 
			line1.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE takes the line out of the layout, so the lines below it
			// move up.
			line1.setVisibility(View.GONE);
		}
		
		if ((values.containsKey("L2")) && (HashMapHelper.getString(values, "L2").length() > 0)) {
			line2.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "L2"))); 
			line2.setVisibility(View.VISIBLE);
		} else {
			line2.setVisibility(View.GONE);
		}
		
		if ((values.containsKey("L3")) && (HashMapHelper.getString(values, "L3").length() > 0)) {
			line3.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "L3"))); 
			line3.setVisibility(View.VISIBLE);
		} else {
			line3.setVisibility(View.GONE);
		}
		
		if ((values.containsKey("L4")) && (HashMapHelper.getString(values, "L4").length() > 0)) {
			line4.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "L4"))); 
			line4.setVisibility(View.VISIBLE);
		} else {
			line4.setVisibility(View.GONE);
		}
		
		if ((values.containsKey("L5")) && (HashMapHelper.getString(values, "L5").length() > 0)) {
			line5.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "L5"))); 
			line5.setVisibility(View.VISIBLE);
		} else {
			line5.setVisibility(View.GONE);
		}
		
		if ((values.containsKey("L6")) && (HashMapHelper.getString(values, "L6").length() > 0)) {
			line6.setText(MushParser.attributedStringFromMush(HashMapHelper.getString(values, "L6"))); 
			line6.setVisibility(View.VISIBLE);
		} else {
			line6.setVisibility(View.GONE);
		}
		
		//Background
		if (values.containsKey("BG")) {
			mView.setBackgroundColor(ColorHelper.parseColor(HashMapHelper.getString(values, "BG")));
		} else {
			// Without "BG" the background goes back to white, so an earlier colour does not carry
			// over.
			mView.setBackgroundColor(Color.WHITE);
		}
	}
}
