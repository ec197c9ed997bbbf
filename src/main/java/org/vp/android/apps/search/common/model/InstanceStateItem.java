package org.vp.android.apps.search.common.model;

import android.content.Context;

import java.util.Date;

import org.vp.android.apps.search.common.helpers.DataHelper;

/**
 * One saved piece of screen state: a value (JSON text) under an instance key and a key, with the
 * time it was created.
 */
public class InstanceStateItem {
    private long id;
    private String instanceKey;
    private String key;
    private String value;
    private Date created;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getInstanceKey() {
        return instanceKey;
    }

    public void setInstanceKey(String instanceKey) {
        this.instanceKey = instanceKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * Seconds since the epoch, the unit DataHelper.deleteInstanceStateItemsOlderThan compares.
     */
    public long getCreatedAsEpoch() {
        return (created != null) ? created.getTime() / 1000 : 0;
    }

    /**
     * Inserts this item as a new row.
     */
    public void save(Context ctx) {
        DataHelper db = new DataHelper(ctx);
        db.saveInstanceStateItem(this);
        db.close();
    }
}
