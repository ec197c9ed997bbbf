/*
 * Callback whose onPostExecute receives a request's result; the shown callers cast it to a
 * HashMap.
 */
package org.vp.android.apps.search.common.callbacks;

public interface VPCallback {
    void onPostExecute(Object response);
}
