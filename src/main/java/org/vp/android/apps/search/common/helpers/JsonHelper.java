/*
 * Converts org.json trees into plain Java collections and reads single fields with defaults
 * instead of exceptions. jsonObjectToHashMap guards the input and delegates to toMap. toMap and
 * toList recurse into each other, so nested objects become HashMaps and nested arrays become Lists
 * at any depth. getString and getInt return an empty string or 0 when the object is null, the key
 * is absent, or the value cannot be converted.
 */
package org.vp.android.apps.search.common.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    private static final String _TAG = JsonHelper.class.getName();

    public static HashMap<String, Object> jsonObjectToHashMap(JSONObject json) {
        VPLog.d(_TAG, "--- Start JSONObjectToHashMap ---");
        HashMap<String, Object> retMap = new HashMap<>();

        // JSONObject.NULL is the library's null sentinel and is distinct from Java null, so both
        // are checked; either one yields an empty map.
        if ((json != null) && (json != JSONObject.NULL)) {
            try {
                retMap = toMap(json);
            } catch (JSONException ex) {
                VPLog.w(_TAG, "Warn: could not parse json: " + ex.toString());
            }
        }
        return retMap;
    }

    // convert JSONObject to HashMap
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value == JSONObject.NULL) {
                VPLog.d(_TAG, "value is null, setting to empty String");
                value = null; // this may cause a NPE
            }
            map.put(key, value);
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            // Unlike toMap, toList keeps JSONObject.NULL array elements as the sentinel rather
            // than turning them into Java null.
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    public static String getString(JSONObject json, String key) {
        String s = "";
        if (json != null) {
            // Missing keys and conversion errors both leave the default, so callers cannot tell an
            // absent field from a stored empty string.
            if (json.has(key)) {
                try {
                    s = json.getString(key);
                } catch (JSONException e) {
                }
            }
        }
        return s;
    }

    public static int getInt(JSONObject json, String key) {
        int i = 0;
        if (json != null) {
            // Same rule as getString: a null object, absent key or value org.json cannot read as
            // an int gives 0.
            if (json.has(key)) {
                try {
                    i = json.getInt(key);
                } catch (JSONException e) {
                }
            }
        }
        return i;
    }
}
