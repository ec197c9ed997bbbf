/*
 * Lists agents in a searchable RecyclerView and handles the actions on each agent: opening a
 * profile, calling or texting, and choosing a preferred agent. Each query change or submit calls
 * loadAgents, which cancels the prior request and fetches connect/loadAgents for the search text
 * and office code. On success it replaces agents and calls reloadData, which creates or refreshes
 * the CellAdapter. The agent list is kept across recreation through InstanceStateHelper under a
 * key written to the bundle, while cd_Office, nonPrefAgent and the search bar state go into the
 * bundle directly.
 */
package org.vp.android.apps.search.connect.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AgentBranding;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.views.AgentTableViewCell;

public class PAAgentsFragment extends Fragment {

    /* Constants */

    private static final String ARG_CD_OFFICE = "ARG_CD_OFFICE";

    /* Variables */

    private static final String _TAG = PAAgentsFragment.class.getName();
    /**
     * The host activity when it implements the listener, otherwise null; every call on it is
     * null-checked.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Inflated once and reused when the view is created again, for example when returning from the
     * back stack.
     */
    private View mView;
    /**
     * The current search result; each successful load replaces it whole, and it is handed to the
     * adapter.
     */
    private ArrayList<HashMap<String, Object>> agents;
    private RecyclerView cellList;
    /**
     * Office code from the arguments, or from the bundle after recreation; it is sent with every
     * agent search.
     */
    private String cd_Office;
    /**
     * Code of the agent whose profile was opened last; this class only saves and restores it.
     */
    private String nonPrefAgent;
    private SearchView searchBar;

    /* Lifecycle */

    public static PAAgentsFragment newInstance() {
        // With no arguments, cd_Office stays null unless saved state later supplies it.
        PAAgentsFragment fragment = new PAAgentsFragment();
        return fragment;
    }

    public static PAAgentsFragment newInstance(String cd_Office) {
        PAAgentsFragment fragment = new PAAgentsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CD_OFFICE, cd_Office);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.cd_Office = getArguments().getString(ARG_CD_OFFICE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (mView == null) {
            // Inflation is skipped when mView already exists, so the same view tree comes back;
            // the lookups and listeners below still run every time.
            mView = inflater.inflate(R.layout.fragment_pa_agents, container, false);
        }

        // Notify listener
        if (this.mListener != null) {
            this.mListener.paAgentsFragmentViewCreated();
        }
        else {
            VPLog.w(_TAG, "mListener is null");
        }

        final View searchContainer = mView.findViewById(R.id.search_container);
        this.searchBar = (SearchView) mView.findViewById(R.id.searchBar);
        this.cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        // Tapping anywhere in the container expands a collapsed search bar.
        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PAAgentsFragment.this.searchBar.isIconified()) {
                    PAAgentsFragment.this.searchBar.setIconified(false);
                }
            }
        });

        // Both submit and every text change start a new search; because loadAgents cancels the
        // previous request each time, only the latest one keeps running while the user types.
        this.searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                KeyboardHelper.hide(PAAgentsFragment.this.getActivity());
                loadAgents();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                loadAgents();
                return true;
            }
        });

        // Restore fragment state
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {

            // Recover interrupted activity state.
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

            // Recover agents
            this.agents = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "agents");

            // Delete the information saved for restore.
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);

            // Remove INSTANCE_STATE_KEY
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // Recover office in case activity lost it.
        if (savedInstanceState != null && savedInstanceState.containsKey("cd_Office")) {
            // The bundle value overrides the one onCreate read from the arguments.
            VPLog.d(_TAG, "cd_Office recovered from savedIntanceState");
            this.cd_Office = savedInstanceState.getString("cd_Office");
        }

        // Recover nonPrefAgent incase activity lost it.
        if (savedInstanceState != null && savedInstanceState.containsKey("nonPrefAgent")) {
            VPLog.d(_TAG, "nonPrefAgent recovered from savedIntanceState");
            this.nonPrefAgent = savedInstanceState.getString("nonPrefAgent");
        }

        // Recover searchBar state incase activity lost it.
        if (savedInstanceState != null && savedInstanceState.containsKey("searchBarIconified")) {
            // Falls back to iconified when the stored value is missing.
            this.searchBar.setIconified(savedInstanceState.getBoolean("searchBarIconified", true));
        }

        // If agents not loaded then load them.
        if (this.agents == null || this.agents.size() == 0) {
            // An empty restored list counts the same as no list, so a search that found nothing is
            // run again after recreation.
            loadAgents();
        }
        else {
            // A restored, non-empty list is shown without a network call.
            reloadData();
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Notify listener that no modal fragment is shown.
        if (this.mListener != null) {
            // Runs on every resume, including the return from a profile opened by
            // viewAgentProfile, which had reported modalFragmentAdded.
            this.mListener.modalFragmentRemoved();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");
        super.onSaveInstanceState(bundle);


        // A new key is written on each save even when agents is null; onCreateView reads it,
        // restores the list and deletes the stored copy.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        // Save agents
        if (this.agents != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "agents", this.agents);
        }

        // Save office cd value
        if (this.cd_Office != null) {
            bundle.putString("cd_Office", this.cd_Office);
        }

        // Save nonPrefAgent cd value
        if (this.nonPrefAgent != null) {
            bundle.putString("nonPrefAgent", this.nonPrefAgent);
        }

        // Save search bar state
        if (this.searchBar != null) {
            // searchBar is null until onCreateView has run, and in that case no state is saved.
            bundle.putBoolean("searchBarIconified", this.searchBar.isIconified());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener is logged and leaves mListener null
            // instead of causing a failure.
            mListener = (OnFragmentInteractionListener) context;
        }
        catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the null checks skip any callbacks after detachment.
        mListener = null;
    }

    /* Helpers */

    private void loadAgents() {
        // Reads the text straight from searchBar, so this must run after onCreateView has set it.
        // For example, the query a&b c is sent as searchString=a%26b%20c.
        VPLog.d(_TAG, "--- Start loadAgents ---");

        // Cancel any previous service calls
        VPPublicApiClient.getInstance().cancelAllHttpOperations("GET", "connect/loadAgents");

        // The search text is URL encoded so characters such as & or spaces stay part of the
        // searchString parameter.
        VPPublicApiClient.getInstance().get(getActivity(),
                "connect/loadAgents?searchString=" + Uri.encode(StringHelper.strSafe(this.searchBar.getQuery())) + "&cd_Office=" + StringHelper.strSafe(this.cd_Office),
                mView.findViewById(R.id.fragment_progress_bar),
                null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object o) {
                        // A response that is not successful leaves agents and the visible list
                        // unchanged.
                        HashMap<String, Object> response = (HashMap<String, Object>) o;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            // Replaces the whole list with the agents array from RESPONSE_JSON.
                            PAAgentsFragment.this.agents = HashMapHelper.getArrayList(responseMap, "agents");
                            reloadData();
                        }
                    }
                });
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        // The fixed size and a new layout manager are set on every reload; only the adapter is
        // reused.
        cellList.setHasFixedSize(true);

        // use a linear layout manager
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();

        // The first load creates the adapter with this fragment as its delegate and
        // AgentTableViewCell as the default cell; later loads swap the row list and redraw all
        // rows.
        if (mAdapter == null) {
            mAdapter = new CellAdapter(getActivity(), this, this.agents);
            mAdapter.setDefaultTableViewCell(AgentTableViewCell.class.getSimpleName());
            cellList.setAdapter(mAdapter);
        }
        else {
            mAdapter.setObjects(this.agents);
            mAdapter.notifyDataSetChanged();
        }

    }

    private void phoneProc(HashMap<String, Object> agent) {
        VPLog.d(_TAG, "--- Start phoneProc ---");

        // Track event.
        ((UniversalActivity)getActivity()).gaTrackEvent("Call Tap", "Call - " + HashMapHelper.getString(agent, "A_CD_AGENT"));

        // Get phone and clean out any characters except digits, dashes, plus signs and parentheses.
        String cleanPhone = HashMapHelper.getString(agent, "A_PRIMARYPHONE").replaceAll("[^0-9-+()]", "");
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        // Through the cleanup above, +1 (555) 123.4567 becomes +1(555)1234567.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + cleanPhone));
        try {
            // With no app for the intent, startActivity throws and the user sees a branded message
            // instead.
            startActivity(intent);
        }
        catch (Exception e) {
            VPLog.d(_TAG, "Could not call: " + e.toString());
            ((UniversalActivity)getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Device cannot make calls.");
        }
    }

    private void txtProc(HashMap<String, Object> agent) {
        VPLog.d(_TAG, "--- Start txtProc ---");

        // Track event.
        ((UniversalActivity)getActivity()).gaTrackEvent("Txt Icon Tap", "TXT Icon - " + HashMapHelper.getString(agent, "A_CD_AGENT"));

        // Get phone and clean out any characters except digits, dashes, plus signs and parentheses.
        String cleanPhone = HashMapHelper.getString(agent, "A_PRIMARYPHONE").replaceAll("[^0-9-+()]", "");

        // Send message
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // fromParts builds an sms: URI with the cleaned number as its scheme-specific part.
        intent.setData(Uri.fromParts("sms", cleanPhone, null));

        try {
            // A device with no messaging app throws here and gets the message below.
            startActivity(intent);
        }
        catch (Exception e) {
            VPLog.d(_TAG, "Could not txt: " + e.toString());
            ((UniversalActivity)getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Text messaging is not available.");
        }

    }

    private void heartClickedProc(final HashMap<String, Object> agent) {
        VPLog.d(_TAG, "--- Start heartClickedProc ---");

        // Three cases are checked in order: a client that already has an agent is refused, a
        // client without an id is sent to login, and otherwise the agent is selected on the
        // server.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {
            DialogHelper.showAlert(getActivity(), "You cannot reassign a previously assigned preferred agent.", null);
        } else if (!StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            // Handle Not Logged In.
            PAAccountLoginFragment f = PAAccountLoginFragment.newInstance();
            // The chosen agent is passed to the login fragment, and the transaction goes on the
            // back stack so Back returns to this list.
            f.setSelectedAgent(agent);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom)
                    .replace(R.id.activity_main_container, f, PAAccountLoginFragment.class.getName())
                    .addToBackStack(PAAccountLoginFragment.class.getName())
                    .commit();
        }
        else {
            // Track event.
            ((UniversalActivity) getActivity()).gaTrackEvent("Heart Icon Tap", "Heart Icon Tap - " + HashMapHelper.getString(agent, "A_CD_AGENT"));

            // Select this agent as the preferred agent.
            VPPublicApiClient.getInstance().get(getActivity(),
                    "contact/selectPreferredAgent?cd_Agent=" + HashMapHelper.getString(agent, "A_CD_AGENT"),
                    mView.findViewById(R.id.fragment_progress_bar),
                    null,
                    new VPCallback() {
                        @Override
                        public void onPostExecute(Object o) {
                            HashMap<String, Object> response = (HashMap<String, Object>) o;
                            // A failed response shows nothing to the user.
                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                                HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                String cd_Agent = HashMapHelper.getString(responseMap, "cd_Agent");
                                String photo = HashMapHelper.getString(responseMap, "agentPhoto");
                                String a_name = HashMapHelper.getString(responseMap, "A_FULLNAME");
                                String msg = HashMapHelper.getString(responseMap, "msg");

                                // Branding is applied only when the response includes an agent
                                // code.
                                if (StringHelper.isStringValid(cd_Agent)) {
                                    AgentBranding.getInstance().applyBranding(cd_Agent, photo);
                                }

                                // A server message, when present, replaces the success text and
                                // skips the return to the contact view.
                                if (StringHelper.isStringValid(msg)) {
                                    DialogHelper.showAlert(
                                            PAAgentsFragment.this.getActivity(),
                                            msg,
                                            null);
                                }
                                else {
                                    DialogHelper.showAlert(
                                            PAAgentsFragment.this.getActivity(),
                                            a_name + " is now your preferred agent.",
                                            new DialogInterface.OnClickListener() {
                                                // Only the success alert's button leads back to the
                                                // contact view through the host activity.
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Return to contact view.
                                                    ((UniversalActivity) PAAgentsFragment.this.getActivity()).contactClicked();
                                                }
                                            });
                                }

                            }
                        }
                    });
        }

    }

    /* Fragment Communication */

    public void viewAgentProfile(HashMap<String, Object> values) {
        // Opens a profile in fragment_container on an unnamed back-stack entry, so Back restores
        // the previous content; nonPrefAgent keeps the agent code so it survives recreation.
        VPLog.d(_TAG, "--- Start viewAgentProfile ---");

        KeyboardHelper.hide(getActivity());

        // Keep track of current agent.
        nonPrefAgent = HashMapHelper.getString(values, "A_CD_AGENT");

        // Load the Agent Details view into fragment_container.
        Fragment f = PAAgentDetailFragment.newInstance(this.nonPrefAgent, true);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, PAAgentDetailFragment.class.getName())
                .addToBackStack(null)
                .commit();

        // Notify listener
        if (this.mListener != null) {
            // Paired with modalFragmentRemoved, which onResume sends when this fragment is shown
            // again.
            this.mListener.modalFragmentAdded();
        }
        else {
            VPLog.d(_TAG, "mListener is null");
        }

    }

    public void phoneClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start phoneClicked ---");
        this.phoneProc(values);
    }

    public void txtClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start txtClicked ---");
        this.txtProc(values);
    }

    public void callOrText(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start callOrText ---");
        KeyboardHelper.hide(getActivity());
        // Index 0 is Call and index 1 is Text Message, and the switch below depends on this order.
        CharSequence[] items = {"Call", "Text Message"};
        DialogHelper.showAlert(getActivity(),
                items,
                "Contact " + HashMapHelper.getString(values, "A_FULLNAME"),
                null,
                null,
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any other value, such as one from the Cancel button, does nothing.
                        switch(which) {
                            case 0:
                                phoneClicked(values);
                                break;
                            case 1:
                                txtClicked(values);
                                break;
                        }
                    }
                },
                null);
    }

    public void heartClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start heartClicked ---");
        this.heartClickedProc(values);
    }

    /* Interfaces */

    public interface OnFragmentInteractionListener {

        /**
         * Called from onCreateView each time the view is created, before the list is loaded or
         * shown.
         */
        void paAgentsFragmentViewCreated();
        /**
         * Sent when a profile is opened over the list.
         */
        void modalFragmentAdded();
        /**
         * Sent on every resume of this fragment.
         */
        void modalFragmentRemoved();

    }

}
