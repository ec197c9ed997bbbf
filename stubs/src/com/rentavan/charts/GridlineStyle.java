// Stand-in for com.rentavan.charts.GridlineStyle (commercial chart SDK, not served): gridline looks, held
// only.
package com.rentavan.charts;

public class GridlineStyle {
    private boolean gridlinesShown;
    private int lineColor;
    private float lineWidth;

    public void setGridlinesShown(boolean shown) {
        gridlinesShown = shown;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }
}
