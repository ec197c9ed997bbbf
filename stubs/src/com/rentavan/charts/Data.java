// Stand-in for com.rentavan.charts.Data (commercial chart SDK, not served): one data item with an x value.
package com.rentavan.charts;

public interface Data<Tx, Ty> {
    Tx getX();
}
