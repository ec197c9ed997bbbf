package org.vp.android.apps.search.listingsearch.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * Dialog fragment whose onCreateDialog returns null, so showing it through DialogFragment.show
 * yields no dialog content.
 */
public class GroupedMenuViewFragment extends DialogFragment {
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String _TAG = GroupedMenuViewFragment.class.getName();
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

        // TODO: create this fragment...
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateDialog ---");
        return null;
    }
}
