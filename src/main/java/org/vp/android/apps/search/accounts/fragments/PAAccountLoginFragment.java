/*
 * A fragment that shows a form built from server-defined cells and either registers a new account
 * or signs in an existing one, optionally tied to an agent picked from a server list. On resume it
 * fetches the login cells, the registration cells and the active agents when any of them is
 * missing; otherwise it rebinds what it already holds. An agent choice, whether from the picker,
 * from setSelectedAgent or from stored branding, passes through pickedValue, which writes the
 * agent into the registration form's cd_Agent cell and rebinds the list. Submitting checks the
 * required fields, posts the form, stores the returned credentials, sets fireCallback and calls
 * done, which tells the listener whether login succeeded or was cancelled. The cell maps survive
 * recreation in InstanceStateHelper storage under a generated key, and only that key and the
 * primitive fields go into the bundle.
 */
package org.vp.android.apps.search.accounts.fragments;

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

import com.appsflyer.AppsFlyerLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AgentBranding;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.URLHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;

/**
 * Implements the table picker's listener so that the agent chosen in VPTablePickerFragment comes
 * back through pickedValue. Its public methods that take a values map act on the form that
 * CellAdapter draws, and the adapter is given this fragment.
 */
public class PAAccountLoginFragment extends Fragment implements VPTablePickerFragment.OnFragmentInteractionListener {
    //region Constants
    private static final String _TAG = PAAccountLoginFragment.class.getName();
    /**
     * When the fragment has no arguments, onAttach treats the listener as enabled.
     */
    private static final String ARG_MLISTENER_ENABLED = "ARG_MLISTENER_ENABLED";
    //endregion

    //region Members
    private View mView;
    /**
     * Login form definition as parsed from the server: "CELLS" holds the cell list and "R" maps
     * each required key to the label used in the "is required" message.
     */
    private HashMap<String, Object> loginCells;
    /**
     * Registration form definition with the same "CELLS" and "R" layout; its cell list is expected
     * to hold the cd_Agent cell that pickedValue and pickAgent fill and clear.
     */
    private HashMap<String, Object> registrationCells;
    /**
     * Agent whose cd_Agent is posted with the form; pickAgent clears it before reopening the
     * picker, and the submit methods fall back to stored branding when it is null or empty.
     */
    private HashMap<String, Object> selectedAgent;
    /**
     * Active agents returned by loadActiveAgents; each entry is read for A_CD_AGENT and A_FULLNAME
     * and the list is handed to the picker.
     */
    private ArrayList<HashMap<String, Object>> agents;
    /**
     * Agent supplied from outside through setSelectedAgent; its cd_Agent is sent with the cell
     * request and, once the cells arrive, it is applied with pickedValue.
     */
    private HashMap<String, Object> tempAgent;
    /**
     * done reads this flag: true with a listener removes the fragment and reports loginSuccess,
     * and false with a listener reports loginCancel. onAttach resets it to false.
     */
    private boolean fireCallback; //If login is successful set this, then the callback will fire
    /**
     * 0 selects the registration form and any other value selects the login form; reloadData and
     * loginClicked both branch on it.
     */
    private int selectedAccountType; //Remember Login/Create Account choice
    private boolean mListenerEnabled;
    /**
     * Stays null when the listener is disabled or the host context doesn't implement the
     * interface; done handles the null case by only removing the fragment.
     */
    private OnFragmentInteractionListener mListener;
    //endregion

    //region Constructors
    public PAAccountLoginFragment() {
        //Required empty public constructor
    }

    /**
     * Sets no arguments, so onAttach enables the listener by default.
     */
    public static PAAccountLoginFragment newInstance() {
        PAAccountLoginFragment fragment = new PAAccountLoginFragment();
        return fragment;
    }

    /**
     * Passing false lets a host that doesn't implement OnFragmentInteractionListener use the
     * fragment without the cast warning; done then simply removes the fragment.
     */
    public static PAAccountLoginFragment newInstance(boolean mListenerEnabled) {
        PAAccountLoginFragment fragment = new PAAccountLoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_MLISTENER_ENABLED, mListenerEnabled);
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region Overridden Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_pa_account_login, container, false);

        // State is restored after inflation so that onResume finds the maps filled and can rebind
        // them without any network request.
        restoreSavedInstanceState(savedInstanceState);
        return mView;
    }

    /**
     * Large maps are kept out of the bundle: they go to InstanceStateHelper under a new key, and
     * only that key plus the int and boolean fields are written to the bundle. Null maps are not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A new key is generated on every save, so each saved state gets its own stored entries.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);
        if (loginCells != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "loginCells", loginCells);
        }
        if (registrationCells != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "registrationCells", registrationCells);
        }
        if (selectedAgent != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "selectedAgent", selectedAgent);
        }
        if (agents != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "agents", agents);
        }
        bundle.putInt("selectedAccountType", selectedAccountType);
        bundle.putBoolean("fireCallback", fireCallback);
        if (tempAgent != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "tempAgent", tempAgent);
        }
        bundle.putInt("selectedAccountType", selectedAccountType);
    }

    /**
     * onAttach runs before onCreateView, so the resets at its end are overwritten by any values
     * restored from the saved bundle.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // No arguments, as with newInstance(), means the listener is enabled.
        if (getArguments() != null) {
            mListenerEnabled = getArguments().getBoolean(ARG_MLISTENER_ENABLED);
        } else {
            mListenerEnabled = true;
        }
        if (mListenerEnabled) {
            try {
                // A failed cast is only logged, so mListener stays null and done falls back to
                // removing the fragment itself.
                mListener = (OnFragmentInteractionListener) context;
            } catch (ClassCastException e) {
                VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
            }
        }
        // A fresh attach starts on the registration form and has no pending success.
        fireCallback = false;
        selectedAccountType = 0;
    }

    @Override
    public void onResume() {
        VPLog.d(_TAG, "--- Start onResume ---");
        super.onResume();

        // Both requests are sent if any of the three collections is null or empty, and each
        // request answers asynchronously in its own callback, so the order in which they complete
        // isn't fixed. For example, after rotation with all three restored, no request is sent and
        // the restored cells are rebound.
        if (loginCells == null || loginCells.size() <= 0 || registrationCells == null || registrationCells.size() <= 0 || agents == null || agents.size() <= 0) {
            getVOWLoginCells();
            loadActiveAgents();
        } else {
            reloadData();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host context once the fragment is detached.
        mListener = null;
    }

    /**
     * Reads back the maps saved under the bundle's key, then deletes the stored entries and
     * removes the key from the bundle so the same data is not restored a second time.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                loginCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "loginCells");
                registrationCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "registrationCells");
                selectedAgent = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "selectedAgent");
                agents = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "agents");
                tempAgent = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "tempAgent");
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }

            if (savedInstanceState.containsKey("selectedAccountType")) {
                selectedAccountType = savedInstanceState.getInt("selectedAccountType");
                VPLog.d(_TAG, "selectedAccountType restored from savedInstanceState");
            }
            if (savedInstanceState.containsKey("fireCallback")) {
                fireCallback = savedInstanceState.getBoolean("fireCallback");
                VPLog.d(_TAG, "fireCallback restored from savedInstanceState");
            }
            if (savedInstanceState.containsKey("selectedAccountType")) {
                selectedAccountType = savedInstanceState.getInt("selectedAccountType");
            }
        }
    }
    //endregion

    //region Public Interfaces / Callbacks
    public interface OnFragmentInteractionListener {
        void loginCancel();
        void loginSuccess();
    }
    //endregion

    //region Methods
    private void getVOWLoginCells() {
        VPLog.d(_TAG, "--- Start getVOWLoginCells ---");

        // Without a supplied agent that has a valid cd_Agent, the query parameter is sent with no
        // value.
        String agentCd = (tempAgent != null && StringHelper.isStringValid(tempAgent.get("cd_Agent"))) ? StringHelper.strSafe(tempAgent.get("cd_Agent")) : "";
        VPPublicApiClient.getInstance().get(getActivity(), AppDefaults.getInstance().getVpAgentAPIBaseURLString() + "account/getVOWLoginCells?cd_Agent=" + agentCd, null, null, new VPCallback() {
            @Override
            public void onPostExecute(Object obj) {
                // The callback can arrive after the fragment is detached, so nothing is touched
                // unless it is still added and the call succeeded.
                HashMap<String, Object> response = (HashMap) obj;
                if (isAdded() && response != null && HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    loginCells = (HashMap) responseMap.get("LOGINCELLS");
                    registrationCells = (HashMap) responseMap.get("REGISTRATIONCELLS");

                    // pickedValue needs registrationCells in place, which is why the supplied
                    // agent is applied here, after the cells arrive. pickedValue calls reloadData
                    // itself, so the list is rebound once in either branch.
                    if (tempAgent != null && tempAgent.size() > 0) {
                        pickedValue(tempAgent);
                    } else {
                        reloadData();
                    }
                }
            }
        });
    }

    private void loadActiveAgents() {
        VPLog.d(_TAG, "--- Start loadActiveAgents ---");

        VPPublicApiClient.getInstance().get(getActivity(), AppDefaults.getInstance().getVpAgentAPIBaseURLString() + "connect/loadActiveAgents", null, null, new VPCallback() {
            @Override
            public void onPostExecute(Object obj) {
                // Ignores the response if the fragment was detached while the request was in
                // flight.
                if (isAdded()) {
                    HashMap<String, Object> response = (HashMap) obj;
                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                        agents = HashMapHelper.getArrayList(responseMap, "agents");
                        // Only when no agent was supplied, the agent code saved from earlier
                        // branding is matched against each agent's A_CD_AGENT, and every match is
                        // applied with pickedValue.
                        if (tempAgent == null || tempAgent.size() == 0) {
                            String previousReleaseAgent = AccountHelper.getInstance().readPreviousBranding(getActivity());
                            if (StringHelper.isStringValid(previousReleaseAgent)) {
                                for (HashMap<String, Object> agent : agents) {
                                    if (HashMapHelper.getString(agent, "A_CD_AGENT").equals(previousReleaseAgent)) {
                                        pickedValue(agent);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies A_CD_AGENT into cd_Agent on the caller's own map, because getVOWLoginCells and
     * pickedValue read cd_Agent. It affects the cell request only if called before
     * getVOWLoginCells runs, and agent must be non-null.
     */
    public void setSelectedAgent(HashMap<String, Object> agent) {
        VPLog.d(_TAG, "--- Start setSelectedAgent ---");
        tempAgent = agent;
        tempAgent.put("cd_Agent", tempAgent.get("A_CD_AGENT"));
    }

    /**
     * Picker callback, also called from inside this class. It records the agent and then edits the
     * cd_Agent cell in registrationCells in place, so the rebind shows the agent's name.
     */
    @Override
    public void pickedValue(HashMap<String, Object> vals) {
        VPLog.d(_TAG, "--- Start pickedValue ---");
        selectedAgent = vals;
        String cdAgent = HashMapHelper.getString(selectedAgent, "cd_Agent");
        String agentName = HashMapHelper.getString(selectedAgent, "A_FULLNAME");

        ((UniversalActivity) getActivity()).gaTrackEvent("Selected Agent", StringHelper.strSafe(agentName));

        //Let's set the expected agent cell
        ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(registrationCells, "CELLS");
        // indexOfCellKey gives -1 when no cell has that key; in that case the agent is still
        // recorded but no cell shows it.
        int idx = VPUtil.indexOfCellKey(cells, "cd_Agent");
        VPLog.d(_TAG, "cd_Agent cell found at index: " + idx);
        if (idx > -1) {
            HashMap<String, Object> cell = cells.get(idx);
            // V1 holds the agent code that is posted back and V holds the name that is shown.
            cell.put("V1", cdAgent);
            cell.put("V", agentName);
        } else {
            VPLog.w(_TAG, "idx is -1");
        }

        reloadData();
    }

    /**
     * The adapter is created on the first call and reused afterwards by swapping its list through
     * setObjects. The layout manager is set again on every call. For example, selectedAccountType
     * 1 binds loginCells' "CELLS", and 0 binds registrationCells' "CELLS".
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        RecyclerView cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
        if(mAdapter == null) {
            if (selectedAccountType == 0) { //New Account
                VPLog.d(_TAG, "Using registrationCells");
                mAdapter = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(registrationCells, "CELLS"));
            } else { //Existing Account
                VPLog.d(_TAG, "Using loginCells");
                mAdapter = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(loginCells, "CELLS"));
            }
            cellList.setAdapter(mAdapter);
        } else {
            if (selectedAccountType == 0) { //New Account
                VPLog.d(_TAG, "Using registrationCells");
                mAdapter.setObjects(HashMapHelper.getArrayList(registrationCells, "CELLS"));
            } else { //Existing Account
                VPLog.d(_TAG, "Using loginCells");
                mAdapter.setObjects(HashMapHelper.getArrayList(loginCells, "CELLS"));
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Posts the registration form. On success with no server message it stores the new account's
     * credentials and finishes through done with fireCallback set.
     */
    private void createNewAccount() {
        VPLog.d(_TAG, "--- Start createNewAccount ---");

        // grabPostBackArgumentsFromSections takes a list of sections, so the single form map is
        // wrapped in a one-element list to collect the entered values.
        ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();
        tmpList.add(registrationCells);
        HashMap<String, Object> postBack = VPUtil.grabPostBackArgumentsFromSections(tmpList, null);

        //Check for required fields
        boolean pass = true;
        // Each key in "R" must have a valid posted value. Checking stops at the first missing one
        // and flashes "<label> is required". HashMap key order decides which missing field is
        // reported first.
        HashMap<String, Object> requiredCells = HashMapHelper.getHashMap(registrationCells, "R");
        if(requiredCells != null && requiredCells.size() > 0) {
            Set<String> keys = requiredCells.keySet();
            Iterator<String> iterator = keys.iterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                String postBackValue = HashMapHelper.getString(postBack, key);
                if(!StringHelper.isStringValid(postBackValue)) {
                    //This is a problem and we need to set pass to false
                    ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(requiredCells, key) + " is required");
                    pass = false;
                    break;
                }
            }
        }
        VPLog.d(_TAG, "pass: " + pass);
        //Add any additional arguments, which is a whole bunch of hard code
        if(selectedAgent != null && selectedAgent.size() > 0) {
            postBack.put("cd_Agent", HashMapHelper.getString(selectedAgent, "cd_Agent"));
        } else {
            postBack.put("cd_Agent", AccountHelper.checkForPreviousBranding(getActivity()));
        }

        if(pass) {
            VPPublicApiClient.getInstance().post(getActivity(), "account/createNewAccount", postBack, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object obj) {
                    HashMap response = (HashMap) obj;
                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        JSONObject responseJson = (JSONObject) response.get("RESPONSE_JSON");
                        final HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(responseJson);
                        final String message = HashMapHelper.getString(responseMap, "message");
                        // A server message means no account session was set up here. If the
                        // message contains "Please login", the form switches to login once the
                        // message completes, by passing VI "1" to toggleAccountType.
                        if(StringHelper.isStringValid(message)) {
                            ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), message, new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object obj) {
                                        //This message indicates to the user to switch to logging in with their new account info
                                        if(message.indexOf("Please login") != -1) {
                                            HashMap<String, Object> map = new HashMap<>();
                                            map.put("VI", "1");
                                            toggleAccountType(map);
                                        }
                                    }
                                }
                            );
                        } else {
                            ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "An account has been created for " + HashMapHelper.getString(postBack, "CC_FIRSTNAME") + " " + HashMapHelper.getString(postBack, "CC_LASTNAME"), new VPCallback() {
                                        @Override
                                        public void onPostExecute(Object obj) {
                                            // Runs when the confirmation message completes. It
                                            // stores the ids, applies branding, saves credentials
                                            // and posts any notification token before setting
                                            // fireCallback, so done reports success.
                                            String cdContact = HashMapHelper.getString(responseMap, "cd_Contact");
                                            String hashedPass = HashMapHelper.getString(responseMap, "hashedPass");
                                            String email = HashMapHelper.getString(responseMap, "email");
                                            String cdAgent = HashMapHelper.getString(responseMap, "cd_Agent");
                                            String agentPhoto = HashMapHelper.getString(responseMap, "agentPhoto");
                                            DataManager.getInstance().setClientId(cdContact);

                                            if (AppDefaults.getInstance().usesAppsFlyerTracking()) {
                                                AppsFlyerLib.getInstance().setCustomerUserId(DataManager.getInstance().getClientId());
                                                AppsFlyerLib.getInstance().trackEvent(getContext(), "registration", new HashMap<String, Object>());
                                            }

                                            // Branding is applied only when the returned agent
                                            // code parses to a positive integer.
                                            if(StringHelper.intValue(cdAgent) > 0) {
                                                //IF successful Apply the branding provided
                                                AgentBranding.getInstance().applyBranding(cdAgent, agentPhoto);
                                            }

                                            //Save Credentials
                                            HashMap<String, String> creds = new HashMap<>();
                                            creds.put("email", email);
                                            creds.put("hashedPass", hashedPass);
                                            creds.put("cd_Contact", cdContact);
                                            creds.put("cd_Agent", cdAgent);
                                            creds.put("agentPhoto", agentPhoto);
                                            KeystoreUserPass.getInstance().save(getActivity(), creds);
                                            // The token is posted only if one has already been
                                            // stored on the device.
                                            if (AccountHelper.getInstance().fetchNotificationToken(getActivity()).length() > 0) {
                                                AccountHelper.getInstance().postNotificationToken(getActivity());
                                            }

                                            fireCallback = true;
                                            AccountHelper.getInstance().upgradeFavoritesAndSearches(getActivity(), mView.findViewById(R.id.fragment_progress_bar));
                                            AccountHelper.getInstance().checkForPreviousBranding(getActivity());
                                            done(null);
                                        }
                                    }
                            );
                        }
                    } else {
                        // An unsuccessful call shows the response code in an alert, and the form
                        // stays as it was.
                        DialogHelper.showAlert(getActivity(), "Unexpected Error - " + HashMapHelper.getInt(response, "RESPONSE_CODE"), null);
                    }
                }
            });
        }
    }

    /**
     * Posts the login form the same way as registration, but it adds cd_Agent only after the
     * required-field check passes.
     */
    private void loginExistingAccount() {
        VPLog.d(_TAG, "--- Start loginExistingAccount ---");

        ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();
        tmpList.add(loginCells);
        HashMap<String, Object> postBack = VPUtil.grabPostBackArgumentsFromSections(tmpList, null);

        //Check for required fields
        boolean pass = true;
        // Same required-field rule as registration: the first key in "R" with an invalid posted
        // value stops the submission and its label is flashed.
        HashMap<String, Object> requiredCells = HashMapHelper.getHashMap(loginCells, "R");
        if(requiredCells != null && requiredCells.size() > 0) {
            Set<String> keys = requiredCells.keySet();
            Iterator<String> iterator = keys.iterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                VPLog.d(_TAG, key + " is required");
                String postBackValue = HashMapHelper.getString(postBack, key);
                VPLog.d(_TAG, key + "=" + postBackValue);
                if(!StringHelper.isStringValid(postBackValue)) {
                    //This is a problem and we need to set pass to false
                    ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(requiredCells, key) + " is required");
                    pass = false;
                    break;
                }
            }
        }

        if(pass) { //All good to make the api call
            if(selectedAgent != null && selectedAgent.size() > 0) {
                postBack.put("cd_Agent", HashMapHelper.getString(selectedAgent, "cd_Agent"));
            } else {
                postBack.put("cd_Agent", AccountHelper.getInstance().checkForPreviousBranding(getActivity()));
            }

            VPPublicApiClient.getInstance().post(getActivity(), "account/authenticateExistingAccount", postBack, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object obj) {
                    HashMap response = (HashMap) obj;
                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        JSONObject responseJson = (JSONObject) response.get("RESPONSE_JSON");
                        final HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(responseJson);
                        final String message = HashMapHelper.getString(responseMap, "message");
                        // A server message, such as a failed sign-in, is shown only; the fragment
                        // stays open and no credentials are stored.
                        if(StringHelper.isStringValid(message)) {
                            ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), message);
                        } else {
                            ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(responseMap, "CC_FIRSTNAME") + " " + HashMapHelper.getString(responseMap, "CC_LASTNAME") + " is logged in.", new VPCallback() {
                                        @Override
                                        public void onPostExecute(Object obj) {
                                            String cdContact = HashMapHelper.getString(responseMap, "cd_Contact");
                                            String hashedPass = HashMapHelper.getString(responseMap, "hashedPass");
                                            String email = HashMapHelper.getString(responseMap, "email");
                                            String cdAgent = HashMapHelper.getString(responseMap, "cd_Agent");
                                            String agentPhoto = HashMapHelper.getString(responseMap, "agentPhoto");
                                            DataManager.getInstance().setClientId(cdContact);

                                            if (AppDefaults.getInstance().usesAppsFlyerTracking()) {
                                                AppsFlyerLib.getInstance().setCustomerUserId(DataManager.getInstance().getClientId());
                                                AppsFlyerLib.getInstance().trackEvent(getContext(), "login", new HashMap<String, Object>());
                                            }

                                            // Branding needs a valid agent string that parses
                                            // above zero. On login the toolbar is reloaded so the
                                            // new branding appears at once.
                                            if(StringHelper.intValue(cdAgent) > 0 && StringHelper.isStringValid(cdAgent)) {
                                                //IF successful Apply the branding provided
                                                AgentBranding.getInstance().applyBranding(cdAgent, agentPhoto);
                                                ((UniversalActivity) getActivity()).reloadToolbarItems();
                                            }

                                            //Save Credentials
                                            HashMap<String, String> creds = new HashMap<>();
                                            creds.put("email", email);
                                            creds.put("hashedPass", hashedPass);
                                            creds.put("cd_Contact", cdContact);
                                            creds.put("cd_Agent", cdAgent);
                                            creds.put("agentPhoto", agentPhoto);
                                            KeystoreUserPass.getInstance().save(getActivity(), creds);
                                            if (AccountHelper.getInstance().fetchNotificationToken(getActivity()).length() > 0) {
                                                AccountHelper.getInstance().postNotificationToken(getActivity());
                                            }

                                            // Set before done so done removes the fragment and
                                            // calls loginSuccess.
                                            fireCallback = true;
                                            AccountHelper.getInstance().upgradeFavoritesAndSearches(getActivity(), mView.findViewById(R.id.fragment_progress_bar));
                                            AccountHelper.getInstance().checkForPreviousBranding(getActivity());
                                            done(null);
                                        }
                                    }
                            );
                        }
                    }
                }
            });
        }
    }
    //endregion

    //region Click Events
    public void toggleAccountType(HashMap<String, Object> values) {
        // VI from the values map becomes the form selector. For example, createNewAccount passes
        // "1" to show the login form, and 0 shows registration.
        VPLog.d(_TAG, "--- Start toggleAccountType ---");
        selectedAccountType = HashMapHelper.getInt(values, "VI");
        VPLog.d(_TAG, "selectedAccountType: " + selectedAccountType);

        ((UniversalActivity) getActivity()).gaTrackEvent("Toggle Account Type", selectedAccountType == 0 ? "New" : "Existing");

        reloadData();
    }

    /**
     * The toolbar is restored in every case before the outcome is decided.
     */
    public void done(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start done ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Done Button Tap", "Done Button");

        //Reset Toolbar
        ((UniversalActivity) getActivity()).setToolbarItems(((UniversalActivity) getActivity()).getToolbarItems());

        // On success the fragment removes itself with a slide-down animation and then reports
        // loginSuccess.
        if (mListener != null && fireCallback) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(0, R.anim.slide_down_to_bottom)
                    .remove(this)
                    .commit();

            mListener.loginSuccess();
        } else if(mListener != null) {
            // A cancel is only reported to the listener; the fragment itself is not removed here.
            mListener.loginCancel();
        } else {
            VPLog.w(_TAG, "mListener is null");
            // With no listener to tell, the fragment removes itself whether or not login
            // succeeded.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(0, R.anim.slide_down_to_bottom)
                    .remove(this)
                    .commit();
        }
    }

    /**
     * Does nothing until the agent list has loaded. Before opening the picker, it clears the
     * current agent and blanks the cd_Agent cell, so a picker closed without a choice leaves no
     * agent set.
     */
    public void pickAgent(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start pickAgent ---");

        KeyboardHelper.hide(getActivity());
        if(agents != null && agents.size() > 0) {
            selectedAgent = null;
            ArrayList<HashMap<String, Object>> registrationCellsList = HashMapHelper.getArrayList(registrationCells, "CELLS");
            int idx = VPUtil.indexOfCellKey(registrationCellsList, "cd_Agent");
            HashMap<String, Object> cell = registrationCellsList.get(idx);
            cell.put("V1", "");
            cell.put("V", "");

            // The picker is added on top in the main container and put on the back stack; its
            // choice comes back through pickedValue.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up_from_bottom, R.anim.do_nothing)
                    .add(R.id.fragment_paaccount_login_main_container, VPTablePickerFragment.newInstance(agents, "A_FULLNAME"), VPTablePickerFragment.class.getName())
                    .addToBackStack(null)
                    .commit();
        }
    }

    public void loginClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start loginClicked ---");
        // The keyboard is hidden first so the flashed messages aren't covered.
        KeyboardHelper.hide(getActivity());
        if(selectedAccountType == 0) {
            ((UniversalActivity) getActivity()).gaTrackEvent("Sign In Button Tap", "New");

            createNewAccount();
        } else {
            ((UniversalActivity) getActivity()).gaTrackEvent("Sign In Button Tap", "Existing");

            loginExistingAccount();
        }
    }

    /**
     * Asks the server to resend the password to the email typed in the login form's CE_EMAIL cell.
     */
    public void passwordReminderClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start passwordReminderClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Send Password Tap", "Send Password");

        ArrayList<HashMap<String, Object>> tmpList = new ArrayList<>();
        tmpList.add(loginCells);
        HashMap<String, Object> postBack = VPUtil.grabPostBackArgumentsFromSections(tmpList, null);

        String email = HashMapHelper.getString(postBack, "CE_EMAIL");

        // An empty or invalid email stops the request and shows a prompt instead.
        if(!StringHelper.isStringValid(email)) {
            //Need to enter an email to use this function
            ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "You must enter your email to receive your password.");
        } else {
            // The email is URL-encoded because it is placed in the query string. The server's
            // "msg" text is flashed on success, and the response code is shown otherwise.
            VPPublicApiClient.getInstance().get(getActivity(), "account/resendPassword?CE_EMAIL=" + URLHelper.encode(email), mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object obj) {
                    HashMap response = (HashMap) obj;
                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        JSONObject responseJson = (JSONObject) response.get("RESPONSE_JSON");
                        final HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(responseJson);
                        ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(responseMap, "msg"));
                    } else {
                        ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Unexpected Error - " + HashMapHelper.getString(response, "RESPONSE_CODE"));
                    }
                }
            });
        }
    }

    /**
     * Opens the URL from the values' TU entry in a browser chooser. Any exception, for example
     * when no app can handle the intent, is only logged.
     */
    public void launchResetPassword(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start launchResetPassword ---");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(HashMapHelper.getString(values, "TU")));
            startActivity(Intent.createChooser(intent, "Choose Browser..."));
        } catch (Exception e) {
            VPLog.e(_TAG, "Could not launch reset password url " + HashMapHelper.getString(values, "TU") + ": " + e.toString());
        }
    }
    //endregion
}
