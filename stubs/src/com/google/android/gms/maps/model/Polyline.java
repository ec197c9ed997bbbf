// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline; draw is the stand-in map view's helper.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Polyline {
    /**
     * The options object itself, so later changes to it show in draw; a real Polyline ignores
     * changes made to its options after it is added.
     */
    private final PolylineOptions o;
    private final List<? super Polyline> owner;
    private final Runnable redraw;

    /** The line sits in owner until remove(); redraw is run after a change. */
    public Polyline(PolylineOptions o, List<? super Polyline> owner, Runnable redraw) {
        this.o = o;
        this.owner = owner;
        this.redraw = redraw;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }

    public void draw(Canvas c, Projection p, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(o.width);
        paint.setColor(o.color);
        c.drawPath(Polygon.path(o.points, p, false), paint);
    }
}
