/*
 * Inflates a chart card layout, takes its graph view as an MPAndroidChart bar/line chart and
 * applies shared styling. That styling is a bottom X axis with step 1, both Y axes starting at
 * zero with 20 percent top space, hidden right-axis labels and an empty description. The
 * constructor also sets the chart height from the screen's aspect ratio. A gesture listener allows
 * dragging only while a scale gesture reports zoom-in, and overflowsWidth tells callers whether
 * the X range needs more than 72 dp per unit. Subclasses pass their own layout and cast barChart
 * to a concrete chart type; DateAxisFormatter turns X values into month names.
 */
package app.chart;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.dialogs.TimeValuePair;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.service.mpandroidchart.VerticalTextView;
import com.service.secretary.R;

/**
 * The inflated layout must contain views with ids txtLabelUnit and graph; otherwise the casts or
 * the calls on barChart below fail.
 */
public class ChartCard extends LinearLayout {
    public BarLineChartBase barChart;

    public Context context;
    public OnClickDataListener clickListener = null;
    public VerticalTextView unitLabel;

    public ChartCard(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);

        this.context = context;
        // attachToRoot true adds the layout's views under this LinearLayout, so the findViewById
        // calls below search them.
        LayoutInflater.from(context).inflate(layout, this, true);

        unitLabel = (VerticalTextView) findViewById(R.id.txtLabelUnit);
        
        barChart = (BarLineChartBase) findViewById(R.id.graph);
        barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        barChart.getAxis(YAxis.AxisDependency.RIGHT).setDrawLabels(false);

        // setSpaceTop(20) leaves 20 percent of the value range free above the highest value on
        // each axis.
        barChart.getAxisLeft().setAxisMinimum(0f);
        barChart.getAxisRight().setAxisMinimum(0f);
        barChart.getAxisLeft().setSpaceTop(20);
        barChart.getAxisRight().setSpaceTop(20);

        // Granularity 1 keeps X labels on whole steps, matching DateAxisFormatter, which casts
        // each value to a whole month count.
        barChart.getXAxis().setGranularity(1f);

        barChart.getDescription().setText("");
        // Dragging starts off and is switched by onChartScale below.
        barChart.setDragEnabled(false);
        barChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                // A factor above 1 on either axis enables dragging so a zoomed chart can be
                // panned; any other factor disables it again.
                if (scaleX > 1 || scaleY > 1) {
                    barChart.setDragEnabled(true);
                } else {
                    barChart.setDragEnabled(false);
                }
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });

        // Height is a fraction of the screen's shorter side. Landscape divides height by width
        // (minus the navigation drawer in two-pane layouts) and caps the scale at 0.75; portrait
        // divides width by height and caps it at 0.55; a ratio below 0.4 keeps 0.4. Example:
        // portrait 400x800 dp gives ratio 0.5, scale 0.5, height (400 - 4 * margin) * 0.5.
        int heightDP = context.getResources().getConfiguration().screenHeightDp;
        int widthDP = AppUtils.getScreenWidthDp(context);
        float scale = 0.4f;
        int height;
        if (widthDP > heightDP) {
            int availableWidth = getResources().getBoolean(R.bool.com_useListTwoPanes)
                    ? (int) (widthDP - getResources().getDimension(R.dimen.com_navigation_drawer_width)) : widthDP;

            float ratio = (float) heightDP / availableWidth;
            Log.w("*********TAG", "CardGraph: " + ratio);
            if (!(ratio < 0.4f)) {
                scale = ratio > 0.75f ? 0.75f : ratio;
            }

            height = (int) (((float) heightDP - getResources().getDimension(R.dimen.com_list_margins) * 4) * scale);
        } else {
            float ratio = (float) widthDP / heightDP;
            Log.w("*********TAG", "CardGraph: " + ratio);
            if (!(ratio < 0.4f)) {
                scale = ratio > 0.55f ? 0.55f : ratio;
            }

            height = (int) (((float) widthDP - getResources().getDimension(R.dimen.com_list_margins) * 4) * scale);
        }

        ViewGroup.LayoutParams params = barChart.getLayoutParams();
        // Multiplying by the display density turns the computed height into pixels for the layout
        // params.
        params.height = (int) (height * Resources.getSystem().getDisplayMetrics().density);

        barChart.setLayoutParams(params);
        barChart.fitScreen();
    }

    /**
     * Returns true when the X axis range needs more room than the chart width offers.
     */
    public boolean overflowsWidth() {
        boolean overflows;

        // The grid clipping rectangle is in pixels and has no width before the chart is laid out;
        // in that case the width is estimated in dp instead.
        float chartWidth = barChart.getRendererXAxis().getGridClippingRect().width();
        if (chartWidth <= 0) {
            int AXIS_LEFT_LABEL_WIDTH = 40;
            int LEGEND_LABEL_WIDTH = 48;
            int longestLengthAxisLeft = barChart.getAxisLeft().getLongestLabel().length();
            // Each three characters of the longest left-axis label reserve another 40 dp. Example:
            // a 4-character label on a 360 dp screen gives 360 - (4 / 3 + 1) * 40 - 48 = 232.
            chartWidth = AppUtils.getScreenWidthDp(context) - (longestLengthAxisLeft / 3 + 1) * AXIS_LEFT_LABEL_WIDTH - LEGEND_LABEL_WIDTH;
        } else {
            float density = Resources.getSystem().getDisplayMetrics().density;
            chartWidth /= density;
        }

        int scaleMinute = 72;
        // Each X unit needs 72 dp. Example: 232 dp holds 3 units after the int cast, so an axis
        // from 0 to 11 spans 11 and overflows.
        overflows = ((int) (chartWidth / scaleMinute) < (int) (barChart.getXAxis().getAxisMaximum() - barChart.getXAxis().getAxisMinimum()));

        return overflows;
    }


    /**
     * Formats X axis values as month labels.
     */
    public static class DateAxisFormatter implements IAxisValueFormatter {
        /**
         * model is the month shown for axis value 0; truncate shortens longer names to three
         * characters.
         */
        public Context context;
        public CalendarDate model;
        public boolean truncate;

        public DateAxisFormatter(Context context, CalendarDate model, boolean truncate) {
            this.context = context;
            this.model = model;
            this.truncate = truncate;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // addMonths is applied to model.copy() rather than to model, so every label is
            // computed from the same starting month.
            CalendarDate next = model.copy();
            // The axis value counts months from the model; the int cast truncates, so 12.9 becomes
            // 12.
            next.addMonths((int) value);
            String month = app.share.AppUtils.getMonthName(context, next.month);
            // Only names longer than three characters are cut; a five-letter name keeps its first
            // three letters.
            if (truncate && month.length() > 3) {
                month = month.substring(0, 3);
            }

            return month;
        }
    }

    /**
     * Callback for a tapped data point, given the view, the point's TimeValuePair and an int
     * index.
     */
    public interface OnClickDataListener {
        void onDataClicked(View view, TimeValuePair data, int i);
    }

    /**
     * Replaces any earlier listener; clickListener starts as null.
     */
    public void setOnClickDataListener(OnClickDataListener listener) {
        this.clickListener = listener;
    }
}
