// Stand-in for the chart library's line data set: one series drawn as a line through circled points.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet extends BaseDataSet<Entry> {
    public enum Mode {
        LINEAR, CUBIC_BEZIER
    }

    /** Widths and radii in dp. */
    public float lineWidth = 1;
    public int circleColor = Color.GRAY;
    public float circleRadius = 4;
    /** Kept for the area under the line, which this stand-in does not fill. */
    public int fillColor = Color.GRAY;
    public Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setCircleColor(int color) {
        circleColor = color;
    }

    public void setCircleRadius(float radius) {
        circleRadius = radius;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
