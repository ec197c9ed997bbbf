/*
 * Shows one listing's details in a ListingDetailFragment. The list and position come from a deep
 * link's "lid" query parameter, from an L_CD_MLS extra, or from an ARG_LISTING_INDEX extra into
 * the list held by ListingDetailActivityDataManager. Moving to the next or previous listing starts
 * a new copy of this activity with a wrapped index and finishes the current one, handing the list
 * over through that data manager. A GoogleApiClient is connected between onStart and onStop so
 * getLastLocation can answer. Picker and login callbacks from child fragments are forwarded to the
 * detail fragment.
 */
package org.vp.android.apps.search.listingsearch.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.fragments.VPTablePickerFragment;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.interfaces.VPLastLocationProvider;

public class ListingDetailActivity extends UniversalActivity implements ListingDetailFragment.OnFragmentInteractionListener, ListingDetailFragment.OnNextBackSwipeListener, VPTablePickerFragment.OnFragmentInteractionListener, PAAccountLoginFragment.OnFragmentInteractionListener, VPLastLocationProvider {
	private static final String _TAG = ListingDetailActivity.class.getName();
	
	public static final String ARG_LISTING_INDEX = "ARG_LISTING_INDEX";
	
	/**
	 * The listings that can be stepped through; each is a map keyed by fields such as L_CD_MLS.
	 */
	private ArrayList<HashMap<String, Object>> listingsArray;
	private HashMap<String, Object> listing;
	/**
	 * Position in listingsArray of the listing shown; saved in the bundle and used as the base for
	 * next and previous.
	 */
	private int listingIndexToUse;
	
	private ListingDetailFragment listingDetailFragment;

	private GoogleApiClient mGoogleApiClient;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		VPLog.d(_TAG, "--- Start onCreate ---");

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_listing_detail);
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();
		
		// On recreation the list comes back from InstanceStateHelper storage; on a first start it
		// begins empty and is filled from the intent below.
		if (listingsArray == null) {
			VPLog.d(_TAG, "listingsArray is null");
			
			if (savedInstanceState != null && savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
				restoreInstanceState(savedInstanceState);
			}else{
				listingsArray = new ArrayList<>();
			}
		}

		Intent data = getIntent();
		if (data != null) {
			Uri deepLink = data.getData();
			
			// A deep link such as "...?lid=123" becomes a list entry holding only L_CD_MLS "123",
			// shown at index 0.
			if (deepLink != null && deepLink.isHierarchical()) {
				String cd_MLS = deepLink.getQueryParameter("lid");
				
				listing = new HashMap<>();
				listing.put("L_CD_MLS", cd_MLS);
				
				listingIndexToUse = 0;
				listingsArray.add(listing);
			}else if (data.hasExtra("L_CD_MLS")) {
				String cd_MLS = data.getStringExtra("L_CD_MLS");
				
				listing = new HashMap<>();
				listing.put("L_CD_MLS", cd_MLS);
				
				listingIndexToUse = 0;
				listingsArray.add(listing);
			}else {
				// Without a deep link or L_CD_MLS, the intent carries only an index into a list
				// prepared beforehand; it defaults to 0.
				listingIndexToUse = data.getIntExtra(ARG_LISTING_INDEX, 0);
			
				// On recreation the list already came from saved state, so it is not copied from
				// the data manager again.
				if (savedInstanceState == null) {
					VPLog.d(_TAG, "populating listingsArray from ListingDetailActivityDataManager");
					
					if (ListingDetailActivityDataManager.getInstance().getListingsArray() != null) {
						listingsArray.addAll(ListingDetailActivityDataManager.getInstance().getListingsArray());
					}
				}
			}
			
			// A fragment is added only when none was restored by the fragment manager.
			listingDetailFragment = (ListingDetailFragment) getSupportFragmentManager().findFragmentByTag(ListingDetailFragment.class.getName());
			
			if (listingDetailFragment == null) {
				// The list and starting index reach the fragment only here, when it is first
				// created.
				listingDetailFragment = ListingDetailFragment.newInstance(listingsArray, listingIndexToUse);
				
				getSupportFragmentManager().beginTransaction().add(R.id.activity_main_container, listingDetailFragment, ListingDetailFragment.class.getName()).commit();
			}
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		VPLog.d(_TAG, "--- Start onSaveInstanceState ---");
		
		super.onSaveInstanceState(outState);
		
		// Only the key goes into the bundle, while the list is written to InstanceStateHelper
		// storage; a new key is made on each save.
		String instanceStateKey = InstanceStateHelper.generateInstanceKey();
		
		outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
		
		if (listingsArray != null) {
			VPLog.d(_TAG, "saving listingsArray");
			
			InstanceStateHelper.saveArrayList(this, instanceStateKey, "listingsArray", listingsArray);
		}
		
		outState.putInt("listingIndexToUse", listingIndexToUse);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		VPLog.d(_TAG, "--- Start onRestoreIntanceState ---");
		
		restoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Called from onCreate and again from onRestoreInstanceState. The first call deletes the
	 * stored entry and removes the key, so a later call with the same bundle only re-reads the
	 * index.
	 */
	private void restoreInstanceState(Bundle savedInstanceState) {
		VPLog.d(_TAG, "--- Start restoreInstanceState ---");
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
				String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
				
				listingsArray = InstanceStateHelper.restoreArrayList(this, instanceStateKey, "listingsArray");
				
				VPLog.d(_TAG, "listingsArray size is now " + listingsArray.size());
				
				InstanceStateHelper.deleteWithInstanceStateKey(this, instanceStateKey);
				
				savedInstanceState.remove("INSTANCE_STATE_KEY");
			}
			
			if (savedInstanceState.containsKey("listingIndexToUse")) {
				listingIndexToUse = savedInstanceState.getInt("listingIndexToUse");
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Finishes with a slide-out toward the bottom; didCloseListingDetail instead uses the
		// inherited back handling.
		finish();
		
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
	}

	@Override
	protected void onStart() {
		// The client is connected only while the activity is started, and getLastLocation returns
		// null outside that window.
		mGoogleApiClient.connect();
		super.onStart();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		VPLog.d(_TAG, "--- Start onResume ---");
		
		VPLog.d(_TAG, "listingsArray size is " + listingsArray.size());
	}
	
	// ListingDetailFragment methods
	@Override
	public void didCloseListingDetail() {
		// Calls the inherited back handling directly, skipping this class's override and its
		// slide-out animation.
		super.onBackPressed();
	}

	@Override
	public void didToggleAFavorite() {
	}
	
	// VPTablePickerFragment
	@Override
	public void pickedValue(HashMap<String, Object> selectedOption) {
		VPLog.d(_TAG, "--- Start pickedValue ---");
		
		if (listingDetailFragment != null) {
			listingDetailFragment.pickedValue(selectedOption);
		}else{
			VPLog.w(_TAG, "listingDetailFragment is null");
		}
	}

	// PAAccountLoginFragment and VPLastLocationProvider, as SearchActivity
	@Override
	public void loginSuccess() {
		// Unlike pickedValue there is no null check here, so this relies on onCreate having set
		// listingDetailFragment.
		listingDetailFragment.successfulLogin();
	}

	@Override
	public void loginCancel() {
		listingDetailFragment.loginCancel();
	}

	@Override
	public Location getLastLocation() {
		// Null until the client is connected and the location permission granted.
		if (mGoogleApiClient.isConnected() && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		}
		return null;
	}

	@Override
	public void nextProperty() {
		int nextIndex = listingIndexToUse;
		
		// For example, with 5 listings index 4 moves to 0 and index 0 moves back to 4; the new
		// activity reads this list from the data manager, where it is handed on.
		if (listingIndexToUse + 1 < listingsArray.size()) {
			nextIndex = listingIndexToUse + 1;
		}else{
			nextIndex = 0;	// first position
		}
		
		ListingDetailActivityDataManager.getInstance().setListingsArray(listingsArray);
		Intent i = new Intent(this, ListingDetailActivity.class);
		i.putExtra(ARG_LISTING_INDEX, nextIndex);
		
		this.startActivity(i);
		
		// animate
		overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		
		// Finishing keeps a single detail screen on the back stack, however many listings are
		// swiped through.
		finish();
	}

	@Override
	public void previousProperty() {
		int prevIndex = listingIndexToUse;
		
		// Steps back one place and wraps from the first listing to the last; the slide directions
		// mirror those of nextProperty.
		if (listingIndexToUse - 1 >= 0) {
			prevIndex = listingIndexToUse - 1;
		}else{
			prevIndex = listingsArray.size() - 1;	// final position
		}
		
		ListingDetailActivityDataManager.getInstance().setListingsArray(listingsArray);
		Intent i = new Intent(this, ListingDetailActivity.class);
		i.putExtra(ARG_LISTING_INDEX, prevIndex);
				
		this.startActivity(i);
		
		// animate
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		
		finish();
	}

}
