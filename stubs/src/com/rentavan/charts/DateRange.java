// Stand-in for com.rentavan.charts.DateRange (commercial chart SDK, not served): a range of dates.
package com.rentavan.charts;

import java.util.Date;

public class DateRange {
    private final Date minimum;
    private final Date maximum;

    public DateRange(Date minimum, Date maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }
}
