/*
 * Contract for objects that write their state to a JSONObject and restore it from one.
 */
package org.vp.android.apps.search.common.interfaces;

import android.support.annotation.NonNull;

import org.json.JSONObject;

public interface SerializableInstanceStateItem  {

    @NonNull
    JSONObject serialize();

    void deserialize(JSONObject jsonObject);
}
