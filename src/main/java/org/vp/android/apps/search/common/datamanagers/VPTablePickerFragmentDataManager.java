package org.vp.android.apps.search.common.datamanagers;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide singleton handing the values over to the table picker fragment. clear resets it to null.
 */
public class VPTablePickerFragmentDataManager {
	private static VPTablePickerFragmentDataManager ourInstance = new VPTablePickerFragmentDataManager();

	public static VPTablePickerFragmentDataManager getInstance() {
		return ourInstance;
	}

	private VPTablePickerFragmentDataManager() {
	}

	private ArrayList<HashMap<String, Object>> values;

	public ArrayList<HashMap<String, Object>> getValues() {
		return values;
	}

	public void setValues(ArrayList<HashMap<String, Object>> values) {
		this.values = values;
	}

	public void clear() {
		this.values = null;
	}
}
