/*
 * Shows one or more listings as markers on a Google map, with a header taken from the first
 * listing. onCreate takes the objects from a singleton data manager, clears it, and requests the
 * map asynchronously. onMapReady applies the map type, builds a MapPoint and a hidden marker for
 * each object, and starts DrawSignTextTask on those points. It then centres the camera on one
 * point or fits the bounds of several. Map and satellite buttons switch the map type and swap
 * their colours. Saved state keeps the objects through InstanceStateHelper and keeps the map type
 * and zoom in the bundle.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPUtil;
import org.vp.android.apps.search.common.views.tasks.DrawSignTextTask;
import org.vp.android.apps.search.listingsearch.datamanagers.VPPresentedMapActivityDataManager;
import org.vp.android.apps.search.listingsearch.views.MapPoint;

public class VPPresentedMapActivity extends UniversalActivity implements OnMapReadyCallback {
	
	private static final String _TAG = VPPresentedMapActivity.class.getName();
	
	public static final String ARG_OBJECTS = "ARG_OBJECTS";
	public static final String ARG_MAP_TYPE = "ARG_MAP_TYPE";
	
	private ArrayList<HashMap<String, Object>> objects;
	
	private GoogleMap mMap;

	/**
	 * Filled by onMapReady with one MapPoint per object, in object order, and handed to
	 * DrawSignTextTask.
	 */
	private ArrayList<MapPoint> placedPoints;
	
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;
	/**
	 * Zoom used when there is only one point: 18 on create, or the saved camera zoom after
	 * recreation.
	 */
	private float zoom;
	
	// gui elements
	private TextView mapButton;
	private TextView satelliteButton;
	
	//--------------------------------------------------------------------------------------------
	
	private AsyncTask drawSignsTask;
	
	//--------------------------------------------------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vp_presented_map);
		
		placedPoints = new ArrayList<>();
		zoom = 18f;
		
		Intent data = getIntent();
		if (data != null) mapType = data.getIntExtra(ARG_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
		
		// The manager is cleared right after reading, so these objects serve only this launch.
		objects = VPPresentedMapActivityDataManager.getInstance().getObjects();
		VPPresentedMapActivityDataManager.getInstance().clear();
		HashMap<String, Object> listing = HashMapHelper.getHashMap(objects, 0);
		
		TextView headerLabel = (TextView) findViewById(R.id.headerLabel);
		TextView doneButton = (TextView) findViewById(R.id.doneButton);
		mapButton = (TextView) findViewById(R.id.mapButton);
		satelliteButton = (TextView) findViewById(R.id.satelliteButton);
		
		headerLabel.setText(HashMapHelper.getString(listing, "HEADER"));
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		mapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleMapStyle(GoogleMap.MAP_TYPE_NORMAL);
			}
		});
		
		satelliteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleMapStyle(GoogleMap.MAP_TYPE_SATELLITE);
			}
		});
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// An unfinished sign-drawing task is cancelled, with interruption allowed, when the screen
		// pauses.
		if (drawSignsTask != null && drawSignsTask.getStatus() != AsyncTask.Status.FINISHED)
			drawSignsTask.cancel(true);
	}
	
	@Override
	public void onBackPressed() {
		dismiss();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		// The object list goes to helper storage under a fresh key. Map type and zoom are saved
		// only once the map exists.
		String instanceStateKey = InstanceStateHelper.generateInstanceKey();
		bundle.putString("INSTANCE_STATE_KEY", instanceStateKey);
		
		if (objects != null) InstanceStateHelper.saveArrayList(this, instanceStateKey, "objects", objects);
		
		if (mMap != null) {
			bundle.putInt("mapType", mMap.getMapType());
			bundle.putFloat("mapZoom", mMap.getCameraPosition().zoom);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
			String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
			
			objects = InstanceStateHelper.restoreArrayList(this, instanceStateKey, "objects");
			((TextView) findViewById(R.id.headerLabel)).setText(HashMapHelper.getString(HashMapHelper.getHashMap(objects, 0), "HEADER"));
			
			InstanceStateHelper.deleteWithInstanceStateKey(this, instanceStateKey);
			savedInstanceState.remove("INSTANCE_STATE_KEY");
		}
		
		// These values take effect when onMapReady applies mapType and moves the camera with zoom.
		if (savedInstanceState.containsKey("mapType")) mapType = savedInstanceState.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
		if (savedInstanceState.containsKey("mapZoom")) zoom = savedInstanceState.getFloat("mapZoom");
	}
	
	//--------------------------------------------------------------------------------------------
	// MAP METHODS
	//--------------------------------------------------------------------------------------------
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		
		mMap.setMapType(mapType);
		
		updateButtonColors();
		
		// Each object needs LL_RES_LAT and LL_RES_LONG for its position; its price comes from the
		// listing price, shown through SIFormat.
		for (HashMap<String, Object> h : objects) {
			MapPoint point = new MapPoint(new LatLng(HashMapHelper.getDouble(h, "LL_RES_LAT"), HashMapHelper.getDouble(h, "LL_RES_LONG")));
			point.setCD_MLS(HashMapHelper.getString(h, "L_CD_MLS"));
			point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(h, "L_LISTING_PRICE_UNFORMATTED")));
			point.setSign(HashMapHelper.getString(h, "sign"));
			point.setTitle(HashMapHelper.getString(h, "MAP_TITLE"));
			point.setSubtitle(HashMapHelper.getString(h, "MAP_SUBTITLE"));
			point.setIsActive(true);
			// A listing whose status is exactly "Sold" is marked inactive and shows its sale price
			// instead of the listing price.
			if (HashMapHelper.getString(h, "L_LISTINGSTATUS").equals("Sold")) {
				point.setIsActive(false);
				point.setDisplayPrice(VPUtil.SIFormat(HashMapHelper.getString(h, "LSALE_AMT_SALE_PRICE_UNFORMATTED")));
			}
			point.setListObject(h);
			
			// Markers are added hidden, with title and snippet from the point, and each marker is
			// kept on its MapPoint.
			point.setMarker(mMap.addMarker(new MarkerOptions()
										.position(point.getCoordinate())
										.title(point.getTitle())
										.snippet(point.getSubtitle())
										.visible(false)));
			placedPoints.add(point);
		}
		
		// The task is started after every point and marker exists, and is kept so onPause can
		// cancel it.
		drawSignsTask = new DrawSignTextTask(this, placedPoints, null).execute();
		
		if (placedPoints.size() > 0) {
			// A single point is centred at the chosen zoom. With several points, the camera fits
			// their bounding box instead, so zoom is not used.
			if (placedPoints.size() == 1) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(placedPoints.get(0).getCoordinate(), zoom));
			else {
				// Max and min start at the first point, so else-if is enough: a value cannot be
				// both above the max and below the min. For points (1,5), (3,2) and (2,4), the box
				// becomes (1,2) to (3,5).
				double maxLat = placedPoints.get(0).getCoordinate().latitude, maxLon = placedPoints.get(0).getCoordinate().longitude, minLat = maxLat, minLon = maxLon;
				for (MapPoint point : placedPoints) {
					LatLng p = point.getCoordinate();
					
					if (p.latitude > maxLat) maxLat = p.latitude;
					else if (p.latitude < minLat) minLat = p.latitude;
					
					if (p.longitude > maxLon) maxLon = p.longitude;
					else if (p.longitude < minLon) minLon = p.longitude;
				}
				// The box is fitted to the screen's pixel size with 20dp of padding.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, VPUtil.dpToPx(20, getResources())));
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------
	// PRIVATE METHODS
	//--------------------------------------------------------------------------------------------
	
	private void dismiss() {
		VPLog.d(_TAG, "--- Start dismiss ---");
		finish();
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
	}
	
	private void toggleMapStyle(int mapType) {
		VPLog.d(_TAG, "--- Start toggleMapStyle ---");
		// Clicks before the map is ready are ignored.
		if (mMap == null) return;
		mMap.setMapType(mapType);
		
		updateButtonColors();
	}
	
	private void updateButtonColors() {
		// Both button backgrounds must be GradientDrawables, or these casts throw.
		GradientDrawable mapBg = (GradientDrawable) mapButton.getBackground();
		GradientDrawable satelliteBg = (GradientDrawable) satelliteButton.getBackground();
		
		// The selected type's button gets a blue fill and white text, and the other gets a
		// transparent fill with blue text; both keep a 1dp blue stroke. Any other map type leaves
		// the colours unchanged.
		switch (mMap.getMapType()) {
		case GoogleMap.MAP_TYPE_NORMAL:
			
			mapBg.setColor(0xff0000ff);
			mapBg.setStroke(VPUtil.dpToPx(1, getResources()), 0xff0000ff);
			mapButton.setTextColor(0xffffffff);
			
			satelliteBg.setColor(0x00000000);
			satelliteBg.setStroke(VPUtil.dpToPx(1, getResources()), 0xff0000ff);
			satelliteButton.setTextColor(0xff0000ff);
			
			break;
		
		case GoogleMap.MAP_TYPE_SATELLITE:
			
			mapBg.setColor(0x00000000);
			mapBg.setStroke(VPUtil.dpToPx(1, getResources()), 0xff0000ff);
			mapButton.setTextColor(0xff0000ff);
			
			satelliteBg.setColor(0xff0000ff);
			satelliteBg.setStroke(VPUtil.dpToPx(1, getResources()), 0xff0000ff);
			satelliteButton.setTextColor(0xffffffff);
			
			break;
		}
	}
}
