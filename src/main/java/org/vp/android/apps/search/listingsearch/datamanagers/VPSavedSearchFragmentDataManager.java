/*
 * Passes an existing saved search between screens through one instance created at class load. The
 * value is null until set.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import org.vp.android.apps.search.listingsearch.model.VPSavedSearch;

public class VPSavedSearchFragmentDataManager {
	private static VPSavedSearchFragmentDataManager ourInstance = new VPSavedSearchFragmentDataManager();

	public static VPSavedSearchFragmentDataManager getInstance() {
		return ourInstance;
	}

	private VPSavedSearchFragmentDataManager() {
	}

	private VPSavedSearch existingSearch;

	public VPSavedSearch getExistingSearch() {
		return existingSearch;
	}

	public void setExistingSearch(VPSavedSearch existingSearch) {
		this.existingSearch = existingSearch;
	}

	/**
	 * Nulls the stored search so a later screen does not pick up an earlier one.
	 */
	public void clear() {
		this.existingSearch = null;
	}
}
