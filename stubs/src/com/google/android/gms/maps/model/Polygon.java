// Stand-in for Google Play services' com.google.android.gms.maps.model.Polygon; draw is the stand-in map view's helper.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Polygon {
    /**
     * The options object itself, not a copy, so changing it after this polygon is made changes
     * what draw paints; in Google Play services later changes to the options have no effect.
     */
    private final PolygonOptions o;
    private final List<? super Polygon> owner;
    private final Runnable redraw;

    /** The polygon sits in owner until remove(); redraw is run after a change. */
    public Polygon(PolygonOptions o, List<? super Polygon> owner, Runnable redraw) {
        this.o = o;
        this.owner = owner;
        this.redraw = redraw;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }

    static Path path(List<LatLng> points, Projection p, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point s = p.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(s.x, s.y);
            else path.lineTo(s.x, s.y);
        }
        if (close) path.close();
        return path;
    }

    public void draw(Canvas c, Projection p, Paint paint) {
        Path path = path(o.points, p, true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(o.fillColor);
        c.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(o.strokeWidth);
        paint.setColor(o.strokeColor);
        c.drawPath(path, paint);
    }
}
