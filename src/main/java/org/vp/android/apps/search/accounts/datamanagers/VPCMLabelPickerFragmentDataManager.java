/*
 * Process-wide singleton, created eagerly, that holds a label list and a single data map for the
 * label picker. Both start as null and return to null through clear(). Getters give back the
 * stored references as they were set.
 */
package org.vp.android.apps.search.accounts.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

public class VPCMLabelPickerFragmentDataManager {

	private static VPCMLabelPickerFragmentDataManager ourInstance = new VPCMLabelPickerFragmentDataManager();

	public static VPCMLabelPickerFragmentDataManager getInstance() {
		return ourInstance;
	}

	private VPCMLabelPickerFragmentDataManager() {
	}

	private ArrayList<HashMap<String, Object>> standardList;

	public ArrayList<HashMap<String, Object>> getStandardList() {
		return standardList;
	}

	public void setStandardList(ArrayList<HashMap<String, Object>> standardList) {
		this.standardList = standardList;
	}

	private HashMap<String, Object> data;

	public HashMap<String, Object> getData() {
		return data;
	}

	public void setData(HashMap<String, Object> data) {
		this.data = data;
	}

	/**
	 * Resets both fields to null, so getters return null until the values are set again.
	 */
	public void clear() {
		standardList = null;
		data = null;
	}

}
