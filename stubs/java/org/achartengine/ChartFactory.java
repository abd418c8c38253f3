// Stand-in for achartengine (org.achartengine), a chart library no package registry serves.
// Only the members the app calls, drawn plainly.
package org.achartengine;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Makes chart views (and an Intent carrying a chart).
 */
public class ChartFactory {

    /** A view drawing every series of the dataset as bars. */
    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        String[] types = new String[dataset.getSeriesCount()];
        Arrays.fill(types, BarChart.TYPE);
        return new GraphicalView(context, dataset, renderer, types);
    }

    /** A view drawing series i as types[i] ({@code BarChart.TYPE} or {@code LineChart.TYPE}). */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
                                                       XYMultipleSeriesRenderer renderer, String[] types) {
        return new GraphicalView(context, dataset, renderer, types);
    }

    /** The same chart as an Intent: extras "dataset", "renderer", "types" and "title". */
    public static Intent getCombinedXYChartIntent(Context context, XYMultipleSeriesDataset dataset,
                                                  XYMultipleSeriesRenderer renderer, String[] types,
                                                  String activityTitle) {
        Intent intent = new Intent();
        intent.putExtra("dataset", dataset);
        intent.putExtra("renderer", renderer);
        intent.putExtra("types", types);
        intent.putExtra("title", activityTitle);
        return intent;
    }
}
