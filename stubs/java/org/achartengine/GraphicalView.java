// Stand-in for achartengine (org.achartengine), a chart library no package registry serves.
// Only the members the app calls, drawn plainly.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Map;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A chart view: draws series i of the dataset with series renderer i, as bars when types[i] is
 * {@link BarChart#TYPE}, otherwise as a line with its points. Axes, labels and titles follow the
 * multiple-series renderer.
 */
public class GraphicalView extends View {

    private static final int GRID_COLOR = Color.LTGRAY;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String[] types;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 数据坐标到像素的换算，每次绘制时算出
    private float left, bottom;
    private double xMin, yMin, xScale, yScale;

    /**
     * Takes the dataset, renderer and per-series types directly and draws them itself;
     * achartengine's GraphicalView is instead built around a chart object that does the drawing.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
                         XYMultipleSeriesRenderer renderer, String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    /** The chart type of each series, by index. */
    public String[] getTypes() {
        return types;
    }

    /**
     * Draws a static chart only; unlike achartengine's view, it handles no touch, so pan and zoom
     * do nothing here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.getMargins();
        int top = m[0];
        int right = getWidth() - m[3];
        left = m[1];
        bottom = getHeight() - m[2];
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawColor(renderer.getMarginsColor());

        // 未设定的轴范围取数据的范围
        double[] range = dataRange();
        double xMax = Double.isNaN(renderer.getXAxisMax()) ? range[1] : renderer.getXAxisMax();
        double yMax = Double.isNaN(renderer.getYAxisMax()) ? range[3] : renderer.getYAxisMax();
        xMin = Double.isNaN(renderer.getXAxisMin()) ? range[0] : renderer.getXAxisMin();
        yMin = Double.isNaN(renderer.getYAxisMin()) ? range[2] : renderer.getYAxisMin();
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        xScale = (right - left) / (xMax - xMin);
        yScale = (bottom - top) / (yMax - yMin);

        // Y 轴刻度
        float labelSize = renderer.getLabelsTextSize();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setTextSize(labelSize);
        Paint.Align yAlign = renderer.getYLabelsAlign();
        paint.setTextAlign(yAlign);
        float yLabelX = yAlign == Paint.Align.RIGHT ? left - 4 : yAlign == Paint.Align.CENTER ? left / 2 : 4;
        int yLabels = renderer.getYLabels();
        for (int i = 0; yLabels > 0 && i <= yLabels; i++) {
            double v = yMin + (yMax - yMin) * i / yLabels;
            float y = toY(v);
            if (renderer.isShowGrid()) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(left, y, right, y, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            canvas.drawText(format(v), yLabelX, y + labelSize / 3, paint);
        }

        // X 轴刻度：数字刻度，以及文字标签
        paint.setTextAlign(renderer.getXLabelsAlign());
        int xLabels = renderer.getXLabels();
        for (int i = 0; xLabels > 0 && i <= xLabels; i++) {
            double v = xMin + (xMax - xMin) * i / xLabels;
            float x = toX(v);
            if (renderer.isShowGrid()) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            paint.setColor(renderer.getLabelsColor());
            drawXLabel(canvas, x, format(v));
        }
        paint.setColor(renderer.getLabelsColor());
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            if (label.getKey() >= xMin && label.getKey() <= xMax) {
                drawXLabel(canvas, toX(label.getKey()), label.getValue());
            }
        }

        // 图表标题与轴标题
        float titleSize = renderer.getAxisTitleTextSize();
        paint.setTextSize(titleSize);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(renderer.getChartTitle(), (left + right) / 2, titleSize, paint);
        canvas.drawText(renderer.getXTitle(), (left + right) / 2, getHeight() - 4, paint);
        canvas.save();
        canvas.rotate(-90, titleSize, (top + bottom) / 2);
        canvas.drawText(renderer.getYTitle(), titleSize, (top + bottom) / 2, paint);
        canvas.restore();

        // 坐标轴
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // 各序列，只画在坐标区内
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int barCount = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            if (BarChart.TYPE.equals(types[s])) {
                barCount++;
            }
        }
        int bar = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            if (BarChart.TYPE.equals(types[s])) {
                drawBars(canvas, dataset.getSeriesAt(s), renderer.getSeriesRendererAt(s), bar++, barCount);
            } else {
                drawLine(canvas, dataset.getSeriesAt(s), renderer.getSeriesRendererAt(s));
            }
        }
        canvas.restore();
    }

    /** One bar per point; bars of several bar series stand side by side at each position. */
    private void drawBars(Canvas canvas, XYSeries series, SimpleSeriesRenderer r, int index, int count) {
        float width = (float) (xScale / (1 + renderer.getBarSpacing()) / count);
        float base = toY(Math.max(yMin, 0));
        for (int i = 0; i < series.getItemCount(); i++) {
            float x = toX(series.getX(i)) - width * count / 2 + width * index;
            float y = toY(series.getY(i));
            paint.setColor(r.getColor());
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, Math.min(y, base), x + width, Math.max(y, base), paint);
            drawValue(canvas, r, x + width / 2, y, series.getY(i));
        }
    }

    /** A line through the points, with a mark on each point. */
    private void drawLine(Canvas canvas, XYSeries series, SimpleSeriesRenderer r) {
        XYSeriesRenderer xy = r instanceof XYSeriesRenderer ? (XYSeriesRenderer) r : null;
        Path path = new Path();
        for (int i = 0; i < series.getItemCount(); i++) {
            if (i == 0) {
                path.moveTo(toX(series.getX(i)), toY(series.getY(i)));
            } else {
                path.lineTo(toX(series.getX(i)), toY(series.getY(i)));
            }
        }
        paint.setColor(r.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(xy != null ? xy.getLineWidth() : 1);
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(1);
        for (int i = 0; i < series.getItemCount(); i++) {
            float x = toX(series.getX(i));
            float y = toY(series.getY(i));
            // Only circle marks are drawn, and any other point style leaves the point unmarked;
            // achartengine also draws squares, triangles, diamonds, crosses and points.
            if (xy != null && xy.getPointStyle() == PointStyle.CIRCLE) {
                paint.setColor(r.getColor());
                paint.setStyle(xy.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                canvas.drawCircle(x, y, renderer.getPointSize(), paint);
            }
            drawValue(canvas, r, x, y, series.getY(i));
        }
    }

    private void drawValue(Canvas canvas, SimpleSeriesRenderer r, float x, float y, double value) {
        if (!r.isDisplayChartValues()) {
            return;
        }
        paint.setColor(r.getColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(r.getChartValuesTextSize());
        paint.setTextAlign(r instanceof XYSeriesRenderer
                ? ((XYSeriesRenderer) r).getChartValuesTextAlign() : Paint.Align.CENTER);
        canvas.drawText(format(value), x, y - 4, paint);
    }

    private void drawXLabel(Canvas canvas, float x, String text) {
        float y = bottom + paint.getTextSize() + 4;
        canvas.save();
        canvas.rotate(renderer.getXLabelsAngle(), x, y);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }

    /** Smallest and largest x and y over all points: {xMin, xMax, yMin, yMax}. */
    private double[] dataRange() {
        double[] range = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            for (int i = 0; i < series.getItemCount(); i++) {
                range[0] = Math.min(range[0], series.getX(i));
                range[1] = Math.max(range[1], series.getX(i));
                range[2] = Math.min(range[2], series.getY(i));
                range[3] = Math.max(range[3], series.getY(i));
            }
        }
        if (range[0] > range[1]) {
            return new double[]{0, 1, 0, 1};
        }
        return range;
    }

    private float toX(double x) {
        return (float) (left + (x - xMin) * xScale);
    }

    private float toY(double y) {
        return (float) (bottom - (y - yMin) * yScale);
    }

    private static String format(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 100) / 100.0);
    }
}
