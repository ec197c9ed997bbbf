// Stand-in for com.rentavan.charts.LineSeries (commercial chart SDK, not served): a line series, with its
// crosshair switch.
package com.rentavan.charts;

public class LineSeries extends Series<LineSeriesStyle> {
    private boolean crosshairEnabled;

    public void setCrosshairEnabled(boolean enabled) {
        crosshairEnabled = enabled;
    }
}
