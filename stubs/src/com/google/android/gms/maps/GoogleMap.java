// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. Keeps the camera, map type,
// padding, markers, polygons and polylines; SupportMapFragment's view draws them. After each camera move the
// camera-idle listener is called from the main looper; a tap on a marker goes to the marker-click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final DisplayMetrics metrics;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final int[] padding = new int[4];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener markerClickListener;
    private boolean idlePending;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) view.postInvalidate();
        }
    };

    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            idlePending = false;
            if (idleListener != null) idleListener.onCameraIdle();
        }
    };

    GoogleMap(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    // Before the view has a size, the screen's size stands in.
    private int width() {
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        redraw.run();
    }

    public void setMyLocationEnabled(boolean enabled) {
        // The flag is only stored and nothing is drawn for it, whereas the library shows the
        // my-location layer and throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(metrics.density);
        redraw.run();
        if (!idlePending) {
            idlePending = true;
            handler.post(idle);
        }
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once, whereas the library animates it over time.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), metrics.density, padding);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, redraw);
        markers.add(m);
        redraw.run();
        return m;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options, polygons, redraw);
        polygons.add(p);
        redraw.run();
        return p;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, polylines, redraw);
        polylines.add(p);
        redraw.run();
        return p;
    }

    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        redraw.run();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        redraw.run();
    }

    void draw(Canvas c) {
        // Only a flat colour fills the map, with no map tiles beneath it, unlike the library.
        c.drawColor(mapType == MAP_TYPE_NORMAL ? 0xFFE8E4DA
                : mapType == MAP_TYPE_SATELLITE ? 0xFF35452E : mapType == MAP_TYPE_HYBRID ? 0xFF3F4F37 : 0xFFF2F2F2);
        Projection p = getProjection();
        for (Polygon g : polygons) g.draw(c, p, paint);
        for (Polyline l : polylines) l.draw(c, p, paint);
        for (Marker m : markers) m.draw(c, p, metrics.density, paint);
    }

    /** A tap at view pixel (x, y): the topmost marker under it goes to the marker-click listener. */
    void tap(float x, float y) {
        Projection p = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (markers.get(i).hit(p, metrics.density, x, y)) {
                // The listener's return value is ignored; in the library a false return lets the
                // default action run, which centres the camera on the marker and opens its info
                // window.
                if (markerClickListener != null) markerClickListener.onMarkerClick(markers.get(i));
                return;
            }
        }
    }
}
