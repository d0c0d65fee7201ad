// Stand-in for the chart library's highlight: which entry of which data set is selected.
package com.github.mikephil.charting.highlight;

public class Highlight {
    public final float x;
    public final int dataSetIndex;
    /** The set's place among all sets of the chart, bar sets first, by which the chart draws. */
    public final int chartSetIndex;

    public Highlight(float x, int dataSetIndex, int chartSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
        this.chartSetIndex = chartSetIndex;
    }

    public float getX() {
        return x;
    }

    /** Index of the data set within its own data, the bar data or the line data, as a combined chart gives it. */
    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
