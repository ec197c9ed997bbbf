// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker. Nothing is sent anywhere: the hits
// are kept in order (getHits) with the tracking id under "&tid".
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        hits.add(hit);
    }

    /**
     * Not a method of the real Tracker: the live synchronized list itself comes back, so iterating
     * it needs a lock on it.
     */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
