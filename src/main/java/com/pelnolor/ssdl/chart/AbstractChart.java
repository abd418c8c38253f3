/*
 * Base class for charts built with AChartEngine. Subclasses build a dataset of XY series and a
 * multi-series renderer, then apply titles, axis ranges and colours. Series and renderers pair up
 * by index, so titles, value lists, colours and styles must line up in the same order.
 */
package com.pelnolor.ssdl.chart;

import java.util.List;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Helpers shared by the charts: building the dataset and the renderer, and the common settings.
 */
public abstract class AbstractChart implements IChart {

    /**
     * One series per title; series i takes its points from xValues[i] and yValues[i].
     */
    protected XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> xValues,
                                                   List<double[]> yValues) {
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // xValues and yValues need at least titles.length entries, or get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            XYSeries series = new XYSeries(titles[i]);
            double[] xV = xValues.get(i);
            double[] yV = yValues.get(i);
            // Each yV must be at least as long as its xV, and extra y values are ignored. For
            // example, x {1,2} with y {5,6,7} adds (1,5) and (2,6).
            for (int k = 0; k < xV.length; k++) {
                series.add(xV[k], yV[k]);
            }
            dataset.addSeries(series);
        }
        return dataset;
    }

    /**
     * One XYSeriesRenderer per colour, with the point style of the same index.
     */
    protected XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
        // The renderer count follows colors, and styles needs at least that many entries.
        for (int i = 0; i < colors.length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            renderer.addSeriesRenderer(r);
        }
        return renderer;
    }

    /**
     * 设置图表标题、轴标题、坐标范围和颜色
     */
    protected void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle,
                                    String yTitle, double xMin, double xMax, double yMin, double yMax,
                                    int axesColor, int labelsColor) {
        renderer.setChartTitle(title);
        renderer.setXTitle(xTitle);
        renderer.setYTitle(yTitle);
        // These bounds fix the visible window; they are not derived from the data.
        renderer.setXAxisMin(xMin);
        renderer.setXAxisMax(xMax);
        renderer.setYAxisMin(yMin);
        renderer.setYAxisMax(yMax);
        renderer.setAxesColor(axesColor);
        renderer.setLabelsColor(labelsColor);
    }
}
