// Stand-in for the chart library's axis base: the range, label step and label text shared by both axes.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public abstract class AxisBase {
    /** The range shown, worked out by the chart from its data (see calculate). */
    public float mAxisMinimum, mAxisMaximum;
    public boolean customMinimum;
    /** Smallest step between two labels; 0 for any. */
    public float granularity;
    /** Room left before the lowest and after the highest data value, in axis units. */
    public float spaceMin, spaceMax;
    public boolean drawLabels = true;
    public IAxisValueFormatter valueFormatter;

    public void setAxisMinimum(float min) {
        customMinimum = true;
        mAxisMinimum = min;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setSpaceMin(float spaceMin) {
        this.spaceMin = spaceMin;
    }

    public void setSpaceMax(float spaceMax) {
        this.spaceMax = spaceMax;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** Sets the range from the data's lowest and highest values, keeping a minimum that was set. */
    public void calculate(float dataMin, float dataMax) {
        mAxisMinimum = customMinimum ? mAxisMinimum : dataMin - spaceMin;
        mAxisMaximum = Math.max(dataMax + spaceMax, mAxisMinimum);
        if (mAxisMaximum == mAxisMinimum) {
            mAxisMaximum = mAxisMinimum + 1;
        }
    }

    /**
     * Values to label: multiples of a round step (1, 2 or 5 times a power of ten, at least the
     * granularity) inside the range, about maxCount of them.
     */
    public float[] labelValues(int maxCount) {
        float range = mAxisMaximum - mAxisMinimum;
        if (!(range > 0)) {
            return new float[0];
        }
        double raw = range / Math.max(1, maxCount);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double ratio = raw / magnitude;
        double step = magnitude * (ratio > 5 ? 10 : ratio > 2 ? 5 : ratio > 1 ? 2 : 1);
        step = Math.max(step, granularity);
        double first = Math.ceil(mAxisMinimum / step) * step;
        int count = (int) Math.floor((mAxisMaximum - first) / step + 1e-6) + 1;
        float[] values = new float[Math.max(count, 0)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (first + i * step);
        }
        return values;
    }

    /** The label of a value: the formatter's text, or the number with at most two decimals. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : formatNumber(value);
    }

    public static String formatNumber(float value) {
        return new DecimalFormat("0.##").format(value);
    }
}
