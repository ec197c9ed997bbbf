/*
 * Fetches office records from the "connect/loadOffices" API call and shows them in a RecyclerView
 * through a CellAdapter. The list is kept across recreation in InstanceStateHelper storage. A
 * selected row opens a choice dialog. Its entries lead to a dial intent for the office phone, a
 * driving-navigation intent to the office address or coordinates, or the host's moveToOfficeAgents
 * callback with the office code. phoneClicked and mapClicked report an event through the host
 * activity and then run the same actions, so they need the host to be a UniversalActivity.
 */
package org.vp.android.apps.search.connect.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.activities.UniversalActivity;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.callbacks.VPCallback;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DialogHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.InstanceStateHelper;
import org.vp.android.apps.search.common.helpers.JsonHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.URLHelper;
import org.vp.android.apps.search.common.helpers.VPLog;
import org.vp.android.apps.search.common.helpers.VPPublicApiClient;

public class PAOfficesFragment extends Fragment {
	private static final String _TAG = PAOfficesFragment.class.getName();

	/**
	 * Set in onAttach. It is null when the host doesn't implement the interface, and again after
	 * onDetach; viewOurAgentsAction then does nothing.
	 */
	private OnFragmentInteractionListener mListener;
	
	/**
	 * Inflated once and kept, so later onCreateView calls reuse the same hierarchy and the adapter
	 * already set on its RecyclerView.
	 */
	private View mView;
	
	private RecyclerView cellList;
	
	/**
	 * Each entry is one office as a key-value map, read with keys such as O_NM_OFFICE and
	 * O_TELEPHONE1; null until loaded or restored.
	 */
	private ArrayList<HashMap<String, Object>> offices;
	
	public PAOfficesFragment() {
	}

	public static PAOfficesFragment newInstance() {
		PAOfficesFragment fragment = new PAOfficesFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_pa_offices, container, false);
		}
		
		cellList = (RecyclerView) mView.findViewById(R.id.cell_list);
		
		// Only a generated key travels in the bundle; the list itself lives in InstanceStateHelper
		// storage. The stored entry is deleted and the key removed after reading, so the same
		// bundle cannot point at a deleted entry a second time.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("INSTANCE_STATE_KEY")) {
				String instanceStateKey = savedInstanceState.getString("INSTANCE_STATE_KEY");
				
				offices = InstanceStateHelper.restoreArrayList(getContext(), instanceStateKey, "offices");
				
				InstanceStateHelper.deleteWithInstanceStateKey(getContext(), instanceStateKey);
				
				savedInstanceState.remove("INSTANCE_STATE_KEY");
			}
		}
		
		// An empty restored list is treated like a missing one and fetched again; a non-empty one
		// is shown without a network call.
		if (offices == null || offices.size() == 0) {
			loadOffices();
		}else{
			reloadData();
		}
		
		return mView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A fresh key is made on every save, so each saved state points at its own stored copy of
		// the list.
		String instanceStateKey = InstanceStateHelper.generateInstanceKey();
		
		outState.putString("INSTANCE_STATE_KEY", instanceStateKey);
		
		if (offices != null) {
			InstanceStateHelper.saveArrayList(getContext(), instanceStateKey, "offices", offices);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host without the listener is only logged; everything still works except the agents
		// action.
		try {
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

	// methods
	private void loadOffices() {
		VPLog.d(_TAG, "--- Start loadOffices ---");
		
		VPPublicApiClient.getInstance().get(
				getActivity(),
				"connect/loadOffices",
				mView.findViewById(R.id.fragment_progress_bar),
				null,
				new VPCallback() {

					@Override
					public void onPostExecute(Object data) {
						// The response can arrive after the fragment is detached; isAdded skips
						// the update then, when the activity and views are no longer usable.
						if (isAdded()) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> response = (HashMap<String, Object>) data;
							
							// On an unsuccessful response nothing changes: offices keeps its old
							// value and no message is shown.
							if (HashMapHelper.getBoolean(response, "IS_SUCCESSFUL")) {
								HashMap<String, Object> responseMap = JsonHelper.jsonObjectToHashMap((JSONObject) response.get("RESPONSE_JSON"));

								offices = HashMapHelper.getArrayList(responseMap, "offices");
								
								reloadData();
							}
						}
					}

				});
	}

	private void reloadData() {
		VPLog.d(_TAG, "--- Start reloadData ---");
		
		// The layout manager is set again on every call, but the adapter is created once and
		// afterwards refreshed in place with setObjects and notifyDataSetChanged.
		cellList.setHasFixedSize(true);
		cellList.setLayoutManager(new LinearLayoutManager(getActivity()));

		CellAdapter mAdapter = (CellAdapter) cellList.getAdapter();

		if (mAdapter == null) {
			mAdapter = new CellAdapter(getActivity(), this, offices);
			
			mAdapter.setDefaultTableViewCell("OfficeTableViewCell");
			cellList.setAdapter(mAdapter);
		} else {
			mAdapter.setObjects(offices);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	// cell selection
	public void didSelectMenuItem(final HashMap<String, Object> values) {
		VPLog.d(_TAG, "--- Start didSelectMenuItem ---");
		
		this.didSelectRow(values);
	}
	
	public void didSelectRow(final HashMap<String, Object> values) {
		VPLog.d(_TAG, "--- Start didSelectRow ---");
		
		CharSequence[] items;
		
		// When the app value HIDES_AGENTS is a valid string, the third entry is left out, so case
		// 2 below can never be chosen.
		if (StringHelper.isStringValid(AppDefaults.getInstance().getAppValue("HIDES_AGENTS"))) {
			items = new CharSequence[] {"Call", "Get Directions"};
		} else {
			items = new CharSequence[] {"Call", "Get Directions", "View Our Agents"};
		}
		
		DialogHelper.showAlert(
				getActivity(),
				items,
				"Contact " + HashMapHelper.getString(values, "O_NM_OFFICE"),
				null,
				null,
				"Cancel",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index of the tapped entry in items, so the array order
						// above must match these cases.
						switch (which) {
						case 0:
							// Call
							phoneClickedAction(values);
							break;
							
						case 1:
							// Get Directions
							mapClickedAction(values);
							break;
							
						case 2:
							// View Our Agents
							viewOurAgents(values);
							break;
						}
					}
				},
				null);
	}
	
	// button-clicked events (GA tracking on top of actions)
	public void phoneClicked(HashMap<String, Object> office) {
		VPLog.d(_TAG, "--- Start phoneClicked ---");
		
		((UniversalActivity) getActivity()).gaTrackEvent("Call Tap", "Call - " + HashMapHelper.getString(office, "O_NM_OFFICE"));
		
		// Runs the same action as the dialog's Call entry once the event has been reported.
		phoneClickedAction(office);
	}
	
	public void mapClicked(HashMap<String, Object> office) {
		VPLog.d(_TAG, "--- Start mapClicked ---");
		
		((UniversalActivity) getActivity()).gaTrackEvent("Directions Tap", "Directions - " + HashMapHelper.getString(office, "O_NM_OFFICE"));

		mapClickedAction(office);
	}
	
	// actions
	public void phoneClickedAction(HashMap<String, Object> office) {
		VPLog.d(_TAG, "--- Start phoneClickedAction ---");
		
		// Characters the pattern doesn't allow, such as spaces and letters, are removed; for
		// example "555 123 4567 x" becomes "5551234567" before it follows "tel:".
		String cleanPhone = HashMapHelper.getString(office, "O_TELEPHONE1").replaceAll("[^0-9-+()]","");
		
		// ACTION_DIAL opens the dialer with the number filled in instead of placing the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + cleanPhone));
		
		// With no app to handle the dial intent, startActivity throws; this is caught, and a short
		// message is flashed instead.
		try {
			startActivity(intent);
		}catch (Exception e) {
			VPLog.d(_TAG, "Could not call: " + e.toString());
			
			((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Device cannot make calls.");
		}
	}
	
	public void mapClickedAction(HashMap<String, Object> office) {
		VPLog.d(_TAG, "--- Start mapClickedAction ---");
		
		// Street address, city, state code and zip are joined with single spaces as the fallback
		// search text.
		String query = HashMapHelper.getString(office, "O_ADDRESS_01") + " " + HashMapHelper.getString(office, "O_CITY") + " " + HashMapHelper.getString(office, "O_CD_STATE") + " " + HashMapHelper.getString(office, "O_ZIPCODE");
		
		// use geo coordinates if provided
		double lat = HashMapHelper.getDouble(office, "O_RES_LAT");
		double lon = HashMapHelper.getDouble(office, "O_RES_LONG");
		
		// A zero in either coordinate means the address text is kept. For example, lat 40.1 and
		// lon -75.2 give the query "40.1,-75.2", while lat 0 keeps the address.
		if (lat != 0 && lon != 0) {
			query = lat + "," + lon;
		}

		VPLog.d(_TAG, "query: " + query);
		
		// The query is URL-encoded and placed in a navigation URI with driving mode.
		Intent intent = new Intent(
				android.content.Intent.ACTION_VIEW, 
				Uri.parse("google.navigation:mode=d&q=" + URLHelper.encode(query))
				);
		
		// open in Google Maps
		intent.setPackage("com.google.android.apps.maps");
		
		// setPackage limits the intent to one maps app; if that app is absent, startActivity
		// throws and the message is shown.
		try {
			startActivity(intent);
		}catch(Exception e) {
			VPLog.d(_TAG, "Could not start directions intent: " + e.toString());
			
			((UniversalActivity) getActivity()).flashBrandedMessage(mView.findViewById(R.id.fragment_progress_bar), "Google Maps not found on device.");
		}
	}
	
	public void viewOurAgentsAction(HashMap<String, Object> office) {
		VPLog.d(_TAG, "--- Start viewOurAgentsAction ---");
		
		if (mListener != null) {
			// Only the office code is passed, and the host does the move to the agents list.
			mListener.moveToOfficeAgents(HashMapHelper.getString(office, "O_CD_OFFICE"));
		}
	}
	
	/**
	 * This is the entry the dialog calls; it does the same as viewOurAgentsAction.
	 */
	public void viewOurAgents(HashMap<String,Object> office) {
		VPLog.d(_TAG, "--- Start viewOurAgents ---");
		
		viewOurAgentsAction(office);
	}
	
	// interfaces
	public interface OnFragmentInteractionListener {
		/**
		 * Receives the O_CD_OFFICE value of the chosen office.
		 */
		public void moveToOfficeAgents(String codeOffice);
	}
}
