// Stand-in for the chart library's view port: the area of the chart view that the data is drawn in.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    /** Set by the chart on every draw; empty until the chart is laid out and drawn. */
    public final RectF contentRect = new RectF();
}
