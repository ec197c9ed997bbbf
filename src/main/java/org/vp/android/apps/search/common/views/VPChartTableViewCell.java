/*
 * Renders a chart cell from a values map. The constructor inflates the cell layout, and
 * configureCellForValues reads a title, a y-label format and a list of series maps, then clears
 * and rebuilds the chart. Each series map supplies parallel x (date strings) and y (integer
 * strings) lists, a type of bar or line, a line width and a color. Each typed series with points
 * gets its own data adapter, a date axis padded by a month on each side and a number axis padded
 * by five percent, and is then added and redrawn. The largest y is carried across series, while
 * the smallest is recomputed for each series.
 */
package org.vp.android.apps.search.common.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentavan.charts.AxisStyle;
import com.rentavan.charts.ChartView;
import com.rentavan.charts.ColumnSeries;
import com.rentavan.charts.ColumnSeriesStyle;
import com.rentavan.charts.Data;
import com.rentavan.charts.DataPoint;
import com.rentavan.charts.DateRange;
import com.rentavan.charts.DateTimeAxis;
import com.rentavan.charts.GridlineStyle;
import com.rentavan.charts.LineSeries;
import com.rentavan.charts.LineSeriesStyle;
import com.rentavan.charts.NumberAxis;
import com.rentavan.charts.NumberRange;
import com.rentavan.charts.PointStyle;
import com.rentavan.charts.Series;
import com.rentavan.charts.ShinobiChart;
import com.rentavan.charts.SimpleDataAdapter;
import com.rentavan.charts.TickMark;
import com.rentavan.charts.TickStyle;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.vp.android.apps.search.R;
import org.vp.android.apps.search.common.helpers.ColorHelper;
import org.vp.android.apps.search.common.helpers.HashMapHelper;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.VPLog;

public class VPChartTableViewCell extends VPTableViewCell {
    private static final String _TAG = VPChartTableViewCell.class.getName();
    /**
     * Shared by every series of this cell to parse x values in day-month-four-digit-year form; a
     * string that fails to parse drops that point.
     */
    private SimpleDateFormat sdf;

    public VPChartTableViewCell(Object delegate, ViewGroup parent) {
        super(delegate, parent);
        this.mView = LayoutInflater.from(this.ctx).inflate(R.layout.vp_chart_table_view_cell, parent, false);
        sdf = new SimpleDateFormat("dd-MM-yyyy");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void configureCellForValues(Context ctx, HashMap<String, Object> values) {
        super.configureCellForValues(ctx, values);

        // format selects money or percentage y labels further down; any other value leaves the
        // axis with its default labels.
        ArrayList<HashMap<String, Object>> seriesMap = HashMapHelper.getArrayList(values, "series");
        String format = HashMapHelper.getString(values, "format");
        String title = HashMapHelper.getString(values, "title");

        final View view = mView;
        final ChartView chartView = (ChartView) view.findViewById(R.id.shinobiChart);
        TextView chartTitle = (TextView) view.findViewById(R.id.chartTitle);
        chartTitle.setText(title);
        if (ctx.getResources().getBoolean(R.bool.is_tablet)) {
            chartTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            chartTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        }

        final ShinobiChart shinobiChart = chartView.getShinobiChart();
        shinobiChart.setLicenseKey(ctx.getString(R.string.SHINOBI_KEY));

        shinobiChart.getCrosshair().getStyle()
                .setTooltipCornerRadius(15);
        shinobiChart.getCrosshair().getStyle()
                .setTooltipBackgroundColor(Color.WHITE);

        shinobiChart.getCrosshair().setLineSeriesInterpolationEnabled(false);

        // A zero width and color 0 (fully transparent ARGB) hide the crosshair line, leaving only
        // the white rounded tooltip; interpolation is switched off for line series.
        shinobiChart.getCrosshair().getStyle().setLineWidth(0);
        shinobiChart.getCrosshair().getStyle().setLineColor(0);

        shinobiChart.getStyle().setBackgroundColor(Color.TRANSPARENT);
        shinobiChart.getStyle().setPlotAreaBackgroundColor(Color.WHITE);

        // Iterates a copy because removeSeries changes the chart's own list; clearing first means
        // a reused cell shows only the series from the current values.
        for (Series<?> oldSeries : new ArrayList<Series<?>>(shinobiChart.getSeries())) {
            shinobiChart.removeSeries(oldSeries);
        }

        Series series;
        // maxY starts at 0 and is declared outside the loop, so it never drops below 0 and carries
        // the largest y from earlier series into later ones; minY is recomputed for each series.
        int maxY = 0;
        int minY;
        for (HashMap<String, Object> seriesValues : seriesMap) {

            ArrayList<String> x = HashMapHelper.getArrayList(seriesValues, "x");
            ArrayList<String> y = HashMapHelper.getArrayList(seriesValues, "y");
            String type = HashMapHelper.getString(seriesValues, "type");
            float lineWidth = HashMapHelper.getFloat(seriesValues, "lineWidth");
            // Red is the fallback passed to parseColor for this series' color.
            int color = ColorHelper.parseColor(HashMapHelper.getString(seriesValues, "color"), Color.RED);

            // Reset on each pass so that an unknown type leaves series null and is only logged
            // below, instead of reusing the previous iteration's series.
            series = null;
            if (type.equals("bar")) {
                series = new ColumnSeries();
                ColumnSeriesStyle style = new ColumnSeriesStyle();
                style.setAreaColor(color);
                // Giving the area and its gradient the same color draws solid bars.
                style.setAreaColorGradient(color);
                series.setStyle(style);
            } else if (type.equals("line")) {
                series = new LineSeries();
                LineSeriesStyle style = new LineSeriesStyle();
                style.setLineWidth(lineWidth);
                style.setLineColor(color);


                // Line points are drawn as small red dots whatever the series color is.
                PointStyle pointStyle = new PointStyle();
                pointStyle.setRadius(0.25f);
                pointStyle.setInnerColor(Color.RED);
                pointStyle.setPointsShown(true);
                pointStyle.setColor(Color.RED);
                style.setPointStyle(pointStyle);

                ((LineSeries) series).setCrosshairEnabled(true);
                series.setStyle(style);
            }

            if (series != null) {

                SimpleDataAdapter<Date, Integer> dataAdapter = new SimpleDataAdapter<Date, Integer>();
                int yValue;
                // Walks x and y as parallel lists indexed by x, so y must have at least as many
                // entries as x; a y value counts toward maxY even when its date fails to parse and
                // the point is skipped.
                for (int i = 0; i < x.size(); i++) {
                    yValue = StringHelper.intValue(y.get(i));

                    try {
                        dataAdapter.add(new DataPoint<Date, Integer>(sdf.parse(StringHelper.strSafe(x.get(i))), yValue));
                    } catch (ParseException e) {
                        VPLog.d(_TAG, "Could not parse x point: " + StringHelper.strSafe(x.get(i)));
                    }
                    if (yValue > maxY) {
                        maxY = yValue;
                    }
                }
                // Seeding minY with maxY and scanning down gives this series' smallest y. For
                // example, y values 200, 500 and 1000 give minY 200 and maxY 1000.
                minY = maxY;
                for (int i = 0; i < x.size(); i++) {
                    yValue = StringHelper.intValue(y.get(i));
                    if (yValue < minY) {
                        minY = yValue;
                    }
                }
                series.setDataAdapter(dataAdapter);


                // An empty adapter (no x values, or none that parsed) skips the axes and the
                // series, because get(0) below needs at least one point.
                if (dataAdapter.size() > 0) {
                    Data firstPoint = dataAdapter.get(0);
                    Data lastPoint = dataAdapter.get(dataAdapter.size() - 1);

                    Date startDate = (Date) firstPoint.getX();
                    Date endDate = (Date) lastPoint.getX();

                    // pad the date range by one month on each side
                    Calendar cal = Calendar.getInstance();
                    // Calendar.add rolls the year as well, so a first point in January gives an
                    // axis start in December of the previous year.
                    cal.setTimeInMillis(startDate.getTime());
                    cal.add(Calendar.MONTH, -1);
                    Date startDatePad = cal.getTime();
                    cal.clear();
                    cal.setTimeInMillis(endDate.getTime());
                    cal.add(Calendar.MONTH, +1);
                    Date endDatePad = cal.getTime();

                    DateTimeAxis xAxis = new DateTimeAxis(new DateRange(startDatePad, endDatePad));
                    AxisStyle axisStyle = new AxisStyle();

                    TickStyle tickStyle = new TickStyle();
                    tickStyle.setMajorTicksShown(true);
                    tickStyle.setLabelsShown(true);
                    // Zero-length ticks keep the labels but draw no tick lines.
                    tickStyle.setLineLength(0);
                    tickStyle.setLabelColor(Color.BLACK);
                    tickStyle.setLabelTextSize(10);
                    axisStyle.setTickStyle(tickStyle);

                    axisStyle.setLineColor(ctx.getResources().getColor(R.color.light_gray));
                    axisStyle.setLineWidth(0.5f);
                    xAxis.setStyle(axisStyle);
                    // X labels show the four-digit year only.
                    xAxis.setLabelFormat(new SimpleDateFormat("yyyy"));

                    NumberAxis yAxis = new NumberAxis();

                    // The y range is set only when some y is positive; with minY 200 and maxY 1000
                    // it becomes 190 to 1050, a five percent margin each way, and otherwise the
                    // axis keeps its default range.
                    if (maxY > 0) {
                        yAxis.setDefaultRange(new NumberRange(minY * 0.95, maxY * 1.05));
                    }
                    AxisStyle axisStyle1 = new AxisStyle();

                    TickStyle tickStyle1 = new TickStyle();
                    tickStyle1.setLabelColor(Color.BLACK);
                    tickStyle1.setLineLength(0);
                    tickStyle1.setLabelTextSize(10);

                    axisStyle1.setTickStyle(tickStyle1);

                    axisStyle1.setLineColor(ctx.getResources().getColor(R.color.light_gray));
                    axisStyle1.setLineWidth(0.5f);
                    yAxis.setStyle(axisStyle1);

                    GridlineStyle gridlineStyle = new GridlineStyle();
                    gridlineStyle.setGridlinesShown(true);
                    gridlineStyle.setLineColor(ctx.getResources().getColor(R.color.dark_gray));
                    gridlineStyle.setLineWidth(0.5f);
                    // Gridlines are set on the y axis only.
                    yAxis.getStyle().setGridlineStyle(gridlineStyle);


                    if (format.equals("money")) {
                        // Whole-dollar labels with thousands grouping, e.g. 1234567 shows as
                        // $1,234,567.
                        DecimalFormat currencyFormatter = new DecimalFormat("$###,###");
                        currencyFormatter.setMaximumFractionDigits(0);
                        yAxis.setLabelFormat(currencyFormatter);
                    } else if (format.equals("percentage")) {
                        // The % suffix makes DecimalFormat multiply by 100, so a y of 1 shows as
                        // 100%.
                        DecimalFormat percentFormatter = new DecimalFormat("###.##%");
                        percentFormatter.setMaximumFractionDigits(2);
                        yAxis.setLabelFormat(percentFormatter);
                    }

                    // Panning and zooming are disabled on both axes, so the view stays on the
                    // padded ranges set here.
                    xAxis.enableGesturePanning(false);
                    xAxis.enableGestureZooming(false);
                    xAxis.setTickMarkClippingModeHigh(TickMark.ClippingMode.NEITHER_PERSIST);
                    yAxis.enableGesturePanning(false);
                    yAxis.enableGestureZooming(false);
                    // Axes are set for every series that has points, so with several series the
                    // axes built for the last one are the ones set last.
                    shinobiChart.setXAxis(xAxis);
                    shinobiChart.setYAxis(yAxis);

                    shinobiChart.addSeries(series);
                    shinobiChart.redrawChart();
                } else {
                    VPLog.w(_TAG, "dataAdapter has no items");
                }
            } else {
                VPLog.d(_TAG, "series is null, bar or line type was not specified");
            }
        }
    }

}
