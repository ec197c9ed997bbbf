// Stand-in for com.rentavan.charts.TickMark (commercial chart SDK, not served): only its clipping-mode
// constant is used.
package com.rentavan.charts;

public final class TickMark {

    public enum ClippingMode { NEITHER_PERSIST }
}
