/*
 * Shows a listing's location as a static map image loaded by Picasso for the
 * LL_RES_LAT/LL_RES_LONG point, with a sign marker and two buttons that switch between road and
 * satellite map types. The constructor inflates the layout and fixes the cell height once.
 * configureCellForValues then reads the point and SELECTED from the values map, loads both images
 * and wires the click listeners. SELECTED is the shared state: toggleMapStyle changes it, writes
 * it back into the same values map so a later bind starts from the chosen style, reloads the map
 * and recolours the buttons.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.transformations.DrawSignTransformation;

public class VPMapTableViewCell extends VPTableViewCell {

    //parms
    private String LL_RES_LAT;
    private String LL_RES_LONG;
    /**
     * loadMapImageRemote treats 0 as roadmap and any other value as satellite, while
     * updateButtonColors only handles 0 and 1 and leaves the buttons unchanged for any other
     * value.
     */
    private int SELECTED;

    private int mapWidth = 0;
    private int mapHeight = 0;

    private ImageView mapImage;
    private ImageView signView;
    private TextView mapButton;
    private TextView satelliteButton;


    private static final String _TAG = VPMapTableViewCell.class.getName();

    public VPMapTableViewCell(final Object delegate, final ViewGroup parent) {
        super(delegate, parent);

        this.mView = LayoutInflater.from(ctx).inflate(R.layout.vp_map_table_view_cell, parent, false);

        mapImage = (ImageView)this.mView.findViewById(R.id.mapImage);
        signView = (ImageView)this.mView.findViewById(R.id.signView);
        mapButton = (TextView)this.mView.findViewById(R.id.mapButton);
        satelliteButton = (TextView)this.mView.findViewById(R.id.satelliteButton);

        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        mapWidth = displayMetrics.widthPixels;
        // The height is 230 dp, or 320 dp when the is_tablet boolean resource is true, converted
        // to pixels for the current screen.
        mapHeight = VPUtil.dpToPx(230, ctx.getResources());
        if (ctx.getResources().getBoolean(R.bool.is_tablet)) {
            mapHeight = VPUtil.dpToPx(320, ctx.getResources());
        }

        // The image and the root view both get this fixed height, so the cell keeps its size
        // whether the remote image arrives, fails or is still loading.
        mapImage.getLayoutParams().height = mapHeight;

        this.mView.getLayoutParams().height = mapHeight;
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        VPLog.d(_TAG, "--- Start configureCellForValues ---");

        LL_RES_LAT = HashMapHelper.getString(values, "LL_RES_LAT");
        LL_RES_LONG = HashMapHelper.getString(values, "LL_RES_LONG");
        SELECTED = HashMapHelper.getInt(values, "SELECTED");

        // The map is loaded with the stored SELECTED style, so a row bound again after a toggle
        // shows the same map type.
        loadMapImageRemote();
        signImage(values);

        // The listeners capture this call's values map, so a toggle writes SELECTED into the map
        // of the row now bound. Each bind replaces the previous listener on the same view.
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleMapStyle(mapButton.getId(), values);
            }
        });

        satelliteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleMapStyle(satelliteButton.getId(), values);
            }
        });

        signView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                didTapSign(values);
            }
        });

        // The colours are set last so that they match the SELECTED value just read.
        updateButtonColors();
    }

    /**
     * Builds the URL from the google_maps_api_url string resource: centre at the stored point,
     * zoom 16, scale 4, a fixed 640x640 size, and roadmap when SELECTED is 0 or satellite
     * otherwise. Picasso shows loading_small while fetching and download_error on failure.
     */
    private void loadMapImageRemote() {
        VPLog.d(_TAG, "map url: https://maps.googleapis.com/maps/api/staticmap?center=" + this.LL_RES_LAT + "," + this.LL_RES_LONG + "&zoom=" + 16 + "&scale=" + 4 + "&size=" + mapWidth / 4 + "x" + mapHeight / 4 + "&maptype=" + (SELECTED == 0 ? "roadmap" : "satellite"));

        Picasso.with(mView.getContext()).load(mView.getContext().getString(R.string.google_maps_api_url) + "staticmap?center=" + this.LL_RES_LAT + "," + this.LL_RES_LONG + "&zoom=" + 16 + "&scale=" + 4 +"&size=640x640"+ "&maptype=" + (SELECTED == 0 ? "roadmap" : "satellite")).placeholder(R.drawable.loading_small).error(R.drawable.download_error).into(mapImage);
    }

    /**
     * Fills the selected button blue with white text and leaves the other transparent with blue
     * text; both get a 1 dp blue outline. The casts need both buttons to have GradientDrawable
     * backgrounds, or a ClassCastException is thrown.
     */
    private void updateButtonColors() {
        GradientDrawable mapBg = (GradientDrawable)this.mapButton.getBackground();
        GradientDrawable satelliteBg = (GradientDrawable)this.satelliteButton.getBackground();

        switch (SELECTED) {
            case 0:
                mapBg.setColor(Color.BLUE);
                mapBg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), Color.BLUE);
                mapButton.setTextColor(Color.WHITE);
                satelliteBg.setColor(Color.TRANSPARENT);
                satelliteBg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), Color.BLUE);
                satelliteButton.setTextColor(Color.BLUE);
                break;
            case 1:
                mapBg.setColor(Color.TRANSPARENT);
                mapBg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), Color.BLUE);
                mapButton.setTextColor(Color.BLUE);
                satelliteBg.setColor(Color.BLUE);
                satelliteBg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), Color.BLUE);
                satelliteButton.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Acts only when the tapped button differs from the current style: mapButton while SELECTED is
     * 1 switches to 0, and satelliteButton while it is 0 switches to 1. Tapping the button that is
     * already active changes nothing and only recolours.
     */
    private void toggleMapStyle(int id, HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start toggleMapStyle ---");
        if(SELECTED == 1 && id == R.id.mapButton) {
            SELECTED = 0;
            loadMapImageRemote();
            values.put("SELECTED", SELECTED);
        }
        else if(SELECTED == 0 && id == R.id.satelliteButton) {
            SELECTED = 1;
            loadMapImageRemote();
            values.put("SELECTED", SELECTED);
        }

        updateButtonColors();

    }

    /**
     * Resolves a drawable by the name sign_ plus the sign value; for example, a sign value of A
     * looks up sign_A. A result of 0 or less means no such drawable, and download_error is shown
     * instead. Otherwise Picasso resizes the image to 50x50 dp, and DrawSignTransformation
     * receives the formatted price and the lat,long pair.
     */
    private void signImage(HashMap<String, Object> values) {
        String signImage = "sign_" + HashMapHelper.getString(values, "sign");
        String price = VPUtil.SIFormat(HashMapHelper.getString(values, "price"));

        int res = VPUtil.getIdentifierWithString(this.mView.getContext(), signImage, "drawable");

        if(res > 0) {
            VPLog.d(_TAG, "signImage: " + signImage);
            Picasso.with(ctx).load(res).transform(new DrawSignTransformation(ctx, price, LL_RES_LAT + "," + LL_RES_LONG)).resize(VPUtil.dpToPx(50, ctx.getResources()), VPUtil.dpToPx(50, ctx.getResources())).into(signView);
        } else {
            signView.setImageResource(R.drawable.download_error);
        }
    }

    /**
     * Passes the row's values to performActionIfAvailable under the action name viewMapTap. What
     * happens next depends on the delegate.
     */
    private void didTapSign(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didTapSign ---");
        this.performActionIfAvailable("viewMapTap", values);
    }
}
