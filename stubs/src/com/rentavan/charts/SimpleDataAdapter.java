// Stand-in for com.rentavan.charts.SimpleDataAdapter (commercial chart SDK, not served): an ordered list of
// data items for a series.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

public class SimpleDataAdapter<Tx, Ty> {
    private final List<Data<Tx, Ty>> items = new ArrayList<Data<Tx, Ty>>();

    public void add(Data<Tx, Ty> item) {
        items.add(item);
    }

    public Data<Tx, Ty> get(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }
}
