// Stand-in for com.rentavan.charts.CrosshairStyle (commercial chart SDK, not served): crosshair line and
// tooltip looks, held only.
package com.rentavan.charts;

public class CrosshairStyle {
    private float tooltipCornerRadius;
    private int tooltipBackgroundColor;
    private float lineWidth;
    private int lineColor;

    public void setTooltipCornerRadius(float radius) {
        tooltipCornerRadius = radius;
    }

    public void setTooltipBackgroundColor(int color) {
        tooltipBackgroundColor = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }
}
