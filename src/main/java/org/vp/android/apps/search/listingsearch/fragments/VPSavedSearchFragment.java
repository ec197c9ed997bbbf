/*
 * Shows a save-search form whose rows come from the server and hands the entered values to the
 * hosting activity to save. newInstance puts the suggested name and result counts into the
 * arguments and parks any existing search in a singleton data manager, which onCreate reads and
 * then clears. onResume fetches the cell definitions when none are held, otherwise redraws them;
 * reloadData flattens the response's sections into one cell list with a spacer before each
 * section. doneSaving collects each cell's "CN" name and "V" value, adds the existing search's id
 * when editing, and passes them to the listener, going back once its callback fires.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.datamanagers.VPSavedSearchFragmentDataManager;
import org.vp.android.apps.search.listingsearch.model.VPSavedSearch;

/**
 * A simple {@link Fragment} subclass.
 */
public class VPSavedSearchFragment extends Fragment {
    private static final String _TAG = VPSavedSearchFragment.class.getName();
    private OnFragmentInteractionListener mListener;
    // the fragment initialization parameters
    private static final String ARG_SUGGESTED_SEARCH_NAME = "ARG_SUGGESTED_SEARCH_NAME";
    private static final String ARG_MAX_RESULTS = "ARG_MAX_RESULTS";
    private static final String ARG_RESULTS = "ARG_RESULTS";
    private static final String ARG_EXISTING_SEARCH = "ARG_EXISTING_SEARCH";
    private String suggestedSearchName;
    private int maxResults;
    private int results;
    /**
     * Parsed server response: a "sections" list whose entries each hold a "CELLS" list. reloadData
     * hands these same cell map objects to the adapter, and pullNameValuePairsFromCells reads the
     * values from them.
     */
    private HashMap<String, Object> optionsMap;
    private VPSavedSearch existingSearch;
    private RecyclerView cellList;
    private View mView;

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * @return A new instance of fragment VPSavedSearchFragment.
     */
    public static VPSavedSearchFragment newInstance(String suggestedSearchName, int maxResults, int results, VPSavedSearch existingSearch) {
        VPSavedSearchFragment fragment = new VPSavedSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SUGGESTED_SEARCH_NAME, suggestedSearchName);
        args.putInt(ARG_MAX_RESULTS, maxResults);
        args.putInt(ARG_RESULTS, results);
        // The existing search goes through the data manager rather than the arguments Bundle;
        // onCreate takes it and clears the manager.
        VPSavedSearchFragmentDataManager.getInstance().setExistingSearch(existingSearch);
        fragment.setArguments(args);
        return fragment;
    }

    public VPSavedSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            suggestedSearchName = getArguments().getString(ARG_SUGGESTED_SEARCH_NAME);
            maxResults = getArguments().getInt(ARG_MAX_RESULTS);
            results = getArguments().getInt(ARG_RESULTS);
        }
        // Taken before clear, since the manager no longer holds it afterwards.
        existingSearch = VPSavedSearchFragmentDataManager.getInstance().getExistingSearch();
        VPSavedSearchFragmentDataManager.getInstance().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        restoreSavedInstanceState(savedInstanceState);
        // mView is kept because fetchCellDefinitions and reloadData look up the progress bar and
        // the list through it after onCreateView returns.
        mView = inflater.inflate(R.layout.fragment_vp_saved_search, container, false);
        TextView cancelButton = (TextView)mView.findViewById(R.id.cancel_button);
        cellList = (RecyclerView)mView.findViewById(R.id.cell_list);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSave();
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When options were restored from saved state, the form is redrawn without a network call;
        // otherwise the definitions are fetched.
        if (optionsMap == null || optionsMap.size() == 0) {
            fetchCellDefinitions();
        } else {
            reloadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);
        // The small plain values go straight into the Bundle; only optionsMap and existingSearch
        // go through InstanceStateHelper under the generated key.
        bundle.putString("suggestedSearchName", StringHelper.strSafe(suggestedSearchName));
        bundle.putInt("maxResults", maxResults);
        bundle.putInt("results", results);

        if (optionsMap != null) { InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "optionsMap", optionsMap); }
        if (existingSearch != null) { InstanceStateHelper.saveSerializableInstanceStateItem(getContext(), instanceStateKey, "existingSearch", existingSearch); }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                optionsMap = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "optionsMap");
                existingSearch = (VPSavedSearch) InstanceStateHelper.restoreSerializableInstanceStateItem(getContext(), VPSavedSearch.class, instanceStateKey, "existingSearch");
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
            // These plain values are restored outside the key check, so they come back even when
            // no key was saved.
            if (savedInstanceState.containsKey("suggestedSearchName")) { suggestedSearchName = savedInstanceState.getString("suggestedSearchName"); }
            if (savedInstanceState.containsKey("maxResults")) { maxResults = savedInstanceState.getInt("maxResults"); }
            if (savedInstanceState.containsKey("results")) { results = savedInstanceState.getInt("results"); }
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

    private void cancelSave() {
        VPLog.d(_TAG, "--- Start cancelSave ---");
        ((UniversalActivity)getActivity()).gaTrackEvent("Cancel Button Tap", "Cancel Button");
        // The cast requires the host to be a UniversalActivity; leaving goes through the
        // activity's back handling.
        getActivity().onBackPressed();
    }

    public void doneSaving(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start doneSaving ---");
        ((UniversalActivity)getActivity()).gaTrackEvent("Save Search Button Tap", "Save Search Button");
        // With no listener nothing is saved and the screen stays open; only a log line is written.
        if (mListener != null) {
            HashMap<String, Object> options = pullNameValuePairsFromCells();
            if (existingSearch != null) {
                // When editing, the existing search's id is added under cd_SearchID alongside the
                // form values.
                options.put("cd_SearchID", existingSearch.MS_CD_SEARCHID());
            }
            mListener.saveSearchWithOptions(options, new VPCallback() {
                @Override
                public void onPostExecute(Object object) {
                    if (isAdded()) {
                        // Going back only when still added, since the callback can fire after the
                        // fragment has left its activity.
                        getActivity().onBackPressed();
                    }
                }
            });
        } else { VPLog.d(_TAG, "mListener is null"); }
    }

    /**
     * Maps each cell's "CN" to its "V" across all sections; cells lacking either key are skipped
     * and a later cell with the same CN overwrites an earlier one. Example: cells {CN:"name",
     * V:"Homes"}, {CN:"notify", V:true} and a heading without CN give {name:"Homes", notify:true}.
     */
    private HashMap<String, Object> pullNameValuePairsFromCells() {
        VPLog.d(_TAG, "--- Start pullNameValuePairsFromCells ---");
        HashMap<String, Object> retVal = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(optionsMap, "sections");
        for (int i = 0; i < sections.size(); i++) {
            ArrayList<HashMap<String, Object>> tableCells = HashMapHelper.getArrayList(sections.get(i), "CELLS");
            for (int j = 0; j < tableCells.size(); j++) {
                HashMap<String, Object> c = tableCells.get(j);
                if (c.containsKey("V") && c.containsKey("CN")) {
                    retVal.put(HashMapHelper.getString(c, "CN"), c.get("V"));
                }
            }
        }
        return retVal;
    }

    private void fetchCellDefinitions() {
        VPLog.d(_TAG, "--- Start fetchCellDefinitions ---");
        // The query sends cd_SearchID as 0 when there is no existing search, plus the suggested
        // name and both counts; the progress bar is found through mView, so this must run after
        // onCreateView.
        VPPublicApiClient.getInstance().get(getActivity(), "savedSearch/saveSearchCellDefinitions?cd_SearchID=" + (existingSearch != null ? existingSearch.MS_CD_SEARCHID() : 0) + "&suggestedName=" + StringHelper.strSafe(suggestedSearchName) + "&results=" + results + "&maxResults=" + maxResults,
        mView.findViewById(R.id.fragment_progress_bar), null,
        new VPCallback() {
            @Override
            public void onPostExecute(Object object) {
                HashMap<String, Object> response = (HashMap<String, Object>)object;
                // On a failed response optionsMap is left as it was and the list is not redrawn.
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                    optionsMap = responseMap;
                    reloadData();
                }
            }
        });
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        // A new list is built on every call, so redrawing never duplicates rows.
        ArrayList<HashMap<String, Object>> flattenedCells = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> sections = HashMapHelper.getArrayList(optionsMap, "sections");
        for(HashMap<String, Object> map : sections) {
            ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(map, "CELLS");
            // A 20dp spacer cell goes before every section, including the first.
            HashMap<String, Object> dividerCell = new HashMap<String, Object>();
            dividerCell.put("N", "VPVerticalDividerCell");
            dividerCell.put("BC_RESOURCE", 0);
            dividerCell.put("BG_RESOURCE", 0);
            dividerCell.put("H", VPUtil.dpToPx(20, this.cellList.getResources()));
            flattenedCells.add(dividerCell);
            for(HashMap<String, Object> cell : cells) {
                flattenedCells.add(cell);
            }
        }
        // This local lookup shadows the cellList field but finds the same view.
        RecyclerView cellList = (RecyclerView)mView.findViewById(R.id.cell_list);
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The first call creates the adapter; later calls swap its objects and refresh the whole
        // list instead of replacing it.
        CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
        if (mAdapter == null) {
            mAdapter = new CellAdapter(getActivity(), this, flattenedCells);
            cellList.setAdapter(mAdapter);
        } else {
            mAdapter.setObjects(flattenedCells);
            mAdapter.notifyDataSetChanged();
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
         * Receives the CN-to-V option map; the fragment leaves the screen only when the given
         * callback's onPostExecute is called.
         */
        void saveSearchWithOptions(HashMap<String, Object> options, VPCallback callback);
    }
}
