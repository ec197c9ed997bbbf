package org.vp.android.apps.search.common.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.vp.android.apps.search.common.helpers.VPLog;

/**
 * Dialog fragment whose onCreateDialog returns null, so showing it yields no dialog built here.
 */
public class VPMultiselectCriteriaFragment extends DialogFragment {
    private static final String _TAG = VPMultiselectCriteriaFragment.class.getName();

    public VPMultiselectCriteriaFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        VPLog.d(_TAG, "--- Start onAttach ---");
        super.onAttach(activity);

        // Arguments are fetched here but not yet used.
        Bundle args = getArguments();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateDialog ---");

        return null;
    }
}
