/*
 * Shares one list of object maps between screens through one instance created at class load. The
 * list is stored by reference without copying.
 */
package org.vp.android.apps.search.listingsearch.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

public class VPPresentedMapActivityDataManager {
	private static VPPresentedMapActivityDataManager ourInstance = new VPPresentedMapActivityDataManager();

	public static VPPresentedMapActivityDataManager getInstance() {
		return ourInstance;
	}

	private VPPresentedMapActivityDataManager() {
	}

	private ArrayList<HashMap<String, Object>> objects;

	public ArrayList<HashMap<String, Object>> getObjects() {
		return objects;
	}

	public void setObjects(ArrayList<HashMap<String, Object>> objects) {
		this.objects = objects;
	}

	/**
	 * Nulls the list, so getObjects returns null until it is set again.
	 */
	public void clear() {
		this.objects = null;
	}
}
