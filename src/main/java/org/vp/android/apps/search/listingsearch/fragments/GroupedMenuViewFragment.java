/*
 * Shows a single-choice dialog of one criteria menu item's options, with the row at the index
 * indexWithValue returns for the current value checked. newInstance puts the item into the
 * arguments and keeps the delegate, and onAttach reads the item back before onCreateDialog uses
 * it. Tapping a row stores that option's value on the item, closes the dialog and calls
 * menuValueChanged() on the delegate when it is a VPCriteriaMenuListener.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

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
    private static final String ARG_MENU_ITEM = "ARG_MENU_ITEM";
    private VPCriteriaMenuItem menuItem;
    private Object delegate;

    /**
     * The delegate may be any object, but only a Fragment delegate is registered as the target
     * fragment (request code 0), which is what onAttach falls back to when the field is empty.
     */
    public static GroupedMenuViewFragment newInstance(VPCriteriaMenuItem menuItem, Object delegate) {
        GroupedMenuViewFragment f = new GroupedMenuViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MENU_ITEM, menuItem);
        f.setArguments(args);
        if (delegate instanceof Fragment) {
            f.setTargetFragment((Fragment) delegate, 0);
        }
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

        // The menu item comes from the arguments and the delegate from the target fragment, so a
        // dialog that the system recreates still has both.
        menuItem = (VPCriteriaMenuItem) getArguments().getSerializable(ARG_MENU_ITEM);
        // Keeps a delegate that newInstance set on this same instance, and otherwise uses the
        // target fragment.
        if (delegate == null) {
            delegate = getTargetFragment();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateDialog ---");
        // menuItem must already be loaded by onAttach here, because the title, the option labels
        // and the checked index all come from it.
        return new AlertDialog.Builder(getActivity()).setTitle(menuItem.getDisplay())
                .setSingleChoiceItems(menuItem.getOptionDisplayValues(), menuItem.indexWithValue(menuItem.currentValue()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position, and it is mapped back to the stored
                        // option value before the delegate is told.
                        menuItem.setCurrentValue(menuItem.optionValueAtIndex(which));
                        dialog.dismiss();
                        // A delegate that does not implement the listener interface still gets the
                        // new value on the item, but it gets no callback.
                        if (delegate instanceof VPCriteriaMenu.VPCriteriaMenuListener) {
                            ((VPCriteriaMenu.VPCriteriaMenuListener) delegate).menuValueChanged();
                        }
                    }
                })
                .setNegativeButton("Cancel", null).create();
    }
}
