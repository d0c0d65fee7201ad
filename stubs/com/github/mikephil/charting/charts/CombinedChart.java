// Stand-in for the chart library's combined chart: a BarLineChartBase showing bars and lines together.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;

public class CombinedChart extends BarLineChartBase<CombinedData> {
    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected BarData barData() {
        return mData != null ? mData.barData : null;
    }

    @Override
    protected LineData lineData() {
        return mData != null ? mData.lineData : null;
    }
}
