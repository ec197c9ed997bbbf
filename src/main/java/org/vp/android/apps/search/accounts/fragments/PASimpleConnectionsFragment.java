/*
 * Shows the "My Account" home as a list of cells that come from the API endpoint
 * "contact/refreshContactSimpleRiver". The CELLS list inside the reply's CONNECTIONCELLS map is
 * handed to CellAdapter with this fragment. Public *Clicked handlers each log an analytics event
 * and push a child screen into fragment_container with slide animations and a back-stack entry.
 * The fragment implements the listeners of four child screens, and each of those callbacks
 * refetches the cells. Across recreation the map is kept through an InstanceStateHelper key in the
 * Bundle. A failed fetch whose code is 512 lays a login screen over the main container.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;

/**
 * The four listener interfaces are the removal and deletion callbacks of the child screens this
 * fragment opens. Each one triggers fetchConnectionCells.
 */
public class PASimpleConnectionsFragment extends Fragment implements
        PAFavoriteNotificationsFragment.OnFragmentInteractionListener,
        PASearchNotificationsFragment.OnFragmentInteractionListener,
        PASavedSearchFragment.OnFragmentInteractionListener,
        PAListingsFragment.OnFragmentInteractionListener {
    private static final String _TAG = PASimpleConnectionsFragment.class.getName();

    private View mView;

    /**
     * The server's CONNECTIONCELLS map. Only its CELLS entry is read, and the whole map is what
     * gets saved and restored.
     */
    private HashMap<String, Object> connectionCells;

    public static PASimpleConnectionsFragment newInstance() {
        VPLog.d(_TAG, "--- Start newInstance ---");
        PASimpleConnectionsFragment fragment = new PASimpleConnectionsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");
        mView = inflater.inflate(R.layout.fragment_pasimple_connections, container, false);
        View headerContainer = mView.findViewById(R.id.header_container);
        TextView header = (TextView) mView.findViewById(R.id.header);
        int headerBgColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR"));
        headerContainer.setBackgroundColor(headerBgColor);
        header.setText("My Account");

        // Runs before the redraw-or-fetch choice below. The stored key is deleted and removed from
        // the Bundle once read.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            connectionCells = InstanceStateHelper.restoreHashMap(getContext(), instanceStateKey, "connectionCells");
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        // Stored cells are redrawn only on recreation with a non-empty map. Every other case,
        // including a return from a child screen, fetches again.
        if (savedInstanceState != null && connectionCells != null && connectionCells.size() > 0) {
            reloadData();
        } else {
            fetchConnectionCells();
        }
        return mView;
    }

    @Override
    public void onPause() {
        VPLog.d(_TAG, "--- Start onPause ---");
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        VPLog.d(_TAG, "--- Start onSaveInstanceState ---");
        super.onSaveInstanceState(bundle);
        // A new key is made on each save, and the map is stored under it only when one has been
        // fetched.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        if (connectionCells != null) {
            InstanceStateHelper.saveHashMap(getContext(), instanceStateKey, "connectionCells", connectionCells);
        }
    }

    /**
     * values is the tapped cell's map. No field of it is read, so the destination depends only on
     * which handler is called.
     */
    public void searchesClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start searchesClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Saved Searches Cell Tap", "Saved Searches Cell");
        // This handler, notificationsClicked, favoriteNotificationsClicked and settingsClicked add
        // an unnamed back-stack entry. The two listing handlers name their entry after
        // PAListingsFragment.
        Fragment f = PASavedSearchFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, PASavedSearchFragment.class.getName()).addToBackStack(null).commit();
    }

    public void favoritesClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start favoritesClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Favorites Cell Tap", "Favorites Cell");
        // favoritesClicked and priceTrackersClicked differ only in their analytics labels and in
        // the int passed to PAListingsFragment.newInstance: 1 here, 2 for price trackers.
        Fragment f = PAListingsFragment.newInstance(1);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow,
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, PAListingsFragment.class.getName())
                .addToBackStack(PAListingsFragment.class.getName()).commit();
    }

    public void priceTrackersClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start priceTrackersClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Price Trackers Cell Tap", "Price Trackers Cell");
        Fragment f = PAListingsFragment.newInstance(2);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow,
                        R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, PAListingsFragment.class.getName())
                .addToBackStack(PAListingsFragment.class.getName()).commit();
    }

    /**
     * Opens PASearchNotificationsFragment. That screen's removal notice goes to its attached
     * activity, as shown in its onAttach.
     */
    public void notificationsClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start notificationsClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Search Notifications Cell Tap", "Search Notifications Cell");
        Fragment f = PASearchNotificationsFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, PASearchNotificationsFragment.class.getName()).addToBackStack(null).commit();
    }

    public void favoriteNotificationsClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start favoriteNotificationsClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Favorite Notifications Cell Tap", "Favorite Notifications Cell");
        Fragment f = PAFavoriteNotificationsFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, PAFavoriteNotificationsFragment.class.getName()).addToBackStack(null).commit();
    }

    public void settingsClicked(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start settingsClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Settings Cell Tap", "Settings Cell");
        PAMyAccountFragment f = PAMyAccountFragment.newInstance();
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                .replace(R.id.fragment_container, f, PAMyAccountFragment.class.getName()).addToBackStack(null).commit();
    }

    /**
     * This method is public and is also the target of every child-screen callback below. Each call
     * posts a new request, and the latest reply to arrive sets connectionCells.
     */
    public void fetchConnectionCells() {
        VPLog.d(_TAG, "--- Start fetchConnectionCells ---");
        VPPublicApiClient.getInstance().post(getActivity(), "contact/refreshContactSimpleRiver", "cd_Contact=" + DataManager.getInstance().getClientId(),
                mView.findViewById(R.id.fragment_progress_bar), null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object o) {
                        // A reply that arrives after the screen is left is dropped; the screen
                        // fetches again when its view is made again.
                        if (isAdded() == false) {
                            return;
                        }
                        HashMap<String, Object> response = (HashMap<String, Object>) o;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            // CONNECTIONCELLS must be a map, or the cast throws. reloadData then
                            // reads its CELLS list.
                            connectionCells = (HashMap<String, Object>) responseMap.get("CONNECTIONCELLS");
                            reloadData();
                        } else {
                            // Redirect to login if necessary
                            if (HashMapHelper.getInt(response, "C") == 512) {
                                // The login screen is added to activity_main_container rather than
                                // replacing fragment_container, so it covers this screen, and back
                                // pops it off the stack.
                                Fragment f = PAAccountLoginFragment.newInstance(true);
                                getFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom)
                                        .add(R.id.activity_main_container, f, PAAccountLoginFragment.class.getName())
                                        .addToBackStack(null).commit();

                            }
                        }
                    }
                });
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        // This method is reached only after connectionCells is set, either by a restore or by a
        // successful fetch.
        RecyclerView cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        cellList.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

        // The adapter is created only once; later calls hand it the newly fetched CELLS list.
        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
        if (mAdapter == null) {
            mAdapter = new CellAdapter(getActivity(), this, HashMapHelper.getArrayList(connectionCells, "CELLS"));
            cellList.setAdapter(mAdapter);
        } else {
            mAdapter.setObjects(HashMapHelper.getArrayList(connectionCells, "CELLS"));
        }
        // In the setObjects branch the adapter keeps its instance and receives a new list. This
        // call redraws the rows from that list, and it also runs harmlessly after the first
        // creation.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFavoriteNotificationRemoved() {
        VPLog.d(_TAG, "--- Start onFavoriteNotificationRemoved ---");
        fetchConnectionCells();
    }

    /**
     * This callback is declared by PASearchNotificationsFragment. Like the other four callbacks,
     * it only refetches, so the cells reflect the change made on the child screen.
     */
    @Override
    public void onSearchNotificationRemoved() {
        VPLog.d(_TAG, "--- Start onSearchNotificationRemoved ---");
        fetchConnectionCells();
    }

    @Override
    public void onSearchDeleted() {
        VPLog.d(_TAG, "--- Start onSearchDeleted ---");
        fetchConnectionCells();
    }

    @Override
    public void onFavoriteDeleted() {
        VPLog.d(_TAG, "--- Start onFavoriteDeleted ---");
        fetchConnectionCells();
    }

    @Override
    public void onPriceTrackerDeleted() {
        VPLog.d(_TAG, "--- Start onPriceTrackerDeleted ---");
        fetchConnectionCells();
    }
}
