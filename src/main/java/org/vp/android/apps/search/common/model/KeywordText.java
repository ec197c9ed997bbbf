/*
 * Holds one keyword entry (an id, its text, the field it belongs to, a last-update time and a use
 * count) and converts it to and from a JSONObject. serialize writes five keys and deserialize
 * reads the same five keys back, so a round trip restores each field. Each key is written or read
 * inside its own try block. A key that fails is therefore logged and skipped while the remaining
 * keys are still handled.
 */
package org.vp.android.apps.search.common.model;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;

/**
 * Keyword text entry with its field, last update time and usage frequency.
 */
public class KeywordText implements Serializable, SerializableInstanceStateItem {
    private static final String _TAG = KeywordText.class.getName();

    private long _id;
    private String text;
    private String field;
    private Date lastUpdated;
    private int frequency;

    /**
     * Default all field required constructor
     */
    public KeywordText(long _id, String text, String field, long lastUpdated, int frequency) {
        this._id = _id;
        this.text = text;
        this.field = field;
        // lastUpdated arrives as milliseconds since the epoch and is wrapped in a Date; serialize
        // turns it back into milliseconds with getTime.
        this.lastUpdated = new Date(lastUpdated);
        this.frequency = frequency;
    }
    public KeywordText(String text, String field, long lastUpdated, int frequency) {
        // Without an id argument the id is set to -1, which getId then returns and serialize
        // writes out.
        this._id = -1;
        this.text = text;
        this.field = field;
        this.lastUpdated = new Date(lastUpdated);
        this.frequency = frequency;
    }
    /**
     * Default no field required constructor
     */
    public KeywordText() {
    }

    public String getText() {
        return text;
    }

    public String getField() {
        return field;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public int getFrequency() {
        return frequency;
    }

    public long getId() {
        return _id;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    @NonNull
    public JSONObject serialize() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Each put has its own try block, so a failure on one key does not stop the keys after
            // it from being written.
            jsonObject.put("_id", this._id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonObject.put("text", this.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            jsonObject.put("field", this.field);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The date is stored as epoch milliseconds, a plain number that deserialize turns back
            // into a Date with new Date(long).
            jsonObject.put("lastUpdated", this.lastUpdated.getTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.put("frequency", this.frequency);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        // A missing or mistyped key leaves that field's current value in place, because each read
        // catches its own JSONException and continues with the next key.
        try {
            this._id = jsonObject.getInt("_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.text = jsonObject.getString("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            this.field = jsonObject.getString("field");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // Rebuilds the Date from the epoch milliseconds that serialize wrote under the same
            // key.
            this.lastUpdated = new Date(jsonObject.getLong("lastUpdated"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.frequency = jsonObject.getInt("frequency");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
