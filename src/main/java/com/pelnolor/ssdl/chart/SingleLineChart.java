/*
 * Builds a single line chart View from a JSON string, using achartengine and the helpers inherited
 * from AbstractChart. buildView reads category labels from XValue and line values from Value_line,
 * places the points at positions 1 to n, and labels those positions with the category names. The
 * axes are sized from YMaxValue, with a fifth of headroom on top. The line is drawn in the theme
 * color read from preferences. The chart is made as a combined chart whose only type is
 * LineChart.TYPE.
 */
package com.pelnolor.ssdl.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.pelnolor.ssdl.R;
import com.pelnolor.ssdl.util.MyPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONObject;

/**
 * Line chart demo.
 */
public class SingleLineChart extends AbstractChart {

    /**
     * Only buildView is supported, so this always returns null.
     */
    @Override
    public Intent execute(Context context) {
        return null;
    }

    @Override
    public View buildView(Context context, String data) {

        String xTitle = null, yTitle = null, xValue = null, yMaxValue = null, lineTip = null; // X轴名称  Y轴名称 X列的数据  Y列的数据
        String value_line = null;//线的数据
        try {
            // A missing title or tip is left empty. Malformed JSON, or a missing XValue, YMaxValue
            // or Value_line, stops the chart with the parse error as the cause.
            JSONObject jsonObj = new JSONObject(data);
            xTitle = jsonObj.optString("XTitle");
            yTitle = jsonObj.optString("YTitle");
            xValue = jsonObj.getString("XValue");
            yMaxValue = jsonObj.getString("YMaxValue");
            lineTip = jsonObj.optString("LineTip");
            value_line = jsonObj.getString("Value_line");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        // The line tip names the only series, and the loop below runs once, giving one positions
        // array to match the one values array.
        String[] titles = new String[]{lineTip};

        List<double[]> x = new ArrayList<double[]>();

        for (int i = 0; i < titles.length; i++) {
            // Positions are 1 to n by label count, so "Q1,Q2,Q3,Q4" gives 1, 2, 3 and 4. The text
            // labels added later use the same positions.
            String[] xvalue = xValue.split(",");
            double[] positions = new double[xvalue.length];
            for (int ii = 0; ii < xvalue.length; ii++) {
                positions[ii] = ii + 1;
            }
            x.add(positions);
        }

        List<double[]> values = new ArrayList<double[]>();
        // The limit -1 keeps trailing empty entries, so a last category without data keeps its 0.
        String[] valuelin = value_line.split(",", -1);
        double[] lineValues = new double[valuelin.length];
        for (int jj = 0; jj < valuelin.length; jj++) {
            // An empty entry, a category without data, is 0; any other must be numeric, or
            // Double.valueOf throws NumberFormatException.
            lineValues[jj] = valuelin[jj].equals("") ? 0 : Double.valueOf(valuelin[jj]);
        }
        values.add(lineValues);

        // One color and one point style make buildRenderer create the line renderer in the theme
        // color, read from preferences on each build.
        int colors[] = {MyPreferencesHelper.getInstance(context).getIntValue("themeColor")};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE};
        XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = (XYSeriesRenderer) renderer
                    .getSeriesRendererAt(i);
            r.setFillPoints(true);// 设置点是否填充
        }
        String[] xvalue = xValue.split(",");

        // The y range gets a fifth of headroom, so "100" gives 120. This Double.valueOf runs
        // outside the try, so a non-numeric YMaxValue throws NumberFormatException here.
        setChartSettings(renderer, "", xTitle, yTitle, 0.5, 10.5, 0,
                Double.valueOf(yMaxValue) + Double.valueOf(yMaxValue) / 5, Color.WHITE, context.getResources().getColor(R.color.charttext)); // chart settings设置图表的X轴，Y轴，标题

        renderer.setXLabels(xvalue.length); // 设置X轴标签的信息
        renderer.setYLabels(6);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        // Limits are min x, max x, min y, max y; with 6 labels max x is 6 + 2 = 8, and max y uses
        // the same headroom as the axis range.
        renderer.setPanLimits(new double[]{-10, Double.valueOf(xvalue.length) + Double.valueOf(xvalue.length) / 3, -10,
                Double.valueOf(yMaxValue) + Double.valueOf(yMaxValue) / 5}); // 设置拖动限制
        renderer.setZoomLimits(new double[]{-10, Double.valueOf(xvalue.length) + Double.valueOf(xvalue.length) / 3, -10,
                Double.valueOf(yMaxValue) + Double.valueOf(yMaxValue) / 5}); // 设置缩放限制

        renderer.setMarginsColor(Color.WHITE);
        renderer.setAxisTitleTextSize(25);
        renderer.setLabelsTextSize(25);
        renderer.setLegendTextSize(30);
        renderer.setBarSpacing(0.5);
        renderer.setMargins(new int[]{0, 80, 50, 0});//设置外边框
        //标签X轴
        renderer.setXLabels(0);
        for (int kk = 0; kk < xvalue.length; kk++) {
            renderer.addTextLabel(kk + 1, xvalue[kk]);//通用标签的设置
        }
        XYMultipleSeriesDataset dataset = buildDataset(titles, x, values);
        // With a single type, the combined chart draws the one series from buildDataset as a line.
        return ChartFactory.getCombinedXYChartView(context, dataset, renderer, new String[]{LineChart.TYPE});

    }

}
