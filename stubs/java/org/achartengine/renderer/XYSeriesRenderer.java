// Stand-in for achartengine (org.achartengine), a chart library no package registry serves.
// Only the members the app calls, drawn plainly.
package org.achartengine.renderer;

import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

/**
 * How one XY series is drawn: line width, point marks and the alignment of its value texts.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

    private float lineWidth = 1;
    private boolean fillPoints;
    private PointStyle pointStyle;
    private Paint.Align chartValuesTextAlign = Paint.Align.CENTER;

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public boolean isFillPoints() {
        return fillPoints;
    }

    public void setPointStyle(PointStyle style) {
        pointStyle = style;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public void setChartValuesTextAlign(Paint.Align align) {
        chartValuesTextAlign = align;
    }

    public Paint.Align getChartValuesTextAlign() {
        return chartValuesTextAlign;
    }
}
