/*
 * Builds a chart that draws bars and a line over the same numbered categories, using achartengine
 * and the buildRenderer, buildDataset and setChartSettings helpers inherited from AbstractChart.
 * execute draws a fixed set of monthly air and water temperatures and returns an Intent that opens
 * the chart. buildView parses a JSON string into category labels, bar values and line values, and
 * returns a View the caller can place in its own layout. Both paths first build the line series
 * and its renderer with the helpers, then insert the bar series and its renderer at index 0. The
 * type array {BarChart.TYPE, LineChart.TYPE} follows that order, so the first series is drawn as
 * bars and the second as a line. Each call builds its own objects, so nothing is shared between
 * calls.
 */
package com.pelnolor.ssdl.chart;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.pelnolor.ssdl.R;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONObject;

public class BarAndLineChart extends AbstractChart {

    /**
     * Executes the chart demo.
     *
     * @param context the context
     * @return the built intent
     */


    @Override
    public Intent execute(Context context) {
        // One title gives one line series, and the loop below adds one positions array per title,
        // so x and values each end up holding one array.
        String[] titles = new String[]{"Crete Air Temperature"};

        List<double[]> x = new ArrayList<double[]>();
        for (int i = 0; i < titles.length; i++) {
            // Months 1 to 12 are the x positions, and the bar series below uses the same
            // positions, so each bar sits under the line point of its month.
            x.add(new double[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12});
        }

        List<double[]> values = new ArrayList<double[]>();
        values.add(new double[]{12.3, 12.5, 13.8, 16.8, 20.4, 24.4, 26.4, 26.1,
                23.6, 20.3, 17.2, 13.9});

        int[] colors = new int[]{android.graphics.Color.GREEN};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE};
        // The loop below styles only the series renderers that buildRenderer created, because the
        // bar renderer is added later; line width and filled points therefore never reach the
        // bars.
        XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
        renderer.setPointSize(5.5f);

        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = (XYSeriesRenderer) renderer
                    .getSeriesRendererAt(i);
            r.setLineWidth(5); // 设置线的宽度
            r.setFillPoints(true);// 设置点是否填充
        }

        setChartSettings(renderer, "Weather data", "Month", "Temperature",
                0.5, 12.5, 0, 40, Color.LTGRAY, Color.LTGRAY);
        renderer.setXLabels(12);
        renderer.setYLabels(10);
        renderer.setShowGrid(true);
        renderer.setXLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setZoomButtonsVisible(true);
        // Limits are given as min x, max x, min y, max y, so the view can move a little past the
        // 12 months and past the 0 to 40 range, but no further.
        renderer.setPanLimits(new double[]{-10, 20, -10, 40});
        renderer.setZoomLimits(new double[]{-10, 20, -10, 40});

        XYSeries barSeries = new XYSeries("Water Temperature");

        barSeries.add(1, 16);
        barSeries.add(2, 15);
        barSeries.add(3, 16);
        barSeries.add(4, 17);
        barSeries.add(5, 20);
        barSeries.add(6, 23);
        barSeries.add(7, 25);
        barSeries.add(8, 25.5);
        barSeries.add(9, 26.5);
        barSeries.add(10, 24);
        barSeries.add(11, 22);
        barSeries.add(12, 18);

        renderer.setBarSpacing(0.5);

        XYSeriesRenderer barRenderer = new XYSeriesRenderer();

        //下面为绘制的图表设置颜色
        barRenderer.setColor(Color.argb(250, 0, 210, 250));

        XYMultipleSeriesDataset dataset = buildDataset(titles, x, values);
        // Index 0 puts the bar series ahead of the line series from buildDataset. Together with
        // the renderer inserted at index 0 below and the types array, this keeps series i,
        // renderer i and type i matched.
        dataset.addSeries(0, barSeries);
        renderer.addSeriesRenderer(0, barRenderer);

        //显示数值
        barRenderer.setDisplayChartValues(true);
        //数值文字大小
        barRenderer.setChartValuesTextSize(10);

        // Type order follows series order: the first series is drawn as bars and the second as a
        // line.
        String[] types = new String[]{BarChart.TYPE, LineChart.TYPE};

        return ChartFactory.getCombinedXYChartIntent(context, dataset, renderer, types,
                "Weather parameters");

    }

    @Override
    public View buildView(Context context, String data) {
        String xTitle = null, yTitle = null, xValue = null, value = null, yMaxValue = null, barTip = null, lineTip = null; // X轴名称  Y轴名称 X列的数据  Y列的数据
        String value_line = null;//线的数据
        try {
            // A missing title or tip is left empty. Malformed JSON, or a missing XValue, Value,
            // YMaxValue or Value_line, stops the chart with the parse error as the cause.
            JSONObject jsonObj = new JSONObject(data);
            xTitle = jsonObj.optString("XTitle");
            yTitle = jsonObj.optString("YTitle");
            xValue = jsonObj.getString("XValue");
            value = jsonObj.getString("Value");
            yMaxValue = jsonObj.getString("YMaxValue");
            barTip = jsonObj.optString("BarTip");
            lineTip = jsonObj.optString("LineTip");
            value_line = jsonObj.getString("Value_line");
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        // The line tip names the line series and the bar tip names the bar series below, so each
        // series carries its own caption.
        String[] titles = new String[]{lineTip};

        List<double[]> x = new ArrayList<double[]>();

        for (int i = 0; i < titles.length; i++) {
            // Line points sit at positions 1 to n, where n is the number of XValue labels;
            // "Mon,Tue,Wed" gives 1, 2 and 3. The bars and the text labels added later use the
            // same positions.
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
            // An empty entry, a category without data, is 0; any other must parse as a number, or
            // Double.valueOf throws NumberFormatException.
            lineValues[jj] = valuelin[jj].equals("") ? 0 : Double.valueOf(valuelin[jj]);
        }
        values.add(lineValues);

        int[] colors = new int[]{android.graphics.Color.GREEN};
        PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE};
        XYMultipleSeriesRenderer renderer = buildRenderer(colors, styles);
        renderer.setPointSize(5.5f); // 线上的点的大小

        // Only the line renderer exists at this point, since the bar renderer is inserted after
        // this loop, so only the line gets width 5 and filled points.
        int length = renderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            XYSeriesRenderer r = (XYSeriesRenderer) renderer
                    .getSeriesRendererAt(i);
            r.setLineWidth(5); // 设置线的宽度
            r.setFillPoints(true);// 设置点是否填充
        }
        String[] xvalue = xValue.split(",");

        // The y range gets a fifth of headroom over YMaxValue, so "100" gives 100 + 20 = 120. This
        // Double.valueOf runs outside the try, so a non-numeric YMaxValue throws
        // NumberFormatException directly instead of the wrapped parse error.
        setChartSettings(renderer, "", xTitle, yTitle, 0.5, 10.5, 0,
                Double.valueOf(yMaxValue) + Double.valueOf(yMaxValue) / 5, Color.WHITE, context.getResources().getColor(R.color.charttext)); // chart settings设置图表的X轴，Y轴，标题

        renderer.setXLabels(xvalue.length); // 设置X轴标签的信息
        renderer.setYLabels(6);
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        // Max x is n plus a third of n, computed in double, so 6 labels give 6 + 2 = 8 and 7
        // labels give about 9.33. Max y uses the same headroom as the axis range above.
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

        //为柱状图添加数值
        XYSeries barSeries = new XYSeries(barTip);

        // Without a limit, split drops trailing empty entries, so a Value ending in commas gives
        // fewer bars. Value_line keeps its trailing empties and turns them into zeros.
        String barValues[] = value.split(",");//分割value的值,以","分割

        for (int k = 0; k < barValues.length; k++) {
            // Bars use the same positions, 1 to n, as the line points and the text labels. An empty
            // entry, a category without data, is a zero bar.
            barSeries.add(k + 1, barValues[k].equals("") ? 0 : Double.valueOf(barValues[k]));
        }

        XYSeriesRenderer barRenderer = new XYSeriesRenderer();

        //下面为绘制的图表设置颜色
        barRenderer.setColor(context.getResources().getColor(R.color.chartblue));//设置柱状图颜色

        XYMultipleSeriesDataset dataset = buildDataset(titles, x, values);
        // As in execute, index 0 puts the bars first so that they match BarChart.TYPE in the types
        // array below.
        dataset.addSeries(0, barSeries);
        renderer.addSeriesRenderer(0, barRenderer);

        //显示数值
        barRenderer.setDisplayChartValues(true);
        //数值文字大小
        barRenderer.setChartValuesTextSize(20);
        barRenderer.setChartValuesTextAlign(Paint.Align.CENTER);

        String[] types = new String[]{BarChart.TYPE, LineChart.TYPE};

        // A View is returned rather than an Intent, so the chart is shown inside the caller's
        // layout instead of in its own screen.
        return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types);


    }

}
