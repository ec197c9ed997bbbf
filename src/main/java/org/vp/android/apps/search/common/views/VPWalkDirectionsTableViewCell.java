/*
 * Binds a rounded "Walking Directions" button cell, colored from the values map, and fills its
 * label with a walking time. A usable "time" value is shown directly. Otherwise the cell asks the
 * Google Maps directions API for a walking route from the last known location to the
 * LL_RES_LAT/LL_RES_LONG destination. It writes the first leg's duration text back into the same
 * map under "time", so a later bind with that map skips the request. The boundValues field tracks
 * which map the cell currently shows, so late responses can tell whether they still apply.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AnimationHelper;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;

public class VPWalkDirectionsTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPWalkDirectionsTableViewCell.class.getName();
    private TextView walkLabel;
    /**
     * Compared by reference in the request callback, so only the exact map instance that started a
     * request counts as current.
     */
    private HashMap<String, Object> boundValues;

    public VPWalkDirectionsTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        mView = LayoutInflater.from(ctx).inflate(R.layout.vp_walk_directions_table_view_cell, parent, false);
    }

    @Override
    public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);
        // Set before any request is made, so a callback from an earlier bind sees a different map
        // and returns without changing the cell.
        boundValues = values;

        final String BB = HashMapHelper.getString(values, "BB");
        final String IC = HashMapHelper.getString(values, "IC");
        final String C = HashMapHelper.getString(values, "C");
        final String time = HashMapHelper.getString(values, "time");
        final Location LAST_KNOWN_LOCATION = (Location) values.get("LAST_KNOWN_LOCATION");
        final double LL_RES_LAT = HashMapHelper.getDouble(values, "LL_RES_LAT");
        final double LL_RES_LONG = HashMapHelper.getDouble(values, "LL_RES_LONG");
        final String A = HashMapHelper.getString(values, "A");

        // The click listener is only attached when "A" is present; otherwise the view keeps the
        // listener that the base class set for "VA", or none.
        if (values.containsKey("A")) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performActionIfAvailable(A, values);
                }
            });
        }

        final int buttonBackground;

        // A missing "BB" gives black; a present one is parsed with white passed as its fallback.
        if (values.containsKey("BB")) {
            buttonBackground = ColorHelper.parseColor(BB, Color.WHITE);
        } else {
            buttonBackground = Color.BLACK;
        }

        if (values.containsKey("IC")) {
            final int iconColor = ColorHelper.parseColor(IC, Color.WHITE);
        }

        // This one color tints both the icon and the label text.
        final int fontColor;

        if (values.containsKey("C")) {
            fontColor = ColorHelper.parseColor(C, Color.WHITE);
        } else {
            fontColor = Color.WHITE;
        }

        walkLabel = (TextView) mView.findViewById(R.id.walkLabel);
        ImageView icon = (ImageView) mView.findViewById(R.id.icon);
        View buttonContainer = mView.findViewById(R.id.buttonContainer);
        // The background is reset to the rounded drawable on every bind. mutate() then keeps the
        // corner and color changes from spreading to other views that share the same drawable
        // resource.
        buttonContainer.setBackgroundResource(R.drawable.rounded_walk_directions_view);
        GradientDrawable gd = (GradientDrawable) buttonContainer.getBackground().mutate();
        gd.setCornerRadius(40.0f);
        // Alpha 178 of 255 makes the fill about 70% opaque, so the default black becomes argb(178,
        // 0, 0, 0).
        gd.setColor(Color.argb(178, Color.red(buttonBackground), Color.green(buttonBackground), Color.blue(buttonBackground)));
        icon.setColorFilter(fontColor);
        walkLabel.setTextColor(fontColor);

        // Any valid cached "time" skips the network lookup entirely. The lookup only runs when
        // that value is missing or not valid.
        if (!StringHelper.isStringValid(time)) {
            // Ask the Google Maps directions API for the walking time to the destination
            if (LAST_KNOWN_LOCATION != null && values.containsKey("LL_RES_LAT") && values.containsKey("LL_RES_LONG")) {
                // Each coordinate pair is joined as "lat,long" and encoded, which turns the comma
                // into %2C. For example, 40.7 and -74.0 become "40.7%2C-74.0".
                VPPublicApiClient.getInstance().get(mView.getContext(), mView.getContext().getString(R.string.google_maps_api_url) + "directions/json?mode=walking&origin=" +
                        Uri.encode(LAST_KNOWN_LOCATION.getLatitude() + "," + LAST_KNOWN_LOCATION.getLongitude()) + "&destination=" +
                        Uri.encode(LL_RES_LAT + "," + LL_RES_LONG), new VPCallback() {
                    @Override
                    public void onPostExecute(Object o) {
                        // The callback may run after this cell has been rebound to other values;
                        // it then leaves the cell untouched.
                        if (boundValues != values) {
                            return;
                        }
                        // The client's result is a map whose IS_SUCCESSFUL, RESPONSE_JSON and
                        // RESPONSE_CODE entries drive the branches below.
                        HashMap<String, Object> response = (HashMap<String, Object>) o;
                        if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
                            // Only the first route and its first leg are read. Every empty or
                            // missing level falls back to the unavailable text.
                            ArrayList<HashMap<String, Object>> routes = HashMapHelper.getArrayList(JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON")), "routes");
                            if (routes.size() > 0) {
                                ArrayList<HashMap<String, Object>> legs = HashMapHelper.getArrayList(routes.get(0), "legs");
                                if (legs.size() > 0) {
                                    HashMap<String, Object> durationMap = HashMapHelper.getHashMap(legs.get(0), "duration");
                                    if (durationMap.containsKey("text")) {
                                        // Storing the text in the bound map caches it, so
                                        // rebinding this map takes the "Using cached time" branch.
                                        values.put("time", HashMapHelper.getString(durationMap, "text"));
                                        AnimationHelper.animateTextChange(mView.getContext(), walkLabel, "Walking Directions\n" + HashMapHelper.getString(durationMap, "text") + " from you.");
                                    } else {
                                        VPLog.d(_TAG, "Didn't get any duration information from maps.googleapis.com");
                                        setTimeUnavailable();
                                    }
                                } else {
                                    VPLog.d(_TAG, "Didn't get any legs from maps.googleapis.com");
                                    setTimeUnavailable();
                                }
                            } else {
                                VPLog.d(_TAG, "Didn't get any routes from maps.googleapis.com");
                                setTimeUnavailable();
                            }
                        } else {
                            VPLog.d(_TAG, "Didn't receive status OK from maps.googleapis.com: " + response.get("RESPONSE_CODE"));
                            setTimeUnavailable();
                        }
                    }
                });
            } else {
                // Each missing input is logged separately before the label falls back to the
                // unavailable text.
                if (LAST_KNOWN_LOCATION == null) {
                    VPLog.d(_TAG, "LAST_KNOWN_LOCATION is null");
                }

                if (!values.containsKey("LL_RES_LAT")) {
                    VPLog.d(_TAG, "values does not contain LL_RES_LAT");
                }

                if (!values.containsKey("LL_RES_LONG")) {
                    VPLog.d(_TAG, "values does not contain LL_RES_LONG");
                }

                setTimeUnavailable();
            }
        } else {
            VPLog.d(_TAG, "Using cached time");
            walkLabel.setText("Walking Directions\n" + time + " from you.");
        }
    }

    /**
     * Writes to the walkLabel found in the latest bind, which is the label the callback's
     * boundValues check guarantees is still current.
     */
    private void setTimeUnavailable() {
        walkLabel.setText("Walking Directions\nTime estimate unavailable.");
    }

}
