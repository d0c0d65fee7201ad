// Stand-in for the chart library's y axis: its range with headroom above the data, and its labels.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    /** About this many labels are drawn. */
    public static final int LABEL_COUNT = 6;

    /** Headroom above the highest value, in percent of the range. */
    public float spaceTop = 10;

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = customMinimum ? mAxisMinimum : dataMin;
        super.calculate(dataMin, dataMax + Math.abs(dataMax - min) * spaceTop / 100f);
    }

    /** The widest label text of the current range. */
    public String getLongestLabel() {
        String longest = "";
        for (float value : labelValues(LABEL_COUNT)) {
            String label = getFormattedLabel(value);
            if (label.length() > longest.length()) {
                longest = label;
            }
        }
        return longest;
    }
}
