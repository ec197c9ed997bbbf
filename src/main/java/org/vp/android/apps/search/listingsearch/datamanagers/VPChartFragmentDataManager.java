/*
 * Shares a stats map and map configuration between screens through one instance created at class
 * load. Setters store references as given.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.HashMap;

import org.vp.android.apps.search.common.helpers.MapOptions;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;

public class VPChartFragmentDataManager {
	private static VPChartFragmentDataManager ourInstance = new VPChartFragmentDataManager();

	public static VPChartFragmentDataManager getInstance() {
		return ourInstance;
	}

	private VPChartFragmentDataManager() {
	}

	private HashMap<String, Object> stats;

	//Map
	private VPCriteriaMenu mapCriteriaMenu;
	private MapOptions mapOptions;

	public HashMap<String, Object> getStats() {
		return stats;
	}

	public void setStats(HashMap<String, Object> stats) {
		this.stats = stats;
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

	/**
	 * Resets all three fields to null, so stats, menu and options from an earlier use are not read
	 * again.
	 */
	public void clear() {
		this.stats = null;
		this.mapCriteriaMenu = null;
		this.mapOptions = null;
	}
}
