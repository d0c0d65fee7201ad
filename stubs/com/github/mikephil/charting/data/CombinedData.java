// Stand-in for the chart library's combined data: bars and lines shown in one chart.
package com.github.mikephil.charting.data;

public class CombinedData {
    public BarData barData;
    public LineData lineData;

    public void setData(BarData data) {
        barData = data;
    }

    public void setData(LineData data) {
        lineData = data;
    }
}
