/*
 * Renders one favorite-listing notification row inside a swipe layout. configureCellForValues
 * wires a tap on the content area to the action named by VA and the delete button, revealed by
 * swiping from the right edge, to the action named by DA. setListing fills the listing text, the
 * optional info line, notification message and price tracker, and the photo. Each bind resets the
 * conditional views, so a recycled row does not show values left from an earlier listing.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.URLHelper;

public class FavoriteNotificationTableViewCell extends VPTableViewCell {
	private static final String _TAG = FavoriteNotificationTableViewCell.class.getName();

	public FavoriteNotificationTableViewCell(Object delegate, ViewGroup parent) {
		super(delegate, parent);
		
		mView = LayoutInflater.from(ctx).inflate(R.layout.favorite_notification_table_view_cell, parent, false);
	}
	
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
		super.configureCellForValues(ctx, values);
		
		
    	final String VA = HashMapHelper.getString(values, "VA");
    	
		// The root view gets no listener, so taps count only on contentContainer and do not fire
		// while the delete button is exposed.
		mView.setOnClickListener(null);
	
		mView.findViewById(R.id.contentContainer).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The action name comes from the data, so each row can send its own action.
	        	performActionIfAvailable(VA, values);
	        }
	    });

		setListing(values);
		
		
    	final String DA = HashMapHelper.getString(values, "DA");
		final SwipeLayout swipeLayout = (SwipeLayout)mView.findViewById(R.id.swipe);
		
		// A right drag edge means the action button is revealed by swiping the row leftward.
		swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right); 
		
		View actionButton = mView.findViewById(R.id.action_button);

		TextView deleteButton = (TextView)actionButton.findViewById(R.id.delete_button);

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This overload also passes the cell itself, so the handler knows which row's
				// delete was pressed.
				performActionIfAvailable(FavoriteNotificationTableViewCell.this, DA, values);
			}
		});					
	}


    /**
     * Reads the listing map and writes every field of the row; both the content views and the
     * photo are refreshed on each call.
     */
    public void setListing(HashMap<String, Object> listing) {
		String INFORMATION_LINE = HashMapHelper.getString(listing, "INFORMATION_LINE");
		String HEADER = HashMapHelper.getString(listing, "HEADER");
		String L_LISTING_PRICE = HashMapHelper.getString(listing, "L_LISTING_PRICE");
		String L_LISTINGSTATUS = HashMapHelper.getString(listing, "L_LISTINGSTATUS");
		String LINE1 = HashMapHelper.getString(listing, "LINE1");
		String LINE2 = HashMapHelper.getString(listing, "LINE2");
		String LINE3 = HashMapHelper.getString(listing, "LINE3");
		String LINE4 = HashMapHelper.getString(listing, "LINE4");
		String MSFN_DS_MESSAGE = HashMapHelper.getString(listing, "MSFN_DS_MESSAGE");
		String MSFN_DT_LASTVIEWED = HashMapHelper.getString(listing, "MSFN_DT_LASTVIEWED");
		String priceTracker = HashMapHelper.getString(listing, "priceTracker");
		String PHOTO = HashMapHelper.getString(listing, "PHOTO");
		String LP_PHOTO_URL = HashMapHelper.getString(listing, "LP_PHOTO_URL");
		String L_MLS_NUMBER = HashMapHelper.getString(listing, "L_MLS_NUMBER");
		
		TextView addressWithInfoLine = (TextView)mView.findViewById(R.id.addressWithInfoLine);
		addressWithInfoLine.setText(HEADER);
		
		TextView infoLine = (TextView)mView.findViewById(R.id.infoLine);
		// Presence of the key decides here, not validity, so an INFORMATION_LINE key with an empty
		// value still shows the line.
		if (listing.containsKey("INFORMATION_LINE")) {
			infoLine.setText(INFORMATION_LINE);
			infoLine.setVisibility(View.VISIBLE);
		} else {
			infoLine.setText("");
			infoLine.setVisibility(View.GONE);
		}
		
		TextView price = (TextView)mView.findViewById(R.id.price);
		price.setText(L_LISTING_PRICE);

		TextView status = (TextView)mView.findViewById(R.id.status);
		status.setText(L_LISTINGSTATUS);
		
		TextView line1 = (TextView)mView.findViewById(R.id.line1);
		line1.setText(LINE1);
		
		TextView line2 = (TextView)mView.findViewById(R.id.line2);
		line2.setText(LINE2);

		TextView line3 = (TextView)mView.findViewById(R.id.line3);
		line3.setText(LINE3);

		TextView line4 = (TextView)mView.findViewById(R.id.line4);
		line4.setText(LINE4);
		
		// With no message the view is cleared and hidden, so a recycled row shows no earlier
		// message.
		TextView favoriteNotificationText = (TextView)mView.findViewById(R.id.favoriteNotificationText);
		favoriteNotificationText.setText("");
		favoriteNotificationText.setVisibility(View.GONE);
		if (StringHelper.isStringValid(MSFN_DS_MESSAGE)) {
			favoriteNotificationText.setText(MSFN_DS_MESSAGE);
			favoriteNotificationText.setVisibility(View.VISIBLE);
			
			// The size is 12dip either way; the only difference is that the message turns bold
			// when MSFN_DT_LASTVIEWED is not a valid string.
			if (StringHelper.isStringValid(MSFN_DT_LASTVIEWED)) {
				favoriteNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
	            
			} else {
				favoriteNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f);
				favoriteNotificationText.setTypeface(Typeface.DEFAULT_BOLD);   
	            
			}


        }
	
		
		TextView priceTrackerTextView = (TextView)mView.findViewById(R.id.priceTracker);
		// Text and visibility follow the same test, so a missing tracker both clears the text and
		// removes the view from the layout.
		if (StringHelper.isStringValid(priceTracker)) {
			priceTrackerTextView.setText(priceTracker);
		} else {
			priceTrackerTextView.setText("");			
		}
		
		if (StringHelper.isStringValid(priceTracker)) {
			priceTrackerTextView.setVisibility(View.VISIBLE);
		} else {
			priceTrackerTextView.setVisibility(View.GONE);
		}
		
		
		String photoURL = null;
		
		// A valid PHOTO is URL-decoded and used as it is; otherwise an http URL is built by
		// joining LP_PHOTO_URL, L_MLS_NUMBER and the suffix at.jpg.
		if (StringHelper.isStringValid(PHOTO)) {
			photoURL =  URLHelper.decode(PHOTO);
		} else {
			photoURL = "http://"+LP_PHOTO_URL + L_MLS_NUMBER + "at.jpg";
		}

		ImageView photo = (ImageView)mView.findViewById(R.id.photo);
		
		// loading_small shows while the image loads and nophoto replaces it if the request fails.
		Picasso.with(ctx).load(photoURL).placeholder(R.drawable.loading_small).error(R.drawable.nophoto).into(photo);
    }
}
