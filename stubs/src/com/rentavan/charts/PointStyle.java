// Stand-in for com.rentavan.charts.PointStyle (commercial chart SDK, not served): data point marker looks,
// held only.
package com.rentavan.charts;

public class PointStyle {
    private float radius;
    private int innerColor;
    private boolean pointsShown;
    private int color;

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInnerColor(int color) {
        innerColor = color;
    }

    public void setPointsShown(boolean shown) {
        pointsShown = shown;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
