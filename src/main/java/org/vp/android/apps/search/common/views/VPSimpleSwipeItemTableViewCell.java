/*
 * Configures a row with one text view and up to three action buttons, each button driven by three
 * keys: "BnT" shows it with that text, "BnC" sets its background color, and "BnA" names its
 * action. A tap on the text runs the action named by "VA", or "didSelectRowAtIndex" when VA is not
 * a valid string. Every listener closes over the values map passed to this configure, so taps
 * dispatch with the current row's data. Buttons whose text key is missing are set to GONE, so a
 * row can show zero to three buttons.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;

public class VPSimpleSwipeItemTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPSimpleSwipeItemTableViewCell.class.getName();

    public VPSimpleSwipeItemTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_simple_swipe_item_table_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        String V = HashMapHelper.getString(values, "V");

        final String VA = HashMapHelper.getString(values, "VA");

        String B1T = HashMapHelper.getString(values, "B1T");
        String B2T = HashMapHelper.getString(values, "B2T");
        String B3T = HashMapHelper.getString(values, "B3T");

        final String B1A = HashMapHelper.getString(values, "B1A");
        final String B2A = HashMapHelper.getString(values, "B2A");
        final String B3A = HashMapHelper.getString(values, "B3A");

        String B1C = HashMapHelper.getString(values, "B1C");
        String B2C = HashMapHelper.getString(values, "B2C");
        String B3C = HashMapHelper.getString(values, "B3C");

        TextView text1 = (TextView) mView.findViewById(R.id.text1);

        TextView button1 = (TextView) mView.findViewById(R.id.button1);
        TextView button2 = (TextView) mView.findViewById(R.id.button2);
        TextView button3 = (TextView) mView.findViewById(R.id.button3);

        // The root's click listener is removed so that only the text view and buttons react to
        // taps.
        mView.setOnClickListener(null);
        text1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // VA is checked when the tap happens, from the value captured during configure.
                if (StringHelper.isStringValid(VA))
                    performActionIfAvailable(VA, values);
                else
                    performActionIfAvailable("didSelectRowAtIndex", values);
            }
        });

        text1.setText(V);

        // Visibility depends on the key being present, not on a valid value, so a B1T holding an
        // empty string still shows an empty button.
        if (values.containsKey("B1T")) {
            button1.setText(B1T);
            button1.setVisibility(View.VISIBLE);
        } else
            button1.setVisibility(View.GONE);

        // 0xFF888888 is opaque mid grey, passed to parseColor together with B1C.
        if (values.containsKey("B1C"))
            button1.setBackgroundColor(ColorHelper.parseColor(B1C, 0xFF888888));

        // Without "BnA" the listener is cleared, so no listener from an earlier configure of this
        // view stays.
        if (values.containsKey("B1A")) {
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable(B1A, values);
                }
            });
        } else {
            button1.setOnClickListener(null);
        }


        // Same rules as button one, using the B2 keys.
        if (values.containsKey("B2T")) {
            button2.setText(B2T);
            button2.setVisibility(View.VISIBLE);
        } else
            button2.setVisibility(View.GONE);

        if (values.containsKey("B2C"))
            button2.setBackgroundColor(ColorHelper.parseColor(B2C, 0xFF888888));

        if (values.containsKey("B2A")) {
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable(B2A, values);
                }
            });
        } else {
            button2.setOnClickListener(null);
        }


        // Same rules as button one, using the B3 keys.
        if (values.containsKey("B3T")) {
            button3.setText(B3T);
            button3.setVisibility(View.VISIBLE);
        } else
            button3.setVisibility(View.GONE);

        if (values.containsKey("B3C"))
            button3.setBackgroundColor(ColorHelper.parseColor(B3C, 0xFF888888));

        if (values.containsKey("B3A")) {
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable(B3A, values);
                }
            });
        } else {
            button3.setOnClickListener(null);
        }
    }
}
