/*
 * Shows the search-notification screen by placing a new PASearchNotificationFragment into
 * activity_main_container on first creation only; after recreation it returns early because the
 * FragmentManager restores the existing fragment.
 */
package org.vp.android.apps.search.connect.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PASearchNotificationFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;

public class PASearchNotificationActivity extends UniversalActivity {

    /* Variables */

    private static final String _TAG = PASearchNotificationActivity.class.getName();

    /* Lifecycle */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view.
        setContentView(R.layout.activity_pa_search_notification);

        // Load the PASearchNotificationFragment as the initial view in activity_main_container.
        if (savedInstanceState != null) return;
        Fragment f = PASearchNotificationFragment.newInstance();
        // The fragment slides up on entry and slides down when this transaction is reversed; the
        // two zero values mean no animation for the other transitions.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom)
                .replace(R.id.activity_main_container, f, PASearchNotificationFragment.class.getName())
                .commit();

    }

}
