/*
 * Hides the soft keyboard for an activity by asking the input method service to close input tied
 * to the window token of the activity's root content view.
 */
package org.vp.android.apps.search.common.helpers;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
    private static final String _TAG = KeyboardHelper.class.getName();

    // helper method to close the on-screen keyboard.
    public static void hide(Activity activity) {
        VPLog.d(_TAG, "--- Start hideKeyboard ---");
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)  activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
        } catch (Exception ex) {
            VPLog.e(_TAG, "Error closing keyboard: " + ex.toString());
        }
    }
}
