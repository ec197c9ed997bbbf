/*
 * Holds map display settings, a map type number and an ordered list of point-of-interest type
 * names. It converts them to and from a JSON object with keys mapType and poiTypes through the
 * SerializableInstanceStateItem contract. The type is also Java Serializable, and deserialize
 * tolerates missing or malformed fields by keeping defaults.
 */
package org.vp.android.apps.search.common.helpers;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;

public class MapOptions implements Serializable, SerializableInstanceStateItem {
    private static final String _TAG = MapOptions.class.getName();
    private int mapType;
    /**
     * addPoiType allows duplicates, and removePoiType removes only the first match.
     */
    private ArrayList<String> poiTypes = new ArrayList<>();

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }
    public int getMapType() {
        return mapType;
    }
    public int getPoiTypesCount() {
        return poiTypes.size();
    }
    public void addPoiType(String poiType) {
        poiTypes.add(poiType);
    }
    public void removePoiType(String poiType) {
        poiTypes.remove(poiType);
    }
    public void clearPoiTypes() {
        poiTypes.clear();
    }
    public boolean poiTypesContains(String poiType) {
        return poiTypes.contains(poiType);
    }
    /**
     * Returns the live list, so changes made by the caller change these options directly.
     */
    public ArrayList<String> getPoiTypes() {
        return poiTypes;
    }

    @Override
    @NonNull
    public JSONObject serialize() {
        JSONObject json = new JSONObject();

        try {
            json.put("mapType", mapType);
        } catch (JSONException e) {
            // A failed put is printed and that key is left out, but serialize still returns the
            // object.
            e.printStackTrace();
        }

        JSONArray jsonArray = new JSONArray();
        for (String item : poiTypes) {
            jsonArray.put(item);
        }

        try {
            json.put("poiTypes", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public void deserialize(JSONObject obj) {
        try {
            // A missing or non-integer mapType is printed and the current value kept; on a fresh
            // instance that value is 0.
            mapType = obj.getInt("mapType");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray jsonArray;
        try {
            jsonArray = obj.getJSONArray("poiTypes");
        } catch (JSONException e) {
            e.printStackTrace();
            // A missing poiTypes array is treated as empty, which still clears any existing
            // entries below.
            jsonArray = new JSONArray();
        }

        // Reusing the existing list keeps any reference already handed out by getPoiTypes in step
        // with the restored values.
        if (poiTypes != null) {
            poiTypes.clear();
        } else {
            poiTypes = new ArrayList<>();
        }
        for (int i=0; i < jsonArray.length(); i++) {
            try {
                poiTypes.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
