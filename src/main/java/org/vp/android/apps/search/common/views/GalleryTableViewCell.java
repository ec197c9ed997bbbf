/*
 * Binds one listing map to a gallery-style cell: a title, an optional colored overlay label, a
 * price line, a swipeable photo pager and a favorite toggle. configureCellForValues first hands
 * the values to the superclass, then calls setListing to fill the views, and then wires the
 * favorite icon. Each tap is forwarded through performActionIfAvailable with the same map that was
 * bound, so the handler receives the listing the cell shows. The map is also kept in the listing
 * field, which the photo click listener reads when a photo is tapped.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.ListingPhotoPagerAdapter;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class GalleryTableViewCell extends VPTableViewCell {
    private static final String _TAG = GalleryTableViewCell.class.getName();

    /**
     * Holds the map last passed to setListing. It is assigned before the pager adapter is created,
     * so the photo click listener always has a map to send.
     */
    private HashMap<String, Object> listing;

    public GalleryTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        // Inflates with attachToRoot false, so the view is not added to parent here and parent
        // only supplies layout parameters.
        mView = LayoutInflater.from(ctx).inflate(R.layout.gallery_table_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context context, final HashMap<String, Object> values) {
        super.configureCellForValues(context, values);

        final String ISFAVORITE = HashMapHelper.getString(values, "ISFAVORITE");

        setListing(values);

        ImageView favoriteIcon = (ImageView) mView.findViewById(R.id.favoriteIcon);
        // A valid ISFAVORITE means the listing is already a favorite, so the selected icon shows
        // and a tap sends deleteFavoriteGR. Otherwise the plain icon shows and a tap sends
        // addFavoriteGR. Both listeners pass this cell along with the map, and each bind replaces
        // the previous listener.
        if (StringHelper.isStringValid(ISFAVORITE)) {
            favoriteIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            performActionIfAvailable(GalleryTableViewCell.this, "deleteFavoriteGR", values);
                        }
                    }
            );

            favoriteIcon.setImageResource(R.drawable.favorite_icon_sel);
        }
        else {
            favoriteIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            performActionIfAvailable(GalleryTableViewCell.this, "addFavoriteGR", values);
                        }
                    }
            );

            favoriteIcon.setImageResource(R.drawable.favorite_icon);
        }
    }

    private void setListing(HashMap<String, Object> l) {
        listing = l;

        String MAP_TITLE = HashMapHelper.getString(listing, "MAP_TITLE");

        String GALLERYOVERLAYLABEL = HashMapHelper.getString(listing, "GALLERYOVERLAYLABEL");
        String GALLERYOVERLAYCOLOR = HashMapHelper.getString(listing, "GALLERYOVERLAYCOLOR");

        String priceTracker = HashMapHelper.getString(listing, "priceTracker");

        int LSEARCH_NO_PHOTOS = HashMapHelper.getInt(listing, "LSEARCH_NO_PHOTOS");

        String LSALE_AMT_SALE_PRICE = HashMapHelper.getString(listing, "LSALE_AMT_SALE_PRICE");
        String L_LISTING_PRICE = HashMapHelper.getString(listing, "L_LISTING_PRICE");

        String LP_PHOTO_URL = HashMapHelper.getString(listing, "LP_PHOTO_URL");
        String L_MLS_NUMBER = HashMapHelper.getString(listing, "L_MLS_NUMBER");
        final String VA = HashMapHelper.getString(listing, "VA");

        TextView line1 = (TextView) mView.findViewById(R.id.line1);
        line1.setText(MAP_TITLE);

        TextView overlayText = (TextView) mView.findViewById(R.id.overlayText);
        // The overlay needs both a label and a color. If either is missing, the overlay is removed
        // from layout with GONE rather than left blank. ColorHelper.parseColor turns the color
        // string into the int that setBackgroundColor takes.
        if (StringHelper.isStringValid(GALLERYOVERLAYLABEL) && StringHelper.isStringValid(GALLERYOVERLAYCOLOR)) {
            final int overlayColor = ColorHelper.parseColor(GALLERYOVERLAYCOLOR);
            overlayText.setText(GALLERYOVERLAYLABEL);
            overlayText.setBackgroundColor(overlayColor);
            overlayText.setVisibility(View.VISIBLE);
        } else {
            overlayText.setVisibility(View.GONE);
        }

        TextView line2 = (TextView) mView.findViewById(R.id.line2);
        // Sold listings show the sale price and all others show the list price. When priceTracker
        // is valid, it goes on a second line and maxLines is raised to 2 to fit it. For example, a
        // sold listing with a tracker shows the sale price, a newline, then the tracker text.
        if (HashMapHelper.getString(l, "L_LISTINGSTATUS").equals("Sold")) {
            if (StringHelper.isStringValid(priceTracker)) {
                line2.setMaxLines(2);
                line2.setText(LSALE_AMT_SALE_PRICE + "\n" + priceTracker);
            } else {
                line2.setText(LSALE_AMT_SALE_PRICE);
            }
        }
        else {
            if (StringHelper.isStringValid(priceTracker)) {
                line2.setMaxLines(2);
                line2.setText(L_LISTING_PRICE + "\n" + priceTracker);
            } else {
                line2.setText(L_LISTING_PRICE);
            }
        }

        ArrayList<String> photoUrls = new ArrayList<String>();

        // Builds one URL per photo from the photo path, the listing number, photoLetter(i) and the
        // suffix x.jpg. With LSEARCH_NO_PHOTOS of 3, the loop makes three URLs that differ only in
        // photoLetter(0), photoLetter(1) and photoLetter(2). A count of zero or less gives a
        // single fixed placeholder image instead, so the pager always gets at least one URL.
        if (LSEARCH_NO_PHOTOS > 0) {
            for (int i = 0; i < LSEARCH_NO_PHOTOS; i ++) {
                photoUrls.add("http://" + LP_PHOTO_URL + L_MLS_NUMBER + VPUtil.photoLetter(i) + "x.jpg");
            }
        }
        else {
            photoUrls.add("http://www.listings.example/vp_graphics/nophotoapp.jpg");
        }

        ViewPager mPager = (ViewPager) mView.findViewById(R.id.photoPager);
        // A new adapter is built on each bind. Its click listener sends the VA value as the action
        // when it is valid and didSelectRowAtIndex otherwise, in both cases with the stored
        // listing map.
        PagerAdapter mAdapter = new ListingPhotoPagerAdapter(photoUrls,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (StringHelper.isStringValid(VA)) {
                            performActionIfAvailable(VA, listing);
                        }
                        else {
                            performActionIfAvailable("didSelectRowAtIndex", listing);
                        }
                    }
                }
        );
        mPager.setAdapter(mAdapter);
    }
}
