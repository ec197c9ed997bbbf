/*
 * Binds one text label from a values map. L is the text, and A1, FN and FS set the gravity, the
 * typeface family and the text size in dip, each only when its key is present. Absent keys leave
 * the label as it is, so a reused view keeps whatever its previous binding set.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;

public class VPMultilineLabelViewCell extends VPTableViewCell {
    private static final String _TAG = VPMultilineLabelViewCell.class.getName();

    public VPMultilineLabelViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        this.mView = LayoutInflater.from(ctx).inflate(R.layout.vp_multiline_label_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        String L = HashMapHelper.getString(values, "L");
        int A1 = HashMapHelper.getInt(values, "A1");
        String FN = HashMapHelper.getString(values, "FN");
        float FS = HashMapHelper.getFloat(values, "FS");

        TextView lbl = (TextView)this.mView.findViewById(R.id.lbl);

        lbl.setText(L);

        // Presence is checked on the key rather than on the parsed value, so an A1 of 0 is still
        // applied.
        if(values.containsKey("A1")) {
            lbl.setGravity(A1);
        }

        if(values.containsKey("FN")) {
            // Typeface.create looks up FN as a family name in NORMAL style.
            lbl.setTypeface(Typeface.create(FN, Typeface.NORMAL));
        }

        if(values.containsKey("FS")) {
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FS);
        }
    }
}
