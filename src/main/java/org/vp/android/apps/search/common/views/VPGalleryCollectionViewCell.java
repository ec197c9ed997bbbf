/*
 * Builds a gallery thumbnail as a bare ImageView, with no inflated layout, sized from the screen
 * width. Each bind loads "IMAGE_URL" through Picasso, showing a loading placeholder until the
 * image arrives, and makes a tap send the "launchWithImage" action with the bound map.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPGalleryCollectionViewCell extends VPTableViewCell {

	public static final String IMAGE_URL = "IMAGE_URL";
	private static final String _TAG = VPGalleryCollectionViewCell.class.getName();
	private int dp1;
	private int deviceWidth;

	public VPGalleryCollectionViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		// The view is created from the parent's context. dp1 and the screen size come from the
		// cell's context, which must be a UniversalActivity for the cast to succeed.
		mView = new ImageView(parent.getContext());
		dp1 = VPUtil.dpToPx(1, ctx.getResources());
		Point size = new Point();
		((UniversalActivity)ctx).getWindowManager().getDefaultDisplay().getSize(size);
		deviceWidth = size.x;
	}

	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		String url = HashMapHelper.getString(values, IMAGE_URL);
		ImageView image = (ImageView)mView;
		// Width is a third of the screen width and height is 40 times dp1 less. At 1080 px wide
		// with dp1 of 3 px, the thumbnail is 360 by 240 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(deviceWidth/3, deviceWidth/3-(dp1*40));
		image.setLayoutParams(params);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);

		Picasso.with(image.getContext()).
				load(url).
				placeholder(R.drawable.loading).
				into(image);

		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchGallery(values);
			}
		});
	}

	private void launchGallery(HashMap<String, Object> values) {
		performActionIfAvailable("launchWithImage", values);
	}
}
