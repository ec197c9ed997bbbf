package org.vp.android.apps.search.common.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe readers for the maps parsed from JSON (a null map or a missing key gives "", 0, false
 * or an empty list/map, never null), and converters between those maps and org.json trees.
 */
public class HashMapHelper {

    private static Object get(Map<?, ?> map, String key) {
        return (map != null) ? map.get(key) : null;
    }

    public static String getString(Map<?, ?> map, String key) {
        return StringHelper.strSafe(get(map, key));
    }

    public static int getInt(Map<?, ?> map, String key) {
        return StringHelper.intValue(get(map, key));
    }

    public static long getLong(Map<?, ?> map, String key) {
        return StringHelper.longValue(get(map, key));
    }

    public static double getDouble(Map<?, ?> map, String key) {
        return StringHelper.doubleValue(get(map, key));
    }

    public static float getFloat(Map<?, ?> map, String key) {
        return StringHelper.floatValue(get(map, key));
    }

    /**
     * True for Boolean.TRUE, a non-zero number and the strings "YES", "Y", "TRUE", "1".
     */
    public static boolean getBoolean(Map<?, ?> map, String key) {
        Object o = get(map, key);
        if (o instanceof Boolean) {
            return (Boolean) o;
        } else if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = StringHelper.strSafe(o).trim().toUpperCase();
        return s.equals("YES") || s.equals("Y") || s.equals("TRUE") || s.equals("1");
    }

    /**
     * The stored list itself (not a copy), or a new empty list.
     */
    public static ArrayList getArrayList(Map<?, ?> map, String key) {
        Object o = get(map, key);
        return (o instanceof ArrayList) ? (ArrayList) o : new ArrayList();
    }

    /**
     * The stored map itself (not a copy), or a new empty map.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getHashMap(Map<?, ?> map, String key) {
        Object o = get(map, key);
        return (o instanceof HashMap) ? (HashMap<String, Object>) o : new HashMap<String, Object>();
    }

    /**
     * The map at index in the list itself, or a new empty map when there is none.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> getHashMap(List<?> list, int index) {
        Object o = (list != null && index >= 0 && index < list.size()) ? list.get(index) : null;
        return (o instanceof HashMap) ? (HashMap<String, Object>) o : new HashMap<String, Object>();
    }

    public static HashMap<String, Object> jsonObjectToHashMap(JSONObject json) {
        return JsonHelper.jsonObjectToHashMap(json);
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        return JsonHelper.toList(array);
    }

    /**
     * The JSON objects of the array as maps; other elements are skipped.
     */
    public static ArrayList<HashMap<String, Object>> jsonArrayToArrayList(JSONArray array) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    list.add(JsonHelper.jsonObjectToHashMap(o));
                }
            }
        }
        return list;
    }

    /**
     * Nested maps and lists become JSON objects and arrays, null becomes JSONObject.NULL.
     */
    public static JSONObject hashMapToJsonObject(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                json.put(String.valueOf(e.getKey()), toJsonValue(e.getValue()));
            }
        }
        return json;
    }

    public static JSONArray toJsonArray(List<?> list) throws JSONException {
        JSONArray json = new JSONArray();
        if (list != null) {
            for (Object o : list) {
                json.put(toJsonValue(o));
            }
        }
        return json;
    }

    private static Object toJsonValue(Object o) throws JSONException {
        if (o == null) {
            return JSONObject.NULL;
        } else if (o instanceof Map) {
            return hashMapToJsonObject((Map<?, ?>) o);
        } else if (o instanceof List) {
            return toJsonArray((List<?>) o);
        }
        return o;
    }
}
