/*
 * Builds a ChartCard from card_graph_combined, exposes its chart as a CombinedChart and pads the X
 * axis by half a unit at each end.
 */
package app.chart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.CombinedChart;
import com.service.secretary.R;

public class CombinedChartCard extends ChartCard {
    public CombinedChart chart;

    public CombinedChartCard(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.card_graph_combined);

        chart = (CombinedChart) barChart;
        chart.getXAxis().setSpaceMin(0.5f);
        chart.getXAxis().setSpaceMax(0.5f);
    }
}
