// Stand-in for com.rentavan.charts.ChartStyle (commercial chart SDK, not served): chart and plot-area
// colours, held only.
package com.rentavan.charts;

public class ChartStyle {
    private int backgroundColor;
    private int plotAreaBackgroundColor;

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setPlotAreaBackgroundColor(int color) {
        plotAreaBackgroundColor = color;
    }
}
