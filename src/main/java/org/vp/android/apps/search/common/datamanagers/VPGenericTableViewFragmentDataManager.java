package org.vp.android.apps.search.common.datamanagers;

import java.util.HashMap;

/**
 * Process-wide singleton handing the parameters over to the generic table view fragment. clear resets it to null.
 */
public class VPGenericTableViewFragmentDataManager {
	private static VPGenericTableViewFragmentDataManager ourInstance = new VPGenericTableViewFragmentDataManager();

	public static VPGenericTableViewFragmentDataManager getInstance() {
		return ourInstance;
	}

	private VPGenericTableViewFragmentDataManager() {
	}

	private HashMap<String, Object> parameters;

	public HashMap<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(HashMap<String, Object> parameters) {
		this.parameters = parameters;
	}

	public void clear() {
		this.parameters = null;
	}
}
