// Stand-in for the chart library's legend: one entry per data set, or the entries set by the caller.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm {
        SQUARE, CIRCLE
    }

    public LegendEntry[] entries = new LegendEntry[0];
    /** Set once setCustom was called; the chart then no longer replaces the entries. */
    public boolean custom;

    public LegendEntry[] getEntries() {
        return entries;
    }

    public void setCustom(LegendEntry[] entries) {
        this.entries = entries;
        custom = true;
    }
}
