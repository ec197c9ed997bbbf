/*
 * Keeps one process-wide set of search settings and client details in memory and mirrors most of
 * them into InstanceStateHelper under the instance key "DataManager", so they can be read back
 * after the fields are lost. Setters assign the field and then save the item, or for some of them
 * delete it. Getters return the field when it holds text and otherwise ask InstanceStateHelper for
 * the stored string. Each storage call goes through ContextManager.getContext(), so every saving
 * setter and every fallback read depends on that context.
 */
package org.vp.android.apps.search.common.helpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.vp.android.apps.search.listingsearch.helpers.ContextManager;

public class DataManager {
	private static final String _TAG = DataManager.class.getName();
	private static final String INSTANCE_STATE_KEY = "DataManager";
	/**
	 * Created eagerly when the class loads; getInstance hands out this one object, and the private
	 * constructor prevents others from being made.
	 */
	private static DataManager ourInstance = new DataManager();
	private String incomingSearch;
	private String ascDesc;
	private String site;
	private String clientAgent;
	private String clientAgentImage;
	private String client_id;
	private String cd_SearchNotificationID;
	/**
	 * Because sort starts with this value, getSort reads the stored copy only after sort has been
	 * set to null or empty text.
	 */
	private String sort = "L_LISTING_PRICE";
	private ArrayList<HashMap<String, Object>> recentlyViewed;
	private boolean isNotificationPromptVisible;

	public static DataManager getInstance() {
		return ourInstance;
	}

	private DataManager() {
	}

	public String getAscDesc() {
		// Null and empty text both count as unset and send the read to the stored copy.
		return (this.ascDesc == null) || (this.ascDesc.length() == 0) ? InstanceStateHelper.restoreString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "ascDesc") : this.ascDesc;
	}

	public void setAscDesc(final String ascDesc) {
		this.ascDesc = ascDesc;
		// A null value is kept only in memory and the stored copy stays, so getAscDesc goes on
		// returning the saved value.
		if (this.ascDesc != null) {
			InstanceStateHelper.saveString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "ascDesc", this.ascDesc, new Date(Long.MAX_VALUE));
		}
	}

	public String getSort() {
		return (this.sort == null) || (this.sort.length() == 0) ? InstanceStateHelper.restoreString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "sort") : this.sort;
	}

	public void setSort(final String sort) {
		this.sort = sort;
		if (this.sort != null) {
			InstanceStateHelper.saveString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "sort", this.sort, new Date(Long.MAX_VALUE));
		}
	}

	public String getSite() {
		// Uses the same fallback as getAscDesc, under the item key site.
		return (this.site == null) || (this.site.length() == 0) ? InstanceStateHelper.restoreString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "site") : this.site;
	}

	/**
	 * Collects the L_CD_MLS value of each map in list order; a null list gives an empty result and
	 * a warning instead of null.
	 */
	public ArrayList<String> getRecentlyViewedSet() {
		VPLog.d(_TAG, "--- Start getRecentlyViewSet ---");
		final ArrayList<String> tmpArr = new ArrayList<String>();
		if (this.recentlyViewed != null) {
			for (int i = 0; i < this.recentlyViewed.size(); i++) {
				tmpArr.add(HashMapHelper.getString(this.recentlyViewed.get(i), "L_CD_MLS"));
			}
		} else {
			VPLog.w(_TAG, "recentlyViewed is null");
		}
		return tmpArr;
	}

	/**
	 * Held only in memory, unlike the stored settings, so it reads false again in a new process.
	 */
	public boolean isNotificationPromptVisible() {
		return this.isNotificationPromptVisible;
	}

	public void setNotificationPromptVisible(final boolean isVisible) {
		this.isNotificationPromptVisible = isVisible;
	}

	/**
	 * Returns only the in-memory field; the copy saved by setIncomingSearch is not read back here.
	 */
	public String getIncomingSearch() {
		return this.incomingSearch;
	}

	public void setIncomingSearch(final String incomingSearch) {
		this.incomingSearch = incomingSearch;
		if (this.incomingSearch != null) {
			InstanceStateHelper.saveString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "incomingSearch", this.incomingSearch, new Date(Long.MAX_VALUE));
		}
	}

	/**
	 * Deletes the stored copy on null (as do the agent setters), so a null here really clears the
	 * client id.
	 */
	public void setClientId(final String client_id) {
		this.client_id = client_id;
		if (this.client_id != null) {
			InstanceStateHelper.saveString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "client_id", this.client_id, new Date(Long.MAX_VALUE));
		} else {
			InstanceStateHelper.deleteWithInstanceStateKeyAndItemKey(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "client_id");
		}
	}

	public void setClientAgent(final String clientAgent) {
		this.clientAgent = clientAgent;
		if (this.clientAgent != null) {
			InstanceStateHelper.saveString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "clientAgent", this.clientAgent, new Date(Long.MAX_VALUE));
		} else {
			InstanceStateHelper.deleteWithInstanceStateKeyAndItemKey(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "clientAgent");
		}
	}

	public String getClientAgent() {
		return (this.clientAgent == null) || (this.clientAgent.length() == 0) ? InstanceStateHelper.restoreString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "clientAgent") : this.clientAgent;
	}

	public String getClientAgentImage() {
		return (this.clientAgentImage == null) || (this.clientAgentImage.length() == 0) ? InstanceStateHelper.restoreString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "clientAgentImage") : this.clientAgentImage;
	}

	public String getClientId() {
		return (this.client_id == null) || (this.client_id.length() == 0) ? InstanceStateHelper.restoreString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "client_id") : this.client_id;
	}

	public void setSearchNotificationID(final String cd_SearchNotificationID) {
		this.cd_SearchNotificationID = cd_SearchNotificationID;
		if (this.cd_SearchNotificationID != null) {
			// Saved through saveUniqueString rather than saveString, as clientAgentImage also is;
			// a null id is kept only in memory and leaves the stored copy in place.
			InstanceStateHelper.saveUniqueString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "cd_SearchNotificationID", this.cd_SearchNotificationID, new Date(Long.MAX_VALUE));
		}
	}

	public void setClientAgentImage(final String clientAgentImage) {
		VPLog.d(_TAG, "--- Start setClientAgentImage ---");
		this.clientAgentImage = clientAgentImage;
		if (this.clientAgentImage != null) {
			InstanceStateHelper.saveUniqueString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "clientAgentImage", this.clientAgentImage, new Date(Long.MAX_VALUE));
		} else {
			InstanceStateHelper.deleteWithInstanceStateKeyAndItemKey(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "clientAgentImage");
		}
	}

	/**
	 * Keeps the caller's list itself and does not persist it, so later changes to that list show
	 * up in getRecentlyViewedSet.
	 */
	public void setRecentlyViewed(final ArrayList recentlyViewed) {
		this.recentlyViewed = recentlyViewed;
	}

	public String getSearchNotificationId() {
		return (this.cd_SearchNotificationID == null) || (this.cd_SearchNotificationID.length() == 0) ? InstanceStateHelper.restoreString(ContextManager.getContext(), DataManager.INSTANCE_STATE_KEY, "cd_SearchNotificationID") : this.cd_SearchNotificationID;
	}
}
