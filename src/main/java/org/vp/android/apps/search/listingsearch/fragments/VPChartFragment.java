/*
 * Shows one statistics cell in a RecyclerView and lets the user close it, pass a refine action to
 * the host activity, or share a PNG snapshot of the list. Creation data travels two ways: the
 * title goes in the arguments Bundle, while stats, criteria menu and map options are parked in the
 * VPChartFragmentDataManager singleton by newInstance and taken back and cleared in onCreate, so
 * newInstance must run before the fragment is created. Across recreation, onSaveInstanceState
 * stores the non-title values through InstanceStateHelper under a freshly generated key kept in
 * the Bundle, and onCreateView reads them back before it builds the list. Sharing may first look
 * up the client agent's name to extend the share subject.
 */
package org.vp.android.apps.search.listingsearch.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.MapOptions;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.listingsearch.datamanagers.VPChartFragmentDataManager;

/**
 * Shows the market statistics chart and lets the user share it.
 */
public class VPChartFragment extends Fragment {
    private static final String ARG_STATS = "ARG_STATS";
    /**
     * Only this key is written to the arguments Bundle; stats, menu and options go through the
     * data manager instead.
     */
    private static final String ARG_CHART_TITLE = "ARG_CHART_TITLE";
    private static final String ARG_MAP_CRITERIA_MENU = "ARG_MAP_CRITERIA_MENU";
    private static final String ARG_MAP_OPTIONS = "ARG_MAP_OPTIONS";
    private static final String _TAG = VPChartFragment.class.getName();

    private String chartTitle;
    /**
     * reloadData copies this map into the cell with putAll, which throws on null, so it must be
     * set before the view is created.
     */
    private HashMap<String, Object> stats;
    private VPCriteriaMenu mapCriteriaMenu;
    private MapOptions mapOptions;
    /**
     * Kept so the share request can find the progress bar inside this layout.
     */
    private View mView;
    /**
     * Null until onCreateView runs, which is why reloadData checks it before building cells.
     */
    private RecyclerView cellList;
    /**
     * Stays null if the host does not implement the interface, and is reset in onDetach, so refine
     * clicks then only log.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment VPChartFragment.
     */
    public static VPChartFragment newInstance(HashMap<String, Object> stats, String chartTitle, VPCriteriaMenu mapCriteriaMenu, MapOptions mapOptions) {
        VPChartFragment fragment = new VPChartFragment();

        Bundle args = new Bundle();
        // The stats map is held by the singleton rather than the Bundle and only until this
        // fragment's onCreate reads it.
        VPChartFragmentDataManager.getInstance().setStats(stats);
        args.putString(ARG_CHART_TITLE, chartTitle);
        VPChartFragmentDataManager.getInstance().setMapCriteriaMenu(mapCriteriaMenu);
        VPChartFragmentDataManager.getInstance().setMapOptions(mapOptions);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            chartTitle = getArguments().getString(ARG_CHART_TITLE);
        }

        // These reads depend on newInstance having filled the data manager; restored state
        // replaces them later in onCreateView.
        stats = VPChartFragmentDataManager.getInstance().getStats();
        mapCriteriaMenu = VPChartFragmentDataManager.getInstance().getMapCriteriaMenu();
        mapOptions = VPChartFragmentDataManager.getInstance().getMapOptions();

        // Once cleared, the data manager no longer supplies these values, so a recreated fragment
        // gets them from restoreSavedInstanceState instead.
        VPChartFragmentDataManager.getInstance().clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");

        // Restoring before inflating and reloadData makes the recovered stats, not the ones from
        // onCreate, fill the cell.
        restoreSavedInstanceState(savedInstanceState);

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_vp_chart, container, false);

        // Components
        final TextView doneButton = (TextView) mView.findViewById(R.id.done_button);
        final TextView shareButton = (TextView) mView.findViewById(R.id.share_button);
        final ImageView actionImage = (ImageView) mView.findViewById(R.id.actionImage);
        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        // Action Listeners
        doneButton.setOnClickListener(new View.OnClickListener() { // Touch to dismiss
            @Override
            public void onClick(View v) {
                dismissCharts();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() { // Touch to share
            @Override
            public void onClick(View v) {
                sendCharts();
            }
        });

        actionImage.setOnClickListener(new View.OnClickListener() { // Touch to refine
            @Override
            public void onClick(View v) {
                refineClicked();
            }
        });

        // Load Data
        reloadData();

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");

        super.onSaveInstanceState(bundle);

        // A new key is made on each save; it is the only link between this Bundle and the items
        // stored by InstanceStateHelper.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        // Null fields are not stored, so restore finds nothing under their names.
        if (stats != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "stats", stats);
        }

        if (chartTitle != null) {
            // The title is a plain string, so it fits in the Bundle directly instead of going
            // through the helper.
            bundle.putString("chartTitle", chartTitle);
        }

        if (mapCriteriaMenu != null) {
            InstanceStateHelper.saveSerializableInstanceStateItem(getContext(), instanceStateKey, "mapCriteriaMenu", mapCriteriaMenu);
        }

        if (mapOptions != null) {
            InstanceStateHelper.saveSerializableInstanceStateItem(getContext(), instanceStateKey, "mapOptions", mapOptions);
        }
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");

        if (savedInstanceState != null) {
            // Values passed by instance
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

                stats = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "stats");
                mapCriteriaMenu = (VPCriteriaMenu) InstanceStateHelper.restoreSerializableInstanceStateItem(getContext(), VPCriteriaMenu.class, instanceStateKey, "mapCriteriaMenu");
                mapOptions = (MapOptions) InstanceStateHelper.restoreSerializableInstanceStateItem(getContext(), MapOptions.class, instanceStateKey, "mapOptions");

                // Stored items are deleted as soon as they are read, so each key is consumed once.
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);

                // Removing the key keeps a second pass over the same Bundle from trying to restore
                // data that has just been deleted.
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }

            if (savedInstanceState.containsKey("chartTitle")) {
                chartTitle = savedInstanceState.getString("chartTitle");
                VPLog.d(_TAG, "chartTitle recovered from savedInstanceState");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is only logged, not rejected, so the
        // fragment still works without refine support.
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
     * Setters only change fields; the list shows new stats only after reloadData is called, and
     * they persist only through the next onSaveInstanceState.
     */
    public void setStats(HashMap<String, Object> stats) {
        VPLog.d(_TAG, "--- Start setStats ---");
        this.stats = stats;
    }

    public void setChartTitle(String chartTitle) {
        VPLog.d(_TAG, "--- Start setChartTitle ---");
        this.chartTitle = chartTitle;
    }

    public void setMapCriteriaMenu(VPCriteriaMenu mapCriteriaMenu) {
        VPLog.d(_TAG, "--- Start setMapCriteriaMenu ---");
        this.mapCriteriaMenu = mapCriteriaMenu;
    }

    public void setMapOptions(MapOptions mapOptions) {
        VPLog.d(_TAG, "--- Start setMapOptions ---");
        this.mapOptions = mapOptions;
    }

    public void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");

        if (cellList != null) {
            // Exactly one cell is built; its "N" entry names the cell kind, and because stats are
            // merged in afterwards, a stats key "N" would replace that value.
            ArrayList<HashMap<String, Object>> cells = new ArrayList<>();
            HashMap<String, Object> cell = new HashMap<>();

            cell.put("N", "StatsCell");
            cell.putAll(stats);
            cells.add(cell);

            cellList.setHasFixedSize(true);
            cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

            // The first call creates the adapter; later calls reuse it, swapping its objects and
            // notifying it so the list redraws.
            CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
            if (mAdapter == null) {
                mAdapter = new CellAdapter(getActivity(), this, cells);
                cellList.setAdapter(mAdapter);
            } else {
                mAdapter.setObjects(cells);
                mAdapter.notifyDataSetChanged();
            }
        } else {
            VPLog.w(_TAG, "cellList is null");
        }
    }

    private void refineClicked() {
        VPLog.d(_TAG, "--- Start refineClicked ---");
        if (mListener != null) {
            mListener.refineClicked();
        } else {
            VPLog.d(_TAG, "mListener is null");
        }
    }

    private void dismissCharts() {
        VPLog.d(_TAG, "--- Start dismissCharts ---");
        // Closing is handed to the activity's back handling, so the host decides what closing this
        // screen means.
        getActivity().onBackPressed();
    }

    private void sendCharts() {
        VPLog.d(_TAG, "--- Start sendCharts ---");

        // For a title of "Austin" this gives "Market trends for Austin"; a null title gives
        // "Market trends for null".
        final String defaultTitle = "Market trends for " + chartTitle;

        // The agent lookup is made only when a client agent is set; otherwise sharing starts at
        // once with the default title.
        if (StringHelper.isStringValid(DataManager.getInstance().getClientAgent())) {
            VPPublicApiClient.getInstance().get(getActivity(), "connect/agentInformation?cd_Agent=" + DataManager.getInstance().getClientAgent(), mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
                @Override
                public void onPostExecute(Object o) {
                    // The response can arrive after the fragment is detached, when there is no
                    // activity to share from, so it is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                    HashMap<String, Object> response = (HashMap<String, Object>) o;

                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                        String subject = defaultTitle;
                        String A_FIRSTNAME = HashMapHelper.getString(responseMap, "A_FIRSTNAME");
                        String A_LASTNAME = HashMapHelper.getString(responseMap, "A_LASTNAME");
                        // Both names are required; with them the subject becomes the default title
                        // plus " created by ", the first name, a space and the last name.
                        if (StringHelper.isStringValid(A_FIRSTNAME) && StringHelper.isStringValid(A_LASTNAME)) {
                            subject += " created by " + A_FIRSTNAME + " " + A_LASTNAME;
                        }
                        sendChartWithTitle(subject);
                    } else {
                        // A failed lookup still shares, just with the default title.
                        sendChartWithTitle(defaultTitle);
                    }
                }
            });
        } else {
            sendChartWithTitle(defaultTitle);
        }
    }

    private void sendChartWithTitle(String title) {
        VPLog.d(_TAG, "--- Start sendChartWithTitle ---");
        Bitmap chart = VPUtil.bitmapFromView(cellList, -1.0F);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        chart.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.toByteArray();

        // Write the chart to the external cache and share it as an image
        String fileName = System.currentTimeMillis() + "stats.png";
        try {
            // The file goes in the external cache directory; the millisecond timestamp before
            // "stats.png" gives each share its own file name.
            File outFile = VPUtil.writeViewToFile(cellList, getActivity().getExternalCacheDir().toString() + "/", fileName, -1.0F);

            // Share
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            // The chart is attached as a file URI stream next to the title text, and the chooser
            // lets the user pick the target app.
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outFile));
            getActivity().startActivity(Intent.createChooser(intent, "Share..."));
        } catch (FileNotFoundException e) {
            // If writing fails, nothing is shared; the user sees an alert instead.
            VPLog.w(_TAG, "Could not write to storage: " + e.toString());
            DialogHelper.showAlert(getActivity(), "Could not save chart. Check storage and try again.", null);
        }
    }

    /**
     * Implemented by activities that contain this fragment, so that a
     * refine action in this fragment can be passed to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called when the action image is tapped, and only while a listener is attached.
         */
        void refineClicked();
    }
}
