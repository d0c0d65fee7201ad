// Stand-in for the chart library's bar entry: one bar, standing at x with height y.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
