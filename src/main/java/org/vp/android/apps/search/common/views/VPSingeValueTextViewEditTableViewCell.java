/*
 * Shows an optional styled label above a single editable value bound to the key "V1". A
 * VPTextWatcher is attached once, in the constructor, with no map, and each configure points it at
 * the new row's map before the field's text is set. The label appears only when "L1" is a valid
 * string; "LA1" sets its gravity.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.views.text.VPTextWatcher;
import org.vp.android.apps.search.listingsearch.helpers.MushParser;

public class VPSingeValueTextViewEditTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPSingeValueTextViewEditTableViewCell.class.getName();

    private EditText value;
    private VPTextWatcher textWatcher;

    public VPSingeValueTextViewEditTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_singe_value_text_view_edit_table_view_cell, parent, false);

        value = (EditText) mView.findViewById(R.id.value);
        textWatcher = new VPTextWatcher(null, "V1", value);
        value.addTextChangedListener(textWatcher);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // This must come before the setText calls below: setText fires the watcher, which must
        // already hold this row's map and not the previous one's.
        textWatcher.setMap(values);

        String V1 = HashMapHelper.getString(values, "V1");
        String L1 = HashMapHelper.getString(values, "L1");
        int LA1 = HashMapHelper.getInt(values, "LA1");

        TextView label = (TextView) mView.findViewById(R.id.label);

        if (StringHelper.isStringValid(L1)) {
            label.setVisibility(View.VISIBLE);
            // L1 is turned into styled text by MushParser before display.
            label.setText(MushParser.attributedStringFromMush(L1));

            // LA1 is applied as a raw Gravity value, and only when the key is present.
            if (values.containsKey("LA1"))
                label.setGravity(LA1);
        } else
            label.setVisibility(View.GONE);

        // Without "V1" the field is cleared so no text from a previous row remains.
        if (values.containsKey("V1")) {
            value.setText(V1);
        } else {
            value.setText("");
        }
    }
}
