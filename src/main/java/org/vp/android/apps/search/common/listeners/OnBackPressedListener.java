package org.vp.android.apps.search.common.listeners;

/**
 * Allows activities to listen for onBackPressed()
 */
public interface OnBackPressedListener {
    /**
     * Called when the back button is pressed in the activity that holds the listener.
     */
    void onBackPressed();
}
