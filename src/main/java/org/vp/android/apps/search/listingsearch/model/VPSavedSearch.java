/*
 * Holds one saved listing search as flat fields named after its stored columns and moves them
 * between three forms: a HashMap read through HashMapHelper, this object, and a JSONObject used
 * for instance-state saving. loadSavedSearchFromMap and its alias refreshSavedSearchOptions
 * overwrite the fields from a map. serialize writes the fields out key by key, and deserialize
 * reads the same keys back. Both parameter maps are filled from one map key on load but are kept
 * under separate JSON keys. Each JSON step is guarded on its own, so a JSONException on one field
 * does not stop the others.
 */
package org.vp.android.apps.search.listingsearch.model;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;

public class VPSavedSearch implements Serializable, SerializableInstanceStateItem {
	private static final String _TAG = VPSavedSearch.class.getName();


	/**
	 * Held as an int, so both the map load and the JSON read use getInt, and it reads 0 when never
	 * set.
	 */
	private int MS_CD_SEARCHID;
	private String MS_DS_SEARCHNAME;
	private String MS_DS_SQL;
	private String MS_DS_SEARCHDISPLAY;
	private String MS_DT_CREATED;
	private String MS_DT_EXPIRE;
	private HashMap<String, Object> MS_DS_PARAMETERPAIRS; //  a Hash Map of the parameters
	/**
	 * Filled from the same MS_DS_PARAMETERPAIRS map key as the field above; only this one is
	 * exposed through getParameters.
	 */
	private HashMap<String, Object> parameters; //  a Hash Map of the parameters
	private String MS_DT_LASTUPDATED;
	private String MS_FG_1;
	private String MS_FG_2;
	private String MS_FG_3;
	private String MS_FG_4;
	private String MS_DS_ARGS1; //  the first args string
	private String MS_DS_ARGS2; //  the second args string
	private String MS_DS_ARGS3; //  the third args string
	private String MS_DS_ARGS4; //  the fourth args string
	private String MS_NM_SEARCH; //  The name of the search given by the user
	private String MS_FG_RECEIVESTATS; //  Does the user wish to receive stats by email?
	private String MS_FG_STATSFREQ; //  The frequency with which the user wishes to receive the stats
	private String MS_FG_EMAIL; //  Does the user wish to receive listings newsflashes by email.
	private String MS_FG_AGENTNOTIFICATION; //  Does the user wish to enable the Matching Agent Notification solution?
	private String MS_FG_FREQ;
	private int MS_CD_CONTACT;
	private String MS_TP_SEARCH;
	private String MS_SOURCE;
	private String MS_USERID_LASTUPDATED;

	/**
	 * Leaves both ints at 0 and every reference null until loadSavedSearchFromMap or deserialize
	 * fills the fields.
	 */
	public VPSavedSearch()
	{

	}


	/**
	 * Assigns each field it reads without checking the key, so whatever HashMapHelper returns for
	 * an absent key replaces the previous value.
	 */
	public void loadSavedSearchFromMap(HashMap<String, Object> mapCurSearchOptions) {

		MS_CD_SEARCHID = HashMapHelper.getInt(mapCurSearchOptions,"MS_CD_SEARCHID");

		MS_DS_SEARCHNAME = HashMapHelper.getString(mapCurSearchOptions,"MS_DS_SEARCHNAME");
		MS_DS_SQL = HashMapHelper.getString(mapCurSearchOptions,"MS_DS_SQL");
		MS_DS_SEARCHDISPLAY = HashMapHelper.getString(mapCurSearchOptions,"MS_DS_SEARCHDISPLAY");

		MS_DT_CREATED = HashMapHelper.getString(mapCurSearchOptions,"MS_DT_CREATED");
		MS_DT_EXPIRE = HashMapHelper.getString(mapCurSearchOptions,"MS_DT_EXPIRE");

		MS_DS_PARAMETERPAIRS = HashMapHelper.getHashMap(mapCurSearchOptions,"MS_DS_PARAMETERPAIRS");
		// Read from the same key as the line above rather than from a parameters key; only the
		// JSON form keeps the two apart.
		parameters = HashMapHelper.getHashMap(mapCurSearchOptions,"MS_DS_PARAMETERPAIRS");

		MS_DT_LASTUPDATED = HashMapHelper.getString(mapCurSearchOptions,"MS_DT_LASTUPDATED");

		MS_FG_1 = HashMapHelper.getString(mapCurSearchOptions,"MS_FG_1");
		MS_FG_2 = HashMapHelper.getString(mapCurSearchOptions,"MS_FG_2");
		MS_FG_3 = HashMapHelper.getString(mapCurSearchOptions,"MS_FG_3");
		MS_FG_4 = HashMapHelper.getString(mapCurSearchOptions,"MS_FG_4");

		MS_DS_ARGS1 = HashMapHelper.getString(mapCurSearchOptions,"MS_DS_ARGS1");
		MS_DS_ARGS2 = HashMapHelper.getString(mapCurSearchOptions,"MS_DS_ARGS2");
		MS_DS_ARGS3 = HashMapHelper.getString(mapCurSearchOptions,"MS_DS_ARGS3");
		MS_DS_ARGS4 = HashMapHelper.getString(mapCurSearchOptions,"MS_DS_ARGS4");

		MS_NM_SEARCH = HashMapHelper.getString(mapCurSearchOptions,"MS_NM_SEARCH");
		MS_FG_RECEIVESTATS = HashMapHelper.getString(mapCurSearchOptions,"MS_FG_RECEIVESTATS");
		MS_FG_STATSFREQ = HashMapHelper.getString(mapCurSearchOptions,"MS_FG_STATSFREQ");
		MS_FG_EMAIL = HashMapHelper.getString(mapCurSearchOptions,"MS_FG_EMAIL");
		MS_FG_AGENTNOTIFICATION = HashMapHelper.getString(mapCurSearchOptions,"MS_FG_AGENTNOTIFICATION");
		MS_FG_FREQ = HashMapHelper.getString(mapCurSearchOptions,"MS_FG_FREQ");

		MS_CD_CONTACT = HashMapHelper.getInt(mapCurSearchOptions,"MS_CD_CONTACT");

		MS_TP_SEARCH = HashMapHelper.getString(mapCurSearchOptions,"MS_TP_SEARCH");
		MS_SOURCE = HashMapHelper.getString(mapCurSearchOptions,"MS_SOURCE");

	}

	/**
	 * Reloads every field instead of merging, so an update map that lacks some keys still
	 * overwrites those fields.
	 */
	public void refreshSavedSearchOptions(HashMap<String, Object> dataToUpdate)
	{
		loadSavedSearchFromMap(dataToUpdate);
	}

	/**
	 * Returns the held map itself, so a caller's changes show up in this object and in later
	 * serialize output.
	 */
	public HashMap<String, Object> getParameters()
	{
		return parameters;
	}

	/**
	 * Returns 0 on an instance that has been neither loaded nor deserialized.
	 */
	public int MS_CD_SEARCHID()
	{
		return MS_CD_SEARCHID;
	}


	/**
	 * Each put sits in its own try, so a JSONException on one field is printed and skipped while
	 * the rest are still written.
	 */
	@Override
	@NonNull
	public JSONObject serialize() {
		final JSONObject obj = new JSONObject();
		try {
			obj.put("MS_CD_SEARCHID", MS_CD_SEARCHID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Android's JSONObject.put removes the key when the value is null, so an unset string
			// field is absent from the result and deserialize leaves that field as it was.
			obj.put("MS_DS_SEARCHNAME", MS_DS_SEARCHNAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_DS_SQL", MS_DS_SQL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_DS_SEARCHDISPLAY", MS_DS_SEARCHDISPLAY);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_DT_CREATED", MS_DT_CREATED);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_DT_EXPIRE", MS_DT_EXPIRE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// The map is converted by HashMapHelper.hashMapToJsonObject and stored as a nested
			// JSON value under its own key.
			obj.put("MS_DS_PARAMETERPAIRS", HashMapHelper.hashMapToJsonObject(MS_DS_PARAMETERPAIRS));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Written under the field name rather than under MS_DS_PARAMETERPAIRS, and deserialize
			// reads it back from this same key.
			obj.put("parameters", HashMapHelper.hashMapToJsonObject(parameters));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_DT_LASTUPDATED", MS_DT_LASTUPDATED);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_FG_1", MS_FG_1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_FG_2", MS_FG_2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_FG_3", MS_FG_3);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_FG_4", MS_FG_4);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_DS_ARGS1",MS_DS_ARGS1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_DS_ARGS2",MS_DS_ARGS2);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_DS_ARGS3",MS_DS_ARGS3);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_DS_ARGS4",MS_DS_ARGS4);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_NM_SEARCH",MS_NM_SEARCH);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_FG_RECEIVESTATS",MS_FG_RECEIVESTATS);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_FG_STATSFREQ",MS_FG_STATSFREQ);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_FG_EMAIL",MS_FG_EMAIL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_FG_AGENTNOTIFICATION",MS_FG_AGENTNOTIFICATION);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_FG_FREQ",MS_FG_FREQ);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// Ints are always put, so both int keys appear in every serialized object, even when
			// the value is 0.
			obj.put("MS_CD_CONTACT",MS_CD_CONTACT);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_TP_SEARCH",MS_TP_SEARCH);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			obj.put("MS_SOURCE",MS_SOURCE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Restores the fields from an object built by serialize. A missing key or a value of the wrong
	 * type throws JSONException, which is printed, and that field keeps its current value. For
	 * example, if MS_DS_SQL was null when serialized, its key is absent, getString throws, and a
	 * fresh instance leaves MS_DS_SQL null.
	 */
	@Override
	public void deserialize(JSONObject obj) {
		try {
			// getInt also accepts a numeric string such as "42"; any other value leaves
			// MS_CD_SEARCHID unchanged.
			MS_CD_SEARCHID = obj.getInt("MS_CD_SEARCHID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// getString turns a non-string value, such as a number, into its text form instead of
			// failing.
			MS_DS_SEARCHNAME = obj.getString("MS_DS_SEARCHNAME");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_DS_SQL = obj.getString("MS_DS_SQL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_DS_SEARCHDISPLAY = obj.getString("MS_DS_SEARCHDISPLAY");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_DT_CREATED = obj.getString("MS_DT_CREATED");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_DT_EXPIRE = obj.getString("MS_DT_EXPIRE");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// getJSONObject throws if the key is missing or holds something other than an object,
			// which leaves the previous map in place.
			MS_DS_PARAMETERPAIRS = HashMapHelper.jsonObjectToHashMap(obj.getJSONObject("MS_DS_PARAMETERPAIRS"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Read from the parameters key that serialize writes, not from MS_DS_PARAMETERPAIRS as
			// loadSavedSearchFromMap does.
			parameters = HashMapHelper.jsonObjectToHashMap(obj.getJSONObject("parameters"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_DT_LASTUPDATED = obj.getString("MS_DT_LASTUPDATED");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_FG_1 = obj.getString("MS_FG_1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_FG_2 = obj.getString("MS_FG_2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_FG_3= obj.getString("MS_FG_3");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_FG_4 = obj.getString("MS_FG_4");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_DS_ARGS1 = obj.getString("MS_DS_ARGS1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_DS_ARGS2 = obj.getString("MS_DS_ARGS2");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_DS_ARGS3 = obj.getString("MS_DS_ARGS3");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_DS_ARGS4 = obj.getString("MS_DS_ARGS4");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_NM_SEARCH = obj.getString("MS_NM_SEARCH");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_FG_RECEIVESTATS = obj.getString("MS_FG_RECEIVESTATS");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_FG_STATSFREQ = obj.getString("MS_FG_STATSFREQ");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_FG_EMAIL = obj.getString("MS_FG_EMAIL");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_FG_AGENTNOTIFICATION = obj.getString("MS_FG_AGENTNOTIFICATION");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_FG_FREQ = obj.getString("MS_FG_FREQ");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Like MS_CD_SEARCHID, this keeps its old value if the key is missing or not numeric.
			MS_CD_CONTACT = obj.getInt("MS_CD_CONTACT");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			MS_TP_SEARCH = obj.getString("MS_TP_SEARCH");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// This is the last key serialize writes, so each key serialize puts is also read back
			// here.
			MS_SOURCE = obj.getString("MS_SOURCE");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
