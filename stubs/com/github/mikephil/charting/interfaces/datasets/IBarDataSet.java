// Stand-in for the chart library's bar data set interface; BarDataSet is its one implementation.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
