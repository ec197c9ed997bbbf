// Stand-in for com.rentavan.charts.ColumnSeries (commercial chart SDK, not served): a bar series.
package com.rentavan.charts;

public class ColumnSeries extends Series<ColumnSeriesStyle> {
}
