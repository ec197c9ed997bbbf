// Stand-in for com.rentavan.charts.NumberAxis (commercial chart SDK, not served): a number axis holding its
// default range.
package com.rentavan.charts;

public class NumberAxis extends Axis {
    private NumberRange defaultRange;

    public void setDefaultRange(NumberRange range) {
        defaultRange = range;
    }
}
