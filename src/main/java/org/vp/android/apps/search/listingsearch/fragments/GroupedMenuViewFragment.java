package org.vp.android.apps.search.listingsearch.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;
import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * Dialog that picks one of a grouped criterion's options; the pick writes its value and tells the
 * delegate menuValueChanged().
 */
public class GroupedMenuViewFragment extends DialogFragment {
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String _TAG = GroupedMenuViewFragment.class.getName();
    private VPCriteriaMenuItem menuItem;
    private Object delegate;

    public static GroupedMenuViewFragment newInstance(VPCriteriaMenuItem menuItem, Object delegate) {
        GroupedMenuViewFragment f = new GroupedMenuViewFragment();
        f.menuItem = menuItem;
        f.delegate = delegate;
        return f;
    }
    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    public void onAttach(Activity activity) {
        VPLog.d(_TAG, "--- Start onAttach ---");

        super.onAttach(activity);

        // The arguments bundle is read here but the result is discarded, so attaching has no
        // effect beyond the base class.
        getArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateDialog ---");
        return new AlertDialog.Builder(getActivity()).setTitle(menuItem.getDisplay())
                .setSingleChoiceItems(menuItem.getOptionDisplayValues(), menuItem.indexWithValue(menuItem.currentValue()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        menuItem.setCurrentValue(menuItem.optionValueAtIndex(which));
                        dialog.dismiss();
                        if (delegate instanceof VPCriteriaMenu.VPCriteriaMenuListener) {
                            ((VPCriteriaMenu.VPCriteriaMenuListener) delegate).menuValueChanged();
                        }
                    }
                })
                .setNegativeButton("Cancel", null).create();
    }
}
