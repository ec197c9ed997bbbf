// Stand-in for com.rentavan.charts.TickStyle (commercial chart SDK, not served): tick mark and tick label
// looks, held only.
package com.rentavan.charts;

public class TickStyle {
    private boolean majorTicksShown;
    private boolean labelsShown;
    private float lineLength;
    private int labelColor;
    private float labelTextSize;

    public void setMajorTicksShown(boolean shown) {
        majorTicksShown = shown;
    }

    public void setLabelsShown(boolean shown) {
        labelsShown = shown;
    }

    public void setLineLength(float length) {
        lineLength = length;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public void setLabelTextSize(float size) {
        labelTextSize = size;
    }
}
