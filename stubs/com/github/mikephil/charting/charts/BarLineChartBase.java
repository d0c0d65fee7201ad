// Stand-in for the chart library's bar/line chart view: holds axes, legend and data, draws plain bars and lines, reports the entry under a tap.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the whole data range (there is no zoom), bar sets first, then line sets. Data sets are
 * numbered in that order for the highlight.
 */
public abstract class BarLineChartBase<T> extends View {
    public T mData;
    public final XAxis xAxis = new XAxis();
    public final YAxis axisLeft = new YAxis();
    public final YAxis axisRight = new YAxis();
    public final Description description = new Description();
    public final Legend legend = new Legend();
    public final ViewPortHandler viewPortHandler = new ViewPortHandler();
    public final XAxisRenderer rendererXAxis = new XAxisRenderer(viewPortHandler);
    public OnChartValueSelectedListener selectionListener;
    public OnChartGestureListener gestureListener;
    /**
     * Stored only: onTouchEvent never reads it, so this stub never pans on a drag, while the
     * library's chart lets a drag pan the view when dragging is enabled.
     */
    public boolean dragEnabled = true;
    /** Whether the x range takes in the whole width of the outer bars (BarChart.setFitBars). */
    public boolean fitBars;
    public Highlight highlight;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float dp;
    private float downX, downY;

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = context.getResources().getDisplayMetrics().density;
    }

    /** The bars to draw, or null. */
    protected abstract BarData barData();

    /** The lines to draw, or null. */
    protected abstract LineData lineData();

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxisRenderer getRendererXAxis() {
        return rendererXAxis;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** Shows the whole range; as this stand-in never zooms, that is only a redraw. */
    public void fitScreen() {
        invalidate();
    }

    /** Null or an empty array clears the highlight. */
    public void highlightValues(Highlight[] highlights) {
        // Only the first highlight is kept and drawn, unlike the library's chart, which keeps
        // every highlight passed in.
        highlight = highlights == null || highlights.length == 0 ? null : highlights[0];
        invalidate();
    }

    /** Takes the data and works out the axis ranges and, unless it was set, the legend from it. */
    public void setData(T data) {
        mData = data;
        highlight = null;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
        float[] left = {Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] right = {Float.MAX_VALUE, -Float.MAX_VALUE};
        List<LegendEntry> entries = new ArrayList<>();
        int lines = 0;
        for (BaseDataSet<? extends Entry> set : dataSets()) {
            boolean bar = !(set instanceof LineDataSet);
            float half = bar && fitBars ? barData().barWidth / 2 : 0;
            float[] y = set.axisDependency == YAxis.AxisDependency.LEFT ? left : right;
            for (Entry e : set.values) {
                xMin = Math.min(xMin, e.getX() - half);
                xMax = Math.max(xMax, e.getX() + half);
                // bars stand on 0, so their range takes in 0
                y[0] = Math.min(y[0], bar ? Math.min(0, e.getY()) : e.getY());
                y[1] = Math.max(y[1], bar ? Math.max(0, e.getY()) : e.getY());
            }
            // as in a combined chart's legend, the line sets come before the bar sets
            entries.add(bar ? entries.size() : lines++, new LegendEntry(set.label, Legend.LegendForm.SQUARE, set.color));
        }
        // an axis without data sets shows the other one's range
        if (left[0] > left[1]) {
            left = right[0] > right[1] ? new float[]{0, 0} : right;
        }
        if (right[0] > right[1]) {
            right = left;
        }
        if (xMin > xMax) {
            xMin = xMax = 0;
        }
        xAxis.calculate(xMin, xMax);
        axisLeft.calculate(left[0], left[1]);
        axisRight.calculate(right[0], right[1]);
        if (!legend.custom) {
            legend.entries = entries.toArray(new LegendEntry[0]);
        }
    }

    private List<BaseDataSet<? extends Entry>> dataSets() {
        List<BaseDataSet<? extends Entry>> sets = new ArrayList<>();
        if (barData() != null) {
            sets.addAll(barData().sets);
        }
        if (lineData() != null) {
            sets.addAll(lineData().sets);
        }
        return sets;
    }

    private float px(float x) {
        RectF c = viewPortHandler.contentRect;
        return c.left + (x - xAxis.mAxisMinimum) / (xAxis.mAxisMaximum - xAxis.mAxisMinimum) * c.width();
    }

    private float py(float y, YAxis axis) {
        RectF c = viewPortHandler.contentRect;
        return c.bottom - (y - axis.mAxisMinimum) / (axis.mAxisMaximum - axis.mAxisMinimum) * c.height();
    }

    private float labelWidth(YAxis axis) {
        return axis.drawLabels ? paint.measureText(axis.getLongestLabel()) + 6 * dp : 8 * dp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<BaseDataSet<? extends Entry>> sets = dataSets();
        if (sets.isEmpty()) {
            return;
        }
        paint.setTextSize(10 * dp);
        paint.setStyle(Paint.Style.FILL);
        float text = paint.getTextSize();
        // the legend takes the bottom line, the x labels a line below or above the data
        float legendHeight = legend.entries.length > 0 ? text * 2 : 0;
        float xLabelHeight = xAxis.drawLabels ? text * 1.6f : 0;
        boolean xOnTop = xAxis.position == XAxis.XAxisPosition.TOP;
        RectF c = viewPortHandler.contentRect;
        c.set(labelWidth(axisLeft), 8 * dp + (xOnTop ? xLabelHeight : 0), getWidth() - labelWidth(axisRight),
                getHeight() - legendHeight - (xOnTop ? 0 : xLabelHeight));
        if (c.width() <= 0 || c.height() <= 0) {
            return;
        }

        paint.setColor(Color.LTGRAY);
        for (float value : axisLeft.labelValues(YAxis.LABEL_COUNT)) {
            canvas.drawLine(c.left, py(value, axisLeft), c.right, py(value, axisLeft), paint);
        }
        canvas.drawLine(c.left, c.top, c.left, c.bottom, paint);
        canvas.drawLine(c.left, xOnTop ? c.top : c.bottom, c.right, xOnTop ? c.top : c.bottom, paint);

        paint.setColor(Color.DKGRAY);
        for (YAxis axis : new YAxis[]{axisLeft, axisRight}) {
            if (axis.drawLabels) {
                paint.setTextAlign(axis == axisLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float x = axis == axisLeft ? c.left - 3 * dp : c.right + 3 * dp;
                for (float value : axis.labelValues(YAxis.LABEL_COUNT)) {
                    canvas.drawText(axis.getFormattedLabel(value), x, py(value, axis) + text / 3, paint);
                }
            }
        }
        if (xAxis.drawLabels) {
            paint.setTextAlign(Paint.Align.CENTER);
            float widest = 0;
            for (float value : xAxis.labelValues((int) (c.width() / (text * 3)))) {
                widest = Math.max(widest, paint.measureText(xAxis.getFormattedLabel(value)));
            }
            float y = xOnTop ? c.top - text * 0.6f : c.bottom + text * 1.2f;
            for (float value : xAxis.labelValues((int) (c.width() / (widest + 8 * dp)))) {
                canvas.drawText(xAxis.getFormattedLabel(value), px(value), y, paint);
            }
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(description.text, c.right, c.bottom - 4 * dp, paint);

        canvas.save();
        canvas.clipRect(c);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < sets.size(); i++) {
            BaseDataSet<? extends Entry> set = sets.get(i);
            YAxis axis = getAxis(set.axisDependency);
            paint.setColor(set.color);
            if (set instanceof LineDataSet) {
                drawLine(canvas, (LineDataSet) set, axis, i);
            } else {
                float half = barData().barWidth / 2;
                for (Entry e : set.values) {
                    RectF bar = new RectF(px(e.getX() - half), py(Math.max(e.getY(), 0), axis),
                            px(e.getX() + half), py(Math.min(e.getY(), 0), axis));
                    paint.setColor(set.color);
                    canvas.drawRect(bar, paint);
                    if (isHighlighted(i, e)) {
                        paint.setColor(0x50000000);
                        canvas.drawRect(bar, paint);
                    }
                }
            }
            if (set.drawValues) {
                paint.setColor(set.valueTextColor);
                paint.setTextSize(set.valueTextSize * dp);
                float lift = set instanceof LineDataSet ? ((LineDataSet) set).circleRadius * dp : 0;
                for (Entry e : set.values) {
                    String value = set.valueFormatter != null
                            ? set.valueFormatter.getFormattedValue(e.getY(), e, i, viewPortHandler)
                            : AxisBase.formatNumber(e.getY());
                    canvas.drawText(value, px(e.getX()), py(e.getY(), axis) - lift - 3 * dp, paint);
                }
                paint.setTextSize(text);
            }
        }
        canvas.restore();

        // the legend: a shape in the set's colour, then its label
        paint.setTextAlign(Paint.Align.LEFT);
        float x = c.left;
        float baseline = getHeight() - legendHeight / 2 + text / 3;
        float size = text * 0.8f;
        for (LegendEntry entry : legend.entries) {
            paint.setColor(entry.formColor);
            float middle = baseline - text / 3;
            if (entry.form == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + size / 2, middle, size / 2, paint);
            } else {
                canvas.drawRect(x, middle - size / 2, x + size, middle + size / 2, paint);
            }
            x += size + 4 * dp;
            String label = entry.label != null ? entry.label : "";
            paint.setColor(Color.DKGRAY);
            canvas.drawText(label, x, baseline, paint);
            x += paint.measureText(label) + 12 * dp;
        }
    }

    private void drawLine(Canvas canvas, LineDataSet set, YAxis axis, int index) {
        Path path = new Path();
        float lastX = 0, lastY = 0;
        for (int j = 0; j < set.values.size(); j++) {
            Entry e = set.values.get(j);
            float x = px(e.getX()), y = py(e.getY(), axis);
            if (j == 0) {
                path.moveTo(x, y);
            } else if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
                float middle = (lastX + x) / 2;
                path.cubicTo(middle, lastY, middle, y, x, y);
            } else {
                path.lineTo(x, y);
            }
            lastX = x;
            lastY = y;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(set.lineWidth * dp);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        for (Entry e : set.values) {
            float radius = set.circleRadius * dp * (isHighlighted(index, e) ? 1.6f : 1);
            paint.setColor(set.circleColor);
            canvas.drawCircle(px(e.getX()), py(e.getY(), axis), radius, paint);
        }
        paint.setStrokeWidth(0);
    }

    private boolean isHighlighted(int dataSetIndex, Entry e) {
        return highlight != null && highlight.chartSetIndex == dataSetIndex && highlight.getX() == e.getX();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are recognised: there is no pinch or double-tap zoom, long press or fling, and
        // the gesture listener hears only start, single tap and end, whereas the library's chart
        // zooms on pinch and double tap by default and reports those gestures too.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                if (gestureListener != null) {
                    gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean tap = Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (tap) {
                    performClick();
                    selectAt(event.getX(), event.getY());
                }
                if (gestureListener != null) {
                    if (tap) {
                        gestureListener.onChartSingleTapped(event);
                    }
                    gestureListener.onChartGestureEnd(event,
                            tap ? ChartTouchListener.ChartGesture.SINGLE_TAP : ChartTouchListener.ChartGesture.NONE);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Highlights the entry under a point of the view and tells the listener of it, or clears the
     * highlight when there is none. A bar is under the point anywhere over its width, a line point
     * within 24 dp across; of several, the nearest wins.
     */
    public void selectAt(float x, float y) {
        List<BaseDataSet<? extends Entry>> sets = dataSets();
        Entry best = null;
        int bestSet = -1;
        float bestDistance = Float.MAX_VALUE;
        if (viewPortHandler.contentRect.contains(x, y)) {
            for (int i = 0; i < sets.size(); i++) {
                BaseDataSet<? extends Entry> set = sets.get(i);
                boolean bar = !(set instanceof LineDataSet);
                float reach = bar ? (px(barData().barWidth) - px(0)) / 2 : 24 * dp;
                for (Entry e : set.values) {
                    float dx = Math.abs(px(e.getX()) - x);
                    float distance = dx + (bar ? 0 : Math.abs(py(e.getY(), getAxis(set.axisDependency)) - y));
                    if (dx <= reach && distance < bestDistance) {
                        best = e;
                        bestSet = i;
                        bestDistance = distance;
                    }
                }
            }
        }
        if (best == null) {
            highlight = null;
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
        } else {
            int bars = barData() == null ? 0 : barData().sets.size();
            highlight = new Highlight(best.getX(), bestSet < bars ? bestSet : bestSet - bars, bestSet);
            if (selectionListener != null) {
                selectionListener.onValueSelected(best, highlight);
            }
        }
        invalidate();
    }
}
