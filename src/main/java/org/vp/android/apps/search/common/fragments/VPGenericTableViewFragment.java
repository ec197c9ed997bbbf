/*
 * Shows a screen of cells loaded from the server, with a header and a close button. newInstance
 * puts the process URL and header text in the arguments but hands the request parameters to a
 * singleton data manager, which onCreate reads and clears. onCreateView restores saved state,
 * colours the header, then posts cellProcess with the parameters, and on success builds a
 * CellAdapter from the response's TABLE map. Across recreation the strings go into the bundle and
 * the two maps are written through InstanceStateHelper under a generated key, which is deleted
 * once read back.
 */
package org.vp.android.apps.search.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.datamanagers.VPGenericTableViewFragmentDataManager;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;

public class VPGenericTableViewFragment extends Fragment {
    private static final String _TAG = VPGenericTableViewFragment.class.getName();

    private static final String ARG_CELL_PROCESS = "cellProcess";
    private static final String ARG_PARAMETERS = "parameters";
    private static final String ARG_HEADER_TEXT = "ARG_HEADER_TEXT";

    private String cellProcess;
    private HashMap<String, Object> parameters;

    private HashMap<String, Object> tableCells;
    private String headerText;

    private View mView;

    public VPGenericTableViewFragment() {
        // Required empty public constructor
    }

    public static VPGenericTableViewFragment newInstance(String cellProcess, HashMap<String, Object> parameters, String headerText) {
        VPGenericTableViewFragment fragment = new VPGenericTableViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CELL_PROCESS, cellProcess);
        // Parameters travel through the singleton instead of the Bundle; since onCreate clears it,
        // newInstance for a second fragment before the first one's onCreate overwrites the first
        // fragment's parameters.
        VPGenericTableViewFragmentDataManager.getInstance().setParameters(parameters);
        args.putString(ARG_HEADER_TEXT, headerText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cellProcess = getArguments().getString(ARG_CELL_PROCESS);
            headerText = getArguments().getString(ARG_HEADER_TEXT);
        }
        // When the system recreates the fragment the manager has already been cleared, so this can
        // be null; restoreSavedInstanceState in onCreateView then replaces it from storage.
        parameters = VPGenericTableViewFragmentDataManager.getInstance().getParameters();
        VPGenericTableViewFragmentDataManager.getInstance().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoring must come before fetchCells so the request uses the restored cellProcess and
        // parameters.
        restoreSavedInstanceState(savedInstanceState);

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_vp_generic_table_view, container, false);

        View headerContainer = mView.findViewById(R.id.header_container);
        ImageButton closeButton = (ImageButton) mView.findViewById(R.id.close_button);
        TextView header = (TextView) mView.findViewById(R.id.header);

        // The header colour follows the NAVBAR_COLOR value from the bootstrap defaults.
        int headerBgColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR"));
        headerContainer.setBackgroundColor(headerBgColor);

        header.setText(headerText);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        // The cells are always fetched again, even when tableCells was restored, and the list only
        // gets an adapter once a successful response arrives.
        fetchCells();

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A fresh key is generated on every save, and only the key goes into the Bundle; the maps
        // themselves are stored through InstanceStateHelper under it.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        if (cellProcess != null) {
            bundle.putString(ARG_CELL_PROCESS, cellProcess);
        }
        if (parameters != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, ARG_PARAMETERS, parameters);
        }
        if (tableCells != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "tableCells", tableCells);
        }
        if (headerText != null) {
            bundle.putString("headerText", headerText);
        }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
                parameters = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, ARG_PARAMETERS);
                tableCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "tableCells");
                // The stored maps are deleted and the key removed right after reading, so a later
                // restore cannot read the same data again.
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
            if (savedInstanceState.containsKey(ARG_CELL_PROCESS)) {
                cellProcess = savedInstanceState.getString(ARG_CELL_PROCESS);
            }
            if (savedInstanceState.containsKey("headerText")) {
                headerText = savedInstanceState.getString("headerText");
            }
        }
    }

    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        // Closing is handled like the back button, leaving navigation to the activity.
        getActivity().onBackPressed();
    }

    private void fetchCells() {
        VPLog.d(_TAG, "--- Start fetchCells ---");
        VPPublicApiClient.getInstance().post(
                getActivity(),
                cellProcess,
                parameters,
                mView.findViewById(R.id.fragment_progress_bar),
                null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object json) {
                        HashMap<String, Object> response = (HashMap<String, Object>) json;
                        // Only a response with IS_SUCCESSFUL set changes tableCells; otherwise
                        // nothing is updated and no adapter is set.
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            // TABLE is a nested map; its CELLS list is what reloadData hands to
                            // the adapter.
                            tableCells = HashMapHelper.getHashMap(responseMap, "TABLE");
                            reloadData();
                        }
                    }
                });
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        RecyclerView cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // An existing adapter is kept and only notified, so it keeps the cell list it was built
        // with; a new adapter is made only on the first load for this view.
        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
        if (mAdapter == null) {
            mAdapter = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(tableCells, "CELLS"));
            cellList.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
    }

}
