/*
 * Binds one listing map to a swipeable list row: header and info text, up to three colored
 * overlays, price, status, four text lines, a favorite notification, a price tracker with
 * expandable history, and a thumbnail loaded with Picasso. configureCellForValues wires the row
 * tap, calls setListing to fill the views, then sets up the favorite icon, the swipe-revealed
 * share, delete and price-tracker buttons, and optional padding. setListing keeps the map in
 * cellListing. togglePriceTrackerHistory later flips that map's expanded entry in place, so the
 * open or closed state is read back by the next setListing on the same map. Every action is
 * forwarded through performActionIfAvailable.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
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
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.URLHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class ListingTableViewCell extends VPTableViewCell {
    private static final String _TAG = ListingTableViewCell.class.getName();

    /**
     * This is the same map object the cell was bound with, not a copy. togglePriceTrackerHistory
     * writes into it, so the caller's map sees the change.
     */
    private HashMap<String, Object> cellListing;
    private int cd_MLS;
    /**
     * Holds the URL the thumbnail was last requested from: the decoded PHOTO value when that is
     * valid, otherwise a URL built from the photo path and listing number.
     */
    private String photoURL;

    public ListingTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        // Inflates with attachToRoot false, so parent only supplies layout parameters and the view
        // is not added to it here.
        mView = LayoutInflater.from(ctx).inflate(R.layout.listing_table_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context context, final HashMap<String, Object> values) {
        super.configureCellForValues(context, values);

        final String VA = HashMapHelper.getString(values, "VA");

        // Removes any click listener on the root view, so a row tap is handled by contentContainer
        // alone.
        mView.setOnClickListener(null);
        mView.findViewById(R.id.contentContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When VA is valid, it is sent as the action in place of the default
                // didSelectRowAtIndex.
                if (StringHelper.isStringValid(VA)) {
                    performActionIfAvailable(VA, values);
                }
                else {
                    performActionIfAvailable("didSelectRowAtIndex", values);
                }
            }
        });

        // setListing fills the content views and stores values in cellListing before any button
        // below is wired.
        setListing(values);

        final String ISFAVORITE = HashMapHelper.getString(values, "ISFAVORITE");

        HashMapHelper.getString(values, "PHOTO");
        HashMapHelper.getString(values, "LP_PHOTO_URL");
        HashMapHelper.getString(values, "L_MLS_NUMBER");

        final String DA = HashMapHelper.getString(values, "DA");
        final String UTA = HashMapHelper.getString(values, "UTA");
        final String SA = HashMapHelper.getString(values, "SA");

        ImageView favoriteIcon = (ImageView) mView.findViewById(R.id.favoriteIcon);
        // FI hides the favorite icon only when the key exists and getBoolean reads it as true.
        // Otherwise the icon shows. It is the selected image with a deleteFavoriteGR tap when
        // ISFAVORITE is valid, or the favorite_icon_blk image with an addFavoriteGR tap.
        if (values.containsKey("FI") && HashMapHelper.getBoolean(values, "FI")) {
            favoriteIcon.setVisibility(View.GONE);
        }
        else {
            favoriteIcon.setVisibility(View.VISIBLE);
            if (StringHelper.isStringValid(ISFAVORITE)) {
                favoriteIcon.setImageResource(R.drawable.favorite_icon_sel);
                favoriteIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                performActionIfAvailable(ListingTableViewCell.this, "deleteFavoriteGR", values);
                            }
                        }
                );
            }
            else {
                favoriteIcon.setImageResource(R.drawable.favorite_icon_blk);
                favoriteIcon.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                performActionIfAvailable(ListingTableViewCell.this, "addFavoriteGR", values);
                            }
                        }
                );
            }
        }

        final SwipeLayout swipeLayout = (SwipeLayout)mView.findViewById(R.id.swipe);
        // The swipe reveals its hidden action view from the right edge of the row.
        swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);

        View actionButton = mView.findViewById(R.id.action_button);
        TextView shareButton = (TextView) actionButton.findViewById(R.id.share_button);
        TextView deleteButton = (TextView) actionButton.findViewById(R.id.delete_button);
        TextView updatePriceTrackerButton = (TextView) actionButton.findViewById(R.id.update_price_tracker_button);

        // Three share cases. A missing SA key uses the default "shareListing" action. A present
        // and non-empty SA sends the SA action. A present but empty SA hides the button.
        shareButton.setVisibility(View.VISIBLE);
        if (values.containsKey("SA")) {
            if (StringHelper.isStringValid(SA)) {
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performActionIfAvailable(SA, values);
                    }
                });
            }
            else {
                // The button is set back to VISIBLE before these checks on every bind.
                shareButton.setVisibility(View.GONE);
            }
        }
        else {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performActionIfAvailable("shareListing", values);
                }
            });
        }

        // The delete and update-tracker buttons appear only when DA and UTA are valid. Each tap
        // sends that string as the action, together with this cell and the map. Visibility is set
        // in both branches, so each bind decides it afresh.
        if (StringHelper.isStringValid(HashMapHelper.getString(values, "DA"))) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performActionIfAvailable(ListingTableViewCell.this, DA, values);
                }
            });
        }
        else {
            deleteButton.setVisibility(View.GONE);
        }

        if (StringHelper.isStringValid(HashMapHelper.getString(values, "UTA"))) {
            updatePriceTrackerButton.setVisibility(View.VISIBLE);
            updatePriceTrackerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performActionIfAvailable(ListingTableViewCell.this, UTA, values);
                }
            });
        }
        else {
            updatePriceTrackerButton.setVisibility(View.GONE);
        }

        // Padding is changed only when CELL_PADDING is present. Its L, T, R and B entries go
        // straight to setPadding, which takes pixels. For example, a map of 8, 4, 8, 4 gives 8 px
        // left and right and 4 px top and bottom.
        if (values.containsKey("CELL_PADDING")) {
            HashMap<String, Object> paddingMap = HashMapHelper.getHashMap(values, "CELL_PADDING");
            int l = HashMapHelper.getInt(paddingMap, "L");
            int t = HashMapHelper.getInt(paddingMap, "T");
            int r = HashMapHelper.getInt(paddingMap, "R");
            int b = HashMapHelper.getInt(paddingMap, "B");
            mView.setPadding(l, t, r, b);
        }
    }

    /**
     * Fills every content view from the map and records the map in cellListing. It sets no
     * listener except the price tracker's.
     */
    public void setListing(HashMap<String, Object> listing) {
        this.cellListing = listing;

        final String INFORMATION_LINE = HashMapHelper.getString(listing, "INFORMATION_LINE");
        final String HEADER = HashMapHelper.getString(listing, "HEADER");
        final String OVERLAY1COLOR = HashMapHelper.getString(listing, "OVERLAY1COLOR");
        final String OVERLAY1LABEL = HashMapHelper.getString(listing, "OVERLAY1LABEL");
        final String OVERLAY1VALUE = HashMapHelper.getString(listing, "OVERLAY1VALUE");
        final String OVERLAY2COLOR = HashMapHelper.getString(listing, "OVERLAY2COLOR");
        final String OVERLAY2LABEL = HashMapHelper.getString(listing, "OVERLAY2LABEL");
        final String OVERLAY2VALUE = HashMapHelper.getString(listing, "OVERLAY2VALUE");
        final String OVERLAY3COLOR = HashMapHelper.getString(listing, "OVERLAY3COLOR");
        final String OVERLAY3LABEL = HashMapHelper.getString(listing, "OVERLAY3LABEL");
        final String OVERLAY3VALUE = HashMapHelper.getString(listing, "OVERLAY3VALUE");

        final String L_LISTING_PRICE = HashMapHelper.getString(listing, "L_LISTING_PRICE");
        final String L_LISTINGSTATUS = HashMapHelper.getString(listing, "L_LISTINGSTATUS");

        final String LINE1 = HashMapHelper.getString(listing, "LINE1");
        final String LINE2 = HashMapHelper.getString(listing, "LINE2");
        final String LINE3 = HashMapHelper.getString(listing, "LINE3");
        final String LINE4 = HashMapHelper.getString(listing, "LINE4");

        final String MSFN_DS_MESSAGE = HashMapHelper.getString(listing, "MSFN_DS_MESSAGE");
        final String MSFN_DT_LASTVIEWED = HashMapHelper.getString(listing, "MSFN_DT_LASTVIEWED");

        final String priceTracker = HashMapHelper.getString(listing, "priceTracker");

        final String PHOTO = HashMapHelper.getString(listing, "PHOTO");

        final String LP_PHOTO_URL = HashMapHelper.getString(listing, "LP_PHOTO_URL");

        final String L_MLS_NUMBER = HashMapHelper.getString(listing, "L_MLS_NUMBER");
        final String TRACKERHISTORY = HashMapHelper.getString(listing, "TRACKERHISTORY");

        // This flag decides whether the tracker history starts open. togglePriceTrackerHistory
        // writes it back as the string YES or NO.
        boolean expanded = HashMapHelper.getBoolean(cellListing, "expanded");

        TextView addressWithInfoLine = (TextView) mView.findViewById(R.id.addressWithInfoLine);
        addressWithInfoLine.setText(HEADER);

        TextView infoLine = (TextView) mView.findViewById(R.id.infoLine);
        // The info line follows key presence, not the value, so a present but empty
        // INFORMATION_LINE still shows as an empty visible line.
        if (listing.containsKey("INFORMATION_LINE")) {
            infoLine.setText(INFORMATION_LINE);
            infoLine.setVisibility(View.VISIBLE);
        }
        else {
            infoLine.setText("");
            infoLine.setVisibility(View.GONE);
        }

        // Each overlay needs a valid color, label and value. For example, overlay1 with a color
        // and label but no value is hidden with GONE. ColorHelper.parseColor turns the color
        // string into the int that setBackgroundColor takes.
        View overlay1 = mView.findViewById(R.id.overlay1);
        if (StringHelper.isStringValid(OVERLAY1COLOR) && StringHelper.isStringValid(OVERLAY1LABEL) && StringHelper.isStringValid(OVERLAY1VALUE)) {
            final int overlayColor = ColorHelper.parseColor(OVERLAY1COLOR);

            overlay1.setBackgroundColor(overlayColor);
            overlay1.setVisibility(View.VISIBLE);

            TextView overlay1Label = (TextView) mView.findViewById(R.id.overlay1_label);
            overlay1Label.setText(OVERLAY1LABEL);

            TextView overlay1Value = (TextView) mView.findViewById(R.id.overlay1_value);
            overlay1Value.setText(OVERLAY1VALUE);
        }
        else {
            overlay1.setVisibility(View.GONE);
        }

        View overlay2 = mView.findViewById(R.id.overlay2);
        // Uses the same three-part rule as overlay1, with the OVERLAY2 keys.
        if (StringHelper.isStringValid(OVERLAY2COLOR) && StringHelper.isStringValid(OVERLAY2LABEL) && StringHelper.isStringValid(OVERLAY2VALUE)) {
            final int overlayColor = ColorHelper.parseColor(OVERLAY2COLOR);

            overlay2.setBackgroundColor(overlayColor);
            overlay2.setVisibility(View.VISIBLE);

            TextView overlay2Label = (TextView) mView.findViewById(R.id.overlay2_label);
            overlay2Label.setText(OVERLAY2LABEL);

            TextView overlay2Value = (TextView) mView.findViewById(R.id.overlay2_value);
            overlay2Value.setText(OVERLAY2VALUE);
        }
        else {
            overlay2.setVisibility(View.GONE);
        }

        View overlay3 = mView.findViewById(R.id.overlay3);
        // Uses the same three-part rule as overlay1, with the OVERLAY3 keys.
        if (StringHelper.isStringValid(OVERLAY3COLOR) && StringHelper.isStringValid(OVERLAY3LABEL) && StringHelper.isStringValid(OVERLAY3VALUE)) {
            final int overlayColor = ColorHelper.parseColor(OVERLAY3COLOR);

            overlay3.setBackgroundColor(overlayColor);
            overlay3.setVisibility(View.VISIBLE);

            TextView overlay3Label = (TextView) mView.findViewById(R.id.overlay3_label);
            overlay3Label.setText(OVERLAY3LABEL);

            TextView overlay3Value = (TextView) mView.findViewById(R.id.overlay3_value);
            overlay3Value.setText(OVERLAY3VALUE);
        }
        else {
            overlay3.setVisibility(View.GONE);
        }

        // Price, status and the four lines are set every time, with no change to their visibility.
        TextView price = (TextView) mView.findViewById(R.id.price);
        price.setText(L_LISTING_PRICE);

        TextView status = (TextView) mView.findViewById(R.id.status);
        status.setText(L_LISTINGSTATUS);

        TextView line1 = (TextView) mView.findViewById(R.id.line1);
        line1.setText(LINE1);

        TextView line2 = (TextView) mView.findViewById(R.id.line2);
        line2.setText(LINE2);

        TextView line3 = (TextView) mView.findViewById(R.id.line3);
        line3.setText(LINE3);

        TextView line4 = (TextView) mView.findViewById(R.id.line4);
        line4.setText(LINE4);

        // With no message the notification text is cleared and hidden. The bold typeface is
        // only ever set, never cleared.
        TextView favoriteNotificationText = (TextView) mView.findViewById(R.id.favoriteNotificationText);
        if (StringHelper.isStringValid(MSFN_DS_MESSAGE)) {
            favoriteNotificationText.setText(MSFN_DS_MESSAGE);
            favoriteNotificationText.setVisibility(View.VISIBLE);
            // Both branches use 12 dip. A missing MSFN_DT_LASTVIEWED also adds the bold typeface.
            if (StringHelper.isStringValid(MSFN_DT_LASTVIEWED)) {
                favoriteNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }
            else {
                favoriteNotificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                favoriteNotificationText.setTypeface(Typeface.DEFAULT_BOLD);
            }
        }
        else {
            favoriteNotificationText.setText("");
            favoriteNotificationText.setVisibility(View.GONE);
        }

        TextView priceTrackerTextView = (TextView) mView.findViewById(R.id.priceTracker);
        // The tracker's text and visibility both follow whether priceTracker is valid. The
        // TRACKERHISTORY block below can still force it visible.
        if (StringHelper.isStringValid(priceTracker)) {
            priceTrackerTextView.setText(priceTracker);
        } else {
            priceTrackerTextView.setText("");
        }

        if (StringHelper.isStringValid(priceTracker)) {
            priceTrackerTextView.setVisibility(View.VISIBLE);
        }
        else {
            priceTrackerTextView.setVisibility(View.GONE);
        }

        this.cd_MLS = HashMapHelper.getInt(listing, "L_CD_MLS");
        // A valid PHOTO is URL-decoded and used as is. Otherwise the URL is built from the photo
        // path and listing number with the at.jpg suffix.
        if (StringHelper.isStringValid(PHOTO)) {
            this.photoURL = URLHelper.decode(PHOTO);
        }
        else {
            this.photoURL = "http://" + LP_PHOTO_URL + L_MLS_NUMBER + "at.jpg";
        }

        ImageView photo = (ImageView) mView.findViewById(R.id.photo);
        // Picasso shows loading_small while the image loads and nophoto if the load fails.
        Picasso.with(ctx).load(photoURL).placeholder(R.drawable.loading_small).error(R.drawable.nophoto).into(photo);

        // With history present, tapping the tracker text toggles the history. The history text
        // comes from TRACKERHISTORY, made plain by Html.fromHtml(...).toString() and then passed
        // through MushParser. The tracker text is made visible even when priceTracker was empty.
        // Without history, the listener is removed and clickable is turned off, because
        // setOnClickListener had made the view clickable.
        if (StringHelper.isStringValid(TRACKERHISTORY)) {
            priceTrackerTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePriceTrackerHistory();
                }
            });

            TextView priceTrackerHistory = (TextView)mView.findViewById(R.id.priceTrackerHistory);
            if (expanded) {
                priceTrackerHistory.setVisibility(View.VISIBLE);
            }
            else {
                priceTrackerHistory.setVisibility(View.GONE);
            }
            priceTrackerHistory.setText(MushParser.attributedStringFromMush(Html.fromHtml(TRACKERHISTORY).toString()));
            priceTrackerTextView.setVisibility(View.VISIBLE);
        }
        else {
            priceTrackerTextView.setOnClickListener(null);
            priceTrackerTextView.setClickable(false);
            mView.findViewById(R.id.priceTrackerHistory).setVisibility(View.GONE);
        }
    }

    /**
     * Flips the history between shown and hidden, records the new state as YES or NO in
     * cellListing, then reports toggledTrackerHistory with that map. It reads the current state
     * from the map rather than from the view, so the two must agree; setListing sets the view from
     * the map on each bind.
     */
    private void togglePriceTrackerHistory() {
        VPLog.d(_TAG, "--- Start togglePriceTrackerHistory ---");

        boolean expanded = HashMapHelper.getBoolean(cellListing, "expanded");

        TextView priceTrackerHistory = (TextView)mView.findViewById(R.id.priceTrackerHistory);
        if (expanded) {
            priceTrackerHistory.setVisibility(View.GONE);
            cellListing.put("expanded", "NO");
        }
        else {
            priceTrackerHistory.setVisibility(View.VISIBLE);
            cellListing.put("expanded", "YES");
        }

        performActionIfAvailable("toggledTrackerHistory", cellListing);
    }
}
