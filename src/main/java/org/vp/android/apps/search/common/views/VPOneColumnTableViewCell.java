/*
 * Binds a single-line cell whose V1 text is parsed by MushParser into styled text. The cell can
 * also have a tap action, background, text size, gravity, disclosure arrow and a fixed spacer
 * height. tintColor is read once per instance from the DEFAULT_ICON_TINT app default and is used
 * when BG is the literal TINT. configureCellForValues applies each setting from the values map in
 * turn, and later steps can override earlier ones.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPOneColumnTableViewCell extends VPTableViewCell {

    private static final String _TAG = VPOneColumnTableViewCell.class.getName();

    private int tintColor = 0;


    public VPOneColumnTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        this.mView = LayoutInflater.from(ctx).inflate(R.layout.vp_one_column_table_view_cell, parent, false);

        // Parsed in the constructor so that every bind of this view reuses the same colour.
        tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        String V1 = HashMapHelper.getString(values, "V1");
        String BB = HashMapHelper.getString(values, "BB");
        String BG = HashMapHelper.getString(values, "BG");
        float FS = HashMapHelper.getFloat(values, "FS");
        String DI = HashMapHelper.getString(values, "DI");
        int HA = HashMapHelper.getInt(values, "HA");
        float CH = HashMapHelper.getFloat(values, "CH");
        int A1 = HashMapHelper.getInt(values, "A1");
        final String A = HashMapHelper.getString(values, "A");

        if(values.containsKey("A")) {
            this.mView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the action name A together with this row's values.
                    performActionIfAvailable(A, values);
                }
            });
        }

        TextView v1 = (TextView)this.mView.findViewById(R.id.v1);

        ImageView arrow = (ImageView)this.mView.findViewById(R.id.arrow);

        v1.setText(MushParser.attributedStringFromMush(V1));

        if(values.containsKey("A1")) {
            v1.setGravity(A1);
        }

        if(StringHelper.isStringValid(BG)) {
            if(BG.equals("TINT")) {
                this.mView.setBackgroundColor(tintColor);
            }
            else {
                int bgColor = ColorHelper.parseColor(BG);

                this.mView.setBackgroundColor(bgColor);
            }
        }

        // The #d2d2d2 grey from BB applies only when BG is not a valid string, so an explicit BG
        // takes precedence.
        if(StringHelper.isStringValid(BB) && !StringHelper.isStringValid(BG)) {
            this.mView.setBackgroundColor(Color.parseColor("#d2d2d2"));
        }

        // An FS of 0 or less keeps the layout's text size.
        if(FS > 0) {
            v1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FS);
        }

        // The arrow depends only on whether DI is a valid string; its content is not read.
        if(StringHelper.isStringValid(DI)) {
            arrow.setVisibility(View.VISIBLE);
        }
        else {
            arrow.setVisibility(View.GONE);
        }

        // A nonzero HA is applied after A1, so when both are given, HA decides the gravity.
        if(HA != 0) {
            v1.setGravity(HA);
        }

        // With no valid V1 and a CH key present, the cell becomes a blank block CH dp tall with
        // the text hidden. Otherwise the height goes back to WRAP_CONTENT, so a reused view does
        // not keep an earlier spacer height.
        if(!StringHelper.isStringValid(V1) && values.containsKey("CH")) {
            this.mView.getLayoutParams().height = VPUtil.dpToPx(CH, this.mView.getResources());
            v1.setVisibility(View.GONE);
        }
        else {
            this.mView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            v1.setVisibility(View.VISIBLE);
        }
    }
}
