/*
 * Binds a swipeable photo pager with an "n of total Photos" counter, a caption for each photo and
 * a button that opens a thumbnail gallery. configureCellForValues loads URLs from "L" and the
 * start page from "CUR", reuses the pager's adapter when one exists, and attaches a page listener.
 * That listener and the two label helpers share the photoUrls, currentIndex and label fields, so
 * the helpers run only after the labels are looked up. Page changes are written back to "CUR", so
 * a later rebind of the same map reopens on the same photo.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.ListingPhotoPagerAdapter;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPGalleryCell extends VPTableViewCell {

	private static final String _TAG = VPGalleryCell.class.getName();

	private ArrayList<String> photoUrls;
	private int currentIndex;
	private ViewPager.OnPageChangeListener pageChangeListener;

	private TextView photoDescriptionLabel;
	private TextView photoCountLabel;
	private int dp1;
	private int deviceWidth;

	public VPGalleryCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_gallery_cell, parent, false);
		// The cell's context is cast to UniversalActivity to read the screen size; any other
		// context throws ClassCastException.
		dp1 = VPUtil.dpToPx(1, ctx.getResources());
		Point size = new Point();
		((UniversalActivity)ctx).getWindowManager().getDefaultDisplay().getSize(size);
		deviceWidth = size.x;
	}

	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		photoUrls = HashMapHelper.getArrayList(values, "L");
		currentIndex = HashMapHelper.getInt(values, "CUR");

		// On tablets the row height is fixed at 500 times dp1; if dp1 is 3 px, that is 1500 px.
		if (mView.getResources().getBoolean(R.bool.is_tablet))
			mView.getLayoutParams().height = dp1*500;

		ViewPager photoPager = (ViewPager)mView.findViewById(R.id.photoPager);
		if (pageChangeListener != null)
			photoPager.removeOnPageChangeListener(pageChangeListener);
		photoDescriptionLabel = (TextView)mView.findViewById(R.id.photoDescriptionLabel);
		photoCountLabel = (TextView)mView.findViewById(R.id.photoCountLabel);
		final ImageView triggerThumbnailGallery = (ImageView)mView.findViewById(R.id.triggerThumbnailGallery);

		// A recycled cell already has an adapter, so it gets the new URLs and is refreshed in
		// place rather than replaced.
		ListingPhotoPagerAdapter mAdapter = (ListingPhotoPagerAdapter)photoPager.getAdapter();
		if (mAdapter == null) {
			mAdapter = new ListingPhotoPagerAdapter(photoUrls, null);
			photoPager.setAdapter(mAdapter);
		}
		else {
			mAdapter.setPhotoUrls(photoUrls);
			mAdapter.notifyDataSetChanged();
		}
		photoPager.setCurrentItem(currentIndex);

		setPhotoCounts(values);
		setPhotoDescription(values);

		triggerThumbnailGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerThumbnailGallery(values);
			}
		});

		// The previous bind's listener is removed above, so the pager holds one listener per cell.
		pageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				currentIndex = position;
				values.put("CUR", position);
				setPhotoCounts(values);
				setPhotoDescription(values);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		};
		photoPager.addOnPageChangeListener(pageChangeListener);
	}

	private void setPhotoCounts(HashMap<String, Object> values) {
		// currentIndex is zero-based, so the first of 12 photos reads "1 of 12 Photos".
		photoCountLabel.setText((currentIndex+1) + " of " + photoUrls.size() + " Photos");
	}

	private void setPhotoDescription(HashMap<String, Object> values) {
		ArrayList<String> descriptions = HashMapHelper.getArrayList(values, "DESCS");
		// A caption shows only when a description exists at the current index. With 5 photos and 3
		// descriptions, photos 4 and 5 hide the label.
		if (descriptions.size() > 0 && currentIndex < descriptions.size()) {
			photoDescriptionLabel.setText(descriptions.get(currentIndex));
			photoDescriptionLabel.setVisibility(View.VISIBLE);
		}
		else {
			photoDescriptionLabel.setVisibility(View.GONE);
		}
	}

	private void triggerThumbnailGallery(HashMap<String,Object>  values) {
		// The thumbnail gallery opens through a fixed action name, with this bind's map passed
		// along.
		performActionIfAvailable("proceedToNextViewController", values);
	}

}
