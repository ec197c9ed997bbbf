/*
 * Shows a company contact screen as a server-defined list of cells, and from it lets the user dial
 * the office, pick an agent and send a web lead, either as a known client or as a new one.
 * onCreateView restores companyCells, agents and selectedAgent through InstanceStateHelper when a
 * saved key is present, and otherwise fetches them. fetchCompanyCells stores the "COMPANY" map and
 * reloadData binds its "CELLS" list to a CellAdapter that receives this fragment. pickAgent opens
 * a picker over agents, and pickedValue writes the choice into the cd_Agent cell. Both submit
 * methods check the required fields listed under "R" before posting, and a successful post without
 * a server message fetches the cells again.
 */
package org.vp.android.apps.search.connect.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AgentBranding;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;

/**
 * The public event methods take a parameters map but ignore it, reading all their input from
 * companyCells and selectedAgent.
 */
public class PACompanyFragment extends Fragment {


    /**
     * Log tag for every VPLog call here, using the fully qualified class name.
     */
    private static final String _TAG = PACompanyFragment.class.getName();

    /**
     * Host activity cast in onAttach; stays null when the host does not implement the interface,
     * and is cleared again in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Kept across onCreateView calls, so the layout is inflated only once per fragment instance.
     */
    private View mView;
    private RecyclerView cellList;

    /**
     * Screen definition from the server: "CELLS" feeds the adapter, "DATA" holds the office phone
     * and "R" maps each required postback key to its label.
     */
    private HashMap<String, Object> companyCells;

    /**
     * Active agents for the picker, which lists them by "A_FULLNAME"; null or empty until
     * loadActiveAgents succeeds.
     */
    private ArrayList<HashMap<String, Object>> agents;
    /**
     * Row chosen in the picker; when non-empty its cd_Agent takes the place of the previous
     * branding in both submissions.
     */
    private HashMap<String, Object> selectedAgent;

    // Required empty public constructor
    public PACompanyFragment() { }

    /**
     * Use this factory method to create a new instance of this fragment.
     * @return A new instance of fragment PACompanyFragment.
     */
    public static PACompanyFragment newInstance() {
        // No arguments bundle is set; all data is fetched or restored in onCreateView.
        PACompanyFragment fragment = new PACompanyFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (mView == null) {
            // When the view is created again, for example on return from the back stack, the
            // earlier view and its adapter are reused.
            mView = inflater.inflate(R.layout.fragment_pa_company, container, false);
        }

        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        if (savedInstanceState != null) {
            // The bundle carries only a key, and the maps themselves are read back through
            // InstanceStateHelper under that key.
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

                companyCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "companyCells");
                agents = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "agents");
                selectedAgent = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "selectedAgent");

                // Stored data is deleted once it has been read, so each saved key is restored at
                // most once.
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);

                // Dropping the key stops a later pass over the same bundle from reading data that
                // has just been deleted.
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
        }

        // Data that was restored, or still held by this instance, is shown without a request; a
        // missing or empty map triggers a fetch.
        if (companyCells == null || companyCells.size() == 0) {
            fetchCompanyCells();
        } else {
            reloadData();
        }

        // Agents are loaded separately and are not shown in the list, so no reloadData follows.
        if (agents == null || agents.size() == 0) {
            loadActiveAgents();
        }

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each save uses a fresh key; entries under older keys are removed only when they are
        // restored.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        outState.putString("INSTANCE_STATE_KEY", instanceStateKey);

        // Null fields are skipped, so only data that exists is written under the key.
        if (companyCells != null)
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "companyCells", companyCells);
        if (agents != null)
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "agents", agents);
        if (selectedAgent != null)
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "selectedAgent", selectedAgent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface is only logged, not rejected, and mListener is left null.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    // HELPERS

    private void fetchCompanyCells() {
        VPLog.d(_TAG, "--- Start fetchCompanyCells ---");

        // Any pending fetch is cancelled first, so only the latest response replaces companyCells,
        // for example when a submission triggers a reload.
        VPPublicApiClient.getInstance().cancelAllHttpOperations("GET", "connect/fetchCompanyCells");
        // The client id goes into the query string; the progress bar in the layout is handed to
        // the client during the request.
        VPPublicApiClient.getInstance().get(getActivity(), "connect/fetchCompanyCells?cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()), mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

            @Override
            public void onPostExecute(Object object) {
                // A response that arrives after the fragment is detached is dropped, since
                // getActivity and the views may no longer be usable.
                if (isAdded() == false) {
                    return;
                }

                HashMap<String, Object> response = (HashMap<String, Object>) object;

                // On failure companyCells and the list stay as they were.
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                    companyCells = HashMapHelper.getHashMap(responseMap, "COMPANY");
                    reloadData();

                }

            }

        });
    }

    private void loadActiveAgents() {
        VPLog.d(_TAG, "--- Start loadActiveAgents ---");

        // Unlike fetchCompanyCells, earlier requests are not cancelled, so each one that succeeds
        // overwrites agents.
        VPPublicApiClient.getInstance().get(getActivity(), "connect/loadActiveAgents", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

            @Override
            public void onPostExecute(Object object) {
                if (isAdded() == false) {
                    return;
                }

                HashMap<String, Object> response = (HashMap<String, Object>) object;

                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                    // Until this arrives pickAgent does nothing, since it opens the picker only
                    // for a non-empty list.
                    agents = HashMapHelper.getArrayList(responseMap, "agents");

                }

            }

        });
    }

    /**
     * The layout manager is set again on every call, while the adapter is created only once; later
     * calls hand it the current cells.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();

        if (mAdapter == null) {
            // The first call creates the adapter with the current "CELLS" list and a default cell
            // type.
            mAdapter = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(companyCells, "CELLS"));
            mAdapter.setDefaultTableViewCell("OfficeTableViewCell");
            cellList.setAdapter(mAdapter);
        } else {
            // Later calls swap in the new list and redraw every row, because the whole list may
            // have changed after a fetch.
            mAdapter.setObjects(HashMapHelper.getArrayList(companyCells, "CELLS"));
            mAdapter.notifyDataSetChanged();
        }
    }

    // EVENTS

    public void phoneClicked(HashMap<String, Object> parameters) {
        VPLog.d(_TAG, "--- Start phoneClicked ---");

        ((UniversalActivity) getActivity()).gaTrackEvent("Call Tap", "Call");

        HashMap<String, Object> D = HashMapHelper.getHashMap(companyCells, "DATA");
        // The number is read from the "DATA" map under "C_TELEPHONE1".
        String value = HashMapHelper.getString(D, "C_TELEPHONE1");
        // Keeps digits and the dial symbols in the character class and drops everything else; for
        // example "555 123 4567 ext" becomes "5551234567".
        String newValue = value.replaceAll("[^0-9-+()]", "");

        // ACTION_DIAL opens the dialer with the number filled in, leaving the user to place the
        // call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + newValue));
        try {
            // A device with no dialer makes startActivity throw; the error is logged and a short
            // message is shown instead of crashing.
            startActivity(intent);
        } catch (Exception error) {
            VPLog.d(_TAG, "Could not call: " + error.toString());
            ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Device cannot make calls.");
        }
    }

    public void sendLoggedInWL(HashMap<String, Object> parameters) {
        VPLog.d(_TAG, "--- Start sendLoggedInWL ---");

        KeyboardHelper.hide(getActivity());

        // companyCells is wrapped as the only section so grabPostBackArgumentsFromSections can
        // collect the entered values from it.
        ArrayList<HashMap<String, Object>> tmpArr = new ArrayList<HashMap<String, Object>>();
        tmpArr.add(companyCells);
        HashMap<String, Object> postBack = VPUtil.grabPostBackArgumentsFromSections(tmpArr, null);

        boolean pass = true;

        // Keys of "R" are postback keys and values are labels; with R {"email":"Email"} and an
        // empty email, "Email is required" is shown and checking stops at that first gap.
        HashMap<String, Object> r = HashMapHelper.getHashMap(companyCells, "R");

        if (r.size() > 0) {

            for (String key : r.keySet())
            {
                String postBackValue = HashMapHelper.getString(postBack, key);
                if (StringHelper.isStringValid(postBackValue) == false) {
                    ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(r, key) + " is required");
                    pass = false;
                    break;
                }
            }

        }

        // The picked agent wins; otherwise the agent from earlier branding is sent. This runs even
        // when validation failed, but then postBack is not posted.
        if (selectedAgent != null && selectedAgent.size() > 0) {
            postBack.put("cd_Agent", HashMapHelper.getString(selectedAgent, "cd_Agent"));
        } else {
            postBack.put("cd_Agent", AccountHelper.getInstance().checkForPreviousBranding(getActivity()));
        }

        if (pass == true) {
            // WL_ACTION "4" is sent by both submit paths; only this path also adds the known
            // client id.
            postBack.put("WL_ACTION", "4");

            postBack.put("cd_Contact", DataManager.getInstance().getClientId());

            ((UniversalActivity) getActivity()).gaTrackEvent("Logged In Web Lead Submit", "Logged In Web Lead Submit " + DataManager.getInstance().getClientId());

            // A pending submission to the same endpoint is cancelled so repeated taps do not post
            // twice.
            VPPublicApiClient.getInstance().cancelAllHttpOperations("POST", "connect/loggedInWebLead");
            VPPublicApiClient.getInstance().post(getActivity(), "connect/loggedInWebLead", postBack, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

                @Override
                public void onPostExecute(Object object) {
                    if (isAdded() == false) {
                        return;
                    }

                    HashMap<String, Object> response = (HashMap<String, Object>) object;

                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                        String msg = HashMapHelper.getString(responseMap, "message");
                        // A non-empty server message is shown on its own, with no branding change
                        // and no reload.
                        if (StringHelper.isStringValid(msg)) {
                            DialogHelper.showAlert(getActivity(), msg, null);
                        } else {

                            DialogHelper.showAlert(getActivity(), "Thank you, we will be in contact soon.", null);

                            String cdAgent = HashMapHelper.getString(responseMap, "cd_Agent");
                            String agentPhoto = HashMapHelper.getString(responseMap, "agentPhoto");

                            // intValue greater than zero gates branding, so an empty or "0" agent
                            // code leaves the current branding in place.
                            if (StringHelper.intValue(cdAgent) > 0) {
                                AgentBranding.getInstance().applyBranding(cdAgent, agentPhoto);
                            }

                            ArrayList<View> items = ((UniversalActivity)getActivity()).getToolbarItems();
                            ((UniversalActivity)getActivity()).setToolbarItems(items);

                            // Fetches the screen again, now for the submitted state.
                            fetchCompanyCells();
                        }
                    }
                }

            });


        }

    }

    /**
     * Unlike sendLoggedInWL, the event is tracked before validation, so a submission that fails
     * the required-field check is still counted.
     */
    public void sendNotLoggedInWL(HashMap<String, Object> parameters) {
        VPLog.d(_TAG, "--- Start sendNotLoggedInWL ---");

        ((UniversalActivity)getActivity()).gaTrackEvent("Web Lead Submit", "Web Lead Submit");

        // Hides the keyboard before validation and the request.
        KeyboardHelper.hide(getActivity());

        ArrayList<HashMap<String, Object>> tmpArray = new ArrayList<HashMap<String, Object>>();
        tmpArray.add(companyCells);

        // Values are collected the same way as in sendLoggedInWL.
        HashMap<String, Object> postBack = VPUtil.grabPostBackArgumentsFromSections(tmpArray, null);

        boolean pass = true;

        HashMap<String, Object> r = HashMapHelper.getHashMap(companyCells, "R");

        if (r.size() > 0) {

            for(String key : r.keySet()) {
                String postBackValue = HashMapHelper.getString(postBack, key);

                if (StringHelper.isStringValid(postBackValue) == false) {
                    ((UniversalActivity)getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(r, key) + " is required");
                    pass = false;
                    break;
                }
            }
        }

        if (selectedAgent != null && selectedAgent.size() > 0) {
            postBack.put("cd_Agent", HashMapHelper.getString(selectedAgent, "cd_Agent"));
        } else {
            postBack.put("cd_Agent", AccountHelper.getInstance().checkForPreviousBranding(getActivity()));
        }

        if (pass == true) {
            postBack.put("WL_ACTION", "4");

            VPPublicApiClient.getInstance().cancelAllHttpOperations("POST", "connect/notLoggedInWebLead");
            VPPublicApiClient.getInstance().post(getActivity(), "connect/notLoggedInWebLead", postBack, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {

                @Override
                public void onPostExecute(Object object) {
                    if (isAdded() == false) {
                        return;
                    }

                    HashMap<String, Object> response = (HashMap<String, Object>) object;

                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                        String msg = HashMapHelper.getString(responseMap, "message");
                        if (StringHelper.isStringValid(msg)) {
                            DialogHelper.showAlert(getActivity(), msg, null);
                        } else {

                            DialogHelper.showAlert(getActivity(), "Thank you, we will be in contact soon.", null);

                            String cd_Contact = HashMapHelper.getString(responseMap, "cd_Contact");
                            String hashedPass = HashMapHelper.getString(responseMap, "hassedPass");
                            String email = HashMapHelper.getString(responseMap, "email");

                            String cdAgent = HashMapHelper.getString(responseMap, "cd_Agent");
                            String agentPhoto = HashMapHelper.getString(responseMap, "agentPhoto");

                            // Only a returned contact id turns the visitor into a client: it
                            // becomes the client id, its credentials are stored, and favorites and
                            // searches are upgraded.
                            if (StringHelper.isStringValid(cd_Contact)) {
                                // Set before the fetchCompanyCells below, so the reload queries
                                // with the new contact id.
                                DataManager.getInstance().setClientId(cd_Contact);


                                if (StringHelper.intValue(cdAgent) > 0) {
                                    AgentBranding.getInstance().applyBranding(cdAgent, agentPhoto);
                                }

                                HashMap<String, Object> creds = new HashMap<String, Object>();
                                creds.put("email", email);
                                creds.put("hashedPass", hashedPass);
                                creds.put("cd_Contact", cd_Contact);
                                creds.put("cd_Agent", cdAgent);
                                creds.put("agentPhoto", agentPhoto);

                                KeystoreUserPass.getInstance().save(getActivity(), creds);

                                // The notification token is posted only when one has already been
                                // fetched and is non-empty.
                                if (AccountHelper.getInstance().fetchNotificationToken(getActivity()).length() > 0) {
                                    AccountHelper.getInstance().postNotificationToken(getActivity());
                                }

                                AccountHelper.getInstance().upgradeFavoritesAndSearches(getActivity(), mView.findViewById(R.id.fragment_progress_bar));
                            }

                            // reload actual content
                            fetchCompanyCells();
                        }
                    }
                }

            });


        }

    }

    public void pickAgent(HashMap<String, Object> parameters) {
        VPLog.d(_TAG, "--- Start pickAgent ---");

        // With no agents loaded yet, a tap does nothing.
        if (agents != null && agents.size() > 0) {
            // The picker is added over the main container with a slide animation and put on the
            // back stack, so Back closes it.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom)
                    .add(R.id.activity_main_container, VPTablePickerFragment.newInstance(agents, "A_FULLNAME"), VPTablePickerFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Receives the row chosen in the picker and keeps that same map as selectedAgent.
     */
    public void pickedValue(HashMap<String, Object> hashMap) {
        VPLog.d(_TAG, "--- Start pickedValue ---");

        selectedAgent = hashMap;

        ArrayList<HashMap<String, Object>> CELLS = HashMapHelper.getArrayList(companyCells, "CELLS");
        int idx = VPUtil.indexOfCellKey(CELLS, "cd_Agent");
        // companyCells may not yet hold a cell keyed cd_Agent, since pickAgent can open the picker
        // before fetchCompanyCells has returned; then only selectedAgent is kept.
        if (idx < 0) {
            return;
        }
        HashMap<String, Object> cell = CELLS.get(idx);
        // The cell's "V1" stores the agent code and "V" stores the name shown to the user.
        cell.put("V1", HashMapHelper.getString(selectedAgent, "cd_Agent"));
        cell.put("V", HashMapHelper.getString(selectedAgent, "A_FULLNAME"));

        // Redraws the list so the chosen agent appears in its cell.
        reloadData();
    }

    /**
     * Callback contract that onAttach expects the host activity to implement.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
