package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import app.chart.BarChartCard;
import app.dialogs.TimeValuePair;
import app.dialogs.CalendarDate;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Bar chart card that reports a tapped bar to clickListener as a TimeValuePair plus the index of
 * the tapped data set.
 */
public class CardAttendanceGraph extends BarChartCard {
	public CalendarDate date;
	public int index;

	public CardAttendanceGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// addMonths is applied to the result of copy(), not to the card's own date
				// field.
				CalendarDate date = CardAttendanceGraph.this.date.copy();
				// The bar's x value is rounded to whole months after the chart's first month.
				date.addMonths(app.dialogs.AppUtils.roundToInt(e.getX()));
				TimeValuePair ref = new TimeValuePair(date, index);
				int group = h.getDataSetIndex();
				if(clickListener != null){
					clickListener.onDataClicked(CardAttendanceGraph.this, ref, group);
				}
			}

			@Override
			public void onNothingSelected() {
				Log.e("TAG", "onValueSelected: " );
			}
		});
	}

	/**
	 * A zero value draws no label. Other values are truncated toward zero, so 7.9 prints as "7".
	 */
	public static class BlankZeroFormatter implements IValueFormatter {
		@Override
		public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
			if (value == 0)
				return "";

			return String.valueOf((int) value);
		}
	}
}
