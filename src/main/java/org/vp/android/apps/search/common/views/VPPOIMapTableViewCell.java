/*
 * Shows a static map of the LL_RES_LAT/LL_RES_LONG point above a ViewPager of points of interest
 * from POIS, and fetches nearby places when a POI is selected. Selection runs a two-step chain: a
 * nearby search for the POI's TC type within 1610 m, then a post of the places found, with their
 * distances in miles, to search/getPOICellsFromMapItems. The returned CELLS become the POI's
 * EXPANDABLE_CELLS. A per-index POI_SEARCHED flag and the pager position are kept in the shared
 * values map, so a rebound cell reuses both. Each finished path hands the POI to the delegate's
 * didTapCollapsableSubSectionCell, which is found by reflection.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;
import org.vp.android.apps.search.listingsearch.adapters.POIAdapter;

public class VPPOIMapTableViewCell extends VPTableViewCell implements POIAdapter.POIInteractionListener {

    private static final String _TAG = VPPOIMapTableViewCell.class.getName();

    //parms
    private String LL_RES_LAT;
    private String LL_RES_LONG;
    /**
     * Prevents a second lookup from starting while one is in flight. It is reset when cells are
     * stored for a POI and on the branch that skips the search.
     */
    private boolean isSearching;
    private ArrayList<HashMap<String, Object>> POIS;
    /**
     * The row map from the latest configureCellForValues call. The callbacks write POI_SEARCHED
     * flags into it and pass it to the delegate.
     */
    private HashMap<String, Object> values;

    private ImageView mapImage;


    public VPPOIMapTableViewCell(final Object delegate, final ViewGroup parent) {
        super(delegate, parent);

        this.mView = LayoutInflater.from(ctx).inflate(R.layout.vp_poi_map_table_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        this.values = values;

        POIS = HashMapHelper.getArrayList(values, "POIS");
        LL_RES_LAT = HashMapHelper.getString(values, "LL_RES_LAT");
        LL_RES_LONG = HashMapHelper.getString(values, "LL_RES_LONG");
        int POI_COLLECTION_VIEW_POSITION = HashMapHelper.getInt(values, "POI_COLLECTION_VIEW_POSITION");

        mapImage = (ImageView)mView.findViewById(R.id.mapImage);

        ViewPager poiCollectionView = (ViewPager)mView.findViewById(R.id.poiCollectionView);

        // A new adapter is built from POIS on every bind, with this cell receiving poiSelected
        // calls.
        POIAdapter mAdapter = new POIAdapter(POIS, this);
        poiCollectionView.setAdapter(mAdapter);

        // The page is restored only when onPageSelected has stored a position during an earlier
        // bind of this row.
        if(values.containsKey("POI_COLLECTION_VIEW_POSITION")) {
            poiCollectionView.setCurrentItem(POI_COLLECTION_VIEW_POSITION);
        }

        poiCollectionView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeping the page in values lets a later bind of the same row return to it.
                values.put("POI_COLLECTION_VIEW_POSITION", i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // runs after layout so the image view's size is known
        mapImage.post(new Runnable() {

            @Override
            public void run() {
                // The size is the view's pixel size divided by 4 to offset scale 4; for example, a
                // 1080x600 view requests size=270x150.
                String staticMapUrl = mView.getContext().getString(R.string.google_maps_api_url) + "staticmap?center=" + LL_RES_LAT + "," + LL_RES_LONG + "&zoom=" + 16 + "&scale=" + 4 + "&size=" + mapImage.getWidth()/4 + "x" + mapImage.getHeight()/4;
                VPLog.d(_TAG, "loading map: " + staticMapUrl);
                Picasso.with(mView.getContext()).load(staticMapUrl).placeholder(R.drawable.loading).error(R.drawable.download_error).into(mapImage);
            }
        });
    }

    @Override
    public void poiSelected(int index) {
        VPLog.d(_TAG, "--- Start poiSelected "+index+" ---");
        checkPOIWithIndex(index);
    }

    /**
     * Starts the lookup only when the POI_SEARCHED key for this index is absent, its flag is not
     * true and no search is running; for index 2, the key is POI_SEARCHED2. Otherwise the POI goes
     * straight to the delegate with whatever EXPANDABLE_CELLS it already holds.
     */
    private void checkPOIWithIndex(final int index) {
        VPLog.d(_TAG, "--- Start checkPOIWithIndex "+index+" ---");

        final HashMap<String, Object> poi = HashMapHelper.getHashMap(POIS, index);

        if(!values.containsKey("POI_SEARCHED" + index) && !HashMapHelper.getBoolean(values, "POI_SEARCHED" + index) && !isSearching) {

            isSearching = true;
            // The location is the URL-encoded lat,long pair, the radius is 1610 metres, the types
            // come from the POI's TC value, and the key is read from string resources.
            String googlePlacesApiRequest = mView.getResources().getString(R.string.google_places_nearbysearch_url)+"?location="+ Uri.encode(LL_RES_LAT + "," + LL_RES_LONG) +"&radius=1610&types="+Uri.encode(HashMapHelper.getString(poi, "TC"))+"&key=" + mView.getResources().getString(R.string.google_places_api_key);

            VPLog.d(_TAG, "googlePlacesApiRequest: " + googlePlacesApiRequest);

            VPPublicApiClient.getInstance().get(ctx, googlePlacesApiRequest, mView.findViewById(R.id.vp_poi_map_table_view_cell_progress_bar), null, new VPCallback() {

                @Override
                public void onPostExecute(Object result) {
                    HashMap<String, Object> response = (HashMap<String, Object>)result;

                    if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                        // results is the array under results in the response JSON. An empty list
                        // takes the branch that builds a single no-results row.
                        ArrayList<HashMap<String, Object>> results = HashMapHelper.getArrayList(JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON")), "results");
                        if(results.size() > 0) {

                            JSONObject jsonData = generatePropertyJSONFromResults(results);

                            // The places are sent to the app's own endpoint as a jsonParms form
                            // field. A failed reply stores an empty cell list, so the POI still
                            // counts as searched.
                            VPPublicApiClient.getInstance().post(ctx, "search/getPOICellsFromMapItems", "jsonParms=" + jsonData.toString(), mView.findViewById(R.id.vp_poi_map_table_view_cell_progress_bar), null, new VPCallback() {
                                @Override
                                public void onPostExecute(Object result) {
                                    HashMap<String, Object> response = (HashMap<String, Object>)result;
                                    if(HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {

                                        HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
                                        poi.put("EXPANDABLE_CELLS", HashMapHelper.getArrayList(responseMap, "CELLS"));
                                    }
                                    else {
                                        poi.put("EXPANDABLE_CELLS", new ArrayList<HashMap<String, Object>>());
                                    }

                                    // The index is marked as searched before the delegate is
                                    // notified, so later taps on this POI reuse the stored cells
                                    // without another request.
                                    values.put("POI_SEARCHED" + index, "YES");
                                    isSearching = false;

                                    didTapCollapsableSubSectionCell(poi);
                                }
                            });
                        }
                        else {
                            // When no places are found, one VPOneColumnTableViewCell row is built
                            // with a white background. Its mush text reads No <T> found., or No
                            // results found. when T is not a valid string, and it carries A1 0 and
                            // the rowMenu action.
                            ArrayList<HashMap<String, Object>> CELLS = new ArrayList<>();

                            HashMap<String, Object> item = new HashMap<>();
                            item.put("N", "VPOneColumnTableViewCell");
                            item.put("BG", "#FFFFFF");

                            item.put("V1", "{font:HelveticaNeue,12pt|No " + (StringHelper.isStringValid(HashMapHelper.getString(poi, "T")) ? HashMapHelper.getString(poi, "T") : "results") + " found.}");
                            item.put("A1", "0");
                            item.put("A", "rowMenu");

                            CELLS.add(item);
                            poi.put("EXPANDABLE_CELLS", CELLS);

                            values.put("POI_SEARCHED" + index, "YES");
                            isSearching = false;

                            didTapCollapsableSubSectionCell(poi);
                        }
                    }
                }
            });
        }
        else {
            isSearching = false;
            didTapCollapsableSubSectionCell(poi);
        }
    }

    /**
     * Uses getMethod to find a public didTapCollapsableSubSectionCell(HashMap, HashMap) on the
     * delegate's class, then calls it with the row values and the POI. If the method is missing,
     * not accessible, given bad arguments or throws, a warning is logged and nothing else happens.
     */
    private void didTapCollapsableSubSectionCell(final HashMap<String, Object> poi) {
        VPLog.d(_TAG, "--- Start didTapCollapsableSubSectionCell ---");

        String action = "didTapCollapsableSubSectionCell";

        try {
            Method method = delegate.getClass().getMethod(action, HashMap.class, HashMap.class);
            method.invoke(delegate, values, poi);
        } catch (NoSuchMethodException ex) {
            VPLog.w(_TAG, "Method " + action + " not found in class " + delegate.getClass().getName() + ": " + ex.toString());
        } catch (IllegalAccessException ex) {
            VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
        } catch (IllegalArgumentException ex) {
            VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
        } catch (InvocationTargetException ex) {
            VPLog.w(_TAG, "Method " + action + " in class " + delegate.getClass().getName() + ": " + ex.toString());
        }
    }


    /**
     * Turns each place into a JSON item holding the URL-encoded name and vicinity address, the
     * place_id, lat and long as strings, and the straight-line distance from the listing point in
     * miles. A place whose item fails to build is logged and left out. The result has the form
     * {"mapItems":[...]}.
     */
    private JSONObject generatePropertyJSONFromResults(ArrayList<HashMap<String, Object>> results) {
        VPLog.d(_TAG, "--- Start generatePropertyJSONFromResults ---");


        JSONObject returnJson = new JSONObject();
        JSONArray mapItems = new JSONArray();

        //for each point of interest... find the distance from origin
        for(HashMap<String, Object> result : results) {

            JSONObject itemJson = new JSONObject();

            HashMap<String, Object> location = HashMapHelper.getHashMap(HashMapHelper.getHashMap(result, "geometry"), "location");

            double lat = HashMapHelper.getDouble(location, "lat");
            double lon = HashMapHelper.getDouble(location, "lng");

            try {

                itemJson.put("name", Uri.encode(HashMapHelper.getString(result, "name")));
                itemJson.put("place_id", HashMapHelper.getString(result, "place_id"));
                itemJson.put("address", Uri.encode(HashMapHelper.getString(result, "vicinity")));
                itemJson.put("lat", "" + lat);
                itemJson.put("long", "" + lon);

                //calculate distance
                float[] r = new float[1];
                // The listing coordinates are stored as strings and are converted to doubles
                // before Location.distanceBetween writes the distance in metres into r[0].
                Location.distanceBetween(StringHelper.doubleValue(LL_RES_LAT), StringHelper.doubleValue(LL_RES_LONG), lat, lon, r);

                double meters = (double)r[0];

                // Metres are divided by 1609.34 to give miles; for example, 804.67 m becomes 0.5,
                // stored as a string.
                itemJson.put("distance", "" + meters/1609.34);

                mapItems.put(itemJson);
            } catch (JSONException e) {
                VPLog.w(_TAG, "Could not parse JSON: " + e.toString());
            }
        }


        try {
            returnJson.put("mapItems", mapItems);
        } catch (JSONException e) {
            VPLog.w(_TAG, "Could not parse JSON: " + e.toString());
        }

        return returnJson;
    }
}
