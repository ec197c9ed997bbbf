// Stand-in for com.rentavan.charts.NumberRange (commercial chart SDK, not served): a range of numbers.
package com.rentavan.charts;

public class NumberRange {
    private final double minimum;
    private final double maximum;

    public NumberRange(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }
}
