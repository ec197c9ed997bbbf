// Stand-in for com.rentavan.charts.Axis (commercial chart SDK, not served): what every axis holds (style,
// label format, gestures, tick clipping).
package com.rentavan.charts;

import java.text.Format;

public abstract class Axis {
    private AxisStyle style = new AxisStyle();
    private Format labelFormat;
    private boolean gesturePanning = true;
    private boolean gestureZooming = true;
    private TickMark.ClippingMode tickMarkClippingModeHigh;

    public AxisStyle getStyle() {
        return style;
    }

    public void setStyle(AxisStyle style) {
        this.style = style;
    }

    public void setLabelFormat(Format format) {
        labelFormat = format;
    }

    public void enableGesturePanning(boolean enable) {
        gesturePanning = enable;
    }

    public void enableGestureZooming(boolean enable) {
        gestureZooming = enable;
    }

    public void setTickMarkClippingModeHigh(TickMark.ClippingMode mode) {
        tickMarkClippingModeHigh = mode;
    }
}
