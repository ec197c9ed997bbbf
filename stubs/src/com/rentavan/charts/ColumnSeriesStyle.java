// Stand-in for com.rentavan.charts.ColumnSeriesStyle (commercial chart SDK, not served): bar fill colours,
// held only.
package com.rentavan.charts;

public class ColumnSeriesStyle {
    private int areaColor;
    private int areaColorGradient;

    public void setAreaColor(int color) {
        areaColor = color;
    }

    public void setAreaColorGradient(int color) {
        areaColorGradient = color;
    }
}
