// Stand-in for achartengine (org.achartengine), a chart library no package registry serves.
// Only the members the app calls, drawn plainly.
package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

/**
 * How one series is drawn: its colour and whether its values are written on the chart.
 */
public class SimpleSeriesRenderer implements Serializable {

    private int color = Color.BLUE;
    private float chartValuesTextSize = 10;
    private boolean displayChartValues;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setChartValuesTextSize(float size) {
        chartValuesTextSize = size;
    }

    public float getChartValuesTextSize() {
        return chartValuesTextSize;
    }

    public void setDisplayChartValues(boolean display) {
        displayChartValues = display;
    }

    public boolean isDisplayChartValues() {
        return displayChartValues;
    }
}
