/*
 * Passes one criteria menu item between screens through one instance created at class load.
 * Readers get null until it is set.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import org.vp.android.apps.search.common.helpers.VPCriteriaMenuItem;

public class VPLSKeywordFieldFragmentDataManager {
	private static VPLSKeywordFieldFragmentDataManager ourInstance = new VPLSKeywordFieldFragmentDataManager();

	public static VPLSKeywordFieldFragmentDataManager getInstance() {
		return ourInstance;
	}

	private VPLSKeywordFieldFragmentDataManager() {
	}

	private VPCriteriaMenuItem criteriaMenuItem;

	public VPCriteriaMenuItem getCriteriaMenuItem() {
		return criteriaMenuItem;
	}

	public void setCriteriaMenuItem(VPCriteriaMenuItem criteriaMenuItem) {
		this.criteriaMenuItem = criteriaMenuItem;
	}

	/**
	 * Nulls the stored item so a later reader does not pick up an earlier one.
	 */
	public void clear() {
		this.criteriaMenuItem = null;
	}
}
