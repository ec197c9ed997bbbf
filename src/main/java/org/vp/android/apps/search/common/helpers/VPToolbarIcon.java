/*
 * A toolbar item that inflates its own layout into this LinearLayout and exposes the image and
 * text views found there. Every constructor ends in initializeViews, so the child views exist
 * whichever constructor Android uses. The selected state lives in a private field rather than in
 * the View's own flag, and the overrides at the end read and write that field.
 */
package org.vp.android.apps.search.common.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.vp.android.apps.search.R;

public class VPToolbarIcon extends LinearLayout {
    private static final String _TAG = VPToolbarIcon.class.getName();

    // Properties
    private boolean selected;
    private boolean raw;
    private ImageView mIconImage;
    private TextView  mIconText;

    public VPToolbarIcon(Context context) {
        super(context);
        VPLog.d(_TAG, "--- Start init ---");

        initializeViews(context);
    }

    public VPToolbarIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public VPToolbarIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VPToolbarIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views as children, so the
        // findViewById calls below find icon_image and icon_text inside this view.
        inflater.inflate(R.layout.vp_toolbar_icon, this);

        this.selected = false;
        this.raw = false;

        mIconImage = findViewById(R.id.icon_image);
        mIconText = findViewById(R.id.icon_text);
    }

    /**
     * Returns the inflated view itself, so callers can style it directly; the setters below only
     * change its content.
     */
    public ImageView getIconImageView() {
        VPLog.d(_TAG, "--- Start getIconImageView ---");
        return mIconImage;
    }

    public TextView getIconText() {
        VPLog.d(_TAG, "--- Start getIconText ---");
        return mIconText;
    }

    public void setIconText(CharSequence text) {
        VPLog.d(_TAG, "--- Start setIconText ---");
        mIconText.setText(text);
    }

    public void setIconImageBitmap(Bitmap bitmap) {
        VPLog.d(_TAG, "--- Start setIconImageBitmap ---");
        mIconImage.setImageBitmap(bitmap);
    }

    @Override
    public void setSelected(boolean selected) {
        VPLog.d(_TAG, "--- Start setSelected ---");
        // super.setSelected is not called, so the View's own selected flag and drawable state stay
        // unchanged; only isSelected below sees the new value.
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        VPLog.d(_TAG, "--- Start isSelected ---");
        return this.selected;
    }
}
