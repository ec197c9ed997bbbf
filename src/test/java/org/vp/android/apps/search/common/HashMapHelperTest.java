/*
 * Fixes the HashMapHelper reading rules that app code depends on. Absent keys, null values and
 * null maps give empty or zero defaults instead of null. Flags and numbers are parsed from the
 * string forms the app stores. Stored lists and maps come back as the same objects. A nested
 * structure holding a null inside a list also survives a round trip through JSON and comes back
 * equal.
 */
package org.vp.android.apps.search.common;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.vp.android.apps.search.common.helpers.HashMapHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The HashMapHelper rules that the callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class HashMapHelperTest {

    @Test
    public void missingValuesAndNullMapsGiveDefaultsNeverNull() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("nothing", null);
        // Running the same checks on a real map and on null shows that a null map is treated
        // exactly like a missing key.
        for (HashMap<String, Object> m : Arrays.asList(map, null)) {
            // This key is present with a null value, unlike "missing" below, yet it still reads as
            // the empty string.
            assertEquals("", HashMapHelper.getString(m, "nothing"));
            assertEquals(0, HashMapHelper.getInt(m, "missing"));
            assertEquals(0.0, HashMapHelper.getDouble(m, "missing"), 0);
            assertFalse(HashMapHelper.getBoolean(m, "missing"));
            assertTrue(HashMapHelper.getArrayList(m, "missing").isEmpty());
            assertTrue(HashMapHelper.getHashMap(m, "missing").isEmpty());
        }
        // The list-and-index overload also falls back to a default: index 3 of an empty list gives
        // an empty map, not an exception.
        assertTrue(HashMapHelper.getHashMap(new ArrayList<>(), 3).isEmpty());
    }

    @Test
    public void flagsNumbersAndTextAreReadAsTheAppWritesThem() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("yes", "YES");
        map.put("no", "NO");
        map.put("success", Boolean.TRUE);
        map.put("code", "512");
        map.put("price", "3.9");
        map.put("status", 200);
        assertTrue(HashMapHelper.getBoolean(map, "yes"));
        assertFalse(HashMapHelper.getBoolean(map, "no"));
        assertTrue(HashMapHelper.getBoolean(map, "success"));
        assertEquals(512, HashMapHelper.getInt(map, "code"));
        // The text "3.9" read as an int gives 3, so fractional text is truncated rather than
        // rejected.
        assertEquals(3, HashMapHelper.getInt(map, "price"));
        assertEquals(3.9, HashMapHelper.getDouble(map, "price"), 1e-9);
        // An Integer stored as 200 reads back as the text "200".
        assertEquals("200", HashMapHelper.getString(map, "status"));
    }

    @Test
    public void storedListsAndMapsAreHandedBackNotCopied() throws Exception {
        ArrayList<Object> cells = new ArrayList<>();
        HashMap<String, Object> table = new HashMap<>();
        HashMap<String, Object> map = new HashMap<>();
        map.put("CELLS", cells);
        map.put("TABLE", table);
        assertSame(cells, HashMapHelper.getArrayList(map, "CELLS"));
        assertSame(table, HashMapHelper.getHashMap(map, "TABLE"));

        cells.add(table);
        // The null nested in a list inside the map must come out as JSON null for the equality
        // check below to hold.
        table.put("N", null);
        JSONObject json = HashMapHelper.hashMapToJsonObject(map);
        assertTrue(json.getJSONArray("CELLS").getJSONObject(0).isNull("N"));
        assertEquals(map, HashMapHelper.jsonObjectToHashMap(json));
    }
}
