/*
 * Keeps one map entry in sync with the combined text of one or more TextViews. After any edit, it
 * joins the current text of every view with a delimiter (newline by default) and stores the result
 * under the key. setMap redirects later writes to another map.
 */
package org.vp.android.apps.search.common.views.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.HashMap;

public class VPTextWatcher implements TextWatcher {
    private static final String _TAG = VPTextWatcher.class.getName();
    private HashMap<String, Object> map;
    private String key;
    private TextView[] views;
    String delim;

    public VPTextWatcher(HashMap<String, Object> map, String key, TextView... views) {
        this(map, key, "\n", views);
    }

    public VPTextWatcher(HashMap<String, Object> map, String key, String delim, TextView... views) {
        this.map = map;
        this.key = key;
        this.delim = delim;
        this.views = views;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not used
    }

    @Override
    public void afterTextChanged(Editable s) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < views.length; i++) {
            TextView v = views[i];

            // A delimiter is added only once the result is non-empty. So views "", "B" give "B",
            // while "A", "", "C" give "A\n\nC".
            if (value.length() > 0) {
                value.append(delim);
            }

            value.append(v.getText().toString());
        }

        // Overwrites any earlier value. With no views, an empty string is stored.
        map.put(key, value.toString());
    }

    /**
     * Only edits made after this call write to the new map; the old map keeps its last value.
     */
    public void setMap(HashMap<String, Object> m) {
        this.map = m;
    }
}
