// Stand-in for the chart library's touch listener: only names the gestures that the stand-in chart reports.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture {
        NONE, SINGLE_TAP
    }
}
