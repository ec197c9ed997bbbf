// Stand-in for com.rentavan.charts.LineSeriesStyle (commercial chart SDK, not served): line looks and point
// style, held only.
package com.rentavan.charts;

public class LineSeriesStyle {
    private float lineWidth;
    private int lineColor;
    private PointStyle pointStyle;

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }
}
