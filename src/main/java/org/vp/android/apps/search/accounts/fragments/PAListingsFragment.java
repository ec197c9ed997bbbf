/*
 * Shows one of several listing collections (favorites, price trackers, agent listings, search
 * notifications, seller listings) as map pins plus a list or gallery panel, and opens a listing's
 * details from a pin or a row. onCreateView picks the server cell type from the view-type
 * argument, or restores it from saved state, then requests the map asynchronously. onMapReady
 * installs the pin-tap handler and calls fetchCells. Its response fills listingCells, sets the
 * header count and calls addPinsToMap, which groups pins by coordinate and ends in reloadData to
 * rebuild the adapter. Tab clicks, pin taps and detail closes all read and write the shared fields
 * selectedViewType, detailShowing, selectedCdMls and selectedPileOfListings, so they must stay in
 * step; the public delegate methods called by CellAdapter mostly refetch the cells after a server
 * change.
 */
package org.vp.android.apps.search.accounts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.MapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.listeners.OnBackPressedListener;
import org.vp.android.apps.search.common.views.GalleryTableViewCell;
import org.vp.android.apps.search.common.views.ListingTableViewCell;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.common.views.tasks.DrawSignTextTask;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

/**
 * Acts as the map-ready callback, the listener for the tablet detail pane, and a back-press
 * handler, so map, detail pane and back navigation all feed into the same view state.
 */
public class PAListingsFragment extends Fragment implements OnMapReadyCallback, ListingDetailFragment.OnFragmentInteractionListener, OnBackPressedListener {

    private static final String _TAG = PAListingsFragment.class.getName();

    /**
     * Bundle keys written by the three-argument newInstance and read back in onCreate; the two
     * string keys are only present when a non-null value was passed.
     */
    private static final String ARG_LISTING_VIEW_TYPE = "listingViewType";
    private static final String ARG_CD_AGENT = "cd_Agent";
    private static final String ARG_SOLD_LISTINGS = "soldListings";

    /**
     * Root view kept so server callbacks can later look up the progress bar by id after
     * onCreateView has returned.
     */
    private View mView;

    /**
     * Numeric collection code (1 favorites, 2 price trackers, 3 my listings, 4 search
     * notifications, 5 seller dashboard) that picks listingType, the header wording in fetchCells
     * and the per-cell keys added in reloadData.
     */
    private int listingViewType;
    /**
     * Server cell type name that fetchCells appends to the endpoint path; it is saved and restored
     * with the instance state so a recreated fragment fetches the same collection.
     */
    private String listingType;
    /**
     * Optional values from the arguments, posted by fetchCells through StringHelper.strSafe as the
     * cd_Agent and SoldListings fields.
     */
    private String cd_Agent, soldListings;

    private TextView header;
    private TextView btnMap;
    private TextView btnList;
    private TextView btnGallery;
    private RecyclerView cellList;
    /**
     * Text colors for the selected and unselected tab; onAttach sets them, so they are ready
     * before onCreateView colors the map tab.
     */
    private int tabOnColor, tabOffColor;
    /**
     * The value -1 is also used briefly during restore so that mapViewClicked does not skip its
     * work.
     */
    private int selectedViewType;            // 0 = map; 1 = list; 2 = gallery
    /**
     * Rows the adapter shows: either every cell or only the listings grouped under one tapped pin;
     * an empty or null pile makes reloadData fall back to all cells.
     */
    private ArrayList<HashMap<String, Object>> selectedPileOfListings;
    /**
     * The LISTINGS object from the last successful fetch, holding CELLS and FOUNDPROPERTY; it
     * stays null until then, and reloadData does nothing while it is null.
     */
    private HashMap<String, Object> listingCells;
    /**
     * L_CD_MLS of the highlighted listing; reloadData uses it to select and scroll to its row, and
     * it is saved only when StringHelper.isStringValid accepts it.
     */
    private String selectedCdMls;
    /**
     * Set when a pin holding several listings is tapped, so that addPinsToMap keeps showing that
     * same pile after a refetch.
     */
    private boolean multiPinSelection;
    /**
     * True while the tablet detail pane is open; it changes what the tab buttons, back press and
     * updateListingTablePresence do, and survives recreation through the saved state.
     */
    private boolean detailShowing;

    /**
     * Makes sure the favorites and price tracker paths open the gallery only once; onAttach clears
     * it and the saved state restores it.
     */
    private boolean loaded;

    private GoogleMap map;
    private SupportMapFragment mapFragment;
    /**
     * One MapPoint per distinct coordinate; the marker-tap handler searches it to map a tapped
     * Marker back to its listings.
     */
    private ArrayList<MapPoint> placedPoints;

    /**
     * A single divider instance, so reloadData can add it in list mode and remove that same object
     * in the other modes.
     */
    private SimpleDividerItemDecoration divider;

    /**
     * Host activity if it implements the interface, otherwise null; every use checks for null
     * first.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Lets the host react after a favorite or price tracker has been deleted on the server.
     */
    public interface OnFragmentInteractionListener {
        void onFavoriteDeleted();
        void onPriceTrackerDeleted();
    }

    public PAListingsFragment() {
        // Required empty public constructor
    }

    /**
     * Opens the collection with no agent and no sold-listings filter.
     */
    public static PAListingsFragment newInstance(int listingViewType) {
        return newInstance(listingViewType, null);
    }

    public static PAListingsFragment newInstance(int listingViewType, String cd_Agent) {
        return newInstance(listingViewType, cd_Agent, null);
    }

    /**
     * Null arguments are left out of the bundle, so getString in onCreate returns null for them.
     */
    public static PAListingsFragment newInstance(int listingViewType, String cd_Agent, String soldListings) {
        PAListingsFragment fragment = new PAListingsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LISTING_VIEW_TYPE, listingViewType);
        if ( cd_Agent != null ) {
            args.putString(ARG_CD_AGENT, cd_Agent);
        }
        if ( soldListings != null ) {
            args.putString(ARG_SOLD_LISTINGS, soldListings);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the fragment was created without a newInstance factory;
        // the fields then keep their defaults (view type 0 leads to an empty listingType).
        if (getArguments() != null) {
            listingViewType = getArguments().getInt(ARG_LISTING_VIEW_TYPE);
            cd_Agent = getArguments().getString(ARG_CD_AGENT);
            soldListings = getArguments().getString(ARG_SOLD_LISTINGS);
        }

        // Built here rather than in reloadData so the same decoration object can later be removed.
        divider = new SimpleDividerItemDecoration(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_pa_listings, container, false);

        // Views are looked up once here; later methods rely on these fields being set, so none of
        // them may run before onCreateView.
        View headerContainer = mView.findViewById(R.id.header_container);
        final ImageButton closeButton = (ImageButton) mView.findViewById(R.id.close_button);
        header = (TextView) mView.findViewById(R.id.header);
        btnMap = (TextView) mView.findViewById(R.id.btnMap);
        btnList = (TextView) mView.findViewById(R.id.btnList);
        btnGallery = (TextView) mView.findViewById(R.id.btnGallery);

        cellList = (RecyclerView) mView.findViewById(R.id.cell_list);

        // let the list fill the screen if layout is phone and is in portrait
        if ( !getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == 1 ) {
            // On a phone in portrait (orientation 1) the list is stretched to fill the parent both
            // ways, so when it is shown it covers the map instead of sitting beside it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            cellList.setLayoutParams(params);
        }

        // The list starts hidden so that updateListingTablePresence can slide it in from the left
        // when a list or gallery mode is chosen.
        cellList.setVisibility(View.GONE);

        // The header background takes the app-wide NAVBAR_COLOR value, parsed through ColorHelper.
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

        // The map tab starts highlighted, matching the selectedViewType of 0 set in onAttach; the
        // restore and gallery paths below recolor the tabs as needed.
        btnMap.setTextColor(tabOnColor);

        // onAttach has reset these fields, so each one is taken from the bundle only when its key
        // is present.
        if (savedInstanceState != null && savedInstanceState.containsKey("detailShowing")) {
            detailShowing = savedInstanceState.getBoolean("detailShowing");
            VPLog.d(_TAG, "detailShowing recovered from savedInstanceState: " + detailShowing);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("loaded")) {
            loaded = savedInstanceState.getBoolean("loaded");
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("selectedCdMls")) {
            selectedCdMls = savedInstanceState.getString("selectedCdMls");
        }

        // Both keys are needed to restore the mode; onSaveInstanceState always writes them
        // together.
        if (savedInstanceState != null && savedInstanceState.containsKey("selectedViewType") && savedInstanceState.containsKey("listingType")) {
            selectedViewType = savedInstanceState.getInt("selectedViewType");
            VPLog.d(_TAG, "selectedViewType recovered from savedInstanceState");
            listingType = savedInstanceState.getString("listingType");
            VPLog.d(_TAG, "listingType recovered from savedInstanceState");
            if ( listingType.equals("agentListingsCells") ) {
                header.setText("My Listings");
            }
            // now actually select the appropriate view
            switch ( selectedViewType ) {
                // A restored value of 0 would make mapViewClicked do nothing, since it only acts
                // when the mode is not already map, so it is set to -1 first to force the tab
                // colors and table update.
                case 0: // 0 = map
                    selectedViewType = -1;
                    mapViewClicked();
                    break;
                // List and gallery set their colors directly instead of calling listViewClicked or
                // galleryViewClicked, because clicking the mode that is already active with no
                // detail open switches back to the map.
                case 1: // 1 = list
                    btnMap.setTextColor(tabOffColor);
                    btnList.setTextColor(tabOnColor);
                    btnGallery.setTextColor(tabOffColor);
                    updateListingTablePresence();
                    break;
                case 2: // 2 = gallery
                    btnMap.setTextColor(tabOffColor);
                    btnList.setTextColor(tabOffColor);
                    btnGallery.setTextColor(tabOnColor);
                    updateListingTablePresence();
                    break;
            }
        } else {
            // A fresh start maps the collection code to the server cell type; favorites and price
            // trackers open in gallery mode, guarded by loaded, while other codes stay on the map.
            switch (listingViewType) {
                case 1: // 1 = favorites
                    listingType = "favoritesCells";
                    // load the gallery viewer first
                    if ( !loaded ) {
                        galleryViewClicked();
                        loaded = true;
                    }
                    break;
                case 2: // 2 = price trackers
                    listingType = "priceTrackerCells";
                    // load the gallery viewer first
                    if ( !loaded ) {
                        galleryViewClicked();
                        loaded = true;
                    }
                    break;
                case 3: // 3 = my listings
                    listingType = "agentListingsCells";
                    header.setText("My Listings");
                    break;
                case 4: // 4 = search notifications
                    listingType = "notificationsCells";
                    break;
                case 5: // 5 = Seller Dashboard
                    listingType = "sellerListingsCells";
                    break;
                default:
                    // An unknown code leaves the type empty, so fetchCells will post to the bare
                    // contact/ path.
                    listingType = "";
            }
        }

        // At this point listingCells is still null, so reloadData only logs and returns; the call
        // just slides the list in or out to match the current mode.
        updateListingTablePresence();

        // Once the map is ready, onMapReady() fetches the cells and places the pins
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Cells are fetched only from onMapReady, so pins can always be placed as soon as the
        // first response arrives.
        mapFragment.getMapAsync(this);

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle){

        // The keys below match the ones onCreateView reads back; selectedCdMls is written only
        // when valid, so a restore without it leaves no row selected.
        super.onSaveInstanceState(bundle);

        // Bundle it for possible use when instantiation of this fragment is required again
        bundle.putInt("selectedViewType", selectedViewType);
        bundle.putString("listingType", listingType);
        bundle.putBoolean("detailShowing", detailShowing);
        bundle.putBoolean("loaded", loaded);
        if ( StringHelper.isStringValid(selectedCdMls) ) {
            bundle.putString("selectedCdMls", selectedCdMls);
        }

    }

    /**
     * Runs before onCreateView, so the mode, colors and loaded flag set here are defaults that the
     * saved bundle may then override.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener is only logged, not rejected; deletion
            // callbacks then skip the notification.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            VPLog.w(_TAG, context.toString() + " doesn't implement OnFragmentInteractionListener");
        }

        selectedViewType = 0;
        tabOnColor = Color.WHITE;
        // The selected-tab color comes from the app's DEFAULT_ICON_TINT value; the unselected
        // color is a fixed RGB value.
        tabOnColor = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        tabOffColor = Color.rgb(0, 122, 255);
        loaded = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onBackPressed() {
        VPLog.d(_TAG, "--- Start onBackPressed ---");
        if (detailShowing) {
            selectedCdMls = null;
            detailShowing = false;
            updateListingTablePresence();
        }
    }

    //region ListingDetailFragment.OnFragmentInteractionListener methods
    @Override
    public void didCloseListingDetail() {
        VPLog.d(_TAG, "--- Start didCloseListingDetail ---");
        hideDetailsTable();
    }

    @Override
    public void didToggleAFavorite() {
        VPLog.d(_TAG, "--- Start didToggleAFavorite ---");
        // refresh the table
        fetchCells(listingType);
    }
    //endregion

    //region OnMapReadyCallback methods
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        VPLog.d(_TAG, "--- Start onMapReady ---");
        // Move the user to this area...
        map = googleMap;
        map.moveCamera(MapHelper.buildLatLngBoundsForMap(getActivity(), VPUtil.getDefaultBounds()));

        // Show the listing details when a pin is tapped
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                ArrayList<HashMap<String, Object>> listingsArray = null;
                String cdMLSChosen = null;
                for (MapPoint point: placedPoints) {
                    if (!(point.getMarker().equals(marker))) continue;
                    VPLog.d(_TAG, point.getCD_MLS() + " clicked");
                    if (point.getList().size() > 1) {
                        // allow the detail viewer to display results
                        listingsArray = point.getList();
                        cdMLSChosen = HashMapHelper.getString(listingsArray.get(0), "L_CD_MLS");
                        multiPinSelection = true;
                    } else {
                        listingsArray = HashMapHelper.getArrayList(listingCells, "CELLS");
                        cdMLSChosen = point.getCD_MLS();
                    }
                    break;
                }

                // A marker not in placedPoints changes nothing, but the tap is still consumed by
                // returning true below.
                if (listingsArray == null) {
                    VPLog.e(_TAG, "listingsArray is null, marker was not found in placedPoints, bailing...");
                    // something went wrong, bail...
                } else {
                    selectedPileOfListings = listingsArray;
                    selectedCdMls = cdMLSChosen;

                    // The adapter is rebuilt with the new pile and selection before the detail
                    // opens, so the list already highlights the matching row.
                    reloadData();
                    launchTabletWithListingsArray(listingsArray, cdMLSChosen);

                    // On a tablet the list must be visible beside the detail, so map mode is
                    // switched to list mode; then the adapter rows are searched for the chosen
                    // listing.
                    if ( getResources().getBoolean(R.bool.is_tablet) ) {
                        if (selectedViewType == 0) {
                            listViewClicked();
                        }
                        // -1 marks "not found"; scrolling happens only for a real index, e.g. a
                        // match at row 4 calls scrollToPosition(4).
                        final int unselectedItemPosition = -1;
                        int selectedItemPosition = unselectedItemPosition;
                        CellAdapter mAdapter = ((CellAdapter) cellList.getAdapter());
                        if (mAdapter != null) {
                            int index = 0;
                            for (HashMap<String, Object> map : mAdapter.getObjects()) {
                                if (HashMapHelper.getString(map, "L_CD_MLS").equals(cdMLSChosen)) {
                                    // we found a row that corresponds to our selectedCdMls
                                    selectedItemPosition = index;
                                    break;
                                }
                                index++;
                            }
                        } else {
                            VPLog.w(_TAG, "mAdapter is null");
                        }
                        if (selectedItemPosition > unselectedItemPosition) {
                            ((LinearLayoutManager) cellList.getLayoutManager()).scrollToPosition(selectedItemPosition);
                        }
                    }
                }

                // Returning true tells the Maps API the tap was handled, so its default behavior
                // of showing the info window and centering the camera does not run.
                return true;
            }
        });

        // Fetch the first set of cells and put pins on the map
        fetchCells(listingType);
    }
    //endregion

    private int launchTabletWithListingsArray(ArrayList<HashMap<String, Object>> listingsArray, String lcd_MLS) {
        VPLog.d(_TAG, "--- Start launchTabletWithListingsArray ---");
        int listingIndexToUse = -1;
        // we need to find the array index of the selected lcd_MLS
        int i = 0;
        for (HashMap<String, Object> map : listingsArray) {
            if (HashMapHelper.getString(map, "L_CD_MLS").equals(lcd_MLS)) {
                // we found the array index of our item to show
                listingIndexToUse = i;
                break;
            }
            i++;
        }
        if ( getResources().getBoolean(R.bool.is_tablet) ) {
            showDetailsTable();
            // In tablet portrait there is no room for both, so a visible list slides out while the
            // detail pane comes in.
            if ( getResources().getConfiguration().orientation == 1 && cellList.getVisibility() == View.VISIBLE ) {
                AnimationHelper.slideViewOutToLeft(getActivity(), cellList);
            }
            ListingDetailFragment f = ListingDetailFragment.newInstance(listingsArray, listingIndexToUse);
            // Flag 1 is the inclusive pop, so any earlier detail entry under this tag is removed
            // and at most one detail pane stays on the back stack.
            getFragmentManager().popBackStack(ListingDetailFragment.class.getName(), 1);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_from_left, 0, 0, R.anim.slide_out_to_left)
                    .replace(R.id.listing_detail_fragment_container, f, ListingDetailFragment.class.getName())
                    .addToBackStack(ListingDetailFragment.class.getName())
                    .commit();
            // Runs the commit at once so that the new fragment is attached before doPreGetListing
            // is called on it.
            getFragmentManager().executePendingTransactions();
            f.doPreGetListing();
        } else {
            Intent intent = new Intent(getContext(), ListingDetailActivity.class);
            // The full array goes through the singleton data manager while the Intent carries only
            // the index, so the activity reads the array from ListingDetailActivityDataManager.
            ListingDetailActivityDataManager.getInstance().setListingsArray(listingsArray);
            intent.putExtra("ARG_LISTING_INDEX", listingIndexToUse);
            startActivity(intent);
            // add animation to slide in from bottom
            getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
        }

        return listingIndexToUse;
    }

    /**
     * Marks the detail as showing; in tablet landscape it also slides a hidden list back in, so
     * the list and the detail sit side by side.
     */
    private void showDetailsTable() { // only called from tablet code block
        VPLog.d(_TAG, "--- Start showDetailsTable ---");
        if ( getResources().getBoolean(R.bool.is_tablet) ) {
            detailShowing = true;
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && cellList.getVisibility() != View.VISIBLE ) {
                AnimationHelper.slideViewInFromLeft(getActivity(), cellList);
            }
        }
    }

    /**
     * Records a tap event through the host activity, which must be a UniversalActivity. If the map
     * is not already selected, it closes any tablet detail, recolors the tabs and hides the list.
     */
    private void mapViewClicked() {
        VPLog.d(_TAG, "--- Start mapViewClicked ---");

        ((UniversalActivity)getActivity()).gaTrackEvent("Map Button Tap", "Map Button");

        if (selectedViewType != 0) { // 0 = map
            selectedViewType = 0;

            hideDetailsTable();

            btnMap.setTextColor(tabOnColor);
            btnList.setTextColor(tabOffColor);
            btnGallery.setTextColor(tabOffColor);

            updateListingTablePresence();
        }
    }

    /**
     * Acts as a toggle: tapping List while list mode is already shown with no detail open returns
     * to the map, e.g. mode 1 with detailShowing false leads to mapViewClicked. Otherwise it
     * switches to list mode, which also covers mode 1 while a detail is open.
     */
    private void listViewClicked() {
        VPLog.d(_TAG, "--- Start listViewClicked ---");

        ((UniversalActivity)getActivity()).gaTrackEvent("List Button Tap", "List Button");

        VPLog.d(_TAG, "selectedViewTye: " + selectedViewType);
        VPLog.d(_TAG, "detailShowing: " + detailShowing);

        if (selectedViewType == 1  && !detailShowing) { // 1 = list
            mapViewClicked();
            hideDetailsTable();
        } else {
            selectedViewType = 1;

            btnMap.setTextColor(tabOffColor);
            btnList.setTextColor(tabOnColor);
            btnGallery.setTextColor(tabOffColor);

            updateListingTablePresence();
        }
    }

    /**
     * Same toggle as listViewClicked for gallery mode 2: a second tap with no detail open returns
     * to the map, otherwise it switches to gallery rows.
     */
    private void galleryViewClicked() {
        VPLog.d(_TAG, "--- Start galleryViewClicked ---");

        ((UniversalActivity)getActivity()).gaTrackEvent("Gallery Button Tap", "Gallery Button");

        VPLog.d(_TAG, "selectedViewTye: " + selectedViewType);
        VPLog.d(_TAG, "detailShowing: " + detailShowing);

        if (selectedViewType == 2  && !detailShowing) { // 2 = gallery
            mapViewClicked();
            hideDetailsTable();
        } else {
            selectedViewType = 2;

            btnMap.setTextColor(tabOffColor);
            btnList.setTextColor(tabOffColor);
            btnGallery.setTextColor(tabOnColor);

            updateListingTablePresence();
        }
    }

    /**
     * In map mode it closes the detail and slides the list out. Otherwise it shows and reloads the
     * list, except in portrait while a detail is showing, where the list is left alone because the
     * detail uses the screen.
     */
    private void updateListingTablePresence() {
        VPLog.d(_TAG, "--- Start updateListingTablePresence ---");
        VPLog.d(_TAG, "detailShowing: " + detailShowing);
        VPLog.d(_TAG, "orientation (1 = PORTRAIT): " + getResources().getConfiguration().orientation);
        if (selectedViewType == 0){ // 0 = map
            VPLog.d(_TAG, "selectedViewType is Map");
            hideDetailsTable();
            if ( cellList.getVisibility() == View.VISIBLE ) {
                AnimationHelper.slideViewOutToLeft(getActivity(), cellList);
            }
        } else if ( !detailShowing || getResources().getConfiguration().orientation != 1 ) { // 1 = PORTRAIT
            if ( cellList.getVisibility() != View.VISIBLE ) {
                AnimationHelper.slideViewInFromLeft(getActivity(), cellList);
            }
            reloadData();
        }
    }

    /**
     * Public because the detail pane's close callback leads here. On a tablet with an open detail
     * it asks the activity to go back, which pops the detail fragment; then it clears the flag
     * and, on tablets, resets the pile to all cells.
     */
    public void hideDetailsTable() {
        VPLog.d(_TAG, "--- Start hideDetailsTable ---");

        if ( getResources().getBoolean(R.bool.is_tablet) ) {
            if (detailShowing) { // only called from tablet code block
                getActivity().onBackPressed();
            }
        }

        detailShowing = false;

        if ( getResources().getBoolean(R.bool.is_tablet) ) { // only called from tablet code block
            selectedPileOfListings = HashMapHelper.getArrayList(listingCells, "CELLS");
        }
    }

    /**
     * Posts to contact/<cellType>, or to connect/ for agent listings, sending the client id,
     * agent, sold-listings filter and search notification id. Only a successful response that
     * arrives while the fragment is still added updates listingCells, the header and the pins; a
     * failure changes nothing.
     */
    private void fetchCells(String cellType) {
        VPLog.d(_TAG, "--- Start fetchCells ---");

        String target = "contact";
        if (cellType.equals("agentListingsCells")) {
            target = "connect";
        }

        HashMap<String, Object> postData = new HashMap<>();
        postData.put("cd_Contact", DataManager.getInstance().getClientId());
        postData.put("cd_Agent", StringHelper.strSafe(cd_Agent));
        postData.put("SoldListings", StringHelper.strSafe(soldListings));
        postData.put("cd_SearchNotificationID", StringHelper.strSafe(DataManager.getInstance().getSearchNotificationId()));

        VPPublicApiClient.getInstance().post(getActivity(), target + "/" + cellType, postData,
        mView.findViewById(R.id.fragment_progress_bar), null,
        new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                // The response can arrive after the fragment has been detached; touching views or
                // resources then would fail, so the response is ignored.
                if (isAdded()) {
                    HashMap<String, Object> response = (HashMap<String, Object>) o;
                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                        // fetch listings here to put the pins on the map...
                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                        listingCells = HashMapHelper.getHashMap(responseMap, "LISTINGS");
                        // When FOUNDPROPERTY is "No" the header shows a zero count for the
                        // collection, without reading CELLS.
                        if ( HashMapHelper.getString(listingCells, "FOUNDPROPERTY").equals("No") ) {
                            switch (listingViewType) {
                                case 1: // 1 = favorites
                                    header.setText("0 Favorites");
                                    break;
                                case 2: // 2 = price trackers
                                    header.setText("0 Price Trackers");
                                    break;
                                case 3: // 3 = my listings
                                    header.setText("0 Listings");
                                    break;
                                case 4: // 4 = search notifications
                                    header.setText("0 Notifications");
                                    break;
                                case 5: // 5 = seller Dashboard
                                    header.setText("0 Listings");
                                    break;
                            }
                        } else {
                            // The count is the size of CELLS with a plural "s" unless it is
                            // exactly 1, e.g. 1 gives "1 Favorite" and 3 gives "3 Favorites".
                            int count = HashMapHelper.getArrayList(listingCells, "CELLS").size();
                            switch (listingViewType) {
                                case 1: // 1 = favorites
                                    header.setText(count + " Favorite" + ((count != 1) ? "s" : ""));
                                    break;
                                case 2: // 2 = price trackers
                                    header.setText(count + " Price Tracker" + ((count != 1) ? "s" : ""));
                                    break;
                                case 3: // 3 = my listings
                                    header.setText(count + " Listing" + ((count != 1) ? "s" : ""));
                                    break;
                                case 4: // 4 = search notifications
                                    header.setText(count + " Notification" + ((count != 1) ? "s" : ""));
                                    break;
                                case 5: // 5 = Seller Dashboard
                                    header.setText(count + " Listing" + ((count != 1) ? "s" : ""));
                                    break;
                            }
                        }
                        // Placing the pins ends in reloadData, so the list is rebuilt from the new
                        // data as well.
                        addPinsToMap();
                    }
                }
            }
        });
    }

    /**
     * Redraws all pins from CELLS, merges listings that share a coordinate, fits the camera to
     * them and reloads the list. With a null map only a warning is logged; with no cells the map
     * is cleared and the list is not reloaded.
     */
    private void addPinsToMap() {
        VPLog.d(_TAG, "--- Start addPinsToMap ---");
        if (map != null) {
            map.clear();
            ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(listingCells, "CELLS");
            if (cells.size() > 0) {
                ArrayList<HashMap<String, Object>> tmpSelectedListings = cells;
                double maxLat = 0, maxLon = 0, minLat = 0, minLon = 0;
                // Let's fill-up our lat and lon sets by initializing to first non-zero lat/lon available
                for (HashMap<String, Object> listing : cells) {
                    double latitudeTemp = HashMapHelper.getDouble(listing, "LL_RES_LAT");
                    double longitudeTemp = HashMapHelper.getDouble(listing, "LL_RES_LONG");
                    if (latitudeTemp != 0 && longitudeTemp != 0) {
                        maxLat = latitudeTemp;
                        maxLon = longitudeTemp;
                        minLat = maxLat;
                        minLon = maxLon;
                        break;
                    }
                }

                ArrayList<LatLng> placedCoords = new ArrayList<>();

                // Points are rebuilt on every call; clearing the list keeps stale points, whose
                // markers map.clear() has removed, away from the tap handler.
                if (placedPoints == null) {
                    placedPoints = new ArrayList<>();
                } else {
                    placedPoints.clear();
                }

                for (int i = 0; i < cells.size(); i++) {
                    HashMap<String, Object> listing = cells.get(i);
                    LatLng coord = new LatLng(HashMapHelper.getDouble(listing, "LL_RES_LAT"), HashMapHelper.getDouble(listing, "LL_RES_LONG"));
                    // Only listings with a positive latitude get a pin or widen the bounds; the
                    // rest still appear in the list.
                    if (listing != null && coord.latitude > 0) {
                        if (coord.latitude < minLat)
                            minLat = coord.latitude;
                        if (coord.latitude > maxLat)
                            maxLat = coord.latitude;
                        if (coord.longitude < minLon)
                            minLon = coord.longitude;
                        if (coord.longitude > maxLon)
                            maxLon = coord.longitude;

                        // LatLng compares by value, so a second listing at a coordinate already
                        // placed is merged into that point instead of getting its own marker.
                        if (placedCoords.contains(coord)) {
                            // Grab the location from the placed pins
                            for (int j = 0; j < placedPoints.size(); j++) {
                                MapPoint point = placedPoints.get(j);
                                if (point != null && coord.latitude == point.getCoordinate().latitude && coord.longitude == point.getCoordinate().longitude) {
                                    // After a refetch, a previously tapped group is found again by
                                    // comparing its first listing's coordinate, parsed with
                                    // VPUtil.formatThis, with this point, so the list keeps
                                    // showing that group's listings.
                                    if ( multiPinSelection && selectedPileOfListings != null && selectedPileOfListings.size() > 0 ) {
                                        // keep the selected pile of a multiple selection,
                                        // so first find out which pile we are working with.
                                        LatLng tmpCoord = new LatLng(VPUtil.formatThis(HashMapHelper.getString(selectedPileOfListings.get(0), "LL_RES_LAT")),
                                                VPUtil.formatThis(HashMapHelper.getString(selectedPileOfListings.get(0), "LL_RES_LONG")));
                                        if ( coord.latitude == tmpCoord.latitude && coord.longitude == tmpCoord.longitude ) {
                                            // this is the pile (ArrayList) we need to work with
                                            tmpSelectedListings = point.getList();
                                        }
                                    }
                                    // The point becomes a group pin: its CD_MLS is cleared, the
                                    // listing is given to setListObject, and the price label
                                    // becomes "+" followed by the size of the point's list.
                                    point.setCD_MLS("");
                                    point.setTitle("Multiple Properties...");
                                    point.setListObject(listing);
                                    point.setDisplayPrice("+" + point.getList().size());

                                    // add a marker if the point has none yet
                                    if (point.getMarker() == null) {
                                        point.setMarker(map.addMarker(new MarkerOptions()
                                                .position(point.getCoordinate())
                                                .title(point.getTitle())
                                                .snippet(point.getSubtitle())));
                                    }
                                }
                            }
                        } else {
                            // A new coordinate gets its own point carrying the listing's id, price
                            // label, titles and sign; a listing with status "Sold" is marked
                            // inactive and labelled with its sale price instead of the list price.
                            MapPoint point = new MapPoint(coord);
                            point.setCD_MLS(HashMapHelper.getString(listing, "L_CD_MLS"));
                            point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(listing, "L_LISTING_PRICE_UNFORMATTED")));
                            point.setTitle(HashMapHelper.getString(listing, "MAP_TITLE"));
                            point.setSubtitle(HashMapHelper.getString(listing, "MAP_SUBTITLE"));
                            point.setSign(HashMapHelper.getString(listing, "sign"));
                            point.setIsActive(true);
                            if ( HashMapHelper.getString(listing, "L_LISTINGSTATUS").equals("Sold") ) {
                                point.setIsActive(false);
                                point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(listing, "LSALE_AMT_SALE_PRICE_UNFORMATTED")));
                            }
                            point.setListObject(listing);

                            // Markers are added hidden; placedPoints and placedCoords grow
                            // together, one entry per distinct coordinate.
                            point.setMarker(map.addMarker(new MarkerOptions()
                                    .position(point.getCoordinate())
                                    .title(point.getTitle())
                                    .snippet(point.getSubtitle())
                                    .visible(false)));
                            placedPoints.add(point);
                            placedCoords.add(coord);

                        }
                    }
                }

                // Runs only after every point is built, so the task receives the complete set of
                // points together with the progress bar view.
                new DrawSignTextTask(getActivity(), placedPoints, mView.findViewById(R.id.fragment_progress_bar)).execute();

                // Fits the camera to the listing bounds with 60 dp of padding at full screen size,
                // as long as all four bounds are nonzero. If no listing had a usable coordinate,
                // it uses the app's default bounds instead.
                if (maxLat != 0 && maxLon != 0 && minLat != 0 && minLon != 0) {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                            new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)),
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels,
                            VPUtil.dpToPx(60, getResources())));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(
                            AppDefaults.getInstance().getDefaultBounds(),
                            getResources().getDisplayMetrics().widthPixels,
                            getResources().getDisplayMetrics().heightPixels,
                            VPUtil.dpToPx(60, getResources())));
                }
                // The pile becomes all cells unless a previously tapped group was found again
                // above.
                selectedPileOfListings = tmpSelectedListings;
                reloadData(); // this is important as it allows the current displayed pile of listings to be correctly selected
            }
        } else {
            VPLog.w(_TAG, "map is null");
        }
    }

    /**
     * Rebuilds the layout manager and adapter from listingCells every time while keeping the
     * scroll position, and chooses the row layout from the current mode.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        if ( listingCells != null ) {
            // Take care of any custom properties that were set in the serialization of cell data
            if ( listingViewType == 2 ) { // 2 = price trackers
                ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(listingCells, "CELLS");
                for (HashMap<String, Object> map : cells) {
                    map.put("UTA", "showPriceTrackerUpdateDialog");
                }
            } else if ( listingViewType == 3 ) { // 3 = my listings
                ArrayList<HashMap<String, Object>> cells = HashMapHelper.getArrayList(listingCells, "CELLS");
                for (HashMap<String, Object> map : cells) {
                    map.put("SA", "");
                }
            }

            // The first visible row and its top offset are read before the layout manager is
            // replaced; they are used to put the list back where it was.
            int currentPosition = 0;
            int offset = 0;

            // save index and top position
            if ( cellList.getLayoutManager() != null ) {
                currentPosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstVisibleItemPosition();
                View v = ((LinearLayoutManager) cellList.getLayoutManager()).getChildAt(0);
                offset = (v == null) ? 0 : v.getTop();
            }

            cellList.setHasFixedSize(true);
            cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

            // The divider is used only in list mode and removed in gallery mode.
            if (selectedViewType == 1) { // 1 = list
                cellList.addItemDecoration(divider);
            } else {
                cellList.removeItemDecoration(divider);
            }
            // The adapter starts with all cells and is switched to the selected pile whenever that
            // pile has entries.
            CellAdapter mAdapter = new CellAdapter(getActivity(),this, HashMapHelper.getArrayList(listingCells, "CELLS"));

            if ( selectedPileOfListings != null && selectedPileOfListings.size() > 0 ) {
                mAdapter.setObjects(selectedPileOfListings);
            }

            // normally just use default mCells if found no properties
            if ( HashMapHelper.getString(listingCells, "FOUNDPROPERTY").equals("No") ) {
                mAdapter.setCellTypeKey("C");
            } else if ( selectedViewType < 2 ) {
                mAdapter.setExplicitCellType(ListingTableViewCell.class.getSimpleName());
            } else {
                mAdapter.setExplicitCellType(GalleryTableViewCell.class.getSimpleName());
            }

            // A selection is scrolled to only when the list was at the top, e.g. a selected
            // listing at pile index 5 with first visible row 0 is selected and scrolled to 5.
            // Otherwise the selection is passed by id and the earlier scroll position is restored.
            if ( StringHelper.isStringValid(selectedCdMls) && currentPosition == 0 ) {
                // we need to select the row in the listings array and scroll to it
                int selectedPosition = -1;
                for (int i = 0; i < selectedPileOfListings.size(); i++) {
                    if ( HashMapHelper.getString(selectedPileOfListings.get(i), "L_CD_MLS").equals(selectedCdMls) ) {
                        selectedPosition = i;
                        break;
                    }
                }
                mAdapter.setSelectedItemPosition(selectedPosition);
                cellList.setAdapter(mAdapter);
                // Index 0 is already at the top, and -1 means no match, so neither one needs a
                // scroll.
                if ( selectedPosition > 0 ) {
                    cellList.scrollToPosition(selectedPosition);
                }
            } else {
                mAdapter.setSelectedItemCdMls(selectedCdMls);
                cellList.setAdapter(mAdapter);
                ((LinearLayoutManager) cellList.getLayoutManager()).scrollToPositionWithOffset(currentPosition, offset);
            }
        } else {
            VPLog.d(_TAG, "listingCells is null");
        }
    }

    /**
     * Records the tap, then pops the back stack through the entry named after this class, which
     * closes this fragment if it was added under that name.
     */
    private void done() {
        VPLog.d(_TAG, "--- Start done ---");

        ((UniversalActivity)getActivity()).gaTrackEvent("Done Button Tap", "Done Button");

        getFragmentManager().popBackStack(PAListingsFragment.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * On a tablet the row highlight is updated at once; then the detail opens for the listing
     * within the current pile, so paging in the detail follows the rows shown in the list.
     */
    private void showListingDetail(HashMap<String, Object> l) {
        VPLog.d(_TAG, "--- Start showListingDetail ---");

        selectedCdMls = HashMapHelper.getString(l, "L_CD_MLS");
        if ( getResources().getBoolean(R.bool.is_tablet) ) {
            CellAdapter mAdapter = ((CellAdapter) cellList.getAdapter());
            if ( mAdapter != null ) {
                mAdapter.setSelectedItemCdMls(selectedCdMls);
                mAdapter.notifyDataSetChanged();
            } else {
                VPLog.w(_TAG, "mAdapter is null");
            }
        }
        launchTabletWithListingsArray(selectedPileOfListings, HashMapHelper.getString(l, "L_CD_MLS"));
    }

    //region CellAdapterDelegate methods
    public void deleteFavorite(final VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start deleteFavorite ---");

        VPPublicApiClient.getInstance().get(getActivity(), "favorites/removeFavorite?cd_MLS=" + HashMapHelper.getString(values, "cd_MLS"),
        mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                if (HashMapHelper.getBoolean((HashMap<String, Object>) o, "IS_SUCCESSFUL")) {
                    AnimationHelper.flipImageViewResource(getActivity(), ((ImageView) cell.getView().findViewById(R.id.favoriteIcon)), R.drawable.favorite_icon, new VPCallback() {
                        @Override
                        public void onPostExecute(Object o) {
                            if ( mListener != null ) {
                                mListener.onFavoriteDeleted();
                            }
                            // refresh the table
                            fetchCells(listingType);
                        }
                    });
                }
            }
        });
    }

    /**
     * Adds the favorite using cd_MLS. On success, and only while the fragment is added, it flips
     * the icon to the selected drawable, shows a message naming the address from L_LISTINGADDR1,
     * and refetches.
     */
    public void addFavorite(final VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start addFavorite ---");

        VPPublicApiClient.getInstance().get(getActivity(), "favorites/addFavorite?cd_MLS=" + HashMapHelper.getString(values, "cd_MLS"),
        mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                if (HashMapHelper.getBoolean((HashMap<String, Object>) o, "IS_SUCCESSFUL")) {
                    if ( isAdded() ) {
                        AnimationHelper.flipImageViewResource(getActivity(), ((ImageView) cell.getView().findViewById(R.id.favoriteIcon)), R.drawable.favorite_icon_sel, null);
                        ((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar),
                        HashMapHelper.getString(values, "L_LISTINGADDR1") + " has been added to your favorites.");
                        // refresh the table
                        fetchCells(listingType);
                    }
                }
            }
        });
    }

    /**
     * Only logs the call; toggling the tracker history has no effect here.
     */
    public void toggledTrackerHistory(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start toggledTrackerHistory ---");
    }

    /**
     * Favorite and price tracker rows both lead to showListingDetail with the tapped row's values.
     */
    public void didSelectFavoriteRowWithValues(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didSelectFavoriteRowWithValues ---");
        showListingDetail(values);
    }

    public void didSelectPriceTrackerRowWithValues(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didSelectPriceTrackerRowWithValues ---");
        showListingDetail(values);
    }

    /**
     * The GR variants behave exactly like the plain add and delete calls.
     */
    public void deleteFavoriteGR(final VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start deleteFavoriteGR ---");
        deleteFavorite(cell, values);
    }

    public void addFavoriteGR(final VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start addFavoriteGR ---");
        addFavorite(cell, values);
    }

    /**
     * Uses L_CD_MLS and the client id rather than cd_MLS. On success it notifies the host and
     * always refetches the price tracker cells, whatever the current listingType is.
     */
    public void deletePriceTracker(VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start deletePriceTracker ---");

        VPPublicApiClient.getInstance().get(getActivity(), "favorites/removePriceTracker?cd_MLS=" + HashMapHelper.getString(values, "L_CD_MLS") + "&cd_Contact=" + DataManager.getInstance().getClientId(),
        mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                if (HashMapHelper.getBoolean((HashMap<String, Object>) o, "IS_SUCCESSFUL")) {
                    if ( mListener != null ) {
                        mListener.onPriceTrackerDeleted();
                    }
                    fetchCells("priceTrackerCells");
                }
            }
        });
    }

    /**
     * Shows a dialog with a number-only field; only the OK button sends the raw text on to
     * updatePriceTracker, while Cancel does nothing.
     */
    public void showPriceTrackerUpdateDialog(VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start showPriceTrackerUpdateDialog ---");

        final EditText mTrackerEditText = new EditText(getContext());
        int dp10 = VPUtil.dpToPx(10, getResources());
        mTrackerEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        mTrackerEditText.setPadding(dp10, dp10, dp10, dp10);

        DialogHelper.showAlert(getActivity(), mTrackerEditText, null, "Enter new price tracker target", "OK", null, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        updatePriceTracker(values, mTrackerEditText.getText().toString());
                        break;
                }
            }
        });
    }

    /**
     * Sends the tracker key and the new target price. On success, a message in the response is
     * shown first and the refetch runs when the alert is dismissed; with no message the refetch
     * runs at once.
     */
    private void updatePriceTracker(HashMap<String, Object> values, String newVal) {
        VPLog.d(_TAG, "--- Start updatePriceTracker ---");
        VPPublicApiClient.getInstance().get(getActivity(), "favorites/updatePriceTracker?LT_CD_KEY=" + HashMapHelper.getString(values, "LT_CD_KEY") + "&LT_TARGETPRICE=" + newVal,
        mView.findViewById(R.id.fragment_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object o) {
                HashMap<String, Object> response = (HashMap<String, Object>) o;
                if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                    String message = HashMapHelper.getString(JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON")), "message");
                    if ( StringHelper.isStringValid(message) ) {
                        DialogHelper.showAlert(getActivity(), message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchCells("priceTrackerCells");
                            }
                        });
                    } else {
                        fetchCells("priceTrackerCells");
                    }
                }
            }
        });
    }

    /**
     * Builds a share link from AD_SHARE_ROOT_DOMAIN (a fixed root is used when that value is not
     * valid) with the site, listing id, a test flag, the app's URL scheme and the client's agent.
     * It then offers the link as plain text through a chooser.
     */
    public void shareListing(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start shareListing ---");

        String myWebsite;
        String isTest;
        // The t parameter is "Y" whenever a test-vs-production display value is set, and empty
        // otherwise.
        if ( StringHelper.isStringValid(AppDefaults.getInstance().getTestVSProductionDisplay()) ) {
            isTest = "Y";       // Testing
        } else {
            isTest = "";        // Production
        }
        String urlScheme = getResources().getString(R.string.url_scheme);
        myWebsite = (StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("AD_SHARE_ROOT_DOMAIN")) ? AppDefaults.getInstance().getAppValue("AD_SHARE_ROOT_DOMAIN") : "https://share.example") + "/pa6/?s=" + HashMapHelper.getString(values, "enc_site") + "&lid=" +  HashMapHelper.getString(values, "cd_MLS") + "&t=" + isTest + "&u=" + urlScheme + "&pa=" + DataManager.getInstance().getClientAgent();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, myWebsite);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via..."));

    }
    //endregion

}
