package org.vp.android.apps.search.common.views;

import com.google.android.gms.maps.model.LatLng;

/**
 * A count bubble on the search map: where it sits and how many listings it stands for. The
 * marker bitmap is drawn from the count by SearchActivity.
 */
public class MapCountBubble {
    private final LatLng coord;
    private int count;

    public MapCountBubble(LatLng coord) {
        this.coord = coord;
    }

    public LatLng getCoord() {
        return coord;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
