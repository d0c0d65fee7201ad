// Stand-in for the chart library's highlight: which entry of which data set is selected.
package com.github.mikephil.charting.highlight;

public class Highlight {
    public final float x;
    public final int dataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
    }

    public float getX() {
        return x;
    }

    /** Index of the data set among all sets of the chart, bar sets first, then line sets. */
    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
