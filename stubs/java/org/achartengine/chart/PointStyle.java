// Stand-in for achartengine (org.achartengine), a chart library no package registry serves.
// Only the members the app calls, drawn plainly.
package org.achartengine.chart;

/**
 * How the points of a line series are marked.
 */
public enum PointStyle {
    CIRCLE
}
