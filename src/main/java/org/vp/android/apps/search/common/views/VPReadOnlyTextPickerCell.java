/*
 * Turns one row's values map into a read-only text field that acts as a picker trigger: tapping it
 * runs the action named by "BA", and it shows no editing of its own. configureCellForValues sets
 * the text, optional hint and typeface, draws a one-dp border in the "BC" color or a light grey
 * default, and can hide the whole row through "CH". The click listener captures the same map it
 * was configured with, so a tap dispatches with that row's values.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;

public class VPReadOnlyTextPickerCell extends VPTableViewCell {
    private static final String _TAG = VPReadOnlyTextPickerCell.class.getName();

    public VPReadOnlyTextPickerCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_read_only_text_picker_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        String V = HashMapHelper.getString(values, "V");
        String PH1 = HashMapHelper.getString(values, "PH1");
        String FN = HashMapHelper.getString(values, "FN");
        int FS = HashMapHelper.getInt(values, "FS");
        String BC = HashMapHelper.getString(values, "BC");

        EditText txt = (EditText) mView.findViewById(R.id.txt);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchedTxt(values);
            }
        });

        txt.setText(V);

        if (StringHelper.isStringValid(PH1))
            txt.setHint(PH1);

        // FS goes to Typeface.create as the style argument, so FS 1 gives bold, 2 italic, 3 bold
        // italic; style 0 (normal) is never applied here because FS must be above zero.
        if (StringHelper.isStringValid(FN) && FS > 0)
            txt.setTypeface(Typeface.create(FN, FS));

        int borderColor = 0xFFCCCCCC;
        // mutate() gives this field its own drawable state, so changing the stroke does not
        // recolor other views that share the same background resource.
        GradientDrawable txtBg = (GradientDrawable) txt.getBackground().mutate();

        if (StringHelper.isStringValid(BC))
            borderColor = ColorHelper.parseColor(BC);

        txtBg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), borderColor);

        int CH = HashMapHelper.getInt(values, "CH");   // 1 => Show, 0 => Hide

        // Hiding needs both the key present and a value of 0, so a row that omits CH is not hidden
        // by this step.
        if (values.containsKey("CH") && CH == 0)
            mView.setVisibility(View.GONE);
    }

    /**
     * Does nothing when BA is not a valid string; BA is read at tap time from the map captured
     * during configure.
     */
    private void touchedTxt(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start touchedTxt ---");

        String ba = HashMapHelper.getString(values, "BA");
        if (StringHelper.isStringValid(ba))
            performActionIfAvailable(ba, values);
    }
}
