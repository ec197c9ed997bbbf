/*
 * Configures a single full-width button from the row's values: text from "BT", text and background
 * colors, and optional gravity from "HA". A press runs the action named by "BA". Colors fall back
 * to the app's default icon tint, read from AppDefaults on each configure.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

public class VPSingleButtonTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPSingleButtonTableViewCell.class.getName();

    public VPSingleButtonTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);

        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_single_button_table_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        String BT = HashMapHelper.getString(values, "BT");
        String TC = HashMapHelper.getString(values, "TC");
        String FC = HashMapHelper.getString(values, "FC");
        String BC = HashMapHelper.getString(values, "BC");
        String HA = HashMapHelper.getString(values, "HA");

        // The default tint is read here on every configure and used both as the fallback text
        // color and as the background when TC is set.
        int tintColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));

        Button button = (Button) mView.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didPressButton(values);
            }

        });

        // Setting "" when BT is invalid clears a label left over from an earlier configure of this
        // view.
        if (StringHelper.isStringValid(BT))
            button.setText(BT);
        else
            button.setText("");

        // TC acts only as a switch: any valid value gives the tint background, and its own text is
        // not parsed; otherwise the background is transparent (0x00000000).
        if (StringHelper.isStringValid(TC))
            button.setBackgroundColor(tintColor);
        else
            button.setBackgroundColor(0x00000000);

        if (StringHelper.isStringValid(FC)) {
            int textColor = ColorHelper.parseColor(FC);
            button.setTextColor(textColor);
        } else
            button.setTextColor(tintColor);

        // Runs after the TC step, so a valid BC overrides both the tint and the transparent
        // background.
        if (StringHelper.isStringValid(BC)) {
            int bgColor = ColorHelper.parseColor(BC);
            button.setBackgroundColor(bgColor);
        }

        // HA holds a number as text that becomes the button's gravity; for example "17" gives 17,
        // which is Gravity.CENTER.
        if (StringHelper.isStringValid(HA)) {
            VPLog.d(_TAG, "setting gravity to " + StringHelper.intValue(HA));
            button.setGravity(StringHelper.intValue(HA));
        }
    }

    /**
     * BA is read at press time from the captured map; with no valid BA a press does nothing.
     */
    private void didPressButton(final HashMap<String, Object> values) {
        String ba = HashMapHelper.getString(values, "BA");
        if (StringHelper.isStringValid(ba))
            performActionIfAvailable(ba, values);
    }
}
