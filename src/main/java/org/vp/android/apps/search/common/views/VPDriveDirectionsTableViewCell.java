/*
 * Binds a rounded, button-like row that shows the estimated driving time from the user's last
 * known location to a destination. configureCellForValues reads colors, coordinates, a cached time
 * and an optional action from the values map. When no time is cached, it requests directions from
 * the Google Maps Directions endpoint. On reply it writes the first leg's duration text back into
 * the same map under "time", so later binds of that map skip the request. The boundValues field
 * ties each reply to the bind that started it, and setTimeUnavailable is the fallback for every
 * path that yields no estimate.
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

public class VPDriveDirectionsTableViewCell extends VPTableViewCell {

	private static final String _TAG = VPDriveDirectionsTableViewCell.class.getName();

	private TextView walkLabel;
	/**
	 * Holds the map from the most recent bind. The request callback compares against it by
	 * identity, so it is reassigned at the start of every bind, before any request is sent.
	 */
	private HashMap<String, Object> boundValues;

	public VPDriveDirectionsTableViewCell(Object delegate, ViewGroup parent) {

		super(delegate, parent);
		mView = LayoutInflater.from(ctx).inflate(R.layout.vp_drive_directions_table_view_cell, parent, false);
	}

	@Override
	public void configureCellForValues(Context ctx, final HashMap<String, Object> values) {

		super.configureCellForValues(ctx, values);
		boundValues = values;
		String buttonBackgroundColor = HashMapHelper.getString(values, "BB");
		String iconColor = HashMapHelper.getString(values, "IC");
		String fontColorString = HashMapHelper.getString(values, "C");
		String time = HashMapHelper.getString(values, "time");
		final Location LAST_KNOWN_LOCATION = (Location)values.get("LAST_KNOWN_LOCATION");
		final double LL_RES_LAT = HashMapHelper.getDouble(values, "LL_RES_LAT");
		final double LL_RES_LONG = HashMapHelper.getDouble(values, "LL_RES_LONG");
		final String action = HashMapHelper.getString(values, "A");

		// The row gets a click listener only when the map has an action under "A". A click passes
		// that action and the same map to performActionIfAvailable.
		if (values.containsKey("A")) {
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					performActionIfAvailable(action, values);
				}
			});
		}

		// Each color starts from a default and is parsed from the map only when its key exists.
		// Every parse passes white as the fallback argument.
		int buttonBackground = Color.BLACK;
		if (values.containsKey("BB")) {
			buttonBackground = ColorHelper.parseColor(buttonBackgroundColor, Color.WHITE);
		}

		int iconColor_ = Color.WHITE;
		if (values.containsKey("IC"))
			iconColor_ = ColorHelper.parseColor(iconColor, Color.WHITE);

		int fontColor = Color.WHITE;
		if (values.containsKey("C")) {
			fontColor = ColorHelper.parseColor(fontColorString, Color.WHITE);
		}

		walkLabel = (TextView)mView.findViewById(R.id.walkLabel);
		ImageView icon = (ImageView)mView.findViewById(R.id.icon);
		View buttonContainer = mView.findViewById(R.id.buttonContainer);

		buttonContainer.setBackgroundResource(R.drawable.rounded_drive_directions_view);
		// mutate() gives this view its own drawable state, so recoloring one cell's background
		// does not change other views that share the same drawable resource.
		GradientDrawable gd = (GradientDrawable) buttonContainer.getBackground().mutate();
		gd.setCornerRadius(40f);
		// Alpha 178 of 255 keeps about 70% opacity and takes red, green and blue from the chosen
		// color; a parsed #336699, for example, becomes a fill of ARGB (178, 0x33, 0x66, 0x99).
		gd.setColor(Color.argb(178, Color.red(buttonBackground), Color.green(buttonBackground), Color.blue(buttonBackground)));
		// The icon is tinted with the font color, not the icon color, so icon and label always
		// match.
		icon.setColorFilter(fontColor);
		walkLabel.setTextColor(fontColor);

		// A missing or empty cached time starts a live lookup; a valid one is shown directly in
		// the else branch, with no network call.
		if (StringHelper.isStringValid(time) == false) {
			if (LAST_KNOWN_LOCATION != null && values.containsKey("LL_RES_LAT") && values.containsKey("LL_RES_LONG")) {
				// Origin and destination are each encoded as one "lat,long" pair, so the comma is
				// percent-encoded; 40.7,-74.0 becomes 40.7%2C-74.0.
				VPPublicApiClient.getInstance().get(mView.getContext(),
						mView.getContext().getString(R.string.google_maps_api_url) + "directions/json?mode=driving&origin="+Uri.encode(LAST_KNOWN_LOCATION.getLatitude()+","+LAST_KNOWN_LOCATION.getLongitude())+"&destination="+Uri.encode(LL_RES_LAT+","+LL_RES_LONG),
						new VPCallback() {
							@Override
							public void onPostExecute(Object object) {
								// A cell rebound to other values meanwhile is left untouched.
								if (boundValues != values) {
									return;
								}
								HashMap<String,Object> response = (HashMap<String,Object>)object;
								// Only the first route and its first leg are read. Each missing
								// level logs which part was absent and then shows the unavailable
								// message.
								if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
									HashMap<String, Object> responseODict = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));
									ArrayList<HashMap<String, Object>> routes = HashMapHelper.getArrayList(responseODict, "routes");
									if (routes.size() > 0) {
										ArrayList<HashMap<String, Object>> legs = HashMapHelper.getArrayList(routes.get(0), "legs");
										if (legs.size() > 0) {
											HashMap<String,Object> durationMap = HashMapHelper.getHashMap(legs.get(0), "duration");
											if (durationMap.containsKey("text")) {
												// Writing the text back into values means a rebind
												// with this same map takes the cached branch instead
												// of requesting again.
												values.put("time", HashMapHelper.getString(durationMap, "text"));
												AnimationHelper.animateTextChange(
														mView.getContext(),
														walkLabel,
														"Driving Directions\n" + HashMapHelper.getString(durationMap, "text") + " from you."
												);
											}
											else {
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
						}
				);
			}
			else {

				// Each missing input is logged separately before the fallback, so the log shows
				// which of the three preconditions failed.
				if (LAST_KNOWN_LOCATION == null)
					VPLog.d(_TAG, "LAST_KNOWN_LOCATION is null");
				if (values.containsKey("LL_RES_LAT") == false)
					VPLog.d(_TAG, "values does not contain LL_RES_LAT");
				if (values.containsKey("LL_RES_LONG") == false)
					VPLog.d(_TAG, "values does not contain LL_RES_LONG");

				setTimeUnavailable();
			}
		}
		else {
			VPLog.d(_TAG, "Using cached time");
			walkLabel.setText("Driving Directions\n"+time+" from you.");

		}

	}

	/**
	 * Fallback text for every path that ends without a duration. It writes to walkLabel, so
	 * configureCellForValues must look that label up before calling it.
	 */
	private void setTimeUnavailable() {
		walkLabel.setText("Driving Directions\nTime estimate unavailable.");
	}

}
