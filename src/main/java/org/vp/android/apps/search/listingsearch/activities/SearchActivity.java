package org.vp.android.apps.search.listingsearch.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.KeyboardHelper;
import org.vp.android.apps.search.common.helpers.MapHelper;
import org.vp.android.apps.search.common.helpers.MapOptions;
import org.vp.android.apps.search.common.helpers.ProgressBarHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.GalleryTableViewCell;
import org.vp.android.apps.search.common.views.ListingTableViewCell;
import org.vp.android.apps.search.common.views.MapCountBubble;
import org.vp.android.apps.search.common.views.VPTableViewCell;
import org.vp.android.apps.search.common.views.tasks.DrawSignTextTask;
import org.vp.android.apps.search.common.widget.SimpleDividerItemDecoration;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.fragments.LocateMeOptionsFragment;
import org.vp.android.apps.search.listingsearch.fragments.MapConfigFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPChartFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPLSKeywordFieldFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPSavedSearchFragment;
import org.vp.android.apps.search.listingsearch.interfaces.VPLastLocationProvider;
import org.vp.android.apps.search.listingsearch.model.VPSavedSearch;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

/**
 * Hosts the map, the list or gallery RecyclerView, the tablet detail panel and several modal
 * fragments, and implements each fragment's listener so they can call back into it. Callbacks such
 * as search, refreshStats, locateMe, saveSearchWithOptions, didCloseListingDetail and pickedValue
 * enter the same search and selection state the activity's own buttons use.
 */
public class SearchActivity extends UniversalActivity implements
        OnMapReadyCallback,
        DialogInterface.OnClickListener,
        PAAccountLoginFragment.OnFragmentInteractionListener,
        com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        LocationListener,
        MapConfigFragment.OnFragmentInteractionListener,
        VPChartFragment.OnFragmentInteractionListener,
        LocateMeOptionsFragment.OnFragmentInteractionListener,
        VPSavedSearchFragment.OnFragmentInteractionListener,
        ListingDetailFragment.OnFragmentInteractionListener,
        VPTablePickerFragment.OnFragmentInteractionListener,
        VPLSKeywordFieldFragment.OnFragmentInteractionListener,
        VPLastLocationProvider {

    /**
     * Read in onCreate. A positive value makes initializeMapItems set shouldRunSavedSearch, and
     * postMenuRetrieved then loads that saved search before any plain search runs.
     */
    public static final String EXTRA_CD_SEARCH_ID = "EXTRA_CD_SEARCH_ID";
    /**
     * Any non-empty string here makes runCurrentSavedSearch add L_IND_OPENHOUSE = "Y" to the saved
     * search and open straight in list view.
     */
    public static final String EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH = "EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH";
    /**
     * When true, a back press with no fragment or alternate view open goes to the default back
     * handling instead of showing the New Search / Exit dialog; it is also kept across recreation.
     */
    public static final String EXTRA_ALLOW_BACK_PRESS = "EXTRA_ALLOW_BACK_PRESS";

    private static final String _TAG = SearchActivity.class.getName();
    // --- Instance Properties ---
    private SearchView locationSearch;
    /**
     * Dropdown of geocoder matches shown under the search box; handleLocationSearchResult fills
     * it, and picking a row hides it and moves the map.
     */
    private ListView locationSearchList;
    private TextView lblCount;
    private TextView btnList;
    private TextView btnMap;
    private TextView btnGallery;
    private TextView btnDraw;
    private TextView btnStats;
    private RecyclerView cellList;
    /**
     * Most recent fix from the fused location provider, set in onConnected,
     * onRequestPermissionsResult and onLocationChanged; it stays null until the first fix.
     */
    private Location mLastLocation;
    /**
     * Null until onMapReady runs; most map-facing methods check it and only log when it is still
     * null.
     */
    private GoogleMap mMap;
    /**
     * Maps each single-listing marker to its MapPoint so a marker tap can find the listings behind
     * it; it is cleared before each new result set is plotted.
     */
    private HashMap<Marker, MapPoint> markerMap;
    /**
     * Maps each count-bubble marker to its bubble; createCountBubbles rebuilds it and a tap on one
     * of these markers zooms in on it.
     */
    private HashMap<Marker, MapCountBubble> bubbleMap;
    /**
     * Count bubbles from the latest search reply; when this list is non-empty, marshallResults
     * draws bubbles instead of single pins.
     */
    private ArrayList<HashMap<String, Object>> bubbles;
    /**
     * Listings from the latest search reply; the full set feeds the list view, and its coordinates
     * and cities feed suggestSearchName.
     */
    private ArrayList<HashMap<String, Object>> listings;
    /**
     * Listings the list or gallery adapter shows: either every listing or just the ones sharing
     * one multi-listing pin the user tapped. hideDetailsTable and bubble mode reset it to the full
     * list.
     */
    private ArrayList<HashMap<String, Object>> selectedPileOfListings;
    /**
     * Copy of the last arguments that got a successful reply; searchBackgroundTask skips the
     * request when new arguments equal it, and favorite changes clear it so the next search always
     * goes out.
     */
    private HashMap<String, Object> previousArgMap;
    /**
     * Id of the saved search being run or last saved; zero means none, so saveClicked asks whether
     * to update an existing search only when it is positive.
     */
    private int cdSearchID;
    private VPSavedSearch currentSavedSearch;
    private GoogleApiClient mGoogleApiClient;
    /**
     * 0 for map, 1 for list, 2 for gallery; the view buttons, onBackPressed, reloadData and
     * updateListingTablePresence all branch on it.
     */
    private int selectedViewType;
    /**
     * True while draw mode is on; together with a non-empty drawPoints it makes getSearchArgs send
     * a POLYGON argument.
     */
    private boolean drawing;
    private LocationRequest mLocationRequest;
    /**
     * tintOn colors the selected view-button text and the unselected location image; tintOff is
     * the color setSelected gives a selected image.
     */
    private int tintOn;
    private int tintOff;
    /**
     * Text color given to the draw button when a reply arrives in draw mode with no drawn points
     * and draw mode is switched off.
     */
    private int tabOffColor;
    private int retryCount;
    /**
     * Lets the camera jump to the user's location once, from onMapReady or the first location fix;
     * it is cleared after that jump, after restoring a saved camera, and when a saved search runs.
     * locateMe sets it again.
     */
    private boolean autoLocate;
    /**
     * When true, location updates repeat every 1.5 s and onLocationChanged recentres the map each
     * time the user leaves the visible region.
     */
    private boolean continuousLocating;
    private View pb;
    private MapOptions mapOptions;
    /**
     * Display text of the current criteria from the last search reply; saveSearchWithOptions
     * stores it as MS_DS_SEARCHDISPLAY.
     */
    private String criteria;
    private HashMap<String, Object> market;
    private ArrayList cells;
    private HashMap<String, Object> recentSearchMap;
    private String recentSearchName;
    private Date recentSearchDate;
    private boolean refineSearch;
    private SimpleDividerItemDecoration divider;
    /**
     * True while the tablet detail panel is open; it decides whether the list slides in and
     * whether a second tap on a view button returns to the map.
     */
    private boolean detailShowing;
    private View drawCanvas;
    /**
     * Vertices of the drawn search area. Touch drawing inserts each point at index 0, so the list
     * runs newest-first; a saved search fills it in stored order.
     */
    private ArrayList<LatLng> drawPoints;
    private Polygon drawnPolygon;
    private ArrayList<Polyline> drawnPolylines;
    private boolean catchInterupt;
    /**
     * True while a saved, shared or preloaded search is pending. It stops camera-idle searches and
     * stops the first location fix from moving the camera away from the saved area.
     */
    private boolean shouldRunSavedSearch;
    private boolean working;
    /**
     * Total match count from the last reply; it can exceed the number of listings returned and is
     * passed to VPSavedSearchFragment.
     */
    private int curCount;
    /**
     * Last message shown by flashCount, handed to MapConfigFragment so the filter screen opens
     * with the same count text.
     */
    private String theCount;
    /**
     * True when the adapter shows the listings of one multi-listing pin; marshallResults then
     * swaps in that pin's fresh list after the next search.
     */
    private boolean multiPinSelection;
    /**
     * When non-empty, postMenuRetrieved runs it as a saved search through runSearchFromMap.
     */
    private HashMap<String, Object> searchToPreload;
    /**
     * Camera target and zoom restored from the bundle; onMapReady applies them once and then
     * clears them.
     */
    private LatLng savedMapCenter;
    private float savedMapZoom;
    /**
     * Bounds that getSearchArgs sends instead of the visible region when market is set and
     * drawPoints is null.
     */
    private double savedMaxLat;
    private double savedMaxLon;
    private double savedMinLat;
    private double savedMinLon;
    /**
     * Gate for search(): it stays false until the criteria menu has been retrieved or restored, so
     * no search is built from an empty menu.
     */
    private boolean menusLoaded;
    private VPCriteriaMenu mapCriteriaMenu;
    /**
     * At most one geocoding task is meant to run; each new query cancels the running one before
     * starting its own.
     */
    private AsyncTask searchLocationTask;
    /**
     * Background task that draws pin signs for the latest plotted points; a newer reply cancels it
     * before the map is cleared.
     */
    private AsyncTask drawSignsTask;
    /**
     * Set when a saved search carries no bounds; marshallResults only clears it again.
     */
    private boolean shouldRedrawMapToPins;
    /**
     * Listing numbers the user has opened, reloaded in onResume; pins whose listing appears here
     * are marked as viewed.
     */
    private ArrayList<String> recentlyViewedSet;
    /**
     * L_CD_MLS of the selected listing, kept across searches and recreation so reloadData can
     * highlight the same row again.
     */
    private String selectedCdMls;
    private boolean allowBackPress;
    private String forceOpenHousesInSavedSearch;
    /**
     * Set when a favorite tap opened the login screen; loginSuccess then re-runs the search
     * instead of opening the save flow.
     */
    private boolean didFavoriteTap;
    private boolean shouldKeepPreviousSearchName;
    /**
     * Name of the search most recently loaded or saved, taken from MS_NM_SEARCH.
     */
    private String mostRecentSearchName;
    public static final String BROADCAST_STATS_REFRESH = "BROADCAST_STATS_REFRESH";

    // Keys for storing activity state.
    // Larger items are stored through the InstanceStateHelper instead of the bundle.
    private static final String KEY_SELECTED_VIEW_TYPE = "selectedViewType";
    /**
     * Map center and zoom go straight into the bundle; the map options and the criteria menu are
     * stored through InstanceStateHelper under these keys.
     */
    private static final String KEY_MAP_CENTER = "mapCenter";
    private static final String KEY_MAP_ZOOM = "mapZoom";
    private static final String KEY_MAP_OPTIONS = "mapOptions";
    private static final String KEY_MAP_CRITERIA_MENU = "mapCriteriaMenu";
    private static final String KEY_DRAW_POINTS = "drawPoints";
    private static final String KEY_DRAWING = "drawing";
    private static final String KEY_DETAIL_SHOWING = "detailShowing";

    /**
     * Saved as the selected listing's L_CD_MLS instead of its row position, because the row can
     * move once the search is run again.
     */
    private static final String KEY_SELECTED_CD_MLS = "selectedCdMls";

    // Permission request codes need to be < 256
    private static final int REQUEST_CODE_ASK_LOCATION_PERMISSIONS = 10;

    /**
     * Ten seconds, used both as the update interval and as the expiration of a non-continuous
     * location request; the fastest interval is five seconds.
     */
    private static final long INTERVAL = 1000 * 10;
    private static final long FASTEST_INTERVAL = 1000 * 5;

    /**
     * Sets defaults, reads intent extras, binds views and listeners, builds the location client
     * and requests the map asynchronously. A first launch also loads the criteria menu; a
     * recreated activity restores that state in onRestoreInstanceState.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        VPLog.d(_TAG, "--- Start onCreate ---");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        criteria = "";
        drawing = false;
        working = false;
        autoLocate = true;
        continuousLocating = false;
        menusLoaded = false;
        retryCount = 0;
        divider = new SimpleDividerItemDecoration(this);
        markerMap = new HashMap<>();
        bubbleMap = new HashMap<>();
        mapOptions = new MapOptions();
        // A fresh MapOptions starts on the normal map type; a restored instance replaces it with
        // the saved object.
        mapOptions.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        drawPoints = new ArrayList<>();
        didFavoriteTap = false;

        Intent data = getIntent();
        if (data != null) {
            if (data.hasExtra(EXTRA_CD_SEARCH_ID)) {
                // The default of 0 means "no saved search", which initializeMapItems checks with
                // cdSearchID > 0.
                cdSearchID = data.getIntExtra(EXTRA_CD_SEARCH_ID, 0);
                VPLog.d(_TAG, "cdSearchID init from data: " + cdSearchID);
            }
            if (data.hasExtra(EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH)) {
                forceOpenHousesInSavedSearch = data.getStringExtra(EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH);
            }
            if (data.hasExtra(EXTRA_ALLOW_BACK_PRESS)) {
                allowBackPress = data.getBooleanExtra(EXTRA_ALLOW_BACK_PRESS, false);
            }
        }

        // Both colors come from app-wide defaults as color strings that ColorHelper parses.
        tintOn = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT"));
        tintOff = ColorHelper.parseColor(AppDefaults.getInstance().getAppValueAsString("DEFAULT_ICON_TINT_ON"));
        // RGB (0, 122, 255), a blue applied to the draw button when draw mode is switched off
        // after a reply.
        tabOffColor = Color.rgb(0, 122, 255);

        SearchView sv;
        TextView btnSave;

        btnSave = (TextView)findViewById(R.id.btnSave);
        sv = (SearchView) findViewById(R.id.locationSearch);
        locationSearch = sv;
        locationSearchList = (ListView)findViewById(R.id.locationSearchList);
        pb = findViewById(R.id.activity_progress_bar);
        cellList = (RecyclerView)findViewById(R.id.cell_list);
        TextView btnFilter = (TextView)findViewById(R.id.lblFilter);
        btnStats = (TextView)findViewById(R.id.btnStats);
        btnMap = (TextView)findViewById(R.id.btnMap);
        btnList = (TextView)findViewById(R.id.btnList);
        btnGallery = (TextView)findViewById(R.id.btnGallery);
        btnDraw = (TextView)findViewById(R.id.btnDraw);
        lblCount = (TextView)findViewById(R.id.lblCount);
        ImageView btnFindLocation = (ImageView)findViewById(R.id.ivFindLocation);
        drawCanvas = (View)findViewById(R.id.drawCanvas);

        // --- build the google api client for location services ---
        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null) {
            // Built once and connected in onStart; onConnected then checks the location permission
            // and asks for a fix.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        btnFindLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locatemeClicked();
            }
        });
        // Passing false gives the location image the tintOn color filter.
        setSelected(btnFindLocation, false);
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
        btnStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStats();
            }
        });
        btnDraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawcircleClicked();
            }
        });
        // Converts each touch to a map coordinate through the current projection. drawCanvas is
        // shown only by drawcircleClicked, so these touches arrive only in draw mode, after the
        // map is ready.
        drawCanvas.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean toReturn = false;
                LatLng touchedPoint = mMap.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY()));
                int eventaction = event.getAction();
                // Once a polygon exists, down/move/up touches are not consumed here.
                switch (eventaction) {
                    case MotionEvent.ACTION_DOWN: {
                        if (drawnPolygon == null) {
                            // Starting a stroke only records the first point when no polygon
                            // exists yet; once a polygon is on the map, the touch is passed
                            // through.
                            drawPoints.add(0, touchedPoint);
                        } else {
                            return false;
                        }
                    }
                    break;
                    case MotionEvent.ACTION_MOVE: {
                        if (drawnPolygon == null) {
                            drawPoints.add(0, touchedPoint);
                            // Each move adds a point and a new polyline through all points so far,
                            // so drawnPolylines grows by one per move event until draw mode ends.
                            drawPoly(false);
                        } else {
                            return false;
                        }
                    }
                    break;
                    case MotionEvent.ACTION_UP: {
                        if (drawnPolygon == null) {
                            // Lifting the finger fits the camera to the drawn area; when the
                            // camera settles, the idle listener searches with the POLYGON
                            // argument, and the reply redraws the area as a filled polygon.
                            drawPoly(true);
                        } else {
                            return false;
                        }
                    }
                    break;
                }

                if (drawing) {
                    toReturn = true; // if we're drawing, we intercept the touch events to keep them from our map.
                }
                return toReturn; // if we aren't drawing, we allow the event to propagate as normal.
            }
        });

        btnMap.setTextColor(tintOn);
        // Start in map view with the list hidden; onRestoreInstanceState later makes the list
        // visible for a restored list or gallery view.
        if (selectedViewType == 0) {// we default to the map view, hide the table
            cellList.setVisibility(View.INVISIBLE);
        } else if (getResources().getBoolean(R.bool.is_tablet) && detailShowing) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                cellList.setVisibility(View.GONE);
            } else {
                cellList.setVisibility(View.VISIBLE);
            }
        }

        // on smaller devices, make our listingList take up the full screen width
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // On phones in portrait the list fills the screen, so it covers the map when shown.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cellList.setLayoutParams(params);
            }
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClicked();
            }
        });
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refineClicked();
            }
        });

        // Submitting and typing both start a LocationSearchTask; the difference is the boolean
        // that makes typed queries wait before geocoding.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Only one geocoding task runs at a time; an unfinished one is cancelled so its
                // results can't replace newer ones.
                if (searchLocationTask != null && searchLocationTask.getStatus() != AsyncTask.Status.FINISHED) {
                    VPLog.w(_TAG, "Cancelling previous location search task.");
                    searchLocationTask.cancel(true);
                }

                KeyboardHelper.hide(SearchActivity.this);

                // false means no debounce pause, so an explicit submit geocodes at once.
                searchLocationTask = new LocationSearchTask(SearchActivity.this, false, findViewById(R.id.activity_progress_bar), new VPCallback() {
                    @Override
                    public void onPostExecute(Object returnObj) {
                        List<Address> results = (List<Address>) returnObj;
                        handleLocationSearchResult(results);
                    }
                }).execute(text);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                if (searchLocationTask != null && searchLocationTask.getStatus() != AsyncTask.Status.FINISHED) {
                    VPLog.w(_TAG, "Cancelling previous location search task.");
                    searchLocationTask.cancel(true);
                }

                // Execute the location search task against text every time the text in the search field changes.
                // This allows a "find as you type" experience.
                searchLocationTask = new LocationSearchTask(SearchActivity.this, true, findViewById(R.id.activity_progress_bar), new VPCallback() {
                    @Override
                    public void onPostExecute(Object returnObj) {
                        List<Address> results = (List<Address>) returnObj;
                        handleLocationSearchResult(results);
                    }
                }).execute(text);
                return true;
            }
        });

        // Position the result list under the search bar once layout has happened.
        locationSearchList.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout so the search view's position and size are real; on tablets
                // the dropdown also takes the search box's x position and width.
                locationSearchList.setY(locationSearch.getY() + locationSearch.getHeight());
                if (getResources().getBoolean(R.bool.is_tablet)) {
                    locationSearchList.setX(locationSearch.getX());
                    locationSearchList.getLayoutParams().width = locationSearch.getWidth();
                }
            }
        });

        // The map arrives later in onMapReady; until then mMap is null and searches only log.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Do our initial map items creation.
        // If we already have a saved instance, we skip this.
        if (savedInstanceState == null) {
            initializeMapItems();
        }
    }


    /**
     * Small values go in the bundle. The criteria menu and map options are written through
     * InstanceStateHelper under a key generated for this save, and only that key goes in the
     * bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A new key is generated per save; onRestoreInstanceState reads the items back under it
        // and then deletes them.
        String instanceStateKey = InstanceStateHelper.generateInstanceKey();
        savedInstanceState.putString("INSTANCE_STATE_KEY", instanceStateKey);

        // Save various values required for restoration in the InstanceStateHelper singleton.
        if (mapCriteriaMenu != null) {
            InstanceStateHelper.saveSerializableInstanceStateItem(this, instanceStateKey, KEY_MAP_CRITERIA_MENU, mapCriteriaMenu);
        }

        if (mMap != null) {
            // The camera is saved so a restored activity returns to the same area instead of
            // auto-locating.
            savedInstanceState.putParcelable(KEY_MAP_CENTER, mMap.getCameraPosition().target);
            savedInstanceState.putFloat(KEY_MAP_ZOOM, mMap.getCameraPosition().zoom);
        }

        if (mapOptions != null) {
            InstanceStateHelper.saveSerializableInstanceStateItem(this, instanceStateKey, KEY_MAP_OPTIONS, mapOptions);
        }

        savedInstanceState.putInt(KEY_SELECTED_VIEW_TYPE, selectedViewType);

        if (drawPoints != null) {
            savedInstanceState.putParcelableArrayList(KEY_DRAW_POINTS, drawPoints);
        }

        savedInstanceState.putBoolean(KEY_DRAWING, drawing);

        savedInstanceState.putBoolean(KEY_DETAIL_SHOWING, detailShowing);

        if (cellList == null) {
            VPLog.d(_TAG, "cellList is null");
        } else if (cellList.getAdapter() == null) {
            VPLog.d(_TAG, "cellList.getAdapter() is null");
        }

        // The selection is saved as the selected row's listing number. The position is
        // bounds-checked against selectedPileOfListings, and -1 means no row is selected. Without
        // an adapter, the last known selectedCdMls is saved instead.
        if (cellList != null && cellList.getAdapter() != null) {
            VPLog.d(_TAG, "adding lastSelectedItemPosition to savedInstanceState: " + ((CellAdapter)cellList.getAdapter()).getSelectedItemPosition());
            int selectedPosition = ((CellAdapter)cellList.getAdapter()).getSelectedItemPosition();
            if (selectedPosition > -1 && selectedPosition < selectedPileOfListings.size()) {
                savedInstanceState.putString(KEY_SELECTED_CD_MLS, HashMapHelper.getString(selectedPileOfListings.get(selectedPosition), "L_CD_MLS"));
            }
        } else if (StringHelper.isStringValid(selectedCdMls)) {
            savedInstanceState.putString(KEY_SELECTED_CD_MLS, selectedCdMls);
        }

        savedInstanceState.putBoolean("allowBackPress", allowBackPress);
    }

    /**
     * Reads back what onSaveInstanceState stored, applies the view type right away, marks the menu
     * as loaded and runs a search. If the map isn't ready yet, searchBackgroundTask only logs, and
     * the camera-idle listener set in onMapReady searches later.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Retrieve our larger items out of our InstanceStateHelper singleton so we don't exceed our (theoretical) 1MB maximum cap on Parcel items in the bundle.
        if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
            String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
            mapCriteriaMenu = (VPCriteriaMenu)InstanceStateHelper.restoreSerializableInstanceStateItem(this, VPCriteriaMenu.class, instanceStateKey, KEY_MAP_CRITERIA_MENU);
            mapOptions = (MapOptions)InstanceStateHelper.restoreSerializableInstanceStateItem(this, MapOptions.class, instanceStateKey, KEY_MAP_OPTIONS);

            // Delete the stored items so they don't leak.
            InstanceStateHelper.deleteWithInstanceStateKey(this, instanceStateKey);
            // Removing the key from the bundle stops a second restore of the same bundle from
            // looking for items that were already deleted.
            savedInstanceState.remove("INSTANCE_STATE_KEY");
        }

        if (savedInstanceState.containsKey(KEY_MAP_CENTER) && savedInstanceState.containsKey(KEY_MAP_ZOOM)) {
            savedMapCenter = savedInstanceState.getParcelable(KEY_MAP_CENTER);
            savedMapZoom = savedInstanceState.getFloat(KEY_MAP_ZOOM);
            // A restored camera wins over the user's location, so the first location fix won't
            // move the map.
            autoLocate = false;
        }

        if (savedInstanceState.containsKey(KEY_SELECTED_VIEW_TYPE)) {
            selectedViewType = savedInstanceState.getInt(KEY_SELECTED_VIEW_TYPE);
            // Button colors follow the restored view type; for list or gallery, the list is made
            // visible without animation.
            updateButtonColors();

            switch (selectedViewType) {
                case 0: {
                    // Map is initialized by default to be full screen.
                    break;
                }
                default: {
                    cellList.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        if (savedInstanceState.containsKey(KEY_DRAW_POINTS)) {
            drawPoints = savedInstanceState.getParcelableArrayList(KEY_DRAW_POINTS);
        }

        if (savedInstanceState.containsKey(KEY_DRAWING)) {
            drawing = savedInstanceState.getBoolean(KEY_DRAWING);
        }

        if (savedInstanceState.containsKey(KEY_DETAIL_SHOWING)) {
            detailShowing = savedInstanceState.getBoolean(KEY_DETAIL_SHOWING);
            VPLog.d(_TAG, "detailShowing restored from saveInstanceState: " + detailShowing);
        }

        if (savedInstanceState.containsKey(KEY_SELECTED_CD_MLS)) {
            selectedCdMls = savedInstanceState.getString(KEY_SELECTED_CD_MLS);
            VPLog.d(_TAG, "selectedCdMls restored from savedInstanceState: " + selectedCdMls);
        }

        if (savedInstanceState.containsKey("allowBackPress")) {
            allowBackPress = savedInstanceState.getBoolean("allowBackPress");
        }

        // The criteria menu came back from InstanceStateHelper, so searches may run without
        // calling initializeMapItems.
        menusLoaded = true;
        search();
    }

    /**
     * Handles back in priority order: close the map config fragment or any modal; return from list
     * or gallery to the map; close the tablet detail; leave when allowBackPress is set; otherwise
     * ask whether to start a new search or exit.
     */
    @Override
    public void onBackPressed() {
        VPLog.d(_TAG, "--- Start onBackPressed ---");
        Fragment mapConfigFragment = getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName());
        Fragment listingDetailFragment = getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());

        boolean listingDetailIsVisible = listingDetailFragment != null && listingDetailFragment.isVisible();

        // if the mapConfigFragment is visible, we pass the back press on up the chain which
        // will eventually hit the mapConfigFragment's onBackPressed
        if ((mapConfigFragment != null && mapConfigFragment.isVisible()) || modalsPresent()) {
            VPLog.d(_TAG, "closing vpGalleryFragment, mapConfigFragment, vpPresentedMapFragment, fullScreenPhotoFragment or other modal fragment");
            super.onBackPressed();
        } else if (!listingDetailIsVisible && selectedViewType > 0) { // if we're in a non-map view and no detail is shown, swap back to map view
            // Calling the handler for the view already shown switches back to the map, because
            // each handler returns to the map when its view is already selected and no detail is
            // shown.
            if (selectedViewType == 1) {
                listViewClicked();
            } else if (selectedViewType == 2) {
                galleryViewClicked();
            }
        } else if (listingDetailIsVisible) {
            // Pops the detail fragment, then clears the selection and unhighlights the adapter row
            // so no stale row stays selected.
            super.onBackPressed();
            detailShowing = false;
            selectedCdMls = null;
            CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
            if (mAdapter != null) {
                mAdapter.setSelectedItemPosition(-1);
                mAdapter.notifyDataSetChanged();
            }
            // Slide out the listing detail, then slide in the list view.
            if (getResources().getBoolean(R.bool.is_tablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (selectedViewType > 0) {
                    // if we're in List or Gallery view
                    AnimationHelper.slideViewInFromLeft(this, cellList);
                }
            }
        } else if (allowBackPress) {
            super.onBackPressed();
        } else {
            // Only the New Search and Exit buttons are handled; any other button just closes the
            // dialog.
            DialogHelper.showAlert(this, null, "Would you like to start a new search or exit?", "New Search", "Cancel", "Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        // --- New Search ---
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Calls the default back handling directly, skipping this override's
                            // branches.
                            SearchActivity.super.onBackPressed();
                            break;
                        }
                        // --- Exit ---
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // We let the dialog fully dismiss, then move the app to the background.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Moves the task to the background instead of finishing, so
                                    // the activity keeps its state.
                                    moveTaskToBack(true);
                                }
                            }, 200);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns true when the chart, saved-search, login or locate-me fragment is visible, which are
     * the overlays a back press should close first.
     */
    private boolean modalsPresent() {
        VPLog.d(_TAG, "--- Start modalsPresent ---");
        boolean toReturn;
        Fragment vpChartFragment = getSupportFragmentManager().findFragmentByTag(VPChartFragment.class.getName());
        Fragment vpSavedSearchFragment = getSupportFragmentManager().findFragmentByTag(VPSavedSearchFragment.class.getName());
        Fragment paAccountFragment = getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());
        Fragment mapLocateMeFragment = getSupportFragmentManager().findFragmentByTag(LocateMeOptionsFragment.class.getName());

        toReturn =
                (vpChartFragment != null && vpChartFragment.isVisible()) ||
                        (vpSavedSearchFragment != null && vpSavedSearchFragment.isVisible()) ||
                        (paAccountFragment != null && paAccountFragment.isVisible()) ||
                        (mapLocateMeFragment != null && mapLocateMeFragment.isVisible());

        return toReturn;
    }

    /**
     * Clears search-box focus in a posted runnable so it runs after the view is restored. It also
     * reloads the recently viewed set so the next plotted pins show listings opened in the
     * meantime.
     */
    @Override
    public void onResume() {
        VPLog.d(_TAG, "--- Start onResume ---");
        super.onResume();
        locationSearch.post(new Runnable() {
            @Override
            public void run() {
                locationSearch.clearFocus();
            }
        });

        recentlyViewedSet = DataManager.getInstance().getRecentlyViewedSet();
    }

    /**
     * Configures the map, chooses its first camera and installs the camera-idle and marker-tap
     * listeners that drive every later search. A pending saved search starts from the default
     * bounds and moves later; otherwise the camera goes to the restored view or default bounds,
     * then to the last known location if autoLocate allows it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Padding of 25 dp on each side and 50 dp at the top keeps map controls and fitted bounds
        // clear of the overlaid search bar and buttons.
        mMap.setPadding(VPUtil.dpToPx(25, getResources()), VPUtil.dpToPx(50, getResources()), VPUtil.dpToPx(25, getResources()), 0);

        // --- Enable our current user location indicator ---
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
        }

        // --- Hide the default Map Me button so we can replace it with our own where we want it. ---
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (!shouldRunSavedSearch) {
            if (savedMapCenter != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(savedMapCenter, savedMapZoom));
                // The saved camera is used once; clearing it keeps a later onMapReady from jumping
                // back.
                savedMapCenter = null;
                savedMapZoom = 0;
            } else {
                mMap.moveCamera(MapHelper.buildLatLngBoundsForMap(this, VPUtil.getDefaultBounds()));
            }

            VPLog.d(_TAG, "onMapReady autoLocate: " + autoLocate);
            if (autoLocate && mLastLocation != null) {
                autoLocate = false; // only auto-locate once, after that, the user has to manually request a Map-Me
                VPLog.d(_TAG, "moving to mLastLocation");

                double lat, lon;

                lat = mLastLocation.getLatitude();
                lon = mLastLocation.getLongitude();

                // moveMapToLocation also starts a search at zoom 15 around the fix.
                moveMapToLocation(new LatLng(lat, lon), 15);
            }
        } else {
            mMap.moveCamera(MapHelper.buildLatLngBoundsForMap(this, VPUtil.getDefaultBounds()));
        }

        // --- Camera idle listener.  Every time the camera stops, go fetch listings for the new area.
        mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                CameraPosition cameraPosition = mMap.getCameraPosition();
                float zoom = cameraPosition.zoom;

                // Each time the camera settles a search runs, unless a saved search is still being
                // set up or the criteria menu has no items yet; identical arguments are then
                // dropped by searchBackgroundTask.
                if (!shouldRunSavedSearch && (mapCriteriaMenu != null && !mapCriteriaMenu.isMenuItemsNull())) {

                    search();

                } else {
                    VPLog.d(_TAG, "running saved search, skipping camera change search");
                }
            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (markerMap != null && markerMap.containsKey(marker)) {
                    MapPoint point = markerMap.get(marker);
                    ArrayList<HashMap<String, Object>> listingsArray;
                    String cdMLSChosen;
                    // A pin holding several listings makes the list show just those listings, with
                    // the first one chosen. A single-listing pin keeps the full listing set and
                    // chooses the pin's own listing.
                    if (point.getList().size() > 1) {
                        listingsArray = point.getList();
                        HashMap<String, Object> dict = listingsArray.get(0);
                        cdMLSChosen = HashMapHelper.getString(dict, "L_CD_MLS");
                        multiPinSelection = true;
                    } else {
                        listingsArray = listings;
                        cdMLSChosen = point.getCD_MLS();
                        multiPinSelection = false;
                    }
                    int selectedPosition;
                    selectedPileOfListings = listingsArray;
                    reloadData();
                    // The detail is opened with the full listings array, at the first listing of
                    // the tapped pin.
                    selectedPosition = launchTabletWithListingsArray(listings, HashMapHelper.getString(point.getList().get(0), "L_CD_MLS"));

                    if (getResources().getBoolean(R.bool.is_tablet)) {
                        VPLog.d(_TAG, "is_tablet = true");
                        // On tablets the detail opens next to the list, so map view switches to
                        // list view. The adapter row is then found by matching cdMLSChosen, and -1
                        // leaves no row selected.
                        selectedPosition = -1;
                        if (selectedViewType == 0) { // if we're in map view, we bring in the list view as well for tablets
                            selectedViewType = 1;
                        }
                        updateListingTablePresence();
                        CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
                        if (mAdapter != null) {
                            int i = 0;
                            for (HashMap<String, Object> dict : mAdapter.getObjects()) {
                                if (HashMapHelper.getString(dict, "L_CD_MLS").equals(cdMLSChosen)) {
                                    selectedPosition = i;
                                    break;
                                }
                                i++;
                            }
                            mAdapter.setSelectedItemPosition(selectedPosition);
                        } else {
                            VPLog.w(_TAG, "mAdapter is null");
                        }

                        // Scrolls only when the chosen listing is in the adapter.
                        if (selectedPosition > -1) {
                            ((LinearLayoutManager)cellList.getLayoutManager()).scrollToPosition(selectedPosition);
                        }
                    }
                } else if (bubbleMap != null && bubbleMap.containsKey(marker)) {
                    LatLng center = marker.getPosition();
                    countBubbleTap(center);
                }

                // Returning true consumes the tap, so the map's default camera move and info
                // window don't happen.
                return true;
            }
        });
    }

    /**
     * Zooms in by 2.1 levels centred on the tapped bubble, for example from zoom 11 to 13.1. The
     * animation ends in a camera-idle event, which searches the smaller area.
     */
    private void countBubbleTap(LatLng center) {
        VPLog.d(_TAG, "--- Start countBubbleTap ---");
        if (mMap != null) {
            float newZoom = mMap.getCameraPosition().zoom;
            VPLog.d(_TAG, "original zoom: " + newZoom);
            newZoom += 2.1;
            VPLog.d(_TAG, "new zoom: " + newZoom);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, newZoom));
        } else {
            VPLog.w(_TAG, "mMap is null");
        }
    }


    /**
     * Returns the index of lcd_MLS in listingsArray, or -1 when absent. On tablets it opens a
     * ListingDetailFragment beside the list; on phones it starts ListingDetailActivity.
     */
    private int launchTabletWithListingsArray(ArrayList<HashMap<String, Object>> listingsArray, String lcd_MLS) {
        VPLog.d(_TAG, "--- Start launchTabletWithListingsArray ---");
        // We slide in the details fragment on tablets, and launch a ListingDetail activity on handheld devices.
        int listingIndexToUse = -1;
        int i = 0;

        for (HashMap<String, Object> dict : listingsArray) {
            if (HashMapHelper.getString(dict, "L_CD_MLS").equals(lcd_MLS)) {
                listingIndexToUse = i;
                break;
            }
            i++;
        }

        if (getResources().getBoolean(R.bool.is_tablet)) {
            showDetailsTable();

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && cellList.getVisibility() == View.VISIBLE) {
                AnimationHelper.slideViewOutToLeft(this, cellList);
            }
            ListingDetailFragment f = ListingDetailFragment.newInstance(listingsArray, listingIndexToUse);
            // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so any detail fragment already
            // stacked under this name is popped before the new one is added, and only one detail
            // is on the stack.
            getSupportFragmentManager().popBackStack(ListingDetailFragment.class.getName(), 1);

            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.slide_in_from_left, 0, 0, R.anim.slide_out_to_left
            ).add(R.id.listing_detail_fragment_container, f, ListingDetailFragment.class.getName()
            ).addToBackStack(ListingDetailFragment.class.getName()
            ).commit();
            // Runs the add at once so the fragment is attached before doPreGetListing is called on
            // it.
            getSupportFragmentManager().executePendingTransactions();
            f.doPreGetListing();
        } else {
            Intent intent = new Intent(this, ListingDetailActivity.class);

            // Pass the objects in the singleton, then unpack and use right away to load listings out of.
            ListingDetailActivityDataManager.getInstance().setListingsArray(listingsArray);

            intent.putExtra("ARG_LISTING_INDEX", listingIndexToUse);

            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.do_nothing);
        }
        return listingIndexToUse;
    }

    /**
     * Does nothing when map view is already shown; otherwise it closes any tablet detail and
     * slides the list out.
     */
    private void mapViewClicked() {
        VPLog.d(_TAG, "--- Start mapViewClicked ---");
        gaTrackEvent("Map Button Tap", "Map Button");

        if (selectedViewType != 0) {
            selectedViewType = 0;
            hideDetailsTable();
            updateListingTablePresence();
        }
    }

    /**
     * Tapping List while the list is shown with no detail open returns to the map. Any other tap
     * selects list view, closing an open detail first.
     */
    private void listViewClicked() {
        VPLog.d(_TAG, "--- Start listViewClicked ---");
        gaTrackEvent("List Button Tap", "List Button");

        if (selectedViewType == 1 && !detailShowing) {// if listview is already shown, switch back to map view
            mapViewClicked();
            hideDetailsTable();
        } else {
            selectedViewType = 1;
            hideDetailsTable();
            updateListingTablePresence();
        }
    }

    /**
     * Mirrors listViewClicked for gallery view, which uses gallery cells in the same RecyclerView.
     */
    private void galleryViewClicked() {
        VPLog.d(_TAG, "--- Start galleryViewClicked ---");
        gaTrackEvent("Gallery Button Tap", "Gallery Button");

        VPLog.d(_TAG, "selectedViewTyp: " + selectedViewType);
        VPLog.d(_TAG, "detailShowing: " + detailShowing);

        if (selectedViewType == 2 && !detailShowing) {
            // if galleryview is already shown, switch back to map view
            mapViewClicked();
            hideDetailsTable();
        } else {
            selectedViewType = 2;
            hideDetailsTable();
            updateListingTablePresence();
        }
    }

    /**
     * Toggles draw mode. Leaving removes the polygon and polylines, clears the points and searches
     * the whole visible area. Entering shows the touch canvas and switches to map view; the search
     * waits until a shape is drawn. Either way the pending saved-search flag is cleared, so
     * camera-idle searches run again.
     */
    private void drawcircleClicked() {
        VPLog.d(_TAG, "--- Start drawcircleClicked ---");
        gaTrackEvent("Draw Button Tap", "Draw Button");

        if (drawing) {
            drawing = false;
            if (drawnPolygon != null) {
                drawnPolygon.remove();
            }
            drawnPolygon = null;
            drawCanvas.setVisibility(View.INVISIBLE);

            if (drawnPolylines != null) {
                for (Polyline p : drawnPolylines) {
                    p.remove();
                }
                drawnPolylines = new ArrayList<Polyline>();
            }

            if (drawPoints != null) {
                drawPoints.clear();
            } else {
                drawPoints = new ArrayList<LatLng>();
            }

            // With drawing now false, getSearchArgs removes POLYGON from the menu selections, so
            // this search covers the visible region.
            search();
        } else {
            drawing = true;
            drawCanvas.setVisibility(View.VISIBLE);
            if (selectedViewType != 0) {
                mapViewClicked();
            }
            // No search here; the drawn polygon triggers it.
        }

        updateButtonColors();

        // Clearing the flag here lets camera-idle searches run even if a saved search was still
        // marked as pending.
        shouldRunSavedSearch = false;
    }

    /**
     * Gets a suggested name, then posts the current search arguments to the stats endpoint and, on
     * success, slides in a VPChartFragment with the reply and that name.
     */
    private void showStats() {
        VPLog.d(_TAG, "--- Start showStats ---");
        gaTrackEvent("Stats Button Tap", "Stats Button");
        suggestSearchName(new VPCallback() {
            @Override
            public void onPostExecute(Object returnObj) {
                final String searchName = (String)returnObj;
                // An unfinished stats request is cancelled first so only the newest reply opens
                // the chart.
                VPPublicApiClient.getInstance().cancelAllHttpOperations("POST", "search/headerDrawerStats90d180d365d");
                VPPublicApiClient.getInstance().post(SearchActivity.this, "search/headerDrawerStats90d180d365d", getSearchArgs(), pb, null, new VPCallback() {
                    @Override
                    public void onPostExecute(Object returnObj) {
                        HashMap<String, Object> response = (HashMap<String, Object>)returnObj;
                        Boolean isSuccessful = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");

                        if (isSuccessful) {
                            JSONObject json = (JSONObject)response.get("RESPONSE_JSON");
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(json);

                            Fragment f = VPChartFragment.newInstance(responseMap, searchName, mapCriteriaMenu, mapOptions);

                            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                                    R.anim.slide_down_from_top, 0, 0, R.anim.slide_up_from_top
                            ).replace(R.id.activity_main_container,
                                    f,
                                    VPChartFragment.class.getName()
                            ).addToBackStack(null).commit();
                        }
                    }
                });
            }
        });
    }

    /**
     * Called after every successful search: when a chart fragment exists, it fetches fresh stats
     * for the new arguments and updates the fragment in place. When no chart exists, it only logs.
     */
    @Override
    public void refreshStats() {
        VPLog.d(_TAG, "--- Start refreshStats ---");

        final VPChartFragment f = (VPChartFragment)getSupportFragmentManager().findFragmentByTag(VPChartFragment.class.getName());
        if (f != null) {
            suggestSearchName(new VPCallback() {
                @Override
                public void onPostExecute(Object returnObj) {
                    final String searchName = (String)returnObj;

                    View progressBar = pb;
                    VPPublicApiClient.getInstance().cancelAllHttpOperations("POST", "search/headerDrawerStats90d180d365d");
                    // A chart held on the back stack but not visible refreshes without a spinner.
                    if (!f.isVisible()) {
                        progressBar = null;
                    }

                    VPPublicApiClient.getInstance().post(SearchActivity.this, "search/headerDrawerStats90d180d365d", getSearchArgs(), progressBar, null, new VPCallback() {
                        @Override
                        public void onPostExecute(Object returnObj) {
                            HashMap<String, Object> response = (HashMap<String, Object>)returnObj;
                            Boolean isSuccessful = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");

                            if (isSuccessful) {
                                JSONObject json = (JSONObject)response.get("RESPONSE_JSON");
                                HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(json);

                                f.setStats(responseMap);
                                f.setChartTitle(searchName);
                                f.setMapCriteriaMenu(mapCriteriaMenu);
                                f.setMapOptions(mapOptions);
                                f.reloadData();
                            }
                        }
                    });
                }
            });

        } else {
            VPLog.w(_TAG, "f is null");
        }
    }

    /**
     * Connects the location client; the connection result arrives in onConnected or
     * onConnectionFailed.
     */
    @Override
    protected void onStart() {
        VPLog.d(_TAG, "--- Start onStart ---");
        // Connect the client.
        mGoogleApiClient.connect();
        super.onStart();
    }

    /**
     * Location updates are removed while the client is still connected; it is disconnected
     * afterwards.
     */
    @Override
    protected void onStop() {
        VPLog.d(_TAG, "--- Start onStop ---");
        // Disconnecting the client invalidates it.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            VPLog.d(_TAG, "removing location updates");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    /**
     * Runs after the login fragment succeeds. An open detail fragment gets the event; a pending
     * favorite tap re-runs the search, keeping the selected row, once a client id exists;
     * otherwise the login came from Save, so saving is retried.
     */
    @Override
    public void loginSuccess() {
        VPLog.d(_TAG, "--- Start loginSuccess ---");
        ListingDetailFragment listingDetailFragment = (ListingDetailFragment) getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
        if (listingDetailFragment != null) {
            listingDetailFragment.successfulLogin();
        } else if (didFavoriteTap) {
            didFavoriteTap = false;
            if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
                // We update our cell item's selection state, then re-run the search.
                CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
                if (mAdapter != null) {
                    selectedCdMls = mAdapter.getSelectedItemCdMls();
                }
                search();
            }
        } else {
            saveClicked();
        }
    }

    /**
     * Forwards the cancel to an open detail fragment; otherwise it pops the login fragment with
     * the default back handling, skipping this class's back logic.
     */
    @Override
    public void loginCancel() {
        VPLog.d(_TAG, "--- Start loginCancel ---");
        ListingDetailFragment listingDetailFragment = (ListingDetailFragment) getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
        if (listingDetailFragment != null) {
            listingDetailFragment.loginCancel();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Handles the "Save as" item dialog from saveClicked, where which is the item index. 0 opens
     * the saved-search fragment for the current saved search; 1 drops the link to it and saves as
     * new.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        VPLog.d(_TAG, "--- Start DialogInterface.onClick ---");
        switch (which) {
            // Save to existing search
            case 0: {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(
                        R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom
                ).replace(R.id.activity_main_container,
                        VPSavedSearchFragment.newInstance(null, 250, curCount, currentSavedSearch),
                        VPSavedSearchFragment.class.getName()
                ).addToBackStack(null).commit();
                break;
            }
            // Save as new
            case 1: {
                // Zeroing the id and the saved search means a later Save goes straight to saveNew.
                cdSearchID = 0;
                currentSavedSearch = null;
                saveNew();
                break;
            }
        }
    }

    /**
     * Marks a saved or preloaded search as pending, then loads the "MapSearch" criteria menu when
     * none exists yet; postMenuRetrieved continues once the menu is ready.
     */
    private void initializeMapItems() {
        // --- Do the first search ---
        // If we're passed a saved search to run, flag as shouldRunSavedSearch = true.
        // This will load our saved search and reconfig the map parameters.
        // We do not inherit the user's current location if a saved search is being run.
        if (cdSearchID > 0 || (searchToPreload != null && searchToPreload.size() > 0)) {
            shouldRunSavedSearch = true;
        }

        String menuName = "MapSearch";
        if (mapCriteriaMenu == null) {
            mapCriteriaMenu = new VPCriteriaMenu();
            mapCriteriaMenu.retrieveMenuNamed(SearchActivity.this, menuName, pb, new VPCallback() {
                @Override
                public void onPostExecute(Object returnObj) {
                    postMenuRetrieved();
                }
            });
        } else {
            postMenuRetrieved();
        }
    }

    /**
     * Chooses the first search. A saved search id wins, then an incoming shared search, then a
     * preloaded map, and otherwise a plain search of the current view.
     */
    private void postMenuRetrieved() {
        // We have the menu, now we can search.
        menusLoaded = true;
        if (cdSearchID > 0) {
            runSavedSearch();
        } else if (StringHelper.isStringValid(DataManager.getInstance().getIncomingSearch())) {
            runSharedSearch();
        } else if (searchToPreload != null && searchToPreload.size() > 0) {
            runSearchFromMap(searchToPreload);
        } else {
            search();
        }
    }

    private void runSavedSearch() {
        VPLog.d(_TAG, "--- Start runSavedSearch ---");
        shouldRunSavedSearch = true;
        loadSavedSearch();
    }

    /**
     * Fetches the saved search by id. On success it records the name, loads the reply into
     * currentSavedSearch and runs it; on failure nothing else happens.
     */
    private void loadSavedSearch() {
        VPLog.d(_TAG, "--- Start loadSavedSearch ---");
        VPPublicApiClient.getInstance().get(SearchActivity.this, "savedSearch/loadSearch?cd_SearchID=" + cdSearchID, pb, null, new VPCallback() {
            @Override
            public void onPostExecute(Object returnObj) {
                HashMap<String, Object> response = (HashMap<String, Object>)returnObj;

                Boolean isSuccessful = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");

                if (isSuccessful) {
                    JSONObject json = (JSONObject)response.get("RESPONSE_JSON");
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(json);

                    if (currentSavedSearch == null) {
                        currentSavedSearch = new VPSavedSearch();
                    }
                    // Setup the retrieved search.
                    mostRecentSearchName = HashMapHelper.getString(responseMap, "MS_NM_SEARCH");
                    shouldKeepPreviousSearchName = true;
                    currentSavedSearch.loadSavedSearchFromMap(responseMap);

                    runCurrentSavedSearch();
                }
            }
        });
    }

    private void runSharedSearch() {
        VPLog.d(_TAG, "--- Start runSharedSearch ---");
        loadSharedSearch();
    }

    /**
     * Uses the same load flow with the incoming shared-search value as the id. The incoming value
     * is cleared whether or not the load works, so it is used only once.
     */
    private void loadSharedSearch() {
        VPLog.d(_TAG, "--- Start loadSharedSearch ---");
        // This is basically identical to loading a saved search.
        // We're going to just make a saved search from the "incomingSearch" parameter and process it.
        VPPublicApiClient.getInstance().get(SearchActivity.this, "search/loadSearch?cd_SearchID=" + DataManager.getInstance().getIncomingSearch(), pb, null, new VPCallback() {
            @Override
            public void onPostExecute(Object returnObj) {
                HashMap<String, Object> response = (HashMap<String, Object>)returnObj;

                Boolean isSuccessful = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");

                if (isSuccessful) {
                    JSONObject json = (JSONObject)response.get("RESPONSE_JSON");
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(json);

                    if (currentSavedSearch == null) {
                        currentSavedSearch = new VPSavedSearch();
                    }
                    // Setup the retrieved search.
                    mostRecentSearchName = HashMapHelper.getString(responseMap, "MS_NM_SEARCH");
                    shouldKeepPreviousSearchName = true;
                    currentSavedSearch.loadSavedSearchFromMap(responseMap);
                    DataManager.getInstance().setIncomingSearch("");
                    runCurrentSavedSearch();
                } else {
                    DataManager.getInstance().setIncomingSearch("");
                }
            }
        });
    }

    /**
     * Builds a fresh saved search from the given map and runs it like a loaded one.
     */
    private void runSearchFromMap(HashMap<String, Object> map) {
        VPLog.d(_TAG, "--- Start runSearchFromMap ---");
        currentSavedSearch = new VPSavedSearch();
        currentSavedSearch.loadSavedSearchFromMap(map);

        runCurrentSavedSearch();
    }

    /**
     * Applies currentSavedSearch to the map and menu, then searches. It needs the map; without it,
     * or without a saved search, it only logs.
     */
    private void runCurrentSavedSearch() {
        VPLog.d(_TAG, "--- Start runCurrentSavedSearch ---");
        if (mMap != null) {
            if (currentSavedSearch != null) {

                autoLocate = false; // --- Let this be defined by the saved search
                HashMap<String, Object> parameters = currentSavedSearch.getParameters();
                if (parameters.containsKey("LL_RES_LONG_LOW") && parameters.containsKey("LL_RES_LONG_HIGH") && parameters.containsKey("LL_RES_LAT_LOW") && parameters.containsKey("LL_RES_LAT_HIGH")) {
                    double tmpsavedmaxLat = HashMapHelper.getDouble(parameters, "LL_RES_LAT_HIGH");
                    double tmpsavedmaxLon = HashMapHelper.getDouble(parameters, "LL_RES_LONG_HIGH");
                    double tmpsavedminLat = HashMapHelper.getDouble(parameters, "LL_RES_LAT_LOW");
                    double tmpsavedminLon = HashMapHelper.getDouble(parameters, "LL_RES_LONG_LOW");

                    // --- Remove from here since these could overwrite the current search bounds when we search
                    parameters.remove("LL_RES_LONG_HIGH");
                    parameters.remove("LL_RES_LONG_LOW");
                    parameters.remove("LL_RES_LAT_LOW");
                    parameters.remove("LL_RES_LAT_HIGH");
                    // The south-west corner is (min lat, min lon) and the north-east corner is
                    // (max lat, max lon).
                    LatLngBounds bounds = new LatLngBounds(new LatLng(tmpsavedminLat, tmpsavedminLon), new LatLng(tmpsavedmaxLat, tmpsavedmaxLon));
                    mMap.moveCamera(MapHelper.buildLatLngBoundsForMap(this, bounds));
                } else {
                    // --- No saved bounds, flag the map to be redrawn to the pins
                    shouldRedrawMapToPins = true;
                }

                // --- Force open houses if we're being launched with the open houses extra
                if (forceOpenHousesInSavedSearch != null && forceOpenHousesInSavedSearch.length() > 0) {
                    currentSavedSearch.getParameters().put("L_IND_OPENHOUSE", "Y");
                    selectedViewType = 1; // go straight to the list view
                }
                // Copies the saved parameters into the criteria menu, whose selections
                // getSearchArgs returns as the search arguments.
                mapCriteriaMenu.setSelections(parameters);

                if (parameters.containsKey("POLYGON")) {
                    loadPolygonFromSavedSearch();
                }
                // The saved search is applied, so later camera moves search again even when no
                // location fix arrives.
                shouldRunSavedSearch = false;
                search();
            } else {
                VPLog.w(_TAG, "currentSavedSearch is null");
            }
        } else {
            VPLog.w(_TAG, "mMap is null");
        }
    }

    /**
     * Rebuilds drawPoints and a filled polygon from the saved POLYGON value and turns draw mode
     * on; the touch canvas stays hidden, so the shape can't be extended.
     */
    private void loadPolygonFromSavedSearch() {
        VPLog.d(_TAG, "--- Start loadPolygonFromSavedSearch ---");
        if (mMap != null) {
            HashMap<String, Object> parameters = currentSavedSearch.getParameters();
            if (parameters.containsKey("POLYGON")) {
                String pointsString = HashMapHelper.getString(parameters, "POLYGON");
                // For example, "40.1,-75.2,40.3,-75.0" splits into four values, giving the points
                // (40.1, -75.2) and (40.3, -75.0).
                ArrayList<String> points = new ArrayList<String>(Arrays.asList(pointsString.split(",")));
                // An odd count means the values don't pair up, so the whole polygon is skipped.
                if (points.size() % 2 == 0) {
                    drawPoints = new ArrayList<LatLng>(points.size() / 2);
                    // The string is a flat list of lat,lon pairs.
                    for (int i = 0; i < points.size(); i = i + 2) {
                        double lat = StringHelper.doubleValue(points.get(i));
                        double lon = StringHelper.doubleValue(points.get(i + 1));

                        drawPoints.add(new LatLng(lat, lon));
                    }

                    drawnPolygon = mMap.addPolygon(new PolygonOptions()
                            .addAll(drawPoints)
                            .strokeColor(0x800000FF) // semi-transparent blue
                            .strokeWidth(5)
                            .fillColor(0x400000FF)); // more transparent blue
                    drawing = true;
                    updateButtonColors();
                }
            }
        }
    }

    /**
     * Moves the camera at once and starts a search; the "search/search" request sent for any
     * camera-idle event after it cancels this one first.
     */
    private void moveMapToLocation(LatLng location, float zoom) {
        VPLog.d(_TAG, "--- Start moveMapToLocation ---");
        if (mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zoom));
            search();
        } else {
            VPLog.w(_TAG, "mMap is null");
        }
    }

    /**
     * Same as moveMapToLocation, but fits the camera to a bounds box through MapHelper.
     */
    private void moveMapToBounds(LatLngBounds bounds) {
        VPLog.d(_TAG, "--- Start moveMapToBounds ---");
        if (mMap != null) {
            mMap.moveCamera(MapHelper.buildLatLngBoundsForMap(this, bounds));
            search();
        } else {
            VPLog.w(_TAG, "mMap is null");
        }
    }

    /**
     * Public entry point, also called by fragments. Search-box focus is cleared each time; nothing
     * is searched until menusLoaded is true.
     */
    @Override
    public void search() {
        VPLog.d(_TAG, "--- Start search ---");
        locationSearch.clearFocus();
        if (menusLoaded) { // prevent a search from happening before menus are loaded
            catchInterupt = true;
            working = true;
            searchBackgroundTask();
        }
    }

    /**
     * Builds the arguments from the map and menu and skips the request when they match the last
     * successful search. Otherwise it cancels the previous search request and posts a new one. On
     * success it rebuilds the map layers, stores the count, listings and bubbles, plots them and
     * refreshes the stats.
     */
    private void searchBackgroundTask() {
        VPLog.d(_TAG, "--- Start searchBackgroundTask ---");

        if (mMap != null) {
            // --- Fetch our properties to plot for the current screen area ---
            HashMap<String, Object> argMap = getSearchArgs();

            // --- Do not proceed with search if the incoming arguments
            // equal our previously-searched arguments
            if (previousArgMap != null && argMap.equals(previousArgMap)) {
                VPLog.d(_TAG, "previousArgMap and argMap are the same, no search");
                working = false;
            } else {
                VPPublicApiClient.getInstance().cancelAllHttpOperations("POST", "search/search");

                // No progress view is passed, so map-driven searches run without a spinner.
                VPPublicApiClient.getInstance().post(SearchActivity.this, "search/search", argMap, null, null,new VPCallback() {
                    @Override
                    public void onPostExecute(Object returnObj) {
                        HashMap<String, Object> response = (HashMap<String, Object>)returnObj;

                        Boolean isSuccessful = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");

                        if (isSuccessful) {
                            JSONObject json = (JSONObject)response.get("RESPONSE_JSON");
                            HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(json);

                            // Save a copy of the arguments we just searched against.
                            if (previousArgMap == null) {
                                previousArgMap = new HashMap<>();
                            } else {
                                previousArgMap.clear();
                            }

                            // Stored only after a success, so a failed request is retried by the
                            // next identical search.
                            previousArgMap.putAll(argMap);

                            // --- cleanup our containers
                            if (drawSignsTask != null && drawSignsTask.getStatus() != AsyncTask.Status.FINISHED) {
                                // A sign-drawing task for the old points is cancelled before their
                                // markers are removed.
                                drawSignsTask.cancel(true);
                            }

                            if (markerMap != null) {
                                markerMap.clear();
                            }

                            // Clearing the map removes every marker, bubble, polyline and polygon,
                            // so the drawn area is re-added below when draw mode is on.
                            mMap.clear();
                            if (drawing) {
                                if (mMap != null && drawPoints != null && drawPoints.size() > 0) {
                                    drawnPolygon = mMap.addPolygon(new PolygonOptions()
                                            .addAll(drawPoints)
                                            .strokeColor(0x800000FF) // semi-transparent blue
                                            .strokeWidth(5)
                                            .fillColor(0x400000FF)); // more transparent blue
                                } else {
                                    if (drawPoints == null) {
                                        VPLog.w(_TAG, "Warn: touchedPoints is null");
                                    }
                                    if (drawPoints.size() == 0) {
                                        VPLog.w(_TAG, "Warn: drawPoints size is 0");
                                    }
                                    // Draw mode without points is switched off here, and its
                                    // button loses the selected color.
                                    drawing = false;
                                    btnDraw.setTextColor(tabOffColor);
                                }
                            }
                            curCount = HashMapHelper.getInt(responseMap, "count");
                            listings = HashMapHelper.getArrayList(responseMap, "listings");

                            // When listings came back, the arguments and criteria text are
                            // recorded as the recent search. Its name starts as today's date in
                            // "MMM dd, yyyy" form; suggestSearchName calls back before returning,
                            // so a non-empty suggested name replaces the date before
                            // recentSearchMap is set.
                            if (listings.size() > 0) {
                                // save our search criteria from the menu selection
                                HashMap<String, Object> map = getSearchArgs();
                                map.put("criteria", criteria.replaceAll("<BR>", ", "));
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
                                recentSearchDate = new Date();
                                recentSearchName = sdf.format(recentSearchDate);

                                suggestSearchName(new VPCallback() {
                                    @Override
                                    public void onPostExecute(Object returnObj) {
                                        String theSearchName = StringHelper.strSafe(returnObj);

                                        if (StringHelper.isStringValid(theSearchName)) {
                                            recentSearchName = theSearchName;
                                        }
                                    }
                                });

                                recentSearchMap = map;
                            }

                            bubbles = HashMapHelper.getArrayList(responseMap, "bubbles");
                            criteria = HashMapHelper.getString(responseMap, "criteria");

                            // --- Reset the search to selected items
                            working = false;
                            // marshallResults reads listings and bubbles, so both are set before
                            // it runs.
                            marshallResults();

                            // Load up our stats
                            refreshStats();
                        } else {
                            working = false;
                        }
                    }
                });
            }
        } else {
            VPLog.w(_TAG, "mMap is null");
        }
    }

    /**
     * Turns the stored reply into map markers and the adapter's data. Listings with no bubbles
     * become pins, one MapPoint per distinct coordinate; otherwise count bubbles are drawn. It
     * then flashes the count and updates the list.
     */
    private void marshallResults() {
        VPLog.d(_TAG, "--- Start marshallResults ---");
        if (mMap != null) {
            // --- Reconfig our table cells
            cells = new ArrayList<HashMap<String, String>>();
            // Starts as the full set; a multi-pin selection may swap in a pin's fresh list below.
            ArrayList<HashMap<String, Object>> tmpSelectedListings = listings;

            VPLog.d(_TAG, "listings size: " + listings.size() + " bubbles size: " + bubbles.size());
            if (listings.size() > 0 && bubbles.size() == 0) { // listings but no bubbles: plot individual pins

                ArrayList<LatLng> placedCoords = new ArrayList<LatLng>();
                ArrayList<MapPoint> placedPoints = new ArrayList<MapPoint>();

                for (int i = 0; i < listings.size(); i++) {
                    HashMap<String, Object> listing = listings.get(i);

                    // --- Setup a point representing this listing
                    LatLng coordinate = new LatLng(VPUtil.formatThis(listing.get("LL_RES_LAT")), VPUtil.formatThis(listing.get("LL_RES_LONG")));

                    // --- If there is already a point on the same lat-long as this listing
                    if (placedCoords.contains(coordinate)) {
                        for (int j = 0; j < placedPoints.size(); j++) {
                            MapPoint point = placedPoints.get(j);

                            // --- If the current cycle regards the listing to which we've set our list
                            if (coordinate.latitude == point.getCoordinate().latitude && coordinate.longitude == point.getCoordinate().longitude) {
                                // --- only if we have a multi-pin selection, replace the active list with the point's list
                                if (multiPinSelection && selectedPileOfListings != null && selectedPileOfListings.size() > 0) {
                                    LatLng tmpCoord = new LatLng(VPUtil.formatThis(selectedPileOfListings.get(0).get("LL_RES_LAT")), VPUtil.formatThis(selectedPileOfListings.get(0).get("LL_RES_LONG")));
                                    if (coordinate.latitude == tmpCoord.latitude && coordinate.longitude == tmpCoord.longitude) {
                                        tmpSelectedListings = point.getList();
                                    }
                                }

                                // Once any listing at the coordinate has been viewed, the pin
                                // stays marked as viewed.
                                if (!point.isViewed()) {
                                    point.setIsViewed(recentlyViewedSet.contains(HashMapHelper.getString(listing, "L_CD_MLS")));
                                }
                                // --- Reinitialize our object we use for pins
                                point.setCD_MLS("");

                                // With condo titles enabled, the title follows the listing just
                                // added: "Condo - " plus its building name when LA_TP_IMPROVEMENT
                                // is "1", otherwise "Multiple Properties...".
                                if (((VPPublicApplication)getApplication()).useCondoTitleForMultipleCondos()) {
                                    if (HashMapHelper.getString(listing, "LA_TP_IMPROVEMENT").equals("1")) {
                                        point.setTitle("Condo - " + HashMapHelper.getString(listing, "LS_NM_BUILDING"));
                                    } else {
                                        point.setTitle("Multiple Properties...");
                                    }
                                } else {
                                    point.setTitle("Multiple Properties...");
                                }
                                point.setListObject(listing);
                                // The price label becomes "+" and the point's list size, for
                                // example "+3" for three listings at one spot.
                                point.setDisplayPrice("+" + point.getList().size());
                                point.setSubtitle(createSubtitle(point.getList()));
                                if (point.getMarker() == null) {
                                    point.setMarker(mMap.addMarker(new MarkerOptions()
                                            .position(point.getCoordinate())
                                            .title(point.getTitle())
                                            .snippet(point.getSubtitle())
                                    ));
                                }
                            }
                        }
                    } else {
                        // --- We're the only 1 on this coordinate
                        MapPoint point = new MapPoint(coordinate);

                        // A listing alone at its coordinate gets its own number, compact price,
                        // sign text, viewed state, title and subtitle.
                        point.setCD_MLS(HashMapHelper.getString(listing, "L_CD_MLS"));
                        point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(listing, "L_LISTING_PRICE_UNFORMATTED")));
                        point.setSign(HashMapHelper.getString(listing, "sign"));
                        point.setIsViewed(recentlyViewedSet.contains(HashMapHelper.getString(listing, "L_CD_MLS")));
                        point.setTitle(HashMapHelper.getString(listing, "MAP_TITLE"));
                        point.setSubtitle(HashMapHelper.getString(listing, "MAP_SUBTITLE"));
                        point.setIsActive(true);
                        // Sold listings are shown inactive, with the sale price instead of the
                        // list price.
                        if (HashMapHelper.getString(listing, "L_LISTINGSTATUS").equals("Sold")) {
                            point.setIsActive(false);
                            point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(listing, "LSALE_AMT_SALE_PRICE_UNFORMATTED")));
                        }
                        // --- Pack in our representation of the listing for future reference
                        point.setListObject(listing);
                        // The marker starts hidden; placedPoints is handed to DrawSignTextTask
                        // afterwards.
                        point.setMarker(mMap.addMarker(new MarkerOptions()
                                .position(point.getCoordinate())
                                .title(point.getTitle())
                                .snippet(point.getSubtitle())
                                .visible(false))
                        );

                        placedPoints.add(point);
                        markerMap.put(point.getMarker(), point);
                        placedCoords.add(coordinate);
                    }
                }

                // --- draw the pin signs in the background
                drawSignsTask = new DrawSignTextTask(SearchActivity.this, placedPoints, null).execute();
                selectedPileOfListings = tmpSelectedListings;
            } else {
                if (bubbles != null) {
                    createCountBubbles();
                }
                // Bubble mode has no pins to pick, so the list shows every returned listing.
                selectedPileOfListings = listings;
            }


            // A zero count shows a hint to zoom out or change filters instead of the number.
            if (curCount > 0) {
                flashCount(curCount + " found");
            } else {
                flashCount("No properties found.  Try zooming out or adjust map filters.");
            }

            updateListingTablePresence();

            if (shouldRedrawMapToPins) {
                shouldRedrawMapToPins = false;
            }
        } else {
            VPLog.w(_TAG, "mMap is null");
        }
    }

    /**
     * Map view closes the detail and slides the list out. List and gallery views slide the list in
     * and rebuild it, except when a detail is open in portrait, where the detail has the screen.
     */
    private void updateListingTablePresence() {
        VPLog.d(_TAG, "--- Start updateListingTablePresence ---");
        updateButtonColors();

        if (selectedViewType == 0) {
            VPLog.d(_TAG, "selectedViewType is Map");
            hideDetailsTable();

            if (cellList.getVisibility() == View.VISIBLE) {
                AnimationHelper.slideViewOutToLeft(this, cellList);
            }

        } else {
            if (!(detailShowing && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                if (cellList.getVisibility() != View.VISIBLE) {
                    AnimationHelper.slideViewInFromLeft(this, cellList);
                }
                reloadData();
            }
        }
    }

    /**
     * Rebuilds the list adapter from selectedPileOfListings while keeping the scroll position or
     * scrolling to the selected listing. With no listing set it only logs.
     */
    private void reloadData() {
        VPLog.d(_TAG, "--- Start reloadData ---");
        if (selectedPileOfListings != null) {
            // Clear previous selections.
            for (HashMap<String, Object> dict : selectedPileOfListings) {
                // The "SA" entry of every listing is reset to an empty string before the adapter
                // is built.
                dict.put("SA", "");
            }

            int currentPosition = 0;
            int offset = 0;
            if (cellList.getLayoutManager() != null) {
                // The first visible row and its top offset are captured before the layout manager
                // is replaced, so the same spot can be restored below.
                currentPosition = ((LinearLayoutManager) cellList.getLayoutManager()).findFirstVisibleItemPosition();
                // Keep the current scroll position so it can be restored after the adapter is replaced.
                View v = ((LinearLayoutManager) cellList.getLayoutManager()).getChildAt(0);
                offset = (v == null) ? 0 : v.getTop();
            }
            cellList.setHasFixedSize(true);
            cellList.setLayoutManager(new LinearLayoutManager(this));

            if (selectedViewType == 1) {
                // Only list view gets row dividers; gallery cells have none.
                cellList.addItemDecoration(divider);
            } else {
                cellList.removeItemDecoration(divider);
            }

            CellAdapter mAdapter = new CellAdapter(this, this, selectedPileOfListings);
            if (selectedPileOfListings != null && selectedPileOfListings.size() > 0) {
              mAdapter.setObjects(selectedPileOfListings);
            }

            // selectedViewType is 1 for list and 2 for gallery.
            if (selectedViewType < 2) {
                mAdapter.setExplicitCellType(ListingTableViewCell.class.getSimpleName());
            } else {
                mAdapter.setExplicitCellType(GalleryTableViewCell.class.getSimpleName());
            }

            // If a listing is selected and the list is at the top, select it and scroll it onto screen.
            if (StringHelper.isStringValid(selectedCdMls) && currentPosition == 0) {
                int selectedPosition = -1;
                for (int i = 0; i < selectedPileOfListings.size(); i++) {
                    if (HashMapHelper.getString(selectedPileOfListings.get(i), "L_CD_MLS").equals(selectedCdMls)) {
                        selectedPosition = i;
                        break;
                    }
                }

                mAdapter.setSelectedItemPosition(selectedPosition);
                cellList.setAdapter(mAdapter);

                // Row 0 is already on screen at the top, so only later rows need a scroll.
                if (selectedPosition > 0) {
                    cellList.scrollToPosition(selectedPosition);
                }
            } else {
                mAdapter.setSelectedItemCdMls(selectedCdMls);
                cellList.setAdapter(mAdapter);
                ((LinearLayoutManager) cellList.getLayoutManager()).scrollToPositionWithOffset(currentPosition, offset);
            }
        } else {
            VPLog.d(_TAG, "selectedPileOfListings is null");
        }
    }

    /**
     * Tablet only: marks the detail as open and, in landscape, makes sure the list is visible
     * beside it.
     */
    private void showDetailsTable() {
        VPLog.d(_TAG, "--- Start showDetailsTable ---");
        // On tablets, we can have a details table that slides in next to the list/gallery view.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            detailShowing = true;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (cellList.getVisibility() != View.VISIBLE) {
                    AnimationHelper.slideViewInFromLeft(this, cellList);
                }
            }
        }
    }

    private void hideDetailsTable() {
        VPLog.d(_TAG, "--- Start hideDetailsTable ---");
        // On tablets, the detail table is a fragment next to the list/gallery view;
        // popping it off the stack hides it. Then the flags are reset.
        if (getResources().getBoolean(R.bool.is_tablet) && detailShowing) {
            onBackPressed();
        }

        detailShowing = false;
        multiPinSelection = false;
        selectedPileOfListings = listings;
        selectedCdMls = null;
    }

    /**
     * Gives the selected view button the tintOn color and the others pure blue RGB (0, 0, 255).
     * Stats is always unselected, and Draw follows the drawing flag.
     */
    private void updateButtonColors() {
        VPLog.d(_TAG, "--- Start updateListingTablePresence ---");
        int selected = tintOn;
        int unselected = Color.rgb(0, 0, 255);

        btnMap.setTextColor(selectedViewType == 0 ? selected : unselected);
        btnList.setTextColor(selectedViewType == 1 ? selected : unselected);
        btnGallery.setTextColor(selectedViewType == 2 ? selected : unselected);
        btnStats.setTextColor(unselected);

        if (drawing) {
            btnDraw.setTextColor(selected);
        } else {
            btnDraw.setTextColor(unselected);
        }
    }

    /**
     * Adds one marker per count bubble, sized into three bands from the counts' minimum, maximum
     * and average. For counts 10, 40 and 100: min 10, max 100, average 150 / 3 = 50, so the small
     * limit is (10 + 50) / 2 = 30 and the medium limit is (50 + 100) / 2 = 75, giving small,
     * medium and large bubbles.
     */
    private void createCountBubbles() {
        VPLog.d(_TAG, "--- Start createCountBubbles ---");
        if (mMap != null) {
            if (bubbles != null) {
                VPLog.d(_TAG, bubbles.size() + " bubbles to draw");

                int min = 0, max = 0, avg = 0, total = 0;
                HashMap<String, Object> bubble;
                double x, y;
                int count;

                ArrayList<MapCountBubble> bubbleList = new ArrayList<MapCountBubble>();

                if (bubbleMap == null) {
                    bubbleMap = new HashMap<>();
                } else {
                    bubbleMap.clear();
                }

                // --- Collect the counts, tracking min, max and average
                for (int i = 0; i < bubbles.size(); i++) {
                    bubble = bubbles.get(i);
                    // The reply gives separate longitude and latitude fields; the LatLng below
                    // takes latitude first.
                    x = HashMapHelper.getDouble(bubble, "longitude");
                    y = HashMapHelper.getDouble(bubble, "latitude");

                    count = HashMapHelper.getInt(bubble, "count");
                    total += count;

                    // --- seed our min and max
                    if (i == 0) {
                        min = count;
                        max = count;
                        avg = count;
                    } else {
                        if (count < min) {
                            min = count;
                        }
                        if (count > max) {
                            max = count;
                        }
                        // Integer running average of all counts so far; for 10 and 40 it is 50 / 2
                        // = 25.
                        avg = total / (i + 1);
                    }

                    MapCountBubble mcb = new MapCountBubble(new LatLng(y, x));
                    mcb.setCount(count);
                    bubbleList.add(mcb);
                }

                // --- Three bubble sizes
                int smallBubbleSizeMax = (min + avg) / 2;
                int medBubbleSizeMax = (avg + max) / 2;

                for (MapCountBubble mcb : bubbleList) {
                    // Each marker maps to its bubble in bubbleMap, which is how a marker tap knows
                    // it hit a bubble.
                    bubbleMap.put(mMap.addMarker(new MarkerOptions()
                            .position(mcb.getCoord())
                            .icon(BitmapDescriptorFactory.fromBitmap(drawBubbleMarker(getResources(), smallBubbleSizeMax, medBubbleSizeMax, mcb.getCount())))
                    ), mcb);
                }

            } else {
                VPLog.w(_TAG, "bubbles is null");
            }
        } else {
            VPLog.w(_TAG, "mMap is null");
        }

    }

    /**
     * Shows the count message and fades it after three seconds, but only if no newer message
     * replaced it meanwhile. A visible MapConfigFragment gets the same text.
     */
    private void flashCount(final String text) {
        VPLog.d(_TAG, "--- Start flashCount ---");
        theCount = text;
        lblCount.setText(text);
        lblCount.setVisibility(View.VISIBLE);

        lblCount.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (lblCount.getText().equals(text)) {
                    AnimationHelper.fadeViewOut(SearchActivity.this, lblCount);
                }
            }
        }, 3000);

        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f != null && f.isVisible()) {
                    if (f instanceof MapConfigFragment) {
                        MapConfigFragment mapConfigFragment = (MapConfigFragment)f;
                        mapConfigFragment.flashCount(text);
                    }
                }
            }
        }
    }

    // Returns either a message saying "10 Units" or "10 Units, $500k - $1.3M
    // if a price low and high should be included in the subtitle.
    private String createSubtitle(ArrayList<HashMap<String, Object>> list) {
        // Scans for the lowest and highest UNFORMATTED_PRICE and uses those entries'
        // FORMATTED_PRICE. For prices 300000, 250000 and 500000 the low index is 1 and the high
        // index is 2. The range is added only when the first entry has a price; a null list gives
        // an empty string.
        String s;

        if (list != null) {
            s = list.size() + " Units";

            if (HashMapHelper.getString(list.get(0), "UNFORMATTED_PRICE").length() > 0) {
                int price_low = HashMapHelper.getInt(list.get(0), "UNFORMATTED_PRICE");
                int price_high = HashMapHelper.getInt(list.get(0), "UNFORMATTED_PRICE");

                int low_idx = 0;
                int high_idx = 0;
                int cur_price = 0;

                for (int i = 0; i < list.size(); i++) {
                    cur_price = HashMapHelper.getInt(list.get(i), "UNFORMATTED_PRICE");

                    if (cur_price < price_low) {
                        price_low = cur_price;
                        low_idx = i;
                    }

                    if (cur_price > price_high) {
                        price_high = cur_price;
                        high_idx = i;
                    }
                }

                s = list.size() + " Units, " + HashMapHelper.getString(list.get(low_idx), "FORMATTED_PRICE") + " - " + HashMapHelper.getString(list.get(high_idx), "FORMATTED_PRICE");
            }
        } else {
            VPLog.w(_TAG, "list is null");
            s = "";
        }
        return s;
    }

    /**
     * Merges the user id, result cap, search bounds, map resolution and optional polygon into the
     * criteria menu and returns the menu's selections as the argument map. Without a map only the
     * current selections are returned.
     */
    private HashMap<String, Object> getSearchArgs() {
        VPLog.d(_TAG, "--- Start getSearchArgs ---");
        HashMap<String, Object> argMap;
        argMap = new HashMap<>();

        if (mMap != null) {
            argMap.put("cd_Contact", StringHelper.strSafe(DataManager.getInstance().getClientId()));

            // --- Get the # of results we hope to receive
            int max_results = StringHelper.intValue(AppDefaults.getInstance().getAppValue("MAX_RESULTS"));

            // The visible region gives the default bounds and always sets the resolution, even
            // when saved bounds are sent instead.
            LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
            LatLng sw, ne;
            if (market != null && drawPoints == null) {
                sw = new LatLng(savedMinLat, savedMinLon);
                ne = new LatLng(savedMaxLat, savedMaxLon);
            } else {
                sw = bounds.southwest;
                ne = bounds.northeast;
            }

            // --- If the map view isn't available, move on as if the map was 1000 pixels wide
            int mapViewWidth = 1000;

            // Resolution = visible longitude span / map width
            SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null && mapFragment.getView() != null) {
                mapViewWidth = mapFragment.getView().getWidth();
            }
            // Width in dp, so resolution is degrees of longitude per dp; for example, a 0.5° span
            // on a 1080-pixel map at density 3 is 0.5 / 360 ≈ 0.0014.
            float mapWidthInPx = (float) mapViewWidth / getResources().getDisplayMetrics().density;

            double resolution = (bounds.northeast.longitude - bounds.southwest.longitude) / mapWidthInPx;

            // add our resolution, maxresults, and then bounds to the args
            argMap.put("MAX_RESULTS", max_results);
            argMap.put("LL_RES_LONG_LOW", sw.longitude);
            argMap.put("LL_RES_LONG_HIGH", ne.longitude);
            argMap.put("LL_RES_LAT_LOW", sw.latitude);
            argMap.put("LL_RES_LAT_HIGH", ne.latitude);
            argMap.put("resolution", resolution);

            // -- track the menu selections with GA
            trackSearchSelections(mapCriteriaMenu.selections());

            if (drawing && drawPoints != null && drawPoints.size() > 0) {
                argMap.put("POLYGON", getDrawArg());
            } else {
                argMap.remove("POLYGON");
                // Clearing POLYGON in the menu keeps a shape from a saved search from staying in
                // later searches once draw mode is off.
                mapCriteriaMenu.setSelection("POLYGON", null);
            }
            mapCriteriaMenu.setSelections(argMap);
        } else {
            VPLog.w(_TAG, "mMap is null");
        }
        return mapCriteriaMenu.selections();
    }

    /**
     * Joins drawPoints into a flat "lat,lon,lat,lon" string, for example "40.1,-75.2,40.3,-75.0",
     * the same format loadPolygonFromSavedSearch parses. No points give an empty string.
     */
    private String getDrawArg() {
        StringBuilder returnString = new StringBuilder();

        if (drawPoints != null && drawPoints.size() > 0) {

            for (int i = 0; i < drawPoints.size(); i++) {
                LatLng location = drawPoints.get(i);
                if (i > 0) {
                    returnString.append(",");
                }
                returnString.append(location.latitude).append(",").append(location.longitude);
            }
        }

        return returnString.toString();
    }

    // Tracks the search criteria with Google Analytics
    private void trackSearchSelections(HashMap<String, Object> selections) {
        VPLog.d(_TAG, "--- Start trackSearchSelections ---");
        for (String key : selections.keySet()) {
            if (StringHelper.isStringValid(HashMapHelper.getString(selections, key)) &&
                    !key.startsWith("LL_RES") &&
                    !key.equals("MAX_RESULTS") &&
                    !key.equals("Sort") &&
                    !key.equals("resolution")) {
                gaTrackEvent(key, HashMapHelper.getString(selections, key));
            }
        }
    }

    /**
     * Opens the locate-me options with the current map type and locating mode; the fragment calls
     * back through setMapType, locateMe and the start and stop continuous locating methods.
     */
    private void locatemeClicked() {
        VPLog.d(_TAG, "--- Start locatemeClicked ---");
        gaTrackEvent("Nearby Button Tap", "Nearby Button");

        if (mMap != null) {
            Fragment f = LocateMeOptionsFragment.newInstance(mMap.getMapType(), continuousLocating);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.slide_in_from_bottom, 0, 0, R.anim.slide_out_to_bottom
            ).replace(R.id.activity_main_container,
                    f,
                    LocateMeOptionsFragment.class.getName()
            ).addToBackStack(null).commit();
        } else {
            VPLog.d(_TAG, "mMap is null");
        }
    }

    /**
     * Opens the filter screen through the same path as the MAP_SEARCH_CRITERIA menu target.
     */
    @Override
    public void refineClicked() {
        VPLog.d(_TAG, "--- Start refineClicked ---");
        gaTrackEvent("Filter Button Tap", "Filter Button");
        userSelectedMenuTarget("MAP_SEARCH_CRITERIA");
    }

    /**
     * Dispatches a menu target. The criteria target opens MapConfigFragment with the current menu,
     * options and count text; any unrecognised string is taken as a sort key.
     */
    private void userSelectedMenuTarget(String s) {
        VPLog.d(_TAG, "--- Start userSelectedMenuTarget ---");

        if (s.equals("RESET_MAP_VIEW")) {
            gaTrackEvent("Menu Item Click", "Reset Map View");
            resetMapView();
        } else if (s.equals("SEARCH_FOR_LOCATION")) {
            gaTrackEvent("Menu Item Click", "Search For Location");
            searchForLocation();
        } else if (s.equals("MAP_SEARCH_CRITERIA")) {
            refineSearch = true;
            Fragment f = MapConfigFragment.newInstance(mapCriteriaMenu, mapOptions, theCount);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.slide_down_from_top, R.anim.slide_up_from_top, R.anim.slide_down_from_top, R.anim.slide_up_from_top
            ).replace(R.id.activity_main_container,
                    f,
                    MapConfigFragment.class.getName()
            ).addToBackStack(null).commit();
        } else { // --- Sort item selected ---
            // --- If the item matches the existing sort key, toggle between "ASC" and "DESC"
            if (DataManager.getInstance().getSort().equals(s)) {
                if(DataManager.getInstance().getAscDesc().equals("DESC")) {
                    DataManager.getInstance().setAscDesc("ASC");
                } else {
                    DataManager.getInstance().setAscDesc("DESC");
                }
            } else {
                DataManager.getInstance().setSort(s);
            }

            search();
        }
    }

    private void searchForLocation() {
        VPLog.d(_TAG, "--- Start searchForLocation ---");
        // todo - implement keyword search
    }

    private void resetMapView() {
        VPLog.d(_TAG, "--- Start resetMapView ---");
        // todo - implement reset map view
    }

    /**
     * true gives the image the tintOff filter and false gives it tintOn.
     */
    private void setSelected(ImageView iv, boolean selected) {
        VPLog.d(_TAG, "--- Start setSelected ---");
        if (selected) {
            iv.setColorFilter(tintOff);
        } else {
            iv.setColorFilter(tintOn);
        }
    }

    /**
     * A numeric client id above zero counts as logged in. Then an existing saved search offers
     * "Existing Search" or "Save New", and without one the search is saved as new. Otherwise the
     * login fragment opens, and loginSuccess calls this again.
     */
    private void saveClicked() {
        VPLog.d(_TAG, "--- Start saveClicked ---");

        gaTrackEvent("Save Button Tap", "Save Button");

        // If the client is not logged in we show the login screen
        if (StringHelper.intValue(DataManager.getInstance().getClientId()) > 0) {
            // If we're on a saved search, ask whether to overwrite it or save a new one
            if (cdSearchID > 0) {
                CharSequence[] items = {"Existing Search", "Save New"};
                DialogHelper.showAlert(this, items, "Save as", null, null, "Cancel", this, null);
            }

            // no cdSearchID, save as new
            else {
                saveNew();
            }
        } else {
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom
            ).replace(R.id.activity_main_container,
                    PAAccountLoginFragment.newInstance(),
                    PAAccountLoginFragment.class.getName()
            ).addToBackStack(null).commit();
        }
    }

    /**
     * Gets a suggested name and opens VPSavedSearchFragment for a new search with that name and
     * the current count.
     */
    private void saveNew() {
        VPLog.d(_TAG, "--- Start saveNew ---");

        suggestSearchName(new VPCallback() {
            @Override
            public void onPostExecute(Object returnObj) {
                String searchName = StringHelper.strSafe(returnObj);

                getSupportFragmentManager().beginTransaction().setCustomAnimations(
                        R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom
                ).replace(R.id.activity_main_container,
                        VPSavedSearchFragment.newInstance(searchName, 250, curCount, null),
                        VPSavedSearchFragment.class.getName()
                ).addToBackStack(null).commit();
            }
        });
    }

    /**
     * Chooses a name for the current search and passes it to callback before returning. The order
     * is: the geocoded city at the map or polygon centre, with a "Centered on " or "Drawn around "
     * prefix; then the city of the listing nearest the listings' average position; then the
     * geocoded postal code, sub-admin area or admin area; then "Search on" and today's date.
     */
    private void suggestSearchName(VPCallback callback) {
        VPLog.d(_TAG, "--- Start suggestSearchName ---");
        if (mMap != null) {
            LatLng centerOfSearch;
            String modifier;

            modifier = "Centered on ";

            centerOfSearch = mMap.getProjection().getVisibleRegion().latLngBounds.getCenter();

            if (drawing && drawnPolygon != null) {
                VPLog.d(_TAG, "Suggesting name from drawn polygon");
                modifier = "Drawn around ";
                // In draw mode the polygon's bounding-box centre replaces the visible-region
                // centre, and the prefix says the area was drawn.
                centerOfSearch = getPolyBounds().getCenter();
            }

            Geocoder geocoder = new Geocoder(SearchActivity.this);

            String geoCodedCity = null;
            String geoCodedPostalCode = null;
            String geoCodedSubAdminArea = null;
            String geoCodedAdminArea = null;

            try {
                // One reverse-geocode result is enough, since only its locality and area fields
                // are read.
                List<Address> results = geocoder.getFromLocation(centerOfSearch.latitude, centerOfSearch.longitude, 1);
                if (results != null && results.size() > 0) {
                    Address firstAddress = results.get(0);
                    geoCodedCity = firstAddress.getLocality();
                    geoCodedPostalCode = firstAddress.getPostalCode();
                    geoCodedSubAdminArea = firstAddress.getSubAdminArea();
                    geoCodedAdminArea = firstAddress.getAdminArea();
                }
            } catch (IOException ex) {
                // A geocoder I/O error leaves every field null, so the naming falls through to the
                // listing-based options.
                VPLog.w(_TAG, "Warn: error geocoding center of search: " + ex.toString());
            }

            if (StringHelper.isStringValid(geoCodedCity)) {
                VPLog.d(_TAG, "Suggesting name from geocoder");
                callback.onPostExecute(modifier + geoCodedCity);
            }
            // If reverse geocoding didn't pan out, use the city of the listing closest to the average coordinate
            else if (listings != null && listings.size() > 0) {
                VPLog.d(_TAG, "Suggesting name from closest listing");
                double latTot = 0.0;
                double lonTot = 0.0;

                double llat, llon;

                for (int i = 0; i < listings.size(); i++) {
                    HashMap<String, Object> listing = listings.get(i);
                    latTot += HashMapHelper.getDouble(listing, "LL_RES_LAT");
                    lonTot += HashMapHelper.getDouble(listing, "LL_RES_LONG");
                }

                double avgLat = latTot / listings.size();
                double avgLon = lonTot / listings.size();

                HashMap<String, Object> closestListing = listings.get(0);

                {
                    double closestDist = Double.MAX_VALUE;

                    for (int i = 0; i < listings.size(); i++) {
                        HashMap<String, Object> listing = listings.get(i);

                        llat = HashMapHelper.getDouble(listing, "LL_RES_LAT");
                        llon = HashMapHelper.getDouble(listing, "LL_RES_LONG");

                        // Straight-line distance in raw degrees, used only to rank listings, so
                        // earth curvature is ignored.
                        double newDist = Math.abs(Math.sqrt(Math.pow(avgLat - llat, 2.0) + Math.pow(avgLon - llon, 2.0)));

                        if (newDist < closestDist) {
                            closestDist = newDist;
                            closestListing = listing;
                        }
                    }

                    // we didn't have a successful geocode - create one from our closest result
                    callback.onPostExecute(modifier + HashMapHelper.getString(closestListing, "L_LISTINGCITY"));
                }
            } else if (StringHelper.isStringValid(geoCodedPostalCode)) {
                VPLog.d(_TAG, "Suggesting name from geocoded postal code");
                callback.onPostExecute(geoCodedPostalCode);
            } else if (StringHelper.isStringValid(geoCodedSubAdminArea)) {
                VPLog.d(_TAG, "Suggesting name from geocoded sub admin area");
                callback.onPostExecute(geoCodedSubAdminArea);
            } else if (StringHelper.isStringValid(geoCodedAdminArea)) {
                VPLog.d(_TAG, "Suggesting name from geocoded admin area");
                callback.onPostExecute(geoCodedAdminArea);
            } else {
                VPLog.d(_TAG, "Suggesting name from today's date");
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                callback.onPostExecute("Search on " + sdf.format(new Date()));
            }
        } else {
            VPLog.w(_TAG, "Warn: map not available when suggesting search name");
            // Without a map the callback gets an empty string, which searchBackgroundTask ignores
            // when naming the recent search.
            callback.onPostExecute("");
        }
    }

    /**
     * Bounding box of drawPoints, seeded from the first point, so at least one point must exist.
     * Each coordinate is either above the current max or below the current min, never both, so
     * else-if is enough.
     */
    private LatLngBounds getPolyBounds() {
        VPLog.d(_TAG, "--- Start getPolyBounds ---");
        // start by initializing our 4 bounds from the first point
        double maxLat = drawPoints.get(0).latitude;
        double maxLon = drawPoints.get(0).longitude;
        double minLat = maxLat;
        double minLon = maxLon;

        for (LatLng point : drawPoints) {
            if (point.latitude > maxLat) {
                maxLat = point.latitude;
            } else if (point.latitude < minLat) {
                minLat = point.latitude;
            }
            if (point.longitude > maxLon) {
                maxLon = point.longitude;
            } else if (point.longitude < minLon) {
                minLon = point.longitude;
            }
        }

        return new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon));
    }

    /**
     * On the final touch, fits the camera to the drawn area using the full screen size and 20 dp
     * padding. During drawing, adds a polyline through all points so far; drawcircleClicked
     * removes these when draw mode ends.
     */
    private void drawPoly(boolean doneDrawing) {
        VPLog.d(_TAG, "--- Start drawPoly ---");
        if (doneDrawing) {
            // Animate the camera to fit the drawn area, with 20dp of padding
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    getPolyBounds(),
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels,
                    VPUtil.dpToPx(20, getResources()))
            );
        } else {
            if (drawnPolylines == null) {
                drawnPolylines = new ArrayList<>();
            }

            drawnPolylines.add(mMap.addPolyline(new PolylineOptions()
                    .addAll(drawPoints)
                    .color(0x800000FF) // semi-transparent blue
                    .width(5f)));
        }
    }

    /**
     * Once the location client connects, it asks for the fine-location permission if missing, or
     * reads the last fix and requests one update.
     */
    @Override
    public void onConnected(Bundle bundle) {
        VPLog.d(_TAG, "--- Start onConnected ---");

        int hasLoctationPermissions = ContextCompat.checkSelfPermission(SearchActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // For Android M, we must request permissions at runtime with the user's expressed approval.
        if (hasLoctationPermissions != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is expected, an explanatory dialog is shown first and the system
            // request only follows OK; otherwise the system request comes directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(SearchActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(SearchActivity.this)
                        .setMessage("You need to allow access to Location")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(SearchActivity.this,
                                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_CODE_ASK_LOCATION_PERMISSIONS
                                );
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            } else {
                ActivityCompat.requestPermissions(SearchActivity.this,
                        new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ASK_LOCATION_PERMISSIONS
                );
            }
        } else {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        VPLog.d(_TAG, "--- Start onConnectionSuspended ---");
        VPLog.w(_TAG, "Connection suspended: " + i);
        // TODO: We should re-connect here.
    }

    /**
     * After a permission grant, the last fix is read and one update is requested;
     * startLocationUpdates also turns on the blue location dot. A refusal shows an alert.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        VPLog.d(_TAG, "--- Start onRequestPermissionsResult ---");
        switch (requestCode) {
            case REQUEST_CODE_ASK_LOCATION_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(SearchActivity.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    }
                    startLocationUpdates();
                } else {
                    DialogHelper.showAlert(SearchActivity.this, "Location permission denied.", null);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Default request for a single fix, used after connecting, after a permission grant and by
     * locateMe.
     */
    protected void startLocationUpdates() {
        startLocationUpdates(1);
    }

    /**
     * Continuous mode requests high-accuracy fixes every 1.5 s (at most every 1 s) with no count
     * or expiry, so numUpdates is ignored there. Otherwise fixes come every 10 s (at most every 5
     * s), the request expires after 10 s and stops after numUpdates fixes. Updates are requested
     * only with the permission granted.
     */
    private void startLocationUpdates(int numUpdates) {
        VPLog.d(_TAG, "--- Start startLocationUpdates ---");
        if (mMap != null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        }

        mLocationRequest = LocationRequest.create();

        if (continuousLocating) {
            mLocationRequest.setInterval(1500)
                    .setFastestInterval(1000)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            mLocationRequest.setInterval(INTERVAL)
                    .setFastestInterval(FASTEST_INTERVAL)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setExpirationDuration(INTERVAL)
                    .setNumUpdates(numUpdates);
        }

        // Only request updates when the location permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Stores each fix. The first fix while autoLocate is set moves the camera: to the user at zoom
     * 15 inside the default envelope, otherwise to the default bounds. In single-fix mode updates
     * are then removed; in continuous mode the map recentres at the current zoom when the user
     * leaves the visible region.
     */
    @Override
    public void onLocationChanged(Location location) {
        VPLog.d(_TAG, "--- Start onLocationChanged ---");
        mLastLocation = location;
        VPLog.d(_TAG, "mMap is null: " + (mMap == null));
        VPLog.d(_TAG, "autoLocate: " + autoLocate);
        VPLog.d(_TAG, "continuousLocating: " + continuousLocating);

        // We do not inherit the user's current location if a saved search is being run.
        if (!shouldRunSavedSearch) {
            if (mMap != null && autoLocate) {
                autoLocate = false; // only auto-locate once, after that, the user has to manually request a Map-Me
                if (VPUtil.isInsideDefaultEnvelope(mLastLocation.getLatitude(), mLastLocation.getLongitude())) {
                    moveMapToLocation(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 15);
                } else {
                    moveMapToBounds(VPUtil.getDefaultBounds());
                }
            }
            // When not locating continuously, stop updates; otherwise follow the location if it leaves the visible region.
            if (!continuousLocating && mGoogleApiClient.isConnected()) {
                VPLog.d(_TAG, "Not continuousLocating, removing location updates");
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            } else {
                VPLog.d(_TAG, "checking latLngBounds " + mMap.getProjection().getVisibleRegion().latLngBounds + " contains mLastLocation " + mLastLocation);
                if (!(mMap.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude())))) {
                    moveMapToLocation(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), mMap.getCameraPosition().zoom);
                }
            }
        } else {
            // A saved search was just run on launch.
            VPLog.d(_TAG, "Running saved search, skipping move map to current location");
            // The pending saved search keeps the camera this one time; clearing the flag lets
            // later fixes be handled normally.
            shouldRunSavedSearch = false;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        VPLog.d(_TAG, "--- Start onConnectionFailed ---");
        VPLog.w(_TAG, "Connection failed: " + connectionResult.toString());
        // TODO: We should re-connect here.
    }

    /**
     * Draws one bubble icon: 50×25 dp for small counts, 64×31 dp for counts above the small limit
     * up to the medium limit, and 100×50 dp above that. If either limit is zero, every bubble is
     * small; with limits 30 and 75, a count of 40 gets the medium size.
     */
    private static Bitmap drawBubbleMarker(Resources r, int smallBubbleSizeMax, int medBubbleSizeMax, int lbl) {
        int w = 50, h = 25;

        if (smallBubbleSizeMax > 0 && medBubbleSizeMax > 0) {
            if (lbl > smallBubbleSizeMax && lbl <= medBubbleSizeMax) {
                w = 64;
                h = 31;
            } else
                if (lbl > medBubbleSizeMax) {
                    w = 100;
                    h = 50;
                }
        }

        w = VPUtil.dpToPx(w, r);
        h = VPUtil.dpToPx(h, r);

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // --- Draws outer circle ---
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The outer oval is a translucent green and the inner oval, inset 5 dp, a darker green;
        // this gives a ringed look.
        paint.setColor(Color.argb(120, 19, 152, 35));
        paint.setStyle(Paint.Style.FILL);

        RectF ovalBounds = new RectF(0, 0, w, h);
        canvas.drawOval(ovalBounds, paint);

        // --- Draws inner circle ---
        paint.setColor(Color.argb(170, 41, 90, 38));
        int offset = VPUtil.dpToPx(5, r);
        ovalBounds.set(offset, offset, w - offset, h - offset);
        canvas.drawOval(ovalBounds, paint);

        paint.setTextSize(VPUtil.dpToPx(11, r));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);

        // The text is centred horizontally, and its baseline sits 4 dp below the vertical centre
        // so the 11 dp digits look centred.
        canvas.drawText(String.valueOf(lbl), w / 2, h / 2 + VPUtil.dpToPx(4, r), paint);

        return bitmap;
    }

    // Shows the geocoder results inside the app's default envelope in a dropdown the user can pick from.
    public void handleLocationSearchResult(final List<Address> results) {
        VPLog.d(_TAG, "--- Start handleLocationSearchResult ---");
        if (results != null) {
            ArrayList<String> dropDownDisplayValues = new ArrayList<String>();
            final ArrayList<Address> dropDownValues = new ArrayList<Address>();

            for (Address addr : results) {
                if (VPUtil.isInsideDefaultEnvelope(addr.getLatitude(), addr.getLongitude())) {
                    // The first address line gets ", " and the locality appended only when that
                    // line has no comma of its own.
                    dropDownDisplayValues.add(addr.getAddressLine(0) + (addr.getAddressLine(0).contains(",") ? "" : ", " + addr.getLocality()));
                    dropDownValues.add(addr);
                }
            }

            if (dropDownDisplayValues.size() > 0) {

                ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dropDownDisplayValues);
                locationSearchList.setAdapter(mAdapter);
                locationSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        locationSearchList.setVisibility(View.GONE);
                        locationSearch.setIconified(true);
                        locationSearch.clearFocus();
                        Address location = dropDownValues.get(position);

                        float zoom;
                        // More address lines mean a more specific place, so the zoom rises: 0 →
                        // 12, 1 → 13, 2 → 18, 3 → 18.5 and anything else → 13.
                        switch (location.getMaxAddressLineIndex()) {
                            case 0: {
                                zoom = 12;
                                break;
                            }
                            case 1: {
                                zoom = 13;
                                break;
                            }
                            case 2: {
                                zoom = 18;
                                break;
                            }
                            case 3: {
                                zoom = (float)18.5;
                                break;
                            }
                            default: {
                                zoom = 13;
                                break;
                            }
                        }
                        // The map moves and searches the chosen place at once.
                        moveMapToLocation(new LatLng(location.getLatitude(), location.getLongitude()), zoom);
                    }
                });

                if (locationSearchList.getVisibility() != View.VISIBLE) {
                    locationSearchList.setVisibility(View.VISIBLE);
                }
            }
        } else {
            locationSearchList.setVisibility(View.GONE);
            VPLog.d(_TAG, "results is null");
        }
    }


    @Override
    public void setMapType(int mapType) {
        VPLog.d(_TAG, "--- Start setMapType ---");
        if (mMap != null) {
            mMap.setMapType(mapType);
        } else {
            VPLog.d(_TAG, "mMap is null");
        }
    }

    /**
     * Only clears the flag; the running repeating request is removed at the next fix, when
     * onLocationChanged sees single-fix mode.
     */
    @Override
    public void stopContinuousLocating() {
        VPLog.d(_TAG, "--- Start stopContinuousLocating ---");
        continuousLocating = false;
    }

    /**
     * Integer.MAX_VALUE is passed, but the continuous branch of startLocationUpdates sets no
     * update count.
     */
    @Override
    public void startContinuousLocating() {
        VPLog.d(_TAG, "--- Start startContinuousLocating ---");
        continuousLocating = true;
        startLocationUpdates(Integer.MAX_VALUE);
    }

    @SuppressWarnings({"MissingPermission"})
    @Override
    public void locateMe() {
        VPLog.d(_TAG, "--- Start locateMe ---");
        if (mMap != null) {
            if (mLastLocation != null && !continuousLocating) {

                if (mMap != null) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mMap.setMyLocationEnabled(true);
                    }
                }

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), 15));
            } else {
                VPLog.d(_TAG, "mLastLocation is null");
                autoLocate = true;
                startLocationUpdates();
            }
        } else {
            VPLog.d(_TAG, "mMap is null");
        }
    }

    /**
     * Saves the current search plus the fragment's options, with the criteria text as its display
     * string. On success the returned id becomes cdSearchID and a saved search holding only that
     * id is created when none exists, so a later Save offers "Existing Search". The callback runs
     * after the reply whether or not it succeeded.
     */
    @Override
    public void saveSearchWithOptions(HashMap<String, Object> options, final VPCallback callback) {
        VPLog.d(_TAG, "--- Start saveSearchWithOptions ---");
        final HashMap<String, Object> searchArguments = getSearchArgs();
        searchArguments.putAll(options);
        searchArguments.put("MS_DS_SEARCHDISPLAY", criteria);

        VPPublicApiClient.getInstance().post(this, "savedSearch/save", searchArguments, null, null, new VPCallback() {
            @Override
            public void onPostExecute(Object returnObj) {
                HashMap<String, Object> response = (HashMap<String, Object>) returnObj;
                Boolean isSuccessful = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");

                if (isSuccessful) {
                    JSONObject json = (JSONObject) response.get("RESPONSE_JSON");
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(json);

                    mostRecentSearchName = HashMapHelper.getString(searchArguments, "MS_NM_SEARCH");
                    shouldKeepPreviousSearchName = true;
                    cdSearchID = HashMapHelper.getInt(responseMap, "cd_SearchID");
                    // A new save becomes the current saved search, so "Existing Search" updates it.
                    if (currentSavedSearch == null) {
                        HashMap<String, Object> saved = new HashMap<>();
                        saved.put("MS_CD_SEARCHID", cdSearchID);
                        currentSavedSearch = new VPSavedSearch();
                        currentSavedSearch.loadSavedSearchFromMap(saved);
                    }
                    flashBrandedMessage(pb, "Search saved to your account.");
                } else {
                    DialogHelper.showAlert(SearchActivity.this, "There was an error saving your search. " + StringHelper.strSafe(response.get("RESPONSE_CODE")), null);
                }

                if (callback != null) {
                    callback.onPostExecute(null);
                }
            }
        });
    }

    @Override
    public Location getLastLocation() {
        return mLastLocation;
    }


    /**
     * Does nothing when the tapped row is already selected. Otherwise tablets highlight the row,
     * and the detail opens over the pile currently shown.
     */
    public void didSelectRowAtIndex(HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start didSelectRowAtIndex ---");
        int index = VPUtil.indexOfCellInFlattenedCells(values, selectedPileOfListings);
        CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();

        if (mAdapter.getSelectedItemPosition() != index) {
            if (getResources().getBoolean(R.bool.is_tablet)) {
                mAdapter.setSelectedItemPosition(index);
                mAdapter.notifyDataSetChanged();
            }
            String cd_MLS = HashMapHelper.getString(values, "L_CD_MLS");
            launchTabletWithListingsArray(selectedPileOfListings, cd_MLS);
        }
    }

    /**
     * After the detail closes, selection state resets, the list view is refreshed and a search is
     * requested; an unchanged argument map makes that search a no-op.
     */
    @Override
    public void didCloseListingDetail() {
        VPLog.d(_TAG, "--- Start didCloseListingDetail ---");
        hideDetailsTable();
        updateListingTablePresence();
        search();
    }

    @Override
    public void didToggleAFavorite() {
        VPLog.d(_TAG, "--- Start didToggleAFavorite ---");
        // The previous search args are now out of date.
        previousArgMap.clear();
        CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
        if (mAdapter != null) {
            selectedCdMls = mAdapter.getSelectedItemCdMls();
        }
        // Re-perform the search so the favorites state is refreshed.
        search();
    }

    /**
     * Keyword picks go to the open filter screen, which owns the keyword field.
     */
    @Override
    public void onKeywordSelected(String text) {
        VPLog.d(_TAG, "--- Start onKeywordSelected ---");
        MapConfigFragment mapConfigFragment = (MapConfigFragment)getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName());

        if (mapConfigFragment != null) {
            mapConfigFragment.onKeywordSelected(text);
        } else {
            VPLog.w(_TAG, "mapConfigFragment is null");
        }
    }

    /**
     * A picked value goes to the login fragment when present; otherwise, on tablets, to the open
     * detail fragment.
     */
    @Override
    public void pickedValue(HashMap<String, Object> selectedOption) {
        VPLog.d(_TAG, "--- Start pickedValue ---");
        PAAccountLoginFragment paAccountLoginFragment = (PAAccountLoginFragment)getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName());
        if (paAccountLoginFragment != null) {
            paAccountLoginFragment.pickedValue(selectedOption);
        } else if (getResources().getBoolean(R.bool.is_tablet)) {
            ListingDetailFragment listingDetailFragment = (ListingDetailFragment)getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
            if (listingDetailFragment != null) {
                listingDetailFragment.pickedValue(selectedOption);
            }
        }
    }

    public void addFavoriteGR(VPTableViewCell cell, HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start addFavoriteGR ---");
        addFavorite(cell, values);
    }

    /**
     * A non-empty client id counts as logged in here. The icon flips to selected before the
     * request returns. On success the stored arguments are cleared, an open tablet detail reloads
     * its listing, and the search re-runs keeping the selected row. Without a login,
     * didFavoriteTap is set and the login fragment opens.
     */
    public void addFavorite(VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start addFavorite ---");
        if (StringHelper.isStringValid(DataManager.getInstance().getClientId())) {
            // If the client is logged in, add a favorite.
            ImageView favoriteIcon = (ImageView)cell.getView().findViewById(R.id.favoriteIcon);
            AnimationHelper.flipImageViewResource(this, favoriteIcon, R.drawable.favorite_icon_sel, null);

            VPPublicApiClient.getInstance().get(this, "favorites/addFavorite?cd_MLS=" + HashMapHelper.getString(values, "cd_MLS"), new VPCallback() {
                @Override
                public void onPostExecute(Object returnObj) {
                    HashMap<String, Object> response = (HashMap<String, Object>)returnObj;
                    Boolean isSuccessful = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");

                    if (isSuccessful) {
                        JSONObject json = (JSONObject)response.get("RESPONSE_JSON");
                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(json);
                        // The previous search args are now out of date.

                        flashBrandedMessage(findViewById(R.id.activity_progress_bar), HashMapHelper.getString(values, "L_LISTINGADDR1") + " has been added to your favorites.");
                        previousArgMap.clear();
                        if (getResources().getBoolean(R.bool.is_tablet)) {
                            ListingDetailFragment f = (ListingDetailFragment)getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
                            if (f != null && f.isVisible()) {
                                f.setListingInfo(null);
                                f.doPreGetListing();
                            }
                        }
                        CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
                        if (mAdapter != null) {
                            selectedCdMls = mAdapter.getSelectedItemCdMls();
                        }
                        search();
                    }
                }
            });
        } else {
            didFavoriteTap = true;
            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom
            ).replace(R.id.activity_main_container,
                    PAAccountLoginFragment.newInstance(),
                    PAAccountLoginFragment.class.getName()
            ).addToBackStack(null).commit();
        }
    }

    /**
     * Removes a favorite with a spinner, flipping the icon to unselected first. A successful reply
     * refreshes through the same steps as addFavorite.
     */
    public void deleteFavoriteGR(VPTableViewCell cell, final HashMap<String, Object> values) {
        VPLog.d(_TAG, "--- Start deleteFavoriteGR ---");
        ImageView favoriteIcon = (ImageView)cell.getView().findViewById(R.id.favoriteIcon);
        AnimationHelper.flipImageViewResource(this, favoriteIcon, R.drawable.favorite_icon_blk, null);

        VPPublicApiClient.getInstance().get(this, "favorites/removeFavorite?cd_MLS=" + HashMapHelper.getString(values, "cd_MLS"), findViewById(R.id.activity_progress_bar), null, new VPCallback() {
            @Override
            public void onPostExecute(Object returnObj) {
                HashMap<String, Object> response = (HashMap<String, Object>)returnObj;
                Boolean isSuccessful = HashMapHelper.getBoolean(response, "IS_SUCCESSFUL");

                if (isSuccessful) {
                    JSONObject json = (JSONObject)response.get("RESPONSE_JSON");
                    HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap(json);
                    // The previous search args are now out of date.
                    previousArgMap.clear();
                    if (getResources().getBoolean(R.bool.is_tablet)) {
                        ListingDetailFragment f = (ListingDetailFragment)getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
                        if (f != null && f.isVisible()) {
                            f.setListingInfo(null);
                            f.doPreGetListing();
                        }
                    }
                    CellAdapter mAdapter = (CellAdapter)cellList.getAdapter();
                    if (mAdapter != null) {
                        selectedCdMls = mAdapter.getSelectedItemCdMls();
                    }
                    search();
                }
            }
        });
    }

    /**
     * Geocodes a typed place name on a background thread and hands the addresses to the callback
     * on the main thread; a spinner runs in the given view meanwhile.
     */
    private static class LocationSearchTask extends AsyncTask<String, Void, List<Address>> {
        private static final String _TAG = LocationSearchTask.class.getName();
        private Context ctx;
        private View pb;
        private boolean isTextChangeQuery;
        private VPCallback callback;
        private LatLngBounds defaultBounds;

        private OkHttpClient client;
        private Call call;

        // TODO: Isolate context
        public LocationSearchTask(Context ctx, boolean isTextChangeQuery, View progressBarContainer, VPCallback callback) {
            this.ctx = ctx;
            this.isTextChangeQuery = isTextChangeQuery;
            this.pb = progressBarContainer;
            this.callback = callback;
            // Geocoding is limited to the app's default bounds box, captured when the task is
            // created.
            this.defaultBounds = VPUtil.getDefaultBounds();
            this.client = new OkHttpClient();
        }

        @Override
        protected void onPreExecute() {
            ProgressBarHelper.showSpinner(pb);
        }

        @Override
        protected List<Address> doInBackground(String... query) {
            List<Address> result = null;

            if (StringHelper.isStringValid(query[0])) {
                try {
                    // Pauses for a bit.
                    if (isTextChangeQuery) {
                        // The one-second pause for typed queries is the debounce. Typing "main st"
                        // quickly cancels each earlier task during its sleep, so only the last
                        // query is geocoded; cancel(true) interrupts the sleep and the task
                        // returns null.
                        Thread.sleep(1000);
                    }

                    // If no new task has cancelled us in the meantime, we geocode. This prevents
                    // a request for each of several rapid key presses.
                    if (!isCancelled()) {
                        VPLog.d(_TAG, "Start geocoding");
                        Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
                        try {
                            // " us" is appended to the query, and up to 50 matches are requested
                            // inside the default bounds; a geocoder I/O error leaves the result
                            // null.
                            result = geocoder.getFromLocationName(query[0] + " us",
                                    50,
                                    defaultBounds.southwest.latitude,
                                    defaultBounds.southwest.longitude,
                                    defaultBounds.northeast.latitude,
                                    defaultBounds.northeast.longitude
                            );
                        } catch (IOException ex) {
                            VPLog.d(_TAG, "Error in geocoder: " + ex.toString());
                        }
                    } else {
                        VPLog.d(_TAG, "isCancelled = true, skipping geocoding request");
                    }
                } catch (InterruptedException e) {
                    VPLog.d(_TAG, "Thread interrupted: " + e.toString());
                }
            } else {
                VPLog.d(_TAG, "skipping empty query");
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Address> result) {
            ProgressBarHelper.hide(pb);

            // A cancelled task hides its spinner but doesn't deliver results, so an older query
            // can't replace newer suggestions.
            if (!isCancelled()) {
                if (callback != null) {
                    callback.onPostExecute(result);
                } else {
                    VPLog.d(_TAG, "callback is null");
                }
            } else {
                VPLog.d(_TAG, "isCancelled = true, skipping callback");
            }
        }
    }
}
