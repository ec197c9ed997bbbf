// Stand-in for com.rentavan.charts.ShinobiChart (commercial chart SDK, not served): holds the axes, series
// and styles it is given. Every licence key is refused (no key exists here), so the chart is never drawn; its
// ChartView shows the notice.
package com.rentavan.charts;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShinobiChart {
    private final ChartView view;
    private final Crosshair crosshair = new Crosshair();
    private final ChartStyle style = new ChartStyle();
    private final List<Series<?>> series = new ArrayList<Series<?>>();
    private Axis xAxis;
    private Axis yAxis;

    ShinobiChart(ChartView view) {
        this.view = view;
    }

    /** The licence check: no key is valid in this build, so every key is refused. */
    public void setLicenseKey(String key) {
        Log.w("ShinobiChart", ChartView.UNLICENSED_NOTICE + " (licence key refused)");
    }

    public Crosshair getCrosshair() {
        return crosshair;
    }

    public ChartStyle getStyle() {
        return style;
    }

    public void setXAxis(Axis axis) {
        xAxis = axis;
    }

    public void setYAxis(Axis axis) {
        yAxis = axis;
    }

    public void addSeries(Series<?> series) {
        this.series.add(series);
    }

    public List<Series<?>> getSeries() {
        return series;
    }

    public void removeSeries(Series<?> series) {
        this.series.remove(series);
    }

    public void redrawChart() {
        view.invalidate();
    }
}
