// Stand-in for achartengine (org.achartengine), a chart library no package registry serves.
// Only the members the app calls, drawn plainly.
package org.achartengine.chart;

/**
 * Bar chart: the type name used in a combined chart's types array, and the bar layouts.
 */
public class BarChart {

    public static final String TYPE = "Bar";

    public enum Type {
        DEFAULT
    }
}
