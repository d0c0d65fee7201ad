// Stand-in for the chart library's bar chart: a BarLineChartBase showing bar data.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.LineData;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the x range takes in the whole width of the first and last bars. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    @Override
    protected BarData barData() {
        return mData;
    }

    @Override
    protected LineData lineData() {
        return null;
    }
}
