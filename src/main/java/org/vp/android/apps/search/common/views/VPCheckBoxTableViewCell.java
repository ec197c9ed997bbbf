/*
 * Shows a tinted check mark, a colored box and a parsed text label from a values map, and can make
 * the whole cell clickable. The constructor inflates the layout. configureCellForValues reads the
 * keys, applies defaults where a key is absent, and attaches a click listener that forwards the
 * action and values to performActionIfAvailable.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPCheckBoxTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPCheckBoxTableViewCell.class.getName();

    public VPCheckBoxTableViewCell(final Object delegate, ViewGroup parent) {
        super(delegate, parent);
        this.mView = LayoutInflater.from(this.ctx).inflate(R.layout.vp_check_box_table_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // hash values
        String checkMarkBoxColorString = HashMapHelper.getString(values, "CMBC");
        String checkMarkColorString = HashMapHelper.getString(values, "CMC");

        String valueString = HashMapHelper.getString(values, "V1");
        int gravity = HashMapHelper.getInt(values, "A1");

        boolean checked = HashMapHelper.getBoolean(values, "CHECKED");

        final String action = HashMapHelper.getString(values, "A");

        // defaults
        int checkMarkColor = Color.WHITE;
        // These defaults (white mark, gray box) apply only when a key is absent; when a key is
        // present, white is the fallback passed to parseColor for both colors, unlike the gray box
        // default.
        int checkMarkBoxColor = Color.GRAY;

        // set/parse colors
        if (values.containsKey("CMBC")) {
            // a check mark box color is specified
            checkMarkBoxColor = ColorHelper.parseColor(checkMarkBoxColorString, Color.WHITE);
        }

        if (values.containsKey("CMC")) {
            // a check mark color is specified
            checkMarkColor = ColorHelper.parseColor(checkMarkColorString, Color.WHITE);
        }

        // find vars and assign stylings
        ImageView checkMarkImage = (ImageView) mView.findViewById(R.id.checkMarkImage);
        View checkMarkBox = mView.findViewById(R.id.checkMarkBox);
        TextView v1 = (TextView) mView.findViewById(R.id.v1);
        v1.setText(MushParser.attributedStringFromMush(valueString));

        // An int return cannot signal absence, so gravity is applied only when A1 exists, and the
        // layout's own gravity is kept otherwise.
        if (values.containsKey("A1")) {
            // an alignment is specified
            v1.setGravity(gravity);
        }

        checkMarkBox.setBackgroundColor(checkMarkBoxColor);

        checkMarkImage.setColorFilter(checkMarkColor);

        // INVISIBLE rather than GONE keeps the mark's space in the layout when it is unchecked.
        if (values.containsKey("CHECKED") && checked) {
            // checked status true
            checkMarkImage.setVisibility(View.VISIBLE);
        } else {
            checkMarkImage.setVisibility(View.INVISIBLE);
        }

        // The listener is attached only when isStringValid accepts the action; it captures values,
        // so a click passes the map from this configure call.
        if (values.containsKey("A")) {
            if (StringHelper.isStringValid(action)) {
                // an action is specified
                mView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        performActionIfAvailable(action, values);
                    }

                });

            }
        }

    }

}
