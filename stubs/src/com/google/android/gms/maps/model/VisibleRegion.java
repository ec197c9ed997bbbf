// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion (the box the map view shows).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /**
     * Only the bounds; the real class also holds the four corner points nearLeft, nearRight,
     * farLeft and farRight.
     */
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
