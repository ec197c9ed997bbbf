// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a new target and zoom, or a box to fit.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    /**
     * Zoom is always clamped to this fixed 2 to 21 range in this stub, unlike Google Maps, where
     * the limits vary with map type and location.
     */
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height, padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    /** The camera after this update, for a map whose screen density is given. */
    CameraPosition apply(float density) {
        if (bounds == null) return new CameraPosition(target, clamp(zoom));
        double x0 = Projection.x(bounds.southwest.longitude);
        double dx = Projection.x(bounds.northeast.longitude) - x0;
        if (dx < 0) dx += 1;
        double yn = Projection.y(bounds.northeast.latitude), ys = Projection.y(bounds.southwest.latitude);
        double tile = 256.0 * density;
        double zx = Math.log(Math.max(1, width - 2 * padding) / (dx * tile)) / Math.log(2);
        double zy = Math.log(Math.max(1, height - 2 * padding) / ((ys - yn) * tile)) / Math.log(2);
        LatLng center = new LatLng(Projection.lat((yn + ys) / 2), (x0 + dx / 2) * 360.0 - 180.0);
        return new CameraPosition(center, clamp((float) Math.min(zx, zy)));
    }

    private static float clamp(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }
}
