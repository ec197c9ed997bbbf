// Stand-in for com.rentavan.charts.Series (commercial chart SDK, not served): a series holding its style S
// and its data.
package com.rentavan.charts;

public abstract class Series<S> {
    private S style;
    private SimpleDataAdapter<?, ?> dataAdapter;

    public void setStyle(S style) {
        this.style = style;
    }

    public void setDataAdapter(SimpleDataAdapter<?, ?> dataAdapter) {
        this.dataAdapter = dataAdapter;
    }
}
