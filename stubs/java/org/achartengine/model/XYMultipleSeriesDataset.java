// Stand-in for achartengine (org.achartengine), a chart library no package registry serves.
// Only the members the app calls, drawn plainly.
package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The series of one chart; series i is drawn with series renderer i.
 */
public class XYMultipleSeriesDataset implements Serializable {

    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public void addSeries(XYSeries s) {
        series.add(s);
    }

    public void addSeries(int index, XYSeries s) {
        series.add(index, s);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
