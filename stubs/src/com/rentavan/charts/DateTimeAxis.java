// Stand-in for com.rentavan.charts.DateTimeAxis (commercial chart SDK, not served): a date axis holding its
// default range.
package com.rentavan.charts;

public class DateTimeAxis extends Axis {
    private final DateRange defaultRange;

    public DateTimeAxis(DateRange defaultRange) {
        this.defaultRange = defaultRange;
    }
}
