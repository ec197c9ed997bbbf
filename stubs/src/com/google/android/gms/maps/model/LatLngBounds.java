// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds. A box may cross the
// 180th meridian (southwest longitude east of the northeast one).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng p) {
        double w = southwest.longitude, e = northeast.longitude, lon = p.longitude;
        boolean inLon = w <= e ? (lon >= w && lon <= e) : (lon >= w || lon <= e);
        return inLon && p.latitude >= southwest.latitude && p.latitude <= northeast.latitude;
    }

    public LatLng getCenter() {
        double w = southwest.longitude, e = northeast.longitude;
        if (e < w) e += 360.0;
        return new LatLng((southwest.latitude + northeast.latitude) / 2.0, (w + e) / 2.0);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngBounds && southwest.equals(((LatLngBounds) o).southwest)
                && northeast.equals(((LatLngBounds) o).northeast);
    }

    @Override
    public int hashCode() {
        return southwest.hashCode() * 31 + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
