/*
 * Configures a single bordered text field bound to "V1" through a VPTextWatcher, with an optional
 * hint and either password masking or a chosen input type. The constructor records the layout's
 * own input type and transformation so that a reused view can return to them after showing a
 * password row. Each configure first points the watcher at the new row's map and then resets the
 * hint, text, input mode and border, so nothing from the previous row remains.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;

public class VPSingleValueEditTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPSingleValueEditTableViewCell.class.getName();

    private EditText value;
    private VPTextWatcher textWatcher;
    private int defaultInputType;
    private TransformationMethod defaultTransformation;

    public VPSingleValueEditTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_single_value_edit_table_view_cell, parent, false);

        value = (EditText) mView.findViewById(R.id.value);
        // These defaults are captured before any configure changes them; configure restores them
        // for rows that are neither password nor KTA rows.
        defaultInputType = value.getInputType();
        defaultTransformation = value.getTransformationMethod();
        textWatcher = new VPTextWatcher(null, "V1", value);
        value.addTextChangedListener(textWatcher);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // Set before setText below, because setText fires the watcher and it must already hold
        // this row's map.
        textWatcher.setMap(values);

        String PH1 = HashMapHelper.getString(values, "PH1");
        String V1 = HashMapHelper.getString(values, "V1");
        String STE = HashMapHelper.getString(values, "STE");
        String BC = HashMapHelper.getString(values, "BC");
        int KTA = HashMapHelper.getInt(values, "KTA");

        if (StringHelper.isStringValid(PH1))
            value.setHint(PH1);
        else
            value.setHint("");

        if (StringHelper.isStringValid(V1))
            value.setText(V1);
        else
            value.setText("");

        // Any valid STE string masks the input; the type combines the text class with the password
        // variation.
        if (StringHelper.isStringValid(STE)) {
            value.setTransformationMethod(PasswordTransformationMethod.getInstance());
            value.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        } else {
            // "KTA" is used as a raw InputType value; zero or less restores the layout's type.
            value.setTransformationMethod(defaultTransformation);
            // For example, KTA 2 is InputType.TYPE_CLASS_NUMBER and gives a numeric keyboard.
            value.setInputType(KTA > 0 ? KTA : defaultInputType);
        }

        // Add border to EditText
        int borderColor = 0xFFCCCCCC;
        // mutate() keeps the stroke and fill changes on this field's own drawable state instead of
        // the shared background resource.
        GradientDrawable valueBg = (GradientDrawable) value.getBackground().mutate();

        if (StringHelper.isStringValid(BC))
            borderColor = ColorHelper.parseColor(BC);

        valueBg.setStroke(VPUtil.dpToPx(1, ctx.getResources()), borderColor);
        // The fill is reset to opaque white on every configure along with the one-dp border.
        valueBg.setColor(0xFFFFFFFF);
    }
}
