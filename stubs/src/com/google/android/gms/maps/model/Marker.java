// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker. Drawn by the stand-in map view as
// its icon bitmap (no icon: a red dot), anchored at the bottom centre; draw/hit are that view's helpers.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

public final class Marker {
    private final Runnable redraw;
    private final LatLng position;
    /**
     * Title and snippet are used only by toString: draw paints no info window, which the real map
     * opens when a marker is tapped.
     */
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean visible;

    /** redraw is run after each change. */
    public Marker(MarkerOptions o, Runnable redraw) {
        this.redraw = redraw;
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
        visible = o.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        redraw.run();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    @Override
    public String toString() {
        return "Marker{" + title + ", " + snippet + ", " + position + "}";
    }

    private RectF bounds(Projection p, float density) {
        Point s = p.toScreenLocation(position);
        float w = icon != null ? icon.bitmap.getWidth() : 16 * density;
        float h = icon != null ? icon.bitmap.getHeight() : 16 * density;
        return new RectF(s.x - w / 2f, s.y - h, s.x + w / 2f, s.y);
    }

    public void draw(Canvas c, Projection p, float density, Paint paint) {
        if (!visible) return;
        RectF r = bounds(p, density);
        if (icon != null) {
            c.drawBitmap(icon.bitmap, r.left, r.top, null);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFE53935);
            c.drawCircle(r.centerX(), r.centerY(), r.width() / 2f, paint);
        }
    }

    public boolean hit(Projection p, float density, float x, float y) {
        return visible && bounds(p, density).contains(x, y);
    }
}
