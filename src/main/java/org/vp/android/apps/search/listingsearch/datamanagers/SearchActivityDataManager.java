/*
 * Holds search state shared across screens in one instance created at class load. This state is
 * the listing results, search arguments, a background bitmap and a map criteria menu with its
 * options. Setters replace references without copying, and the class has no clear method, so
 * values persist until replaced.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import org.vp.android.apps.search.common.helpers.MapOptions;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;

public class SearchActivityDataManager {
	private static final String TAG = SearchActivityDataManager.class.getName();

	private static SearchActivityDataManager ourInstance = new SearchActivityDataManager();

	public static SearchActivityDataManager getInstance() {
		return ourInstance;
	}

	private SearchActivityDataManager() {
	}

	/**
	 * Unlike the other fields this starts as an empty list, so getListingsArray returns a non-null
	 * list until setListingsArray is given null.
	 */
	private ArrayList<HashMap<String, Object>> listingsArray = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> searchArgs;
	/**
	 * Stored in a static-held instance, so the bitmap stays referenced until it is replaced or set
	 * to null.
	 */
	private Bitmap backgroundImage;

	//Map
	private VPCriteriaMenu mapCriteriaMenu;
	/**
	 * These map fields are separate from the ones in MapConfigFragmentDataManager and
	 * VPChartFragmentDataManager; setting one does not change the others.
	 */
	private MapOptions mapOptions;


	public ArrayList<HashMap<String, Object>> getListingsArray() {
		return listingsArray;
	}

	public void setListingsArray(ArrayList<HashMap<String, Object>> listingsArray) {
		this.listingsArray = listingsArray;
	}

	public HashMap<String, Object> getSearchArgs() {
		return searchArgs;
	}

	public void setSearchArgs(HashMap<String, Object> searchArgs) {
		this.searchArgs = searchArgs;
	}

	public Bitmap getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(Bitmap backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public VPCriteriaMenu getMapCriteriaMenu() {
		return mapCriteriaMenu;
	}

	public void setMapCriteriaMenu(VPCriteriaMenu mapCriteriaMenu) {
		this.mapCriteriaMenu = mapCriteriaMenu;
	}

	public MapOptions getMapOptions() {
		return mapOptions;
	}

	public void setMapOptions(MapOptions mapOptions) {
		this.mapOptions = mapOptions;
	}
}
