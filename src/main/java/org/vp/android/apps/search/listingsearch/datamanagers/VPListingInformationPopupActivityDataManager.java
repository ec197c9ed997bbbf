package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.HashMap;

/**
 * Process-wide singleton handing the values over to the listing information popup activity. clear resets it to null.
 */
public class VPListingInformationPopupActivityDataManager {
	private static VPListingInformationPopupActivityDataManager ourInstance = new VPListingInformationPopupActivityDataManager();

	public static VPListingInformationPopupActivityDataManager getInstance() {
		return ourInstance;
	}

	private VPListingInformationPopupActivityDataManager() {
	}

	private HashMap<String, Object> values;

	public HashMap<String, Object> getValues() {
		return values;
	}

	public void setValues(HashMap<String, Object> values) {
		this.values = values;
	}

	public void clear() {
		this.values = null;
	}
}
