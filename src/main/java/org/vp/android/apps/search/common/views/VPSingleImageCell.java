/*
 * Shows one image scaled to a height of "H" dp, loaded with Picasso either from a URL or from a
 * drawable resource named by "I". For URLs, the drop-shadow view also gets a glow background
 * recolored to the app's default icon tint, which is read once in the constructor. Resource names
 * have any extension removed before lookup.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.Globals;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPSingleImageCell extends VPTableViewCell {
    private static final String _TAG = VPSingleImageCell.class.getName();
    /**
     * Read once when the cell is built and reused for every configure.
     */
    private int tintColor;

    public VPSingleImageCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_single_image_cell, parent, false);

        tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        String I = HashMapHelper.getString(values, "I");
        // The height is converted from dp to pixels before it is passed to resize.
        int H = VPUtil.dpToPx(HashMapHelper.getInt(values, "H"), ctx.getResources());

        ImageView image = (ImageView) mView.findViewById(R.id.image);
        
        // Add drop shadow to image
        View dropShadow = mView.findViewById(R.id.dropShadow);

        if (I.startsWith("http")) {
            dropShadow.setBackgroundResource(R.drawable.glow);
            NinePatchDrawable imageBg = (NinePatchDrawable) dropShadow.getBackground();

            // Multiplying by 0xFF000000 zeroes every RGB channel and then adds tintColor, so the
            // glow takes the tint's color while keeping the nine-patch's own alpha.
            imageBg.setColorFilter(new LightingColorFilter(0xFF000000, tintColor));

            // resize(0, H) fixes the height and lets Picasso derive the width from the aspect
            // ratio.
            Picasso.with(ctx).load(I).placeholder(Globals._LOADING_IMAGE)
                    .error(R.drawable.download_error).resize(0, H).into(image);
        } else {
            // Strip any extension off I
            int dot = I.indexOf(".");
            // Cuts at the first dot, so "photo.png" becomes "photo", the form getIdentifier
            // expects for a drawable name.
            if (dot >= 0)
                I = I.substring(0, dot);
            Picasso.with(ctx).load(ctx.getResources().getIdentifier(I, "drawable", ctx.getPackageName()))
                    .error(R.drawable.download_error).resize(0, H).into(image);
        }
    }
}
