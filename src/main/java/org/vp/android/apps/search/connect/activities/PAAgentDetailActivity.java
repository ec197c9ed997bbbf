/*
 * Hosts an agent's detail screen. It reads the agent code from the launching intent, adds the
 * detail fragment once, and serves as the callback target for the detail, login, listing-detail
 * and picker fragments. The agent code is kept in the saved-state bundle. The agent map chosen for
 * the address book goes to InstanceStateHelper under a generated key that is written into the
 * bundle. addToMyContacts records that map before calling AddressBookHelper, so a later permission
 * result with request code 10 can still reach it.
 */
package org.vp.android.apps.search.connect.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AddressBookHelper;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.connect.fragments.PAAgentDetailFragment;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

public class PAAgentDetailActivity extends UniversalActivity implements PAAgentDetailFragment.OnFragmentInteractionListener, PAAccountLoginFragment.OnFragmentInteractionListener, ListingDetailFragment.OnFragmentInteractionListener, VPTablePickerFragment.OnFragmentInteractionListener {

    /* Constants */

    public static final String ARG_CD_AGENT = "ARG_CD_AGENT";

    /* Variables */

    private static final String _TAG = PAAgentDetailActivity.class.getName();
    /**
     * Agent code from the intent's ARG_CD_AGENT extra, or null when the extra is absent; it is
     * carried through the bundle across recreation.
     */
    private String cd_Agent;
    /**
     * Agent map last passed to addToMyContacts; it is read again when the permission result
     * arrives, so it is saved and restored through InstanceStateHelper.
     */
    private HashMap<String, Object> addToMyContactsAgent;

    /* Lifecycle */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the selected Agent that was passed in.
        Intent data = getIntent();

        // Without the extra, cd_Agent stays null and the detail fragment is still created with
        // that null code.
        if (data != null && data.hasExtra(ARG_CD_AGENT)) {
            this.cd_Agent = (String) data.getStringExtra(ARG_CD_AGENT);
        }

        // Set the content view.
        setContentView(R.layout.activity_pa_agent_detail);

        // Load the fragment for the view (on recreation the FragmentManager restores it).
        if (savedInstanceState == null) {
            // The tag is the fragment's class name, so the fragment can be looked up by that name
            // later.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, PAAgentDetailFragment.newInstance(this.cd_Agent, true), PAAgentDetailFragment.class.getName())
                    .commit();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A new key is generated and written on every save, even when no map is stored under it;
        // the restore side uses it to fetch the stored map and then delete it.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        // Save Agent cd value
        if (this.cd_Agent != null) {
            bundle.putString("cd_Agent", this.cd_Agent);
        }

        // Save Selected Contact
        if (this.addToMyContactsAgent != null) {
            InstanceStateHelper.saveHashMap(PAAgentDetailActivity.this, instanceStateKey, "addToMyContactsAgent", addToMyContactsAgent);
        }
    }

    /**
     * Restores cd_Agent from the bundle and, when a key is present, reads back
     * addToMyContactsAgent. It then deletes the stored entry and removes the key, so each saved
     * state is consumed once.
     */
    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        // Restore Agent cd value
        if (bundle.containsKey("cd_Agent")) {
            this.cd_Agent = bundle.getString("cd_Agent");
        }

        // Restore fragmentKey
        if (bundle.containsKey("INSTANCE_STATE_KEY")) {
            // Recover interrupted activity state.
            String instanceStateKey = bundle.getString("INSTANCE_STATE_KEY");

            // Recover addToMyContactsAgent
            this.addToMyContactsAgent = (HashMap<String, Object>) InstanceStateHelper.restoreHashMap(PAAgentDetailActivity.this, instanceStateKey, "addToMyContactsAgent");

            // Delete the information saved for restore.
            InstanceStateHelper.deleteWithInstanceStateKey(PAAgentDetailActivity.this, instanceStateKey);

            // Remove INSTANCE_STATE_KEY
            bundle.remove("INSTANCE_STATE_KEY");
        }
    }

    /* Permissions */

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        VPLog.d(_TAG, "--- start onRequestPermissionsResult ---");

        // Only request code 10 is handled here; it is treated as the add-contact permission and
        // uses the agent remembered in addToMyContactsAgent, while other codes go to the parent
        // class.
        switch (requestCode) {
            case 10: {
                // An empty grantResults array, which Android delivers when a request is
                // interrupted, is handled as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AddressBookHelper.addContactToAddressBook(PAAgentDetailActivity.this, addToMyContactsAgent);
                }
                else {
                    DialogHelper.showAlert(PAAgentDetailActivity.this, "Add contact denied.", null);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /* PAAgentDetailFragment.OnFragmentInteractionListener */

    @Override
    public void paAgentDetailFragmentViewCreated() {
        // Do nothing.
    }

    @Override
    public void addToMyContacts(HashMap<String, Object> agent) {
        VPLog.d(_TAG, "--- Sart addToMyContacts ---");
        // Stored before the helper runs, so the agent is still available if the work continues in
        // onRequestPermissionsResult.
        this.addToMyContactsAgent = agent;
        AddressBookHelper.addToMyContacts(PAAgentDetailActivity.this, agent);
    }

    @Override
    public void modalFragmentAdded() {
        // Do nothing.
    }

    @Override
    public void modalFragmentRemoved() {
        // Do nothing.
    }

    @Override
    public void didCloseListingDetail() {
        // Pops the back-stack entry named after ListingDetailFragment together with every entry
        // above it; if no entry has that name, nothing is popped.
        getSupportFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void didToggleAFavorite() {
        // Do nothing.
    }

    @Override
    public void loginCancel() {
        // Cancelling login runs the inherited back action instead of finishing with the slide-out
        // animation used on success.
        super.onBackPressed();
    }

    @Override
    public void loginSuccess() {
        done();
    }

    private void done() {
        // Finish the activity.
        finish();
        // Must come right after finish() so the activity closes with these animations instead of
        // the default ones.
        this.overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_bottom);
    }

    @Override
    public void pickedValue(HashMap<String, Object> selectedOption) {
        // Forwards a picker selection to the login fragment found by its class-name tag; when no
        // such fragment is attached, the selection is dropped.
        PAAccountLoginFragment f = (PAAccountLoginFragment) getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());
        if (f != null) {
            f.pickedValue(selectedOption);
        }
    }
}
