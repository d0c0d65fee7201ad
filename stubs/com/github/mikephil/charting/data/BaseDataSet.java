// Stand-in for the chart library's data set base: the entries of one series, its label and how it is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSet<T extends Entry> {
    public final List<T> values;
    public final String label;
    public int color = Color.GRAY;
    public int valueTextColor = Color.BLACK;
    /** In dp. */
    public float valueTextSize = 9;
    /** Null draws the plain number. */
    public IValueFormatter valueFormatter;
    public boolean drawValues = true;
    public YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public BaseDataSet(List<T> values, String label) {
        this.values = values != null ? values : new ArrayList<T>();
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setValueTextColor(int color) {
        valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }
}
