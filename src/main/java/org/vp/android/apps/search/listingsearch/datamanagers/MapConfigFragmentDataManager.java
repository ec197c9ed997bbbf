/*
 * Shares a criteria menu and map options between screens through one instance created at class
 * load. Setters store references as given.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import org.vp.android.apps.search.common.helpers.MapOptions;
import org.vp.android.apps.search.common.helpers.VPCriteriaMenu;

public class MapConfigFragmentDataManager {
	private static MapConfigFragmentDataManager ourInstance = new MapConfigFragmentDataManager();

	public static MapConfigFragmentDataManager getInstance() {
		return ourInstance;
	}

	private MapConfigFragmentDataManager() {
	}

	private VPCriteriaMenu criteriaMenu;
	private MapOptions mapOptions;

	public VPCriteriaMenu getCriteriaMenu() {
		return criteriaMenu;
	}

	public void setCriteriaMenu(VPCriteriaMenu criteriaMenu) {
		this.criteriaMenu = criteriaMenu;
	}

	public MapOptions getMapOptions() {
		return mapOptions;
	}

	public void setMapOptions(MapOptions mapOptions) {
		this.mapOptions = mapOptions;
	}

	/**
	 * Nulls both fields, so getters return null afterwards and a later screen does not see
	 * leftover menu or options.
	 */
	public void clear() {
		this.criteriaMenu = null;
		this.mapOptions = null;
	}
}
