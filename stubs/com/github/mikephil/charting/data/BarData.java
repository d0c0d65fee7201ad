// Stand-in for the chart library's bar data: the bar series of a chart, their bar width and grouping.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {
    public final List<BarDataSet> sets = new ArrayList<>();
    /** In x units. */
    public float barWidth = 0.85f;

    public BarData(IBarDataSet... sets) {
        this(Arrays.asList(sets));
    }

    public BarData(List<IBarDataSet> sets) {
        for (IBarDataSet set : sets) {
            // BarDataSet is the only IBarDataSet there is.
            this.sets.add((BarDataSet) set);
        }
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    /**
     * Moves the bars so that the i-th bars of all sets stand side by side as group i. Groups follow
     * each other from fromX, each taking groupSpace plus a bar width and a barSpace per set, with
     * half the groupSpace on either side.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float step = barWidth + barSpace;
        float groupWidth = groupSpace + sets.size() * step;
        for (int s = 0; s < sets.size(); s++) {
            List<BarEntry> values = sets.get(s).values;
            for (int i = 0; i < values.size(); i++) {
                values.get(i).setX(fromX + i * groupWidth + groupSpace / 2 + s * step + step / 2);
            }
        }
    }
}
