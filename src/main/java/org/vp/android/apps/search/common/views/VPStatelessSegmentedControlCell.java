/*
 * Builds a row of equal-width buttons, one per string in the "SV" list, and reports taps through a
 * named action. Each configure rebuilds the buttons, tagging each with its index; when "V1" holds
 * a label, each button is styled as either the filled selected segment or a bordered one in the
 * app's default tint. A tap stores the index under "VI" in the shared map, then calls the "BA"
 * action with that map; the cell keeps no selection of its own.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPStatelessSegmentedControlCell extends VPTableViewCell {
    private final static String _TAG = VPStatelessSegmentedControlCell.class.getName();

    public VPStatelessSegmentedControlCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_stateless_segmented_control_cell, parent, false);
    }

    /* (non-Javadoc)
     * @see org.vp.android.apps.search.common.views.VPTableViewCell#configureCellForValues(android.content.Context, java.util.HashMap)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        ArrayList<String> segmentList = HashMapHelper.getArrayList(values, "SV");
        int segmentCount = segmentList.size();

        ViewGroup container = (ViewGroup)mView;
        // Clearing first keeps a reused cell from stacking the previous configure's buttons next
        // to the new ones.
        container.removeAllViews();

        for (int i=0; i < segmentCount; i++) {
            Button b = new Button(ctx);
            // Width 0 with weight 1 makes the LinearLayout split its width evenly, so three
            // segments each take a third; the height is a fixed 40dp converted to pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    VPUtil.dpToPx(40, ctx.getResources()));
            params.gravity = Gravity.CENTER;
            params.weight = 1.0f;
            b.setLayoutParams(params);
            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);

            b.setText(segmentList.get(i));
            // The tag holds the position, for example 1 for the second segment, and is the value
            // segmentedControlValueChange stores as "VI".
            b.setTag(i);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    segmentedControlValueChange(v, values);
                }
            });

            // Disable pesky caps
            b.setTransformationMethod(null);

            container.addView(b);
        }

        // Figure out what the coloring should be
        if (StringHelper.isStringValid(HashMapHelper.getString(values, "V1"))) {
            int tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));

            for (int i=0; i < container.getChildCount(); i++) {
                Button b = (Button)container.getChildAt(i);
                CharSequence txt = b.getText();

                // The filled style needs both a valid "TC" and a label equal to "V1"; without
                // "TC", every button, including the matching one, gets the bordered style.
                if (StringHelper.isStringValid(HashMapHelper.getString(values, "TC"))
                        && HashMapHelper.getString(values, "V1").equals(txt)) {
                    b.setBackgroundColor(tintColor);
                    b.setTextColor(Color.WHITE);
                } else {
                    b.setBackgroundColor(Color.WHITE);
                    b.setBackgroundResource(R.drawable.rectangle_border);
                    // The cast requires rectangle_border to be a shape drawable; this cast lets
                    // the code set a white fill and a 1dp stroke in the tint color.
                    GradientDrawable bg = (GradientDrawable)b.getBackground();
                    bg.setColor(Color.WHITE);
                    bg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), tintColor);
                    b.setTextColor(tintColor);
                }
            }
        }
    }

    /**
     * This mutates the map given to configureCellForValues, so the "BA" delegate method sees "VI"
     * in the map it receives; with no valid "BA", the index is still stored but nothing is called.
     */
    private void segmentedControlValueChange(View v, HashMap<String, Object> values) {
        values.put("VI", v.getTag());

        if (StringHelper.isStringValid(HashMapHelper.getString(values, "BA"))) {
            performActionIfAvailable(HashMapHelper.getString(values, "BA"), values);
        }
    }
}
