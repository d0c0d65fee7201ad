// Stand-in for the chart library's line data: the line series of a chart.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    public final List<LineDataSet> sets;

    public LineData(LineDataSet... sets) {
        this.sets = Arrays.asList(sets);
    }
}
