// Stand-in for achartengine (org.achartengine), a chart library no package registry serves.
// Only the members the app calls, drawn plainly.
package org.achartengine.chart;

/**
 * Line chart: the type name used in a combined chart's types array.
 */
public class LineChart {

    public static final String TYPE = "Line";
}
