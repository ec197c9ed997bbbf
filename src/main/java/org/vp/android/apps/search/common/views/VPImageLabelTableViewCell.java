package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPImageLabelTableViewCell extends VPTableViewCell {

	@SuppressWarnings("unused")
	private static final String _TAG = VPImageLabelTableViewCell.class.getName();
	
	public VPImageLabelTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
	}
	
	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		// All values are read up front, but the A1, EQC and CH numbers are used only behind their
		// matching containsKey checks below.
		final String columnText = HashMapHelper.getString(values, "V1");
		int gravity = HashMapHelper.getInt(values, "A1");
		String imageSource = HashMapHelper.getString(values, "I");
		float weight = HashMapHelper.getFloat(values, "EQC");
		float size = HashMapHelper.getFloat(values, "CH");

		final String action = HashMapHelper.getString(values, "A");
		
		if (values.containsKey("A")) {
			// The listener captures the final action and values, so a tap acts on the map passed
			// to this call.
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performActionIfAvailable(VPImageLabelTableViewCell.this, action, values);
				}
			});	
		}

		TextView columnOne = (TextView)mView.findViewById(R.id.columnOne);
		ImageView imgView = (ImageView)mView.findViewById(R.id.imgView);
		
		if (values.containsKey("CH")) {
			// For example, CH of 40 sets both width and height to 40 dp converted to pixels, which
			// keeps the image square.
			imgView.getLayoutParams().width = VPUtil.dpToPx(size, mView.getResources());
			imgView.getLayoutParams().height = VPUtil.dpToPx(size, mView.getResources());
		}
		
		// Set Text
		columnOne.setText(MushParser.attributedStringFromMush(columnText));
		if (values.containsKey("A1")) {
			columnOne.setGravity(gravity);
		}

		// Load the image
		if (imageSource.startsWith("http")) {
			Picasso.with(mView.getContext()).load(imageSource).into(imgView);
		} else {
			imgView.setImageResource(VPUtil.getIdentifierWithString(mView.getContext(), imageSource, "drawable"));
		}
    	
		// The cast needs columnOne's layout params to be LinearLayout.LayoutParams, so the label
		// must sit directly in a LinearLayout.
		if (values.containsKey("EQC")) {
			((LinearLayout.LayoutParams)columnOne.getLayoutParams()).weight = weight;
		}
	}
}
