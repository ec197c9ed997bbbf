/*
 * Lists the signed-in contact's active search notifications, fetched from the public API endpoint
 * "contact/fetchActiveNotifications", in a RecyclerView with a count header. reloadData tags each
 * row map with "C", "DA" and "VA" strings that match this fragment's showSearchNotification and
 * removeNotification handlers, then hands the list and this fragment to CellAdapter. A successful
 * removal posts to "contact/removeActiveNotification", tells the attached activity's listener if
 * it has one, and fetches the list again. Across recreation the list is written through
 * InstanceStateHelper under a key kept in the Bundle and read back in onCreateView, which then
 * chooses between redrawing and refetching.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPNotificationHelper;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

/**
 * Implementing the listing detail's listener lets a close from that screen pop the back stack; a
 * favorite toggle is only logged.
 */
public class PASearchNotificationsFragment extends Fragment implements ListingDetailFragment.OnFragmentInteractionListener {
    private static final String _TAG = PASearchNotificationsFragment.class.getName();

    private OnFragmentInteractionListener mListener;

    /**
     * Null until a fetch or a restore sets it. reloadData adds keys to these same maps, so the
     * tagged maps are what onSaveInstanceState writes out.
     */
    private ArrayList<HashMap<String, Object>> searchNotifications;

    private View mView;
    private TextView header;
    /**
     * Starts at 0 and is not put in the Bundle. When the user returns from a pushed screen, the
     * view is rebuilt with savedInstanceState null, so a refetch runs, and reloadData scrolls back
     * to this position.
     */
    private int lastScrolledPosition;

    public static PASearchNotificationsFragment newInstance() {
        PASearchNotificationsFragment fragment = new PASearchNotificationsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreateView ---");
        // The stored key is deleted once read, and the Bundle entry is removed, so the same saved
        // list is not restored twice.
        if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            searchNotifications = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "searchNotifications");
            InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        mView = inflater.inflate(R.layout.fragment_pa_search_notifications, container, false);
        View headerContainer = mView.findViewById(R.id.header_container);
        header = (TextView) mView.findViewById(R.id.header);
        ImageButton closeButton = (ImageButton) mView.findViewById(R.id.close_button);

        // Color.parseColor throws IllegalArgumentException if the NAVBAR_COLOR value is not a
        // color string it can parse.
        int headerBgColor = Color.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR"));
        headerContainer.setBackgroundColor(headerBgColor);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        // The stored list is redrawn only on a true recreation with at least one row. A fresh
        // view, a return from the back stack, or an empty or missing restored list all fetch from
        // the server.
        if (savedInstanceState != null && searchNotifications != null && searchNotifications.size() > 0) {
            reloadData();
        } else {
            fetchActiveNotifications();
        }
        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Each save makes a new key, and the key goes into the Bundle even when there is no list
        // to store.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);

        if (searchNotifications != null) {
            InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "searchNotifications", searchNotifications);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        VPLog.d(_TAG, "--- Start onResume ---");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host activity does not implement the interface, mListener stays null and
            // removals simply notify no one.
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

    @Override
    public void didCloseListingDetail() {
        VPLog.d(_TAG, "--- Start didCloseListingDetail ---");
        // Pops the detail entry that showSearchNotification pushed, which brings this list back.
        getFragmentManager().popBackStack();
    }

    @Override
    public void didToggleAFavorite() {
        VPLog.d(_TAG, "--- Start didToggleAFavorite ---");
    }

    /**
     * Called on the attached activity after the server confirms a removal, before the list is
     * fetched again.
     */
    public interface OnFragmentInteractionListener {
        void onSearchNotificationRemoved();
    }

    public void showSearchNotification(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start showSearchNotification ---");
        RecyclerView cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        CellAdapter adapter = (CellAdapter) cellList.getAdapter();

        // The scroll position is captured before this view is replaced, so reloadData can restore
        // it when the user comes back.
        if (cellList.getLayoutManager() != null) {
            lastScrolledPosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        // A notification with exactly one match opens that listing directly. For example,
        // MSSN_TOTALCOUNT 1 with MSSN_SINGLE_CD_MLS "X" builds [{L_CD_MLS: "X"}] and opens it at
        // index 0. Any other count goes to the notification's own screen.
        if (HashMapHelper.getInt(values, "MSSN_TOTALCOUNT") == 1) {
            VPNotificationHelper.setSearchNotificationViewed(this.getActivity(), HashMapHelper.getString(values, "MSSN_CD_SEARCHNOTIFICATIONID"));

            String cd_MLS = HashMapHelper.getString(values, "MSSN_SINGLE_CD_MLS");

            HashMap<String, Object> listingData = new HashMap<>();
            listingData.put("L_CD_MLS", cd_MLS);
            ArrayList<HashMap<String, Object>> listingArray = new ArrayList<>();
            listingArray.add(listingData);

            ListingDetailFragment f = ListingDetailFragment.newInstance(listingArray, 0);
            // Any earlier detail entry with this name is popped, including itself, so at most one
            // listing detail sits on the back stack.
            getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_up_from_bottom, 0, 0, R.anim.slide_down_to_bottom)
                    .replace(R.id.fragment_container, f, ListingDetailFragment.class.getName())
                    .addToBackStack(ListingDetailFragment.class.getName()).commit();
            // commit only schedules the transaction. Running it now means f has been added before
            // doPreGetListing is called on it.
            getFragmentManager().executePendingTransactions();
            f.doPreGetListing();
        } else {
            // PASearchNotificationFragment.newInstance takes no arguments, so the chosen
            // notification ID is handed over through the DataManager singleton.
            DataManager.getInstance().setSearchNotificationID(HashMapHelper.getString(values, "MSSN_CD_SEARCHNOTIFICATIONID"));
            Fragment f = PASearchNotificationFragment.newInstance();
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left_slow, R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                    .replace(R.id.fragment_container, f, PASearchNotificationFragment.class.getName()).addToBackStack(PASearchNotificationFragment.class.getName()).commit();
        }
    }

    public void removeNotification(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start removeNotification ---");
        // The ID is read as an int and sent as a form-style body together with the client ID,
        // which passes through StringHelper.strSafe. The progress bar view is passed to the client
        // along with the request.
        final int cd_SearchNotificationID = HashMapHelper.getInt(values, "MSSN_CD_SEARCHNOTIFICATIONID");
        VPPublicApiClient.getInstance().post(getActivity(), "contact/removeActiveNotification",
                "cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()) +
                        "&cd_SearchNotificationID=" + cd_SearchNotificationID, mView.findViewById(R.id.fragment_progress_bar),
                null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object o) {
                        HashMap<String, Object> response = (HashMap<String, Object>) o;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                            // The listener is told before the isAdded check, so the activity still
                            // hears of the removal if this screen has already been left.
                            if (mListener != null) {
                                mListener.onSearchNotificationRemoved();
                            }

                            // Once detached, getActivity would be null for the alert and the
                            // refetch, so the reply ends here.
                            if (!isAdded()) {
                                return;
                            }
                            String msg = HashMapHelper.getString(responseMap, "msg");
                            if (StringHelper.isStringValid(msg)) {
                                DialogHelper.showAlert(getActivity(), msg, null);
                            }
                            // The list is rebuilt from a fresh fetch rather than by dropping the
                            // row locally.
                            fetchActiveNotifications();
                        }
                    }
                });
    }

    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        // Delegates to the activity's back handling, which pops this screen when it sits on the
        // back stack.
        getActivity().onBackPressed();
    }

    private void fetchActiveNotifications() {
        VPLog.d(_TAG, "--- Start fetchActiveNotifications ---");
        VPPublicApiClient.getInstance().post(getActivity(), "contact/fetchActiveNotifications",
                "cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()),
                mView.findViewById(R.id.fragment_progress_bar), null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object o) {
                        HashMap<String, Object> response = (HashMap<String, Object>) o;
                        // A failed reply leaves the current list and header as they are.
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                            // The host must be a UniversalActivity, and the cast fails otherwise.
                            // The toolbar is reset to the activity's own items before the list is
                            // replaced.
                            if (isAdded()) {
                                ((UniversalActivity) getActivity()).setToolBarItems(((UniversalActivity) getActivity()).getToolbarItems());
                                searchNotifications = HashMapHelper.getArrayList(responseMap, "searchNotifications");
                                reloadData();
                            }
                        }
                    }
                });
    }

    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        // searchNotifications must be non-null here, and both callers ensure that before calling.
        // Worked example: a count of 1 gives "1 Search Notification", and 0 or 3 add the "s".
        int count = searchNotifications.size();
        header.setText(count + " Search Notification" + (count != 1 ? "s" : ""));

        // Keys are added only when absent, so values sent by the server win and repeated reloads
        // leave the maps unchanged.
        for (HashMap<String, Object> cell : searchNotifications) {
            if (!cell.containsKey("C")) {
                cell.put("C", "PASearchNotificationCell");
            }
            if (!cell.containsKey("DA")) {
                cell.put("DA", "removeNotification");
            }
            if (!cell.containsKey("VA")) {
                cell.put("VA", "showSearchNotification");
            }
        }

        RecyclerView cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
        cellList.setHasFixedSize(true);
        cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
        cellList.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        // A new adapter is built on every reload, so the rows always show the current
        // searchNotifications.
        CellAdapter mAdapter = new CellAdapter(getActivity(), this, searchNotifications);
        cellList.setAdapter(mAdapter);

        VPLog.d(_TAG, "lastScrolledPosition: " + lastScrolledPosition);
        cellList.scrollToPosition(lastScrolledPosition);
    }
}
