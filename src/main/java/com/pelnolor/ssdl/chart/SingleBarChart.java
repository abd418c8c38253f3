/*
 * Builds a single bar chart View from a JSON string, using achartengine. buildView parses the JSON
 * into the instance fields, and then getBarRenderer and getBarDataset read those fields, so both
 * helpers depend on buildView having filled them earlier in the same call. The renderer places
 * category names from XValue at positions 1 to n. The dataset places bars from Value at the same
 * positions, drawn in the theme color read from preferences. Because the data lives in fields, two
 * builds overlapping on one instance would mix their data.
 */
package com.pelnolor.ssdl.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONObject;

public class SingleBarChart extends AbstractChart {

    /**
     * These fields outlive each call, but each call sets them all or stops with the parse error.
     */
    private String xTitle = null, yTitle = null, xValue = null, value = null, yMaxValue = null,titleName=null; // X轴名称  Y轴名称 X列的数据  Y列的数据

    @Override
    public Intent execute(Context context) {
        // Only buildView is supported, so this always returns null.
        return null;
    }

    @Override
    public View buildView(Context context, String data) {
        try {
            // A missing title is left empty. Malformed JSON, or a missing XValue, Value or
            // YMaxValue, stops the chart with the parse error as the cause.
            JSONObject jsonObj = new JSONObject(data);
            titleName=jsonObj.optString("TitleName");
            xTitle = jsonObj.optString("XTitle");
            yTitle = jsonObj.optString("YTitle");
            xValue = jsonObj.getString("XValue");
            value = jsonObj.getString("Value");
            yMaxValue = jsonObj.getString("YMaxValue");


        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        // getBarRenderer reads the xValue and yMaxValue fields set above. setChartSettings then
        // applies the axis titles and a y range with a fifth of headroom, so "50" gives 60.
        XYMultipleSeriesRenderer renderer = getBarRenderer(context);

        setChartSettings(renderer, "", xTitle, yTitle, 0.5,
                10.5, 0, Double.valueOf(yMaxValue)+Double.valueOf(yMaxValue)/5, Color.WHITE, context.getResources().getColor(R.color.charttext));
        // getBarDataset reads the value and titleName fields, and BarChart.Type.DEFAULT draws the
        // single series as plain bars.
        return ChartFactory.getBarChartView(context, getBarDataset(),
                renderer, BarChart.Type.DEFAULT);
    }

    private XYMultipleSeriesRenderer getBarRenderer(Context context) {
        // Split without a limit drops trailing empty labels, so "A,B," gives two categories.
        String xvalue[] = xValue.split(",");
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        renderer.setXLabels(xvalue.length);
        renderer.setYLabels(6);
        // Limits are min x, max x, min y, max y; with 9 labels max x is 9 + 3 = 12.
        renderer.setPanLimits(new double[]{-10, Double.valueOf(xvalue.length) + Double.valueOf(xvalue.length) / 3, -10,
                Double.valueOf(yMaxValue) + Double.valueOf(yMaxValue) / 5}); // 设置拖动限制
        renderer.setZoomLimits(new double[]{-10, Double.valueOf(xvalue.length) + Double.valueOf(xvalue.length) / 3, -10,
                Double.valueOf(yMaxValue) + Double.valueOf(yMaxValue) / 5}); // 设置缩放限制
        renderer.setAxisTitleTextSize(25);
        renderer.setLabelsTextSize(25);
        renderer.setLegendTextSize(30);
        renderer.setBarSpacing(0.5);
        renderer.setMargins(new int[]{0, 80, 50, 0});//设置外边框
        SimpleSeriesRenderer barRenderer = new SimpleSeriesRenderer();
        // The color is read from preferences on each build, so a theme change shows on the next
        // chart.
        barRenderer.setColor(MyPreferencesHelper.getInstance(context).getIntValue("themeColor"));
        barRenderer.setChartValuesTextSize(20);
        barRenderer.setDisplayChartValues(true);

        renderer.addSeriesRenderer(barRenderer);
        renderer.setLabelsColor(context.getResources().getColor(R.color.charttext));
        renderer.setMarginsColor(Color.WHITE);
        renderer.setXLabelsAngle(-25);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.CENTER);

        //标签X轴
        renderer.setXLabels(0);
        for (int i = 0; i < xvalue.length; i++) {
            renderer.addXTextLabel(i + 1, xvalue[i]);//通用标签的设置

        }
        return renderer;
    }

    private XYMultipleSeriesDataset getBarDataset() {

        // Trailing empty entries are dropped here, unlike empties in the middle, which become zero
        // bars below. A non-numeric entry makes Double.valueOf throw NumberFormatException.
        String barValues[] = value.split(",");
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        final int nr = barValues.length;
        CategorySeries barSeries = new CategorySeries(titleName);
        if (nr > 0) {
            for (int i = 0; i < nr; i++) {
                // An empty entry, a category without data, is a zero bar, so each value keeps its
                // position. For example, "5,,7" gives bars 5, 0 and 7 at 1, 2 and 3.
                if (barValues[i] != null && !barValues[i].equals("")) {
                    barSeries.add(Double.valueOf(barValues[i]));
                } else {
                    barSeries.add(0);
                }
            }
        }
        // toXYSeries turns the category values into points at x 1 to n and titles them with
        // titleName.
        dataset.addSeries(barSeries.toXYSeries());
        return dataset;
    }
}
