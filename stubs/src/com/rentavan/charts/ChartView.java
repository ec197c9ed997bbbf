// Stand-in for com.rentavan.charts.ChartView (commercial chart SDK, not served): the view that hosts a
// ShinobiChart. The SDK's licence check stays in force and no key passes it (see ShinobiChart.setLicenseKey),
// so this view never plots: it shows a plain notice that the chart is unlicensed.
package com.rentavan.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ChartView extends View {
    static final String UNLICENSED_NOTICE = "Chart unavailable: unlicensed";

    private final ShinobiChart shinobiChart = new ShinobiChart(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public ShinobiChart getShinobiChart() {
        return shinobiChart;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xEE));
        canvas.drawText(UNLICENSED_NOTICE, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
