/*
 * Shows the listings attached to one saved-search notification as map pins, a list or a gallery,
 * and opens a listing's details beside the list on tablets or in ListingDetailActivity on phones.
 * onAttach sets defaults, onCreateView restores saved state and wires the three mode tabs and the
 * close button, and the map callback installs the marker handler and then posts the fetch, so data
 * loads only after the map exists. The fetch callback flattens five response sections into
 * allListingCells with a header row before each, places pins and rebuilds the adapter.
 * selectedViewType (0 map, 1 list, 2 gallery), detailShowing and selectedCdMls are shared by the
 * tab handlers, the marker handler and updateListingTablePresence, which together decide whether
 * the list slides in or out.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.listeners.OnBackPressedListener;
import org.vp.android.apps.search.common.views.GalleryTableViewCell;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.common.views.tasks.DrawSignTextTask;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.connect.activities.PASearchNotificationActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

/**
 * Gets the map through OnMapReadyCallback, back presses from its activity through
 * OnBackPressedListener, and close notices from the detail fragment through its interaction
 * listener.
 */
public class PASearchNotificationFragment extends Fragment implements
        OnMapReadyCallback, OnBackPressedListener,
        ListingDetailFragment.OnFragmentInteractionListener
{
    private static final String _TAG = PASearchNotificationFragment.class.getName();

    // Helper Vars
    private GoogleMap map;
    /**
     * Row divider; reloadData adds it only in list mode (selectedViewType 1) and removes it for
     * map and gallery.
     */
    private SimpleDividerItemDecoration divider;

    // UI Related Vars
    private View mView;
    /**
     * Mode tabs; the active one is tinted tabOnColor and the other two tabOffColor, both when the
     * view is created and in each click handler.
     */
    private TextView btnMap;
    private TextView btnList;
    private TextView btnGallery;
    private RecyclerView cellList;
    /**
     * Title text, filled from the response's SEARCH_NAME followed by " Search Updates".
     */
    private TextView header;

    // Instance State Vars
    private String selectedCdMls;
    /**
     * Flattened rows shown by the adapter and pinned on the map: a header cell before each of five
     * sections, then that section's listings. Created in onAttach, then cleared and refilled in
     * place by each successful fetch.
     */
    private ArrayList<HashMap<String, Object>> allListingCells;
    /**
     * Per-section lists taken straight from the response; they are saved and restored with the
     * instance state, but the display reads only allListingCells.
     */
    private ArrayList<HashMap<String, Object>> nListingCells;
    private ArrayList<HashMap<String, Object>> openListingCells;
    private ArrayList<HashMap<String, Object>> priceListingCells;
    private ArrayList<HashMap<String, Object>> statusListingCells;
    private ArrayList<HashMap<String, Object>> soldListingCells;
    /**
     * Current mode: 0 map only, 1 list, 2 gallery; any other value leaves the tab colours as
     * inflated in onCreateView.
     */
    private int selectedViewType;
    /**
     * True only while a ListingDetailFragment is shown inside this fragment on a tablet;
     * showDetailsTable sets it, while hideDetailsTable and onBackPressed clear it.
     */
    private boolean detailShowing;

    // Internal State Vars
    private ArrayList<MapPoint> placedPoints;
    /**
     * Tab tints: the on colour comes from the app defaults' DEFAULT_ICON_TINT, the off colour is a
     * fixed RGB value set in onAttach.
     */
    private int tabOnColor;
    private int tabOffColor;

    /* Lifecycle Methods
     * ****************************************************************** */
    public static PASearchNotificationFragment newInstance() {
        // No arguments are passed; all data comes from DataManager and the server fetch.
        return new PASearchNotificationFragment();
    }

    /**
     * Builds the view after restoring state, so the restored mode decides which tab is tinted and
     * whether the list slides in; the map is requested last, and its readiness starts the data
     * fetch.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        restoreSavedInstanceState(savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_pa_search_notification, container, false);

        View headerContainer = mView.findViewById(R.id.header_container);
        ImageButton closeButton = mView.findViewById(R.id.close_button);
        btnMap = mView.findViewById(R.id.btnMap);
        btnList = mView.findViewById(R.id.btnList);
        btnGallery = mView.findViewById(R.id.btnGallery);
        header = mView.findViewById(R.id.header);

        cellList = mView.findViewById(R.id.cell_list);
        // On phones in portrait the list is stretched to fill its parent, replacing the layout
        // params the inflated layout gave it.
        if (!getResources().getBoolean(R.bool.is_tablet) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            cellList.setLayoutParams(params);
        }
        // Starts hidden; updateListingTablePresence below slides it in when the mode is list or
        // gallery.
        cellList.setVisibility(View.GONE);

        // Header background follows the app's NAVBAR_COLOR setting.
        int headerBgColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("NAVBAR_COLOR"));
        headerContainer.setBackgroundColor(headerBgColor);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapViewClicked();
            }
        });

        btnList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listViewClicked();
            }
        });

        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryViewClicked();
            }
        });

        // Set The Current Mode Color
        switch (selectedViewType) {
            // Map mode: only the map tab is highlighted.
            case 0: {
                btnMap.setTextColor(tabOnColor);
                btnList.setTextColor(tabOffColor);
                btnGallery.setTextColor(tabOffColor);
            } break;
            case 1: {
                btnMap.setTextColor(tabOffColor);
                btnList.setTextColor(tabOnColor);
                btnGallery.setTextColor(tabOffColor);
            } break;
            case 2: {
                btnMap.setTextColor(tabOffColor);
                btnList.setTextColor(tabOffColor);
                btnGallery.setTextColor(tabOnColor);
            } break;
        }

        // Applies the restored mode: mode 0 hides any detail and keeps the list out, modes 1 and 2
        // slide it in and rebuild the adapter from the current allListingCells, which is empty on
        // a fresh start.
        updateListingTablePresence();

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs once the map is available, and only then is fetchSearchNotification
        // called.
        mapFragment.getMapAsync(this);

        return mView;
    }

    /**
     * Only small values go into the bundle; the listing arrays are written through
     * InstanceStateHelper under a newly generated key, and that key is stored so
     * restoreSavedInstanceState can find and then delete them.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);
        bundle.putInt("selectedViewType", selectedViewType);
        // Stored only when valid, so an absent key leaves selectedCdMls unset on restore.
        if (StringHelper.isStringValid(selectedCdMls)) {
            bundle.putString("selectedCdMls", selectedCdMls);
        }
        bundle.putBoolean("detailShowing", detailShowing);

        // Save Array Lists
        if (allListingCells != null) InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "allListingCells", allListingCells);

        // Null lists are skipped; the section lists stay null until the first successful fetch.
        if (soldListingCells != null) InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "soldListingCells", soldListingCells);
        if (nListingCells != null) InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "nListingCells", nListingCells);
        if (openListingCells != null) InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "openListingCells", openListingCells);
        if (priceListingCells != null) InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "priceListingCells", priceListingCells);
        if (statusListingCells != null) InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "statusListingCells", statusListingCells);
    }

    /**
     * Called from onCreateView, after onAttach has set defaults, so every value found here
     * overrides them; with a null bundle nothing changes.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start restoreSavedInstanceState ---");
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
                String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");

                allListingCells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "allListingCells");

                soldListingCells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "soldListingCells");
                nListingCells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "nListingCells");
                openListingCells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "openListingCells");
                priceListingCells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "priceListingCells");
                statusListingCells = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "statusListingCells");

                // CLEANUP
                InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
                // Stored arrays are deleted right after reading and the key is dropped from the
                // bundle, so a second restore from the same bundle skips the list step.
                savedInstanceState.remove("INSTANCE_STATE_KEY");
            }
            // Each value is read only if present, otherwise the onAttach default (mode 0) or the
            // field's initial value stays.
            if (savedInstanceState.containsKey("selectedViewType")) selectedViewType = savedInstanceState.getInt("selectedViewType", 0);
            if (savedInstanceState.containsKey("selectedCdMls")) selectedCdMls = savedInstanceState.getString("selectedCdMls");
            if (savedInstanceState.containsKey("detailShowing")) detailShowing = savedInstanceState.getBoolean("detailShowing");
        }
    }

    /**
     * Runs before onCreateView: creates the empty row list that the fetch later clears and
     * refills, resets the mode to map, and builds the tab tints and the list divider.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        allListingCells = new ArrayList<>();
        selectedViewType = 0;
        tabOnColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        // The off colour is fixed here rather than read from the app settings.
        tabOffColor = Color.rgb(0, 122, 255);
        divider = new SimpleDividerItemDecoration(getActivity());
    }

    /**
     * Acts only while a detail is marked showing: it drops the selection and the flag, then
     * re-runs updateListingTablePresence, which in list or gallery mode now slides the list back
     * in even in portrait.
     */
    @Override
    public void onBackPressed() {
        VPLog.d(_TAG, "--- Start onBackPressed ---");
        if (detailShowing) {
            selectedCdMls = null;
            detailShowing = false;
            updateListingTablePresence();
        }
    }

    /* Map Methods
     * ****************************************************************** */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        VPLog.d(_TAG, "--- Start onMapReady ---");

        this.map = googleMap;
        // Marker taps are resolved by comparing the tapped marker with each placed point's marker;
        // returning true consumes the tap, so the map's default marker behaviour does not run.
        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                ArrayList<HashMap<String, Object>> listingsArray = null;
                String cdMLSChosen = null;
                for (MapPoint point : placedPoints) {
                    if (point.getMarker().equals(marker)) {
                        VPLog.d(_TAG, point.getCD_MLS() + " clicked");
                        // A point with more than one listing is a stack of properties at the same
                        // coordinate, so its own list is opened starting at its first listing; a
                        // single-listing point opens the full row list at that listing.
                        if (point.getList().size() > 1) {
                            listingsArray = point.getList();
                            cdMLSChosen = HashMapHelper.getString(listingsArray.get(0), "L_CD_MLS");
                        }
                        else {
                            listingsArray = allListingCells;
                            cdMLSChosen = point.getCD_MLS();
                        }
                        break;
                    }
                }

                selectedCdMls = cdMLSChosen;
                // No matching point: only logs, but selectedCdMls has already been set to null
                // above.
                if (listingsArray == null) {
                    VPLog.e(_TAG, "listingsArray is null, marker was not found in placedPoints, bailing...");
                }
                else {
                    // Rebuilding first lets the new adapter highlight the chosen listing before
                    // the detail opens.
                    reloadData();
                    launchTabletWithListingsArray(listingsArray, cdMLSChosen);
                    // On tablets the list is shown beside the detail: map mode is switched to list
                    // mode (listViewClicked takes its else branch when the mode is 0), then the
                    // adapter rows are scanned for the chosen L_CD_MLS. Example: rows [header, A,
                    // header, B] with B chosen give position 3.
                    if (getResources().getBoolean(R.bool.is_tablet)) {
                        if (selectedViewType == 0) listViewClicked();
                        int selectedItemPosition = -1;
                        CellAdapter mAdapter = ((CellAdapter) cellList.getAdapter());
                        if (mAdapter != null) {
                            int index = 0;
                            for (HashMap<String, Object> map : mAdapter.getObjects()) {
                                if (HashMapHelper.getString(map, "L_CD_MLS").equals(cdMLSChosen)) {
                                    selectedItemPosition = index;
                                    break;
                                }
                                index++;
                            }
                        }
                        else VPLog.w(_TAG, "mAdapter is null");
                        if (selectedItemPosition > -1) {
                            // This only brings the row into view; the highlight itself comes from
                            // the adapter built by reloadData.
                            cellList.getLayoutManager().scrollToPosition(selectedItemPosition);
                        }
                    }
                }
                return true;
            }
        });

        // Fetched only after the map is stored, so addPinsToMap in the fetch callback finds a map.
        fetchSearchNotification();
    }

    /* Private/Public Methods
     * ****************************************************************** */
    public void didSelectNotificationRowWithValues(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didSelectNotificationRowWithValues ---");
        this.selectedCdMls = HashMapHelper.getString(values, "L_CD_MLS");
        CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();
        if (mAdapter != null && getResources().getBoolean(R.bool.is_tablet)) {
            mAdapter.setSelectedItemCdMls(selectedCdMls);
            mAdapter.notifyDataSetChanged();
        }
        launchTabletWithListingsArray(allListingCells, HashMapHelper.getString(values, "L_CD_MLS"));
    }

    /**
     * Gesture entry point; only the row values are passed on to the request method.
     */
    public void deleteFavoriteGR(final VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start deleteFavoriteGR ---");
        deleteFavorite(values);
    }

    /**
     * Gesture entry point; only the row values are passed on to the request method.
     */
    public void addFavoriteGR(final VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start addFavoriteGR ---");
        addFavorite(values);
    }

    /**
     * Sends removeFavorite for the row's cd_MLS value, a different key from the L_CD_MLS used
     * elsewhere, showing the fragment's progress bar; on IS_SUCCESSFUL the whole notification is
     * fetched again, which rebuilds rows, pins and adapter.
     */
    private void deleteFavorite(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start deleteFavorite ---");
        VPPublicApiClient.getInstance().get(getActivity(),
                "favorites/removeFavorite?cd_MLS=" + HashMapHelper.getString(values, "cd_MLS"),
                mView.findViewById(R.id.fragment_progress_bar),
                null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object o) {
                        if (HashMapHelper.getBoolean((HashMap<String, Object>) o, "IS_SUCCESSFUL")) {
                            fetchSearchNotification();
                        }
                    }
                });
    }

    /**
     * Sends addFavorite for the row's cd_MLS; on success, and only while the fragment is still
     * added, flashes a message naming L_LISTINGADDR1 and refetches once the message's callback
     * fires.
     */
    private void addFavorite(final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start addFavorite ---");
        VPPublicApiClient.getInstance().get(getActivity(),
                "favorites/addFavorite?cd_MLS=" + HashMapHelper.getString(values, "cd_MLS"),
                mView.findViewById(R.id.fragment_progress_bar),
                null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object o) {
                        // isAdded guards the activity cast, since the response can arrive after
                        // the fragment has been detached.
                        if (HashMapHelper.getBoolean((HashMap<String, Object>) o, "IS_SUCCESSFUL") && isAdded()) {
                            ((UniversalActivity) getActivity()).flashBrandedMessage(
                                    mView.findViewById(R.id.fragment_progress_bar),
                                    HashMapHelper.getString(values, "L_LISTINGADDR1") + " has been added to your favorites.",
                                    new VPCallback() {
                                        @Override
                                        public void onPostExecute(Object o) {
                                            fetchSearchNotification();
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Finds the listing's index in listingsArray by L_CD_MLS (-1 if none match) and opens the
     * detail at that index, in a fragment on tablets and in ListingDetailActivity otherwise. The
     * index counts header rows too, because the same array is passed on: for rows [header, A, B]
     * and B the index is 2.
     */
    private int launchTabletWithListingsArray(final ArrayList<HashMap<String, Object>> listingsArray, String lcd_MLS) {
        VPLog.d(_TAG, "--- Start launchTabletWithListingsArray ---");

        int listingIndexToUse = -1;
        int i = 0;
        for (HashMap<String, Object> map : listingsArray) {
            if (HashMapHelper.getString(map, "L_CD_MLS").equals(lcd_MLS)) {
                listingIndexToUse = i;
                break;
            }
            i++;
        }

        if (getResources().getBoolean(R.bool.is_tablet)) {

            showDetailsTable();

            // In portrait the detail takes the list's place, so a visible list slides out.
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    && (cellList.getVisibility() == View.VISIBLE))
            {
                AnimationHelper.slideViewOutToLeft(getActivity(), cellList);
            }

            ListingDetailFragment f = ListingDetailFragment.newInstance(listingsArray, listingIndexToUse);

            // Any earlier detail entry is popped first, so the back stack holds at most one detail
            // fragment.
            getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // The fragment slides in from the left when added and slides back out to the left when
            // its entry is popped by back or by hideDetailsTable.
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(
                            R.anim.slide_in_from_left,
                            0,
                            0,
                            R.anim.slide_out_to_left
                    )
                    .replace(
                            R.id.listing_detail_fragment_container,
                            f,
                            ListingDetailFragment.class.getName())
                    .addToBackStack(ListingDetailFragment.class.getName())
                    .commit();
            // commit is asynchronous; executing pending transactions here attaches the fragment
            // before doPreGetListing is called on it.
            getFragmentManager().executePendingTransactions();
            f.doPreGetListing();
        }
        else {
            Intent intent = new Intent(getContext(), ListingDetailActivity.class);
            // The array travels through the shared data manager singleton, and only the index goes
            // in the intent.
            ListingDetailActivityDataManager.getInstance().setListingsArray(listingsArray);
            intent.putExtra("ARG_LISTING_INDEX", listingIndexToUse);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
        }

        return listingIndexToUse;
    }

    /**
     * Closes the screen: clears the current notification id first, then lets
     * PASearchNotificationActivity handle back, or pops this fragment's back-stack entry by class
     * name when hosted elsewhere.
     */
    private void done() {
        VPLog.d(_TAG, "--- Start done ---");
        DataManager.getInstance().setSearchNotificationID("");
        if (getActivity() instanceof PASearchNotificationActivity) {
            getActivity().onBackPressed();
        }
        else {
            getFragmentManager().popBackStack(PASearchNotificationFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Reconciles list visibility with the mode: mode 0 hides the detail and slides a visible list
     * out; modes 1 and 2 slide the list in and rebuild it.
     */
    private void updateListingTablePresence() {
        VPLog.d(_TAG, "--- Start updateListingTablePresence ---");
        if (selectedViewType == 0) { // Map Only View Mode
            VPLog.d(_TAG, "selectedViewType is Map");
            hideDetailsTable();
            if (cellList.getVisibility() == View.VISIBLE) {
                AnimationHelper.slideViewOutToLeft(getActivity(), cellList);
            }
        }
        else {
            // In portrait the detail covers the list, so leave the list hidden
            if (!detailShowing || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                // Slides only when hidden, so repeated calls do not re-animate a visible list.
                if (cellList.getVisibility() != View.VISIBLE) {
                    AnimationHelper.slideViewInFromLeft(getActivity(), cellList);
                }
                // Data Could Have Changed
                reloadData();
            }
        }
    }

    /**
     * Pops the detail only on tablets and only when one is marked showing; the flag is cleared on
     * every device.
     */
    private void hideDetailsTable() {
        VPLog.d(_TAG, "--- Start hideDetailsTable ---");
        if (getResources().getBoolean(R.bool.is_tablet)) {
            if (detailShowing) {
                getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        detailShowing = false;
    }

    /**
     * Only tablets show the detail in this fragment, so the flag stays false on phones; in
     * landscape the list is slid in to sit beside the detail.
     */
    private void showDetailsTable() {
        VPLog.d(_TAG, "--- Start showDetailsTable ---");
        if (getResources().getBoolean(R.bool.is_tablet)) {
            detailShowing = true;
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && (cellList.getVisibility() != View.VISIBLE)) {
                AnimationHelper.slideViewInFromLeft(getActivity(), cellList);
            }
        }
    }

    /**
     * Records an analytics event on every tap but changes nothing when already in map mode.
     */
    private void mapViewClicked() {
        VPLog.d(_TAG, "--- Start mapViewClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Map Button Tap", "Map Button");
        if (selectedViewType != 0) {
            selectedViewType = 0;
            btnMap.setTextColor(tabOnColor);
            btnList.setTextColor(tabOffColor);
            btnGallery.setTextColor(tabOffColor);
            updateListingTablePresence();
        }
    }

    private void listViewClicked() {
        VPLog.d(_TAG, "--- Start listViewClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("List Button Tap", "List Button");

        VPLog.d(_TAG, "selectedViewTye: " + selectedViewType);
        VPLog.d(_TAG, "detailShowing: " + detailShowing);
        // Tapping the active list tab with no detail open toggles back to map mode; in any other
        // case, including a detail showing, list mode is applied again.
        if (selectedViewType == 1 && !detailShowing) {
            mapViewClicked();
            hideDetailsTable();
        }
        else {
            selectedViewType = 1;
            btnMap.setTextColor(tabOffColor);
            btnList.setTextColor(tabOnColor);
            btnGallery.setTextColor(tabOffColor);
            updateListingTablePresence();
        }
    }

    private void galleryViewClicked() {
        VPLog.d(_TAG, "--- Start galleryViewClicked ---");
        ((UniversalActivity) getActivity()).gaTrackEvent("Gallery Button Tap", "Gallery Button");

        VPLog.d(_TAG, "selectedViewTye: " + selectedViewType);
        VPLog.d(_TAG, "detailShowing: " + detailShowing);
        // Same toggle as the list tab; switching to gallery also closes any open detail first.
        if ((selectedViewType == 2) && !detailShowing) {
            mapViewClicked();
            hideDetailsTable();
        } else {
            selectedViewType = 2;
            hideDetailsTable();
            btnMap.setTextColor(tabOffColor);
            btnList.setTextColor(tabOffColor);
            btnGallery.setTextColor(tabOnColor);
            updateListingTablePresence();
        }
    }

    /**
     * Posts the client id and the current notification id as a form string, each through strSafe,
     * and on IS_SUCCESSFUL turns RESPONSE_JSON into a map and rebuilds all row data from its five
     * section arrays.
     */
    private void fetchSearchNotification() {
        VPLog.d(_TAG, "--- Start fetchSearchNotification ---");
        VPPublicApiClient.getInstance().post(getActivity(),
                "contact/fetchNotification",
                "cd_Contact=" + StringHelper.strSafe(DataManager.getInstance().getClientId()) + "&cd_SearchNotificationID=" + StringHelper.strSafe(DataManager.getInstance().getSearchNotificationId()),
                mView.findViewById(R.id.fragment_progress_bar),
                null,
                new VPCallback() {
                    @Override
                    public void onPostExecute(Object o) {
                        HashMap<String, Object> response = (HashMap<String, Object>) o;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

                            // Cleared in place rather than replaced, so the list object created in
                            // onAttach stays the one reloadData and the marker handler read.
                            allListingCells.clear();
                            nListingCells = HashMapHelper.getArrayList(responseMap, "NEW_LISTINGS");
                            openListingCells = HashMapHelper.getArrayList(responseMap, "OPEN_LISTINGS");
                            priceListingCells = HashMapHelper.getArrayList(responseMap, "PRICE_LISTINGS");
                            statusListingCells = HashMapHelper.getArrayList(responseMap, "STATUS_LISTINGS");
                            soldListingCells = HashMapHelper.getArrayList(responseMap, "SOLD_LISTINGS");

                            // One header map is reused and a clone is added for each section;
                            // without the clones all five rows would share one map and all show
                            // "Sold Listings". Each header is added even when its section is
                            // empty.
                            HashMap<String, Object> headerCell = new HashMap<>();
                            headerCell.put("C", "PASearchNotificationHeaderCell");

                            headerCell.put("L", "New Listings");
                            allListingCells.add((HashMap<String, Object>) headerCell.clone());
                            allListingCells.addAll(nListingCells);

                            headerCell.put("C", "PASearchNotificationHeaderCell");
                            headerCell.put("L", "Open Houses");
                            allListingCells.add((HashMap<String, Object>) headerCell.clone());
                            allListingCells.addAll(openListingCells);

                            headerCell.put("C", "PASearchNotificationHeaderCell");
                            headerCell.put("L", "Price Changes");
                            allListingCells.add((HashMap<String, Object>) headerCell.clone());
                            allListingCells.addAll(priceListingCells);

                            headerCell.put("C", "PASearchNotificationHeaderCell");
                            headerCell.put("L", "Status Changes");
                            allListingCells.add((HashMap<String, Object>) headerCell.clone());
                            allListingCells.addAll(statusListingCells);

                            headerCell.put("C", "PASearchNotificationHeaderCell");
                            headerCell.put("L", "Sold Listings");
                            allListingCells.add((HashMap<String, Object>) headerCell.clone());
                            allListingCells.addAll(soldListingCells);

                            // Five header rows are always added, so count is at least 5 here and
                            // pins are placed after each successful fetch.
                            int count = allListingCells.size();

                            header.setText(HashMapHelper.getString(responseMap, "SEARCH_NAME") + " Search Updates");

                            if (count > 0) {
                                addPinsToMap();
                            }

                            // Rebuilds the adapter from the new rows; addPinsToMap also does this
                            // when the map is ready.
                            reloadData();
                        }
                    }
                });
    }

    /**
     * Clears the map and places one marker per distinct coordinate, merging listings that share an
     * exact coordinate into one point, then fits the camera to their bounds. Needs the map from
     * onMapReady; without it only a warning is logged.
     */
    private void addPinsToMap() {
        VPLog.d(_TAG, "--- Start addPinsToMap ---");
        if (this.map != null) {
            this.map.clear();
            if (allListingCells.size() > 0) {

                ArrayList<HashMap<String, Object>> localListings = allListingCells;
                double maxLat = 0;
                double maxLon = 0;
                double minLat = 0;
                double minLon = 0;

                // Bounds are seeded from the first listing with non-zero latitude and longitude;
                // seeding with zeros would pull the box to 0,0. Example: latitudes 40.1 and 40.5
                // give a seed of 40.1 and a final range of 40.1 to 40.5.
                for (HashMap<String, Object> listing : localListings) {
                    double latitude = HashMapHelper.getDouble(listing, "LL_RES_LAT");
                    double longitude = HashMapHelper.getDouble(listing, "LL_RES_LONG");
                    if (latitude != 0 && longitude != 0) {
                        maxLat = latitude;
                        minLat = latitude;
                        maxLon = longitude;
                        minLon = longitude;
                        break;
                    }
                }

                // Make Sure We Are Not Stacking Points
                ArrayList<LatLng> placedCoords = new ArrayList<>();
                // placedPoints is reused across fetches and emptied here; placedCoords is kept in
                // step with it, so contains detects a repeated coordinate by exact LatLng
                // equality.
                if (placedPoints == null) {
                    placedPoints = new ArrayList<>();
                }
                else placedPoints.clear();

                for (int i = 0; i < allListingCells.size(); i ++) {
                    HashMap<String, Object> listing = allListingCells.get(i);
                    LatLng coord = new LatLng(HashMapHelper.getDouble(listing, "LL_RES_LAT"), HashMapHelper.getDouble(listing, "LL_RES_LONG"));

                    // Rows whose latitude is not above zero get no pin and do not widen the
                    // bounds.
                    if (listing != null && coord.latitude > 0) {

                        // Find Outter Bounds
                        if (coord.latitude < minLat) minLat = coord.latitude;
                        if (coord.latitude > maxLat) maxLat = coord.latitude;
                        if (coord.longitude < minLon) minLon = coord.longitude;
                        if (coord.longitude > maxLon) maxLon = coord.longitude;

                        // Repeated coordinate: the existing point becomes a multi-property point
                        // with no single CD_MLS, and its price label is "+" and the size of its
                        // list after setListObject, e.g. "+2" for a list of two.
                        if (placedCoords.contains(coord)) {
                            for (int j = 0; j < placedPoints.size(); j++) {
                                MapPoint point = placedPoints.get(j);
                                if (point != null && coord.latitude == point.getCoordinate().latitude && coord.longitude == point.getCoordinate().longitude) {
                                    point.setCD_MLS("");
                                    point.setTitle("Multiple Properties...");
                                    point.setListObject(listing);
                                    point.setDisplayPrice("+" + point.getList().size());
                                    // A marker is added only if the point has none yet, so merged
                                    // points keep the marker made for their first listing.
                                    if (point.getMarker() == null) {
                                        point.setMarker(this.map.addMarker(new MarkerOptions()
                                                .position(point.getCoordinate())
                                                .title(point.getTitle())
                                                .snippet(point.getSubtitle())));
                                    }
                                }
                            }
                        }
                        else {
                            MapPoint point = new MapPoint(coord);
                            point.setCD_MLS(HashMapHelper.getString(listing, "L_CD_MLS"));
                            point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(listing, "L_LISTING_PRICE_UNFORMATTED")));
                            point.setTitle(HashMapHelper.getString(listing, "MAP_TITLE"));
                            point.setSubtitle(HashMapHelper.getString(listing, "MAP_SUBTITLE"));
                            point.setSign(HashMapHelper.getString(listing, "sign"));
                            point.setIsActive(true);

                            // Sold listings are marked inactive and priced from the sale amount
                            // instead of the listing price.
                            if (HashMapHelper.getString(listing, "L_LISTINGSTATUS").equals("Sold")) {
                                point.setIsActive(false);
                                point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(listing, "LSALE_AMT_SALE_PRICE_UNFORMATTED")));
                            }

                            point.setListObject(listing);
                            // Markers are created hidden, and the points are then handed to
                            // DrawSignTextTask below.
                            point.setMarker(this.map.addMarker(new MarkerOptions()
                                    .position(point.getCoordinate())
                                    .title(point.getTitle())
                                    .snippet(point.getSubtitle())
                                    .visible(false)));
                            placedPoints.add(point);
                            placedCoords.add(coord);
                        }
                    }
                }

                // Draw Sign Text on Map
                new DrawSignTextTask(getActivity(), placedPoints, mView.findViewById(R.id.fragment_progress_bar)).execute();

                // If any bound is still zero, for instance when no listing had coordinates, the
                // app's default bounds are used instead; the screen size is passed as the map size
                // and the padding is 60 dp.
                if (maxLat != 0 && maxLon != 0 && minLat != 0 && minLon != 0) {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                            new LatLngBounds(new LatLng(minLat, minLon),new LatLng(maxLat, maxLon)),
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels,
                            VPUtil.dpToPx(60, getResources())));
                }
                else {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                            AppDefaults.getInstance().getDefaultBounds(),
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels,
                            VPUtil.dpToPx(60, getResources())));
                }

                reloadData();
            }
        }
        else VPLog.w(_TAG, "map is null");
    }

    /**
     * Rebuilds the adapter from scratch on each call: blanks "SA" on every row, sets a new layout
     * manager, adds the divider in list mode or forces gallery cells otherwise, restores the
     * selection by selectedCdMls or clears it, and scrolls to the selected row.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        if (this.allListingCells != null) {
            for (HashMap<String, Object> map : allListingCells) {
                map.put("SA", "");
            }
            this.cellList.setHasFixedSize(true);
            this.cellList.setLayoutManager(new LinearLayoutManager(getActivity()));
            CellAdapter mAdapter = new CellAdapter(getActivity(), this, allListingCells);
            if (selectedViewType == 1) {
                this.cellList.addItemDecoration(divider);
            }
            else {
                this.cellList.removeItemDecoration(divider);
                // Map and gallery modes both use gallery cells.
                mAdapter.setExplicitCellType(GalleryTableViewCell.class.getSimpleName());
            }
            if (StringHelper.isStringValid(selectedCdMls)) {
                mAdapter.setSelectedItemCdMls(selectedCdMls);
            }
            else {
                mAdapter.setSelectedItemPosition(-1);
            }
            this.cellList.setAdapter(mAdapter);

            // A selection found by L_CD_MLS gives a position above -1, which is scrolled into
            // view.
            if (mAdapter.getSelectedItemPosition() > -1)
                cellList.scrollToPosition(mAdapter.getSelectedItemPosition());
        }
        else VPLog.w(_TAG, "allListingCells is null");
    }

    /**
     * ListingDetailFragment reports its closing here; the flag is cleared and, on tablets, its
     * back-stack entry popped.
     */
    @Override
    public void didCloseListingDetail() {
        VPLog.d(_TAG, "--- Start didCloseListingDetail ---");
        hideDetailsTable();
    }

    /**
     * Favourite toggles in the detail leave this fragment's rows unchanged.
     */
    @Override
    public void didToggleAFavorite() {

    }
}
