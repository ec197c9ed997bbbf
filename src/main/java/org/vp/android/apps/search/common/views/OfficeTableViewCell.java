/*
 * Binds one office record from a string-keyed map onto an inflated office row layout. The
 * constructor inflates the layout and reads the app's default icon tint once.
 * configureCellForValues must then be called on every bind: it fills the name, address, phone and
 * misc text, tints the photo's drop shadow, and attaches tap handlers that pass the action name
 * and the whole map to performActionIfAvailable. Each optional control (view agents, phone, map,
 * photo) is set in both its enabled and disabled branch, so a reused cell does not keep state from
 * an earlier row.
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

public class OfficeTableViewCell extends VPTableViewCell {
    private static final String _TAG = OfficeTableViewCell.class.getName();

    /**
     * Parsed once in the constructor from the DEFAULT_ICON_TINT app value and reused on every bind
     * for the drop shadow, the view agents text and the enabled phone and map icons.
     */
    private int tintColor;

    // Constructor
    public OfficeTableViewCell(Object delegate, ViewGroup root) {
        super(delegate, root);
        // attachToRoot is false, so root only supplies layout params and the inflated view is kept
        // in mView rather than added to the parent here.
        mView = LayoutInflater.from(ctx).inflate(R.layout.office_table_view_cell, root, false);

        // First get the default tint color
        // ----------------------------------
        tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
    }

    // Configure Cell Values
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // First setup the touch listener for the entire cell
        // ---------------------------------------------------
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the row sends the full values map under the action name
                // didSelectMenuItem.
                performActionIfAvailable("didSelectMenuItem", values);
            }
        });

        // Get data from hash
        // -----------------------------------------------
        String O_NM_OFFICE = HashMapHelper.getString(values, "O_NM_OFFICE");
        String O_ADDRESS_01 = HashMapHelper.getString(values, "O_ADDRESS_01");
        String O_CD_STATE = HashMapHelper.getString(values, "O_CD_STATE");
        String O_CITY = HashMapHelper.getString(values, "O_CITY");
        String O_ZIPCODE = HashMapHelper.getString(values, "O_ZIPCODE");
        String O_TELEPHONE1 = HashMapHelper.getString(values, "O_TELEPHONE1");
        String PHOTO = HashMapHelper.getString(values, "PHOTO");
        String O_MISC_TEXT = HashMapHelper.getString(values, "O_MISC_TEXT");
        // Read as an int, so the map icon is enabled only for a value above zero; a latitude of
        // zero or below leaves it greyed out.
        int O_RES_LAT = HashMapHelper.getInt(values, "O_RES_LAT");

        // Get Views
        // -----------------------------------------------
        View dropShadow = mView.findViewById(R.id.dropShadow);
        ImageView officePhoto = (ImageView) mView.findViewById(R.id.officePhoto);
        TextView officeName = (TextView) mView.findViewById(R.id.officeName);
        TextView officeAddress = (TextView) mView.findViewById(R.id.officeAddress);
        TextView officeCity = (TextView) mView.findViewById(R.id.officeCity);
        TextView officePhone = (TextView) mView.findViewById(R.id.officePhone);
        TextView viewAgents = (TextView) mView.findViewById(R.id.viewAgents);
        ImageView phoneIcon = (ImageView) mView.findViewById(R.id.phoneIcon);
        ImageView mapIcon = (ImageView) mView.findViewById(R.id.mapIcon);
        TextView officeMisc = (TextView) mView.findViewById(R.id.officeMisc);

        // Set the tint for various items that rely on it
        // -------------------------------------------------
        NinePatchDrawable officePhotoBg = (NinePatchDrawable) dropShadow.getBackground();
        // The cast requires dropShadow's background to be a nine-patch. Multiplying by black
        // zeroes every RGB channel, and adding tintColor then sets each pixel to the tint while
        // the nine-patch's alpha, and so its shadow shape, is kept.
        officePhotoBg.setColorFilter(new LightingColorFilter(Color.BLACK, tintColor));

        // Assign data to this row
        // -----------------------------------------------
        officeName.setText(O_NM_OFFICE);
        officeAddress.setText(O_ADDRESS_01);
        // For example, city Austin, state TX and zip 78701 give "Austin TX 78701".
        String cityStateZip = O_CITY + " " + O_CD_STATE + " " + O_ZIPCODE;
        officeCity.setText(cityStateZip);
        viewAgents.setTextColor(tintColor);
        viewAgents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Separate from the row tap, so this button sends viewOurAgentsAction instead of
                // didSelectMenuItem.
                performActionIfAvailable("viewOurAgentsAction", values);
            }
        });

        // See if we should show "views agents"
        // --------------------------------------
        if (StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("HIDES_AGENTS"))) {
            // hide
            viewAgents.setVisibility(View.GONE);
        } else {
            // show
            viewAgents.setVisibility(View.VISIBLE);
        }

        // See if we show the phone icon
        // --------------------------------
        if (StringHelper.isStringValid(O_TELEPHONE1)) {
            // Show it
            phoneIcon.setColorFilter(tintColor);
            phoneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Registered only when O_TELEPHONE1 is a valid string, so an empty number
                    // cannot start the phone action.
                    performActionIfAvailable("phoneClicked", values);
                }
            });
        } else {
            // Gray it out (not valid)
            phoneIcon.setColorFilter(Color.LTGRAY);
            phoneIcon.setOnClickListener(null);
            // setOnClickListener(null) does not turn clickability off by itself, while an earlier
            // non-null listener will have made the icon clickable, so it is cleared explicitly.
            // The map icon below uses the same pair of calls.
            phoneIcon.setClickable(false);
        }

        // See if we can show the map button
        // ---------------------------------------
        if (O_RES_LAT > 0) {
            // Show it
            mapIcon.setColorFilter(tintColor);
            mapIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable("mapClicked", values);
                }
            });
        } else {
            // As with the phone icon, a listener from an earlier bind is removed.
            mapIcon.setColorFilter(Color.LTGRAY);
            mapIcon.setOnClickListener(null);
            mapIcon.setClickable(false);
        }

        // Assign valid data to screen components
        // -----------------------------------------
        officePhone.setText(O_TELEPHONE1);
        if (StringHelper.isStringValid(PHOTO)) {
            // Picasso shows the loading image while fetching and the no-photo image if the load
            // fails. The branch below sets the no-photo image directly, so a reused cell never
            // keeps the previous office's photo.
            Picasso.with(ctx)
                    .load(PHOTO)
                    .placeholder(Globals._LOADING_IMAGE)
                    .error(Globals._NO_PHOTO_IMAGE)
                    .into(officePhoto);
        } else {
            // Use generic place holder
            officePhoto.setImageResource(Globals._NO_PHOTO_IMAGE);
        }
        officeMisc.setText(O_MISC_TEXT);
    }

}
