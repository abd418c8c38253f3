package com.pelnolor.ssdl.chart;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Chart demo.
 */
public interface IChart {

    /**
     * Executes the chart demo.
     *
     * @param context the context
     * @return the built intent
     */
    Intent execute(Context context);


    /**
     * Builds a chart view from the JSON text in data. Which keys are read depends on the
     * implementation.
     */
    View buildView(Context context, String data);

}
