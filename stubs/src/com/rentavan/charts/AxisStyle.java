// Stand-in for com.rentavan.charts.AxisStyle (commercial chart SDK, not served): axis line, tick and gridline
// looks, held only.
package com.rentavan.charts;

public class AxisStyle {
    private TickStyle tickStyle;
    private GridlineStyle gridlineStyle;
    private int lineColor;
    private float lineWidth;

    public void setTickStyle(TickStyle style) {
        tickStyle = style;
    }

    public void setGridlineStyle(GridlineStyle style) {
        gridlineStyle = style;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
