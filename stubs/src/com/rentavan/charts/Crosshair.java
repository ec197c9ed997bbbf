// Stand-in for com.rentavan.charts.Crosshair (commercial chart SDK, not served): the chart's crosshair
// settings, held only.
package com.rentavan.charts;

public class Crosshair {
    private final CrosshairStyle style = new CrosshairStyle();
    private boolean lineSeriesInterpolationEnabled = true;

    public CrosshairStyle getStyle() {
        return style;
    }

    public void setLineSeriesInterpolationEnabled(boolean enabled) {
        lineSeriesInterpolationEnabled = enabled;
    }
}
