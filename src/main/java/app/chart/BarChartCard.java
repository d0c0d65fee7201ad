/*
 * Builds a ChartCard from the card_graph layout, whose graph view must be a BarChart for the cast,
 * and turns on fit-bars.
 */
package app.chart;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.BarChart;
import com.service.secretary.R;

public class BarChartCard extends ChartCard {
    public BarChart chart;

    public BarChartCard(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.card_graph);

        chart = (BarChart) barChart;
        chart.setFitBars(true);
    }
}
