/*
 * Opens a multi-choice dialog for one criteria menu item. The checked state starts from the item's
 * current value, with each option checked if its value appears among the "|"-separated parts.
 * Toggles only change a local array, and OK writes the checked values back to the item in option
 * order and notifies the delegate; Cancel changes nothing. The menu item rides in the arguments,
 * and a Fragment delegate is also stored as the target fragment.
 */
package org.vp.android.apps.search.common.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * Dialog that checks any of a multi-list criterion's options; OK writes the checked values as
 * "v1|v2" and tells the delegate menuValueChanged().
 */
public class VPMultiselectCriteriaFragment extends DialogFragment {
    private static final String _TAG = VPMultiselectCriteriaFragment.class.getName();
    private static final String ARG_MENU_ITEM = "ARG_MENU_ITEM";
    private VPCriteriaMenuItem menuItem;
    private Object delegate;

    public VPMultiselectCriteriaFragment() {

    }

    public static VPMultiselectCriteriaFragment newInstance(VPCriteriaMenuItem menuItem, Object delegate) {
        VPMultiselectCriteriaFragment f = new VPMultiselectCriteriaFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MENU_ITEM, menuItem);
        f.setArguments(args);
        // Only a Fragment delegate is kept as target fragment; any other delegate lives only in
        // the field and is lost when the system recreates the dialog.
        if (delegate instanceof Fragment) {
            f.setTargetFragment((Fragment) delegate, 0);
        }
        f.delegate = delegate;
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        VPLog.d(_TAG, "--- Start onAttach ---");
        super.onAttach(activity);

        // The menu item comes from the arguments and the delegate from the target fragment, so a
        // dialog that the system recreates still has both.
        Bundle args = getArguments();
        menuItem = (VPCriteriaMenuItem) args.getSerializable(ARG_MENU_ITEM);
        if (delegate == null) {
            delegate = getTargetFragment();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateDialog ---");
        final CharSequence[] values = menuItem.getOptionValueValues();
        final boolean[] checked = new boolean[values.length];
        // For example, current value "A|C" with option values A, B, C gives checked true, false,
        // true.
        List<String> current = Arrays.asList(menuItem.currentValue().split("\\|"));
        for (int i = 0; i < values.length; i++) {
            checked[i] = current.contains(values[i].toString());
        }
        return new AlertDialog.Builder(getActivity()).setTitle(menuItem.getDisplay())
                .setMultiChoiceItems(menuItem.getOptionDisplayValues(), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // This is the same array passed to setMultiChoiceItems, so it always
                        // mirrors what the list shows and the OK handler reads it directly.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Values are collected in option order rather than click order, so checked
                        // true, false, true over A, B, C writes "A|C"; with nothing checked the
                        // value becomes an empty string.
                        ArrayList<CharSequence> picked = new ArrayList<>();
                        for (int i = 0; i < values.length; i++) {
                            if (checked[i]) {
                                picked.add(values[i]);
                            }
                        }
                        menuItem.setCurrentValue(TextUtils.join("|", picked));
                        // A delegate that does not implement the listener gets no notice, though
                        // the menu item has still been changed.
                        if (delegate instanceof VPCriteriaMenu.VPCriteriaMenuListener) {
                            ((VPCriteriaMenu.VPCriteriaMenuListener) delegate).menuValueChanged();
                        }
                    }
                })
                .setNegativeButton("Cancel", null).create();
    }
}
