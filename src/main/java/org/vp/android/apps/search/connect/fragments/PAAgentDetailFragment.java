/*
 * Shows one real-estate agent's profile as a list of server-supplied cells, either for the user's
 * preferred agent (no agent code given) or for a named agent. onCreateView either restores earlier
 * state or starts the matching fetch, and every fetch callback stores the server's AGENT map in
 * agentCells and rebuilds the list through reloadData. The public handlers that take a values map
 * read the agent's fields from the DATA entry of agentCells, so they assume a fetch or restore has
 * already filled it. The hosting activity is reached in two ways: through
 * OnFragmentInteractionListener, always null-checked, and by casting to UniversalActivity for
 * tracking, messages and navigation.
 */
package org.vp.android.apps.search.connect.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.accounts.fragments.PAListingsFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPGenericTableViewFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AgentBranding;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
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
import org.vp.android.apps.search.connect.adapters.AgentDetailAdapter;

/**
 * Holds the loaded agent map, the view references and two mode flags. The mode flags are cd_Agent,
 * which picks the preferred or non-preferred endpoint, and isModalFragment, which controls the
 * onResume notification.
 */
public class PAAgentDetailFragment extends Fragment {
    private static final String _TAG = PAAgentDetailFragment.class.getName();

    /**
     * Argument keys read back in onCreate. The one-argument factory never sets ARG_CD_AGENT, so
     * cd_Agent stays null there and the fragment runs in preferred-agent mode.
     */
    private static final String ARG_CD_AGENT = "ARG_CD_AGENT";
    private static final String ARG_IS_MODAL_FRAGMENT = "ARG_IS_MODAL_FRAGMENT";

    /**
     * Null means preferred-agent mode: the nav bar is hidden and fetchPreferredAgentDetail is
     * used. Otherwise it is the agent code sent to fetchNonPreferredAgentDetail.
     */
    private String cd_Agent;

    /**
     * The server's AGENT map. Its CELLS list feeds the adapter, its DATA map holds agent fields
     * such as A_CD_AGENT, A_FULLNAME and A_PRIMARYPHONE, and its R map links required post-back
     * keys to labels.
     */
    private HashMap<String, Object> agentCells;
    private HashMap<String, Object> selectedAgent;
    /**
     * Filled by loadActiveAgents and carried across recreation through InstanceStateHelper
     * alongside agentCells.
     */
    private ArrayList<HashMap<String, Object>> agents;

    /**
     * When false, onResume tells the listener that a modal fragment was removed.
     */
    private boolean isModalFragment;
    /**
     * Set true right after the first fetch requests are sent, so a later onCreateView on the same
     * instance rebuilds from agentCells instead of fetching again.
     */
    private boolean cellsLoaded;

    /**
     * Parsed from the app default DEFAULT_ICON_TINT on every onCreateView. Used as the background
     * of both the nav bar and the create-account button.
     */
    private int AD_DEFAULT_ICON_TINT;

    /**
     * Null when the host does not implement the interface or after onDetach; every call through it
     * is guarded.
     */
    private OnFragmentInteractionListener mListener;

    private RecyclerView cellList;

    /**
     * Kept across onCreateView calls so the layout is inflated only once per instance. The cell
     * list may therefore already hold an adapter when reloadData runs again.
     */
    private View mView;
    private View navBar;

    private ImageView heartIcon;
    private ImageView fullScreenAgentPhoto;

    private TextView header;
    private TextView createAccountButton;

    private View contentContainer;
    private View fullScreenAgentPhotoContainer;

    /**
     * Factory for preferred-agent mode: only the modal flag is stored.
     */
    public static PAAgentDetailFragment newInstance(boolean isModalFragment) {
        PAAgentDetailFragment fragment = new PAAgentDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_MODAL_FRAGMENT, isModalFragment);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory for showing a given agent; cd_Agent may be passed as null, which gives the same mode
     * as the other factory.
     */
    public static PAAgentDetailFragment newInstance(String cd_Agent, boolean isModalFragment) {
        PAAgentDetailFragment fragment = new PAAgentDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CD_AGENT, cd_Agent);
        args.putBoolean(ARG_IS_MODAL_FRAGMENT, isModalFragment);
        fragment.setArguments(args);
        return fragment;
    }

    public PAAgentDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cd_Agent = getArguments().getString(ARG_CD_AGENT);
            isModalFragment = getArguments().getBoolean(ARG_IS_MODAL_FRAGMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");
        // Inflate the layout for this fragment
        if (mView == null) {
            VPLog.d(_TAG, "mView is null");
            mView = inflater.inflate(R.layout.fragment_pa_agent_detail, container, false);
        }

        // The large maps are not in the bundle itself, only a key to where onSaveInstanceState
        // stored them. After reading, the stored copies are deleted and the key removed so the
        // same data is not restored twice.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            agentCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "agentCells");
            agents = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "agents");
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // Runs before cd_Agent is read from the bundle, so it tests the value from the arguments:
        // a recreated preferred-agent fragment tells the host its view is being created again.
        if (savedInstanceState != null && cd_Agent == null && mListener != null) {
            VPLog.d(_TAG, "cd_Agent is null and mListiner != null");
            mListener.paAgentDetailFragmentViewCreated();
        }

        // Overrides the argument value with the saved one; both come from the same fragment, so in
        // practice they match.
        if (savedInstanceState != null && savedInstanceState.containsKey("cd_Agent")) {
            VPLog.d(_TAG, "cd_Agent recovered from savedIntanceState");
            cd_Agent = savedInstanceState.getString("cd_Agent");
        }

        // The saved flag is true only when cells were present at save time, as enforced in
        // onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("cellsLoaded")) {
            VPLog.d(_TAG, "cellsLoaded recovered from savedIntanceState");
            cellsLoaded = savedInstanceState.getBoolean("cellsLoaded");
        }

        AD_DEFAULT_ICON_TINT = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        createAccountButton = (TextView) mView.findViewById(R.id.createAccountButton);
        navBar = mView.findViewById(R.id.header_container);
        ImageView closeButton = (ImageView) mView.findViewById(R.id.close_button);
        heartIcon = (ImageView) navBar.findViewById(R.id.heartIcon);
        header = (TextView) navBar.findViewById(R.id.header);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        contentContainer = mView.findViewById(R.id.contentContainer);
        fullScreenAgentPhotoContainer = mView.findViewById(R.id.fullScreenAgentPhotoContainer);
        fullScreenAgentPhoto = (ImageView) mView.findViewById(R.id.fullScreenAgentPhoto);

        // The header text came from a fetch response, and a restored fragment does not fetch
        // again, so the text is carried in the bundle instead.
        if (savedInstanceState != null && savedInstanceState.containsKey("headerText")) {
            header.setText(savedInstanceState.getCharSequence("headerText", ""));
        }

        createAccountButton.setBackgroundColor(AD_DEFAULT_ICON_TINT);
        // The create-account button and the heart icon share heartClicked, which sends a user with
        // no client id to the login screen.
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                heartClicked();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }
        });

        // A fetch starts only when nothing was loaded before and no cells were restored.
        // cellsLoaded is set as soon as the requests are sent, not when they return. If the
        // fragment is saved while a request is still pending, cellsLoaded is saved as false, so
        // the restored fragment fetches again.
        if (!cellsLoaded && (agentCells == null || agentCells.size() == 0)) {
            // Preferred mode has no nav bar, so it is hidden before the single fetch.
            if (cd_Agent == null) {
                navBar.setVisibility(View.GONE);
                fetchPreferredAgentDetail();
            } else {
                // Non-preferred mode sends two independent GETs that share the same progress bar
                // view; the agent list and the agent detail may arrive in either order.
                loadActiveAgents();
                fetchNonPreferredAgentDetail();
            }


            cellsLoaded = true;
        } else {
            if (cd_Agent == null) {
                navBar.setVisibility(View.GONE);
            }

            // Restored or retained cells are shown without a network call; in preferred mode the
            // nav bar is hidden again because the view may have been re-inflated.
            reloadData();
        }

        navBar.setBackgroundColor(AD_DEFAULT_ICON_TINT);

        // A stored client id hides the create-account button; fetchPreferredAgentDetail can also
        // hide it later when the agent has a positive A_CD_AGENT.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            createAccountButton.setVisibility(View.GONE);
        }

        heartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                heartClicked();
            }
        });

        // Once a preferred agent is stored the heart is hidden; heartClicked also refuses
        // reassignment if it is reached another way.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {
            heartIcon.setVisibility(View.GONE);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mListener != null && !isModalFragment) {
            mListener.modalFragmentRemoved();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");
        super.onSaveInstanceState(bundle);

        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        if (agentCells != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "agentCells", agentCells);
        }

        if (cd_Agent != null) {
            bundle.putString("cd_Agent", cd_Agent);
        }

        if (agents != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "agents", agents);
        }

        // For example, if the fetch is still in flight, agentCells is null, so false is saved and
        // the restored fragment fetches again.
        bundle.putBoolean("cellsLoaded", cellsLoaded && agentCells != null && agentCells.size() > 0);
        if (header != null) {
            bundle.putCharSequence("headerText", header.getText());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    /**
     * Closing goes through the activity's back handling, so it pops this fragment if it is on the
     * back stack.
     */
    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        getActivity().onBackPressed();
    }

    /**
     * On failure agents keeps its earlier value, which may be null; nothing on screen depends on
     * this result.
     */
    private void loadActiveAgents() {
        VPLog.d(_TAG, "--- Start loadActiveAgents ---");
        VPPublicApiClient.getInstance().get(getActivity(), "connect/loadActiveAgents", mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                HashMap<String, Object> response = (HashMap<String, Object>) o;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    agents = HashMapHelper.getArrayList(responseMap, "agents");
                }
            }
        });
    }

    /**
     * The client id and preferred agent are passed through strSafe, while cd_Agent is inserted as
     * it is. On success the cells are replaced, the list is rebuilt, and then the header is set
     * from DATA's A_FULLNAME; on failure the screen is left unchanged.
     */
    private void fetchNonPreferredAgentDetail() {
        VPLog.d(_TAG, "--- Start fetchNonPreferredAgentDetail ---");
        VPPublicApiClient.getInstance().get(getActivity(), "connect/fetchNonPreferredAgentDetail?cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()) + "&cd_Agent=" + cd_Agent + "&pref_cd_Agent=" + StringHelper.strSafe(DataManager.getInstance().getClientAgent()), mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                HashMap<String, Object> response = (HashMap<String, Object>) o;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    agentCells = HashMapHelper.getHashMap(responseMap, "AGENT");
                    reloadData();

                    HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");
                    header.setText(HashMapHelper.getString(DATA, "A_FULLNAME"));
                }
            }
        });
    }

    /**
     * Both query values come from DataManager, so this works even when cd_Agent is null. It never
     * sets the header, because the nav bar is hidden in this mode.
     */
    private void fetchPreferredAgentDetail() {
        VPLog.d(_TAG, "--- Start fetchPreferredAgentDetail ---");
        VPPublicApiClient.getInstance().get(getActivity(), "connect/fetchPreferredAgentDetail?cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()) + "&cd_Agent=" + StringHelper.strSafe(DataManager.getInstance().getClientAgent()), mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                HashMap<String, Object> response = (HashMap<String, Object>) o;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    agentCells = HashMapHelper.getHashMap(responseMap, "AGENT");
                    HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");
                    // A positive A_CD_AGENT in the reply hides the create-account button, on top
                    // of the client-id check in onCreateView.
                    if (HashMapHelper.getInt(DATA, "A_CD_AGENT") > 0) {
                        createAccountButton.setVisibility(View.GONE);
                    }

                    reloadData();
                }
            }
        });
    }

    /**
     * Sets a new LinearLayoutManager on every call. The first call creates an AgentDetailAdapter
     * from agentCells' CELLS and DATA and passes this fragment to it. Later calls replace only the
     * cell list and signal a full data change.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
        if (mAdapter == null) {
            mAdapter = new AgentDetailAdapter(getActivity(),
                    this,
                    HashMapHelper.getArrayList(agentCells, "CELLS"),
                    HashMapHelper.getHashMap(agentCells, "DATA"));
            cellList.setAdapter(mAdapter);
        } else {
            mAdapter.setObjects(HashMapHelper.getArrayList(agentCells, "CELLS"));
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the dialer with the number filled in; ACTION_DIAL does not place the call itself.
     */
    private void phoneClicked() {
        VPLog.d(_TAG, "--- Start phoneClicked ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Phone Number Tap", "Phone Number - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        // Keeps only digits and the characters listed in the class, so for example "555 123 4567
        // x" becomes "5551234567".
        String cleanPhone = HashMapHelper.getString(DATA, "A_PRIMARYPHONE").replaceAll("[^0-9-+()]", "");
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + cleanPhone));
        // startActivity throws when no app handles the intent; the user then sees a branded
        // message instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            VPLog.d(_TAG, "Could not call: " + e.toString());
            ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Device cannot make calls.");
        }
    }

    /**
     * Same number cleanup as phoneClicked, but sent as an sms URI to open a messaging app.
     */
    private void txtClicked() {
        VPLog.d(_TAG, "--- Start txtClicked ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Txt Icon Tap", "Txt Icon - " + HashMapHelper.getString(DATA, "A_PRIMARYPHONE"));

        String cleanPhone = HashMapHelper.getString(DATA, "A_PRIMARYPHONE").replaceAll("[^0-9-+()]", "");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.fromParts("sms", cleanPhone, null));
        try {
            startActivity(intent);
        } catch (Exception e) {
            VPLog.d(_TAG, "Could not txt: " + e.toString());
            ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Text messaging is not available.");
        }
    }

    /**
     * The values argument is ignored; the host receives the agent's DATA map to build the contact.
     */
    public void addToMyContacts(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start addToMyContacts ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Add To Contacts Tap", "Add To Contacts - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        if (mListener != null) {
            mListener.addToMyContacts(DATA);
        } else {
            VPLog.w(_TAG, "mListener is null");
        }
    }

    /**
     * Offers Call at index 0 and Text Message at index 1; Cancel or any other index does nothing.
     */
    public void callOrText(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start callOrText ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        final CharSequence[] items = {"Call", "Text Message"};

        DialogHelper.showAlert(getActivity(), items, "Contact " + HashMapHelper.getString(DATA, "A_FULLNAME"), null, null, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        phoneClicked();
                        break;

                    case 1:
                        txtClicked();
                        break;
                }
            }
        }, null);
    }

    /**
     * Opens an email chooser addressed to A_EMAIL with a subject built from the app name.
     */
    public void emailProc(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start emailProc ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Email Tap", "Email - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", HashMapHelper.getString(DATA, "A_EMAIL"), null));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Inquiry");
        startActivity(Intent.createChooser(intent, "Send via..."));
    }

    /**
     * Builds the web-lead post from the agent cells, treated as a single section. It checks
     * required fields against the R map, then posts to the logged-in endpoint. On success it
     * either shows the server message or thanks the user and fetches the agent detail again.
     */
    public void sendLoggedInWL(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start sendLoggedInWL ---");
        KeyboardHelper.hide(getActivity());
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Send Button Tap", "Send Button - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        ArrayList<HashMap<String, Object>> tmpArr = new ArrayList<>();
        tmpArr.add(agentCells);

        HashMap<String, Object> postBack = VPUtil.grabPostBackArgumentsFromSections(tmpArr, null);
        boolean pass = true;

        HashMap<String, Object> r = HashMapHelper.getHashMap(agentCells, "R");
        // Only the first missing required field is reported, as "<label> is required", and the
        // loop stops. Any empty key blocks the post.
        if (r.size() > 0) {
            for (String key : r.keySet()) {
                String postBackValue = HashMapHelper.getString(postBack, key);
                if (!StringHelper.isStringValid(postBackValue)) {
                    ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(r, key) + " is required");
                    pass = false;
                    break;
                }
            }
        }

        // The shown agent's code is always added, even when validation failed, but nothing is sent
        // unless pass stays true.
        postBack.put("cd_Agent", HashMapHelper.getString(DATA, "A_CD_AGENT"));

        if (pass) {
            // WL_ACTION is "0" when the user already has a preferred agent and "1" otherwise.
            if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {
                postBack.put("WL_ACTION", "0");
            } else {
                postBack.put("WL_ACTION", "1");
            }
            postBack.put("cd_Contact", DataManager.getInstance().getClientId());

            VPLog.d(_TAG, "postBack: " + postBack);

            VPPublicApiClient.getInstance().post(getActivity(), "connect/loggedInWebLead", postBack, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object o) {
                    // The reply may arrive after the fragment is gone, so the whole callback is
                    // skipped unless it is still attached.
                    if (isAdded()) {
                        HashMap<String, Object> response = (HashMap<String, Object>) o;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            String msg = HashMapHelper.getString(responseMap, "message");
                            if (StringHelper.isStringValid(msg)) {
                                DialogHelper.showAlert(getActivity(), msg, null);
                            } else {
                                DialogHelper.showAlert(getActivity(), "Thank you, we will be in contact soon.", null);

                                // After a lead without a server message, the detail is refetched
                                // from the endpoint that matches the mode so the cells reflect the
                                // new state.
                                if (StringHelper.isStringValid(cd_Agent)) {
                                    fetchNonPreferredAgentDetail();
                                } else {
                                    fetchPreferredAgentDetail();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Pushes the agent's listings screen into fragment_container with slide animations and a named
     * back stack entry, then tells the host a modal screen was added.
     */
    public void myListings(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start myListings ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Active Listings Tap", "Active Listings - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        Fragment f = PAListingsFragment.newInstance(3, HashMapHelper.getString(DATA, "A_CD_AGENT"));
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, PAListingsFragment.class.getName())
                .addToBackStack(PAListingsFragment.class.getName())
                .commit();

        if (mListener != null) {
            mListener.modalFragmentAdded();
        }
    }

    /**
     * Same navigation as myListings, but passes "true" as the extra listings argument.
     */
    public void mySoldListings(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start mySoldListings ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Sold Listings Tap", "Sold Listings - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        Fragment f = PAListingsFragment.newInstance(3, HashMapHelper.getString(DATA, "A_CD_AGENT"), "true");
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, PAListingsFragment.class.getName())
                .addToBackStack(PAListingsFragment.class.getName())
                .commit();

        if (mListener != null) {
            mListener.modalFragmentAdded();
        }
    }

    /**
     * Opens a generic table screen that loads its cells from the About Me endpoint with this
     * agent's code. Unlike the listings screens, its back stack entry has no name.
     */
    public void myAboutMe(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start myAboutMe ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("About Me Tap", "About Me - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("cd_Agent", HashMapHelper.getString(DATA, "A_CD_AGENT"));

        Fragment f = VPGenericTableViewFragment.newInstance("connect/fetchAgentAboutMeCells", parameters, "About Me");
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, VPGenericTableViewFragment.class.getName())
                .addToBackStack(null)
                .commit();

        if (mListener != null) {
            mListener.modalFragmentAdded();
        }
    }

    /**
     * Same pattern as myAboutMe, using the testimonials endpoint and title.
     */
    public void myTestimonials(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start myTestimonials ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Testimonials Tap", "Testimonials - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("cd_Agent", HashMapHelper.getString(DATA, "A_CD_AGENT"));
        Fragment f = VPGenericTableViewFragment.newInstance("connect/fetchAgentTestimonialsCells", parameters, "Testimonials");
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, VPGenericTableViewFragment.class.getName())
                .addToBackStack(null)
                .commit();

        if (mListener != null) {
            mListener.modalFragmentAdded();
        }
    }

    /**
     * Opens A_WWWSITE in a browser chooser; a failure to launch is only logged.
     */
    public void visitWebsite(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start myAboutMe ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Visit Website Tap", "Visit Website - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        String website = HashMapHelper.getString(DATA, "A_WWWSITE");
        if (!website.startsWith("http://") && !website.startsWith("https://")) {
            website = "http://" + website;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(website));
            startActivity(Intent.createChooser(intent, "Choose Browser..."));
        } catch (Exception e) {
            VPLog.e(_TAG, "Could not launch A_WWWSITE: " + e.toString());
        }
    }

    /**
     * Same scheme check and chooser as visitWebsite, applied to A_FACEBOOKURL.
     */
    public void facebookClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start facebookClicked ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Facebook Icon Tap", "Facebook Icon - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        String website = HashMapHelper.getString(DATA, "A_FACEBOOKURL");
        if (!website.startsWith("http://") && !website.startsWith("https://")) {
            website = "http://" + website;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(website));
            startActivity(Intent.createChooser(intent, "Choose Browser..."));
        } catch (Exception e) {
            VPLog.e(_TAG, "Could not launch A_FACEBOOKURL: " + e.toString());
        }
    }

    /**
     * Same scheme check and chooser as visitWebsite, applied to A_LINKEDINURL.
     */
    public void linkedinClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start linkedinClicked ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("LinkedIn Icon Tap", "LinkedIn Icon - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        String website = HashMapHelper.getString(DATA, "A_LINKEDINURL");
        if (!website.startsWith("http://") && !website.startsWith("https://")) {
            website = "http://" + website;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(website));
            startActivity(Intent.createChooser(intent, "Choose Browser..."));
        } catch (Exception e) {
            VPLog.e(_TAG, "Could not launch A_LINKEDINURL: " + e.toString());
        }
    }

    /**
     * Same scheme check and chooser as visitWebsite, applied to A_PINTERESTURL.
     */
    public void pinterestClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start pinterestClicked ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Pinterest Icon Tap", "Pinterest Icon - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        String website = HashMapHelper.getString(DATA, "A_PINTERESTURL");
        if (!website.startsWith("http://") && !website.startsWith("https://")) {
            website = "http://" + website;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(website));
            startActivity(Intent.createChooser(intent, "Choose Browser..."));
        } catch (Exception e) {
            VPLog.e(_TAG, "Could not launch A_PINTERESTURL: " + e.toString());
        }
    }

    /**
     * Same scheme check and chooser as visitWebsite, applied to A_TWITTERURL.
     */
    public void twitterClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start twitterClicked ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Twitter Icon Tap", "Twitter Icon - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        String website = HashMapHelper.getString(DATA, "A_TWITTERURL");
        if (!website.startsWith("http://") && !website.startsWith("https://")) {
            website = "http://" + website;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(website));
            startActivity(Intent.createChooser(intent, "Choose Browser..."));
        } catch (Exception e) {
            VPLog.e(_TAG, "Could not launch A_TWITTERURL: " + e.toString());
        }
    }

    /**
     * Has three outcomes. If a preferred agent is already stored it only alerts. With no client id
     * it opens the login screen carrying this agent. Otherwise it asks the server to make this
     * agent the preferred one.
     */
    public void heartClicked() {
        VPLog.d(_TAG, "--- Start heartClicked ---");

        if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {
            DialogHelper.showAlert(getActivity(), "You cannot reassign a previously assigned preferred agent.", null);
        } else {
            HashMap<String, Object> agent = HashMapHelper.getHashMap(agentCells, "DATA");
            if (!StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
                // The login fragment gets the agent's DATA map and replaces the whole activity
                // container, sliding up from the bottom, rather than only fragment_container.
                PAAccountLoginFragment f = PAAccountLoginFragment.newInstance();
                f.setSelectedAgent(agent);
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom)
                        .replace(R.id.activity_main_container, f, PAAccountLoginFragment.class.getName())
                        .addToBackStack(null)
                        .commit();
            } else {
                // Select this agent as the preferred agent
                ((UniversalActivity) getActivity()).gaTrackEvent("Heart Icon Tap", "Heart Icon Tap - " + HashMapHelper.getString(agent, "A_CD_AGENT"));
                // Any earlier selectPreferredAgent GET still pending is cancelled first, so
                // repeated taps leave only one request in flight.
                VPPublicApiClient.getInstance().cancelAllHttpOperations("GET", "contact/selectPreferredAgent");
                VPPublicApiClient.getInstance().get(getActivity(), "contact/selectPreferredAgent?cd_Agent=" + HashMapHelper.getString(agent, "A_CD_AGENT"), mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object o) {
                        if (isAdded()) {
                            HashMap<String, Object> response = (HashMap<String, Object>) o;
                            if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                                HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                String cdAgent = HashMapHelper.getString(responseMap, "cd_Agent");
                                String photo = HashMapHelper.getString(responseMap, "agentPhoto");
                                String a_name = HashMapHelper.getString(responseMap, "A_FULLNAME");
                                String msg = HashMapHelper.getString(responseMap, "msg");

                                // Branding is applied only when the reply names an agent, before
                                // any dialog is shown.
                                if (StringHelper.isStringValid(cdAgent)) {
                                    AgentBranding.getInstance().applyBranding(cdAgent, photo);
                                }

                                // A server message is shown as is. Otherwise a confirmation names
                                // the agent, and dismissing it makes the activity switch to its
                                // contact screen.
                                if (StringHelper.isStringValid(msg)) {
                                    DialogHelper.showAlert(getActivity(), msg, null);
                                } else {
                                    DialogHelper.showAlert(getActivity(), a_name + " is now your preferred agent.", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((UniversalActivity) getActivity()).contactClicked();
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Public entry point that sends the activity to its contact screen.
     */
    public void loginSuccess() {
        VPLog.d(_TAG, "--- Start loginSuccess ---");
        ((UniversalActivity) getActivity()).contactClicked();
    }

    /**
     * Like sendLoggedInWL, but for a user with no account: it picks the agent code from several
     * sources and always sends WL_ACTION "1". When the reply carries a contact id, it stores the
     * new client identity before refetching.
     */
    public void sendNotLoggedInWL(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start sendNotLoggedInWL ---");
        KeyboardHelper.hide(getActivity());
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        ((UniversalActivity) getActivity()).gaTrackEvent("Send Button Tap", "Send Button - " + HashMapHelper.getString(DATA, "A_CD_AGENT"));

        ArrayList<HashMap<String, Object>> tmpArray = new ArrayList<>();
        tmpArray.add(agentCells);

        HashMap<String, Object> postBack = VPUtil.grabPostBackArgumentsFromSections(tmpArray, null);
        boolean pass = true;

        HashMap<String, Object> r = HashMapHelper.getHashMap(agentCells, "R");
        if (r.size() > 0) {
            for (String key : r.keySet()) {
                String postBackValue = HashMapHelper.getString(postBack, key);
                if (!StringHelper.isStringValid(postBackValue)) {
                    ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), HashMapHelper.getString(r, key) + " is required");
                    pass = false;
                    break;
                }
            }
        }

        // Picks the agent code in order: selectedAgent's cd_Agent, then the code returned by
        // checkForPreviousBranding, and finally, below, the shown agent's A_CD_AGENT when both are
        // empty.
        if (selectedAgent != null && selectedAgent.size() > 0) {
            postBack.put("cd_Agent", HashMapHelper.getString(selectedAgent, "cd_Agent"));
        } else {
            postBack.put("cd_Agent", AccountHelper.getInstance().checkForPreviousBranding(getActivity()));
        }

        if (!StringHelper.isStringValid(HashMapHelper.getString(postBack, "cd_Agent"))) {
            postBack.put("cd_Agent", HashMapHelper.getString(DATA, "A_CD_AGENT"));
        }

        if (pass) {
            postBack.put("WL_ACTION", "1");
            // Cancels any earlier notLoggedInWebLead post still pending before sending this one,
            // so a double tap produces one request.
            VPPublicApiClient.getInstance().cancelAllHttpOperations("POST", "connect/notLoggedInWebLead");
            VPPublicApiClient.getInstance().post(getActivity(), "connect/notLoggedInWebLead", postBack, mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object o) {
                    if (isAdded()) {
                        HashMap<String, Object> response = (HashMap<String, Object>) o;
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

                                // A returned contact id turns the user into a known client. The id
                                // is stored in DataManager, branding is applied when the agent
                                // code parses above zero, and the credentials are saved to
                                // KeystoreUserPass.
                                if (StringHelper.isStringValid(cd_Contact)) {
                                    DataManager.getInstance().setClientId(cd_Contact);
                                    if (StringHelper.intValue(cdAgent) > 0) {
                                        AgentBranding.getInstance().applyBranding(cdAgent, agentPhoto);
                                    }

                                    HashMap<String, Object> creds = new HashMap<>();
                                    creds.put("email", email);
                                    creds.put("hashedPass", hashedPass);
                                    creds.put("cd_Contact", cd_Contact);
                                    creds.put("cd_Agent", cdAgent);
                                    creds.put("agentPhoto", agentPhoto);

                                    KeystoreUserPass.getInstance().save(getActivity(), creds);
                                    // The notification token is posted only when one is already
                                    // stored, so a missing token does not block the rest of the
                                    // setup.
                                    if (AccountHelper.getInstance().fetchNotificationToken(getActivity()).length() > 0) {
                                        AccountHelper.getInstance().postNotificationToken(getActivity());
                                    }

                                    // Runs after the credentials are saved, since it follows the
                                    // client id being set for this user.
                                    AccountHelper.getInstance().upgradeFavoritesAndSearches(getActivity(), mView.findViewById(R.id.fragment_progress_bar));
                                }

                                // Runs whether or not a contact id came back, so the cells are
                                // refreshed after any successful lead without a server message.
                                if (StringHelper.isStringValid(cd_Agent)) {
                                    fetchNonPreferredAgentDetail();
                                } else {
                                    fetchPreferredAgentDetail();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Switches between the content and a full-screen agent photo. Each call reloads PHOTO and
     * re-registers the container click to call this method again with the same values, so tapping
     * the photo switches back.
     */
    public void imgToFullScreen(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start imgToFullScreen ---");
        HashMap<String, Object> DATA = HashMapHelper.getHashMap(agentCells, "DATA");

        Picasso.with(getContext()).load(HashMapHelper.getString(DATA, "PHOTO")).into(fullScreenAgentPhoto);
        // Uses the tint from app defaults, falling back to white when it cannot be parsed.
        fullScreenAgentPhotoContainer.setBackgroundColor(ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"), Color.WHITE));
        fullScreenAgentPhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imgToFullScreen(values);
            }
        });

        // The current visibility of the content decides the direction, and the second view fades
        // in only from the first fade's completion callback, so the two views never fade at the
        // same time.
        if (contentContainer.getVisibility() == View.VISIBLE) {
            AnimationHelper.fadeViewOut(getActivity(), contentContainer, new VPCallback() {
                @Override
                public void onPostExecute(Object o) {
                    AnimationHelper.fadeViewIn(getActivity(), fullScreenAgentPhotoContainer);
                }
            });
        } else {
            AnimationHelper.fadeViewOut(getActivity(), fullScreenAgentPhotoContainer, new VPCallback() {
                @Override
                public void onPostExecute(Object o) {
                    AnimationHelper.fadeViewIn(getActivity(), contentContainer);
                }
            });
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the agent's DATA map, not the values passed to the fragment method.
         */
        void addToMyContacts(HashMap<String, Object> values);
        /**
         * Called from onCreateView when a preferred-agent fragment is recreated from saved state.
         */
        void paAgentDetailFragmentViewCreated();
        /**
         * Called after the listings, sold listings, About Me or testimonials screen is pushed.
         */
        void modalFragmentAdded();
        /**
         * Called from onResume when the fragment was not created as modal.
         */
        void modalFragmentRemoved();
    }

}
