/*
 * Holds one shared list of listing maps in a single instance created at class load, so one screen
 * can store it with setListingsArray and another read it through getInstance. The list is null
 * until first set.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

public class ListingDetailActivityDataManager {
	private static ListingDetailActivityDataManager ourInstance = new ListingDetailActivityDataManager();

	public static ListingDetailActivityDataManager getInstance() {
		return ourInstance;
	}

	private ListingDetailActivityDataManager() {
	}

	private ArrayList<HashMap<String, Object>> listingsArray;

	public ArrayList<HashMap<String, Object>> getListingsArray() {
		return listingsArray;
	}

	public void setListingsArray(ArrayList<HashMap<String, Object>> listingsArray) {
		this.listingsArray = listingsArray;
	}
}
