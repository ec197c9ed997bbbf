// Stand-in for Google Play services' com.google.android.gms.maps.Projection: Web-Mercator between LatLng and
// the map view's pixels for one camera (world width 256dp * 2^zoom, the camera target at the centre of the
// area inside the map padding).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double scale, cx, cy, ox, oy;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density, int[] padding) {
        this.width = width;
        this.height = height;
        scale = 256.0 * density * Math.pow(2, camera.zoom);
        cx = x(camera.target.longitude) * scale;
        cy = y(camera.target.latitude) * scale;
        ox = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        oy = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    /** Mercator x of a longitude, 0..1 across the world. */
    static double x(double lon) {
        return (lon + 180.0) / 360.0;
    }

    /** Mercator y of a latitude, 0 (north) .. 1 (south). */
    static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double lat(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /**
     * Bearing and tilt play no part here, unlike the library's projection, which follows both.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) * scale - cx;
        if (dx > scale / 2) dx -= scale;
        else if (dx < -scale / 2) dx += scale;
        double dy = y(location.latitude) * scale - cy;
        return new Point((int) Math.round(ox + dx), (int) Math.round(oy + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = (cx + point.x - ox) / scale, wy = (cy + point.y - oy) / scale;
        return new LatLng(lat(wy), wx * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
