/*
 * Persists component state as text rows keyed by an instance key plus an item key, and reads it
 * back. Each save path turns its value into a JSON string and hands it to
 * persistInstanceStateItem, which builds an InstanceStateItem and saves it. Maps and lists go
 * through HashMapHelper, SerializableInstanceStateItem objects through their own serialize, and
 * string sets become a JSON array. Each restore path asks DataHelper for rows matching both keys
 * and uses only the first row returned. When nothing is stored or parsing fails, it returns an
 * empty container, or null for a single item. Bitmaps bypass the database and go to JPEG files in
 * the external cache directory, while generateInstanceKey supplies fresh instance keys and the
 * delete methods and purgeItems remove rows.
 */
package org.vp.android.apps.search.common.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;
import org.vp.android.apps.search.common.model.InstanceStateItem;

public class InstanceStateHelper {
    private static final String TAG = InstanceStateHelper.class.getName();
    public static final String INSTANCE_STATE_KEY = "INSTANCE_STATE_KEY";

    public static void saveHashMap(Context ctx, String instanceKey, String key, HashMap<String, Object> value) {
        // Stamps the row with the current time; the overload below lets a caller supply its own
        // date, which is stored on the row as its creation time.
        saveHashMap(ctx, instanceKey, key, value, new Date());
    }

    public static void saveHashMap(Context ctx, String instanceKey, String key, HashMap<String, Object> value, Date created) {
        try {
            JSONObject json = HashMapHelper.hashMapToJsonObject(value);
            persistInstanceStateItem(ctx, instanceKey, key, json.toString(), created);
        } catch (JSONException e) {
            VPLog.w(TAG, "Error saving " + key + ": " + e.toString());
        }
    }

    public static void saveArrayList(Context ctx, String instanceKey, String key, ArrayList<HashMap<String, Object>> value) {
        VPLog.d(TAG, "--- Start saveArrayList ---" + instanceKey + " " + key);
        try {
            // Each map in the list becomes one JSON object in the array, in list order;
            // restoreArrayList is the matching read path.
            JSONArray jsonArray = HashMapHelper.toJsonArray(value);
            persistInstanceStateItem(ctx, instanceKey, key, jsonArray.toString(), new Date());
        } catch (JSONException e) {
            VPLog.w(TAG, "Error saving " + key + ": " + e.toString());
        }
    }

    /**
     * Each item contributes its serialize() object as one array element.
     * restoreSerializableInstanceStateItemArrayList rebuilds the items through the item class's
     * public no-argument constructor, so that class must have one.
     */
    public static void saveSerializableInstanceStateItemArrayList(Context ctx, String instanceKey, String key, ArrayList<? extends SerializableInstanceStateItem> value) {
        JSONArray jsonArray = new JSONArray();
        for (SerializableInstanceStateItem item : value) {
            jsonArray.put(item.serialize());
        }
        persistInstanceStateItem(ctx, instanceKey, key, jsonArray.toString(), new Date());
    }

    public static void saveSerializableInstanceStateItem(Context ctx, String instanceKey, String key, SerializableInstanceStateItem value) {
        // Stored as the single JSON object from serialize(); restoring needs the same class passed
        // in and a public no-argument constructor on it.
        persistInstanceStateItem(ctx, instanceKey, key, value.serialize().toString(), new Date());
    }

    public static void saveStringHashSet(Context ctx, String instanceKey, String key, HashSet<String> value) {
        // A null set is skipped, so no row is written. An empty set is stored as an empty JSON
        // array, and element order follows the set's iteration order.
        if (value != null) {
            JSONArray jsonArray = new JSONArray();
            for (String item : value) {
                jsonArray.put(item);
            }
            persistInstanceStateItem(ctx, instanceKey, key, jsonArray.toString(), new Date());
        }
    }

    /**
     * Saving does not remove earlier rows with the same keys; only saveUniqueString deletes first.
     * Repeated saves can therefore leave several rows, and the restore methods read whichever row
     * the query returns first.
     */
    private static void persistInstanceStateItem(Context ctx, String instanceKey, String key, String value, Date created) {
        InstanceStateItem item = new InstanceStateItem();
        item.setInstanceKey(instanceKey);
        item.setKey(key);
        item.setCreated(created);
        item.setValue(value);
        item.save(ctx);
    }

    public static ArrayList restoreArrayList(Context ctx, String instanceKey, String key) {
        VPLog.d(TAG, "--- Start restoreArrayList --- " + instanceKey + " " + key);
        ArrayList<HashMap<String, Object>> ret;
        DataHelper db = new DataHelper(ctx);

        // check for saved item
        List<InstanceStateItem> results = db.selectInstanceStateItemsBy(instanceKey, key);
        // Null and empty query results both mean nothing was saved, and both produce an empty
        // list.
        if ((results != null) && (results.size() > 0)) {
            VPLog.d(TAG, "results size is " + results.size());
            InstanceStateItem item = results.get(0);
            VPLog.d(TAG, "item value is " + item.getValue());
            JSONArray jsonArray;
            try {
                // A corrupt stored string is logged and replaced by an empty JSON array, so the
                // caller gets an empty list rather than an exception.
                jsonArray = new JSONArray(item.getValue());
            } catch (JSONException e) {
                VPLog.w(TAG, "Error loading " + key + ": " + e.toString());
                jsonArray = new JSONArray();
            }
            ret = HashMapHelper.jsonArrayToArrayList(jsonArray);
        } else {
            VPLog.d(TAG, "results is null");
            ret = new ArrayList<>();
        }
        return ret;
    }

    public static HashMap restoreHashMap(Context ctx, String instanceKey, String key) {
        HashMap<String, Object> ret;
        DataHelper db = new DataHelper(ctx);

        // check for saved item
        List<InstanceStateItem> results = db.selectInstanceStateItemsBy(instanceKey, key);
        if ((results != null) && (results.size() > 0)) {
            InstanceStateItem item = results.get(0);
            // If the stored text is not a JSON object, json stays null and is still passed to
            // jsonObjectToHashMap, so the result for bad data depends on that helper.
            JSONObject json = null;
            try {
                json = new JSONObject(item.getValue());
            } catch (JSONException e) {
                VPLog.w(TAG, "Error loading " + key + ": " + e.toString());
            }
            ret = HashMapHelper.jsonObjectToHashMap(json);
        } else {
            ret = new HashMap<>();
        }
        return ret;
    }

    public static ArrayList restoreSerializableInstanceStateItemArrayList(Context ctx, Class clazz, String instanceKey, String key) {
        DataHelper db = new DataHelper(ctx);
        ArrayList<SerializableInstanceStateItem> list = new ArrayList<>();

        // check for saved item
        List<InstanceStateItem> results = db.selectInstanceStateItemsBy(instanceKey, key);
        if ((results != null) && (results.size() > 0)) {
            InstanceStateItem item = results.get(0);
            try {
                JSONArray jsonArray = new JSONArray(item.getValue());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A stored value that is not an array, or an element that is not an object,
                    // throws to the outer catch. That ends the loop and keeps the elements already
                    // added.
                    JSONObject json = jsonArray.getJSONObject(i);
                    try {
                        // Each element becomes a fresh clazz instance filled by deserialize; clazz
                        // must implement SerializableInstanceStateItem or the cast fails.
                        Constructor c = clazz.getConstructor();
                        Object newInstance = c.newInstance();
                        SerializableInstanceStateItem iss = (SerializableInstanceStateItem) newInstance;
                        iss.deserialize(json);
                        list.add(iss);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                VPLog.w(TAG, "Error loading " + key + ": " + e.toString());
            }
        }
        return list;
    }

    /**
     * Returns null when no row exists or when construction, casting, parsing or deserialize
     * throws, so callers must check for null.
     */
    @Nullable
    public static SerializableInstanceStateItem restoreSerializableInstanceStateItem(Context ctx, Class clazz, String instanceKey, String key) {
        DataHelper db = new DataHelper(ctx);

        // check for saved item
        List<InstanceStateItem> results = db.selectInstanceStateItemsBy(instanceKey, key);
        if ((results != null) && (results.size() > 0)) {
            InstanceStateItem item = results.get(0);
            try {
                Constructor c = clazz.getConstructor();
                Object newInstance = c.newInstance();
                SerializableInstanceStateItem ret = (SerializableInstanceStateItem) newInstance;
                ret.deserialize(new JSONObject(item.getValue()));
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static HashSet<String> restoreStringHashSet(Context ctx, String instanceKey, String key) {
        DataHelper db = new DataHelper(ctx);
        HashSet<String> hs = new HashSet<>();

        // check for saved item
        List<InstanceStateItem> results = db.selectInstanceStateItemsBy(instanceKey, key);
        if ((results != null) && (results.size() > 0)) {
            InstanceStateItem item = results.get(0);
            try {
                JSONArray jsonArray = new JSONArray(item.getValue());
                for (int i = 0; i < jsonArray.length(); i++) {
                    hs.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                VPLog.w(TAG, "Error loading " + key + ": " + e.toString());
            }
        }
        return hs;
    }

    /**
     * Returns the raw stored text, or an empty string when nothing is saved. No JSON parsing
     * happens here, so it pairs with saveString and saveUniqueString.
     */
    public static String restoreString(Context ctx, String instanceKey, String key) {
        DataHelper db = new DataHelper(ctx);
        String ret = "";

        // check for saved item
        List<InstanceStateItem> results = db.selectInstanceStateItemsBy(instanceKey, key);
        if ((results != null) && (results.size() > 0)) {
            InstanceStateItem item = results.get(0);
            ret = item.getValue();
        }
        return ret;
    }

    // there should only ever be one of these so delete all existing with this key before adding
    public static void saveUniqueString(Context ctx, String instanceKey, String key, String value, Date created) {
        DataHelper db = new DataHelper(ctx);
        // Deleting before writing leaves the new row as the only one for this key pair, so
        // restoreString's first-row choice has just one candidate.
        db.deleteInstanceStateItemsWith(instanceKey, key);
        saveString(ctx, instanceKey, key, value, created);
    }

    public static void saveString(Context ctx, String instanceKey, String key, String value, Date created) {
        new DataHelper(ctx);
        // Writes one row without deleting older ones, so repeated calls with the same keys add
        // rows.
        InstanceStateItem item = new InstanceStateItem();
        item.setInstanceKey(instanceKey);
        item.setKey(key);
        item.setValue(value);
        item.setCreated(created);
        item.save(ctx);
    }

    public static void saveBitmap(Context ctx, String instanceKey, String key, Bitmap value) {
        // The file name is the instance key and item key joined with no separator plus ".jpg", so
        // restoreBitmap must get the same two strings, and a second save overwrites the file.
        File f = new File(ctx.getExternalCacheDir(), instanceKey + key + ".jpg");
        FileOutputStream out;
        try {
            out = new FileOutputStream(f);
            // Quality 100 is the highest JPEG setting, but JPEG keeps no alpha channel.
            value.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            VPLog.e(TAG, "error saving bitmap: " + e.toString());
        }
    }

    public static Bitmap restoreBitmap(Context ctx, String instanceKey, String key) {
        File f = new File(ctx.getExternalCacheDir(), instanceKey + key + ".jpg");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
    }

    public static String generateInstanceKey() {
        // A random UUID string in 8-4-4-4-12 hex groups, 36 characters, so separate instances get
        // distinct keys.
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    public static void deleteWithInstanceStateKey(Context ctx, String instanceStateKey) {
        DataHelper db = new DataHelper(ctx);
        // Removes every row of the instance, whatever its item key.
        db.deleteInstanceStateItemsWith(instanceStateKey);
    }

    public static void deleteWithInstanceStateKeyAndItemKey(Context ctx, String instanceStateKey, String itemKey) {
        DataHelper db = new DataHelper(ctx);
        // Removes only the rows for one item key within the instance.
        db.deleteInstanceStateItemsWith(instanceStateKey, itemKey);
    }

    public static void purgeItems(Context ctx) {
        DataHelper db = new DataHelper(ctx);
        // Age-based cleanup across all instances; the meaning of the 7 is set by
        // deleteInstanceStateItemsOlderThan.
        db.deleteInstanceStateItemsOlderThan(7);
    }
}
