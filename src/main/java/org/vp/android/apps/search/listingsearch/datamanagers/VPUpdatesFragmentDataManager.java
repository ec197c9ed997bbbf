/*
 * Shares a list of update maps between screens through one instance created at class load. The
 * list is stored by reference.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

public class VPUpdatesFragmentDataManager {
	private static VPUpdatesFragmentDataManager ourInstance = new VPUpdatesFragmentDataManager();

	public static VPUpdatesFragmentDataManager getInstance() {
		return ourInstance;
	}

	private VPUpdatesFragmentDataManager() {
	}

	private ArrayList<HashMap<String, Object>> updates;

	public ArrayList<HashMap<String, Object>> getUpdates() {
		return updates;
	}

	public void setUpdates(ArrayList<HashMap<String, Object>> updates) {
		this.updates = updates;
	}

	/**
	 * Nulls the list, so getUpdates returns null until it is set again.
	 */
	public void clear() {
		this.updates = null;
	}
}
