/*
 * Keeps the listing detail screen's state in one shared instance created at class load. This state
 * is agents, listings, listing info, flattened cells, the selected agent, the last known location
 * and the selected row. Each setter stores the reference it is given without copying, and
 * getInstance hands every caller that same instance. The class has no reset method, so values stay
 * until overwritten.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

public class ListingDetailFragmentDataManager {
	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * lazy-creation check.
	 */
	private static ListingDetailFragmentDataManager ourInstance = new ListingDetailFragmentDataManager();

	public static ListingDetailFragmentDataManager getInstance() {
		return ourInstance;
	}

	private ListingDetailFragmentDataManager() {
	}

	/**
	 * All state fields start null and stay null until their setter is called, so readers must
	 * handle a missing value.
	 */
	private ArrayList<HashMap<String, Object>> agents;
	private ArrayList<HashMap<String, Object>> listings;
	private HashMap<String, Object> listingInfo;

	private ArrayList<HashMap<String, Object>> flattenedCells;	
	private HashMap<String, Object> selectedAgent;

	private Location lastLocation;

	/**
	 * Because the map is shared by reference, edits a caller makes after setting it are seen by
	 * every later reader.
	 */
	private HashMap<String, Object> currentlySelectedRow;

	public ArrayList<HashMap<String, Object>> getAgents() {
		return agents;
	}

	public void setAgents(ArrayList<HashMap<String, Object>> agents) {
		this.agents = agents;
	}

	public ArrayList<HashMap<String, Object>> getListings() {
		return listings;
	}

	public void setListings(ArrayList<HashMap<String, Object>> listings) {
		this.listings = listings;
	}

	public HashMap<String, Object> getListingInfo() {
		return listingInfo;
	}

	public void setListingInfo(HashMap<String, Object> listingInfo) {
		this.listingInfo = listingInfo;
	}

	public ArrayList<HashMap<String, Object>> getFlattenedCells() {
		return flattenedCells;
	}

	public void setFlattenedCells(ArrayList<HashMap<String, Object>> flattenedCells) {
		this.flattenedCells = flattenedCells;
	}

	public HashMap<String, Object> getSelectedAgent() {
		return selectedAgent;
	}

	public void setSelectedAgent(HashMap<String, Object> selectedAgent) {
		this.selectedAgent = selectedAgent;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void setLastLocation(Location lastLocation) {
		this.lastLocation = lastLocation;
	}

	public HashMap<String, Object> getCurrentlySelectedRow() {
		return currentlySelectedRow;
	}

	public void setCurrentlySelectedRow(HashMap<String, Object> currentlySelectedRow) {
		this.currentlySelectedRow = currentlySelectedRow;
	}
}
