/*
 * Bar chart card whose taps are reported to the click listener inherited from BarChartCard. Each
 * report carries a month, taken as date plus the bar's rounded x value, along with the card's
 * index and the tapped data set. DurationFormatter labels bar values, printing whole numbers as
 * plain numbers and fractions as hours and minutes.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import app.chart.BarChartCard;
import app.dialogs.TimeValuePair;
import app.dialogs.Duration;
import app.dialogs.CalendarDate;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class CardGraphPublisher extends BarChartCard {
	/**
	 * The chart's first month; it must be set before any bar is tapped, because the listener
	 * copies it.
	 */
	public CalendarDate date;
	public int index;
	
	public static class DurationFormatter implements IValueFormatter {
		public Context context;
		
		public DurationFormatter(Context context) {
			this.context = context;
		}
		
		// Whole values print as numbers, fractions as hours and minutes
		@Override
		public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
			// For example, 3.0 prints "3", while 2.5 gives hour 2 and minutes round(0.5 × 60) =
			// 30, which prints as a formatted two hours thirty minutes.
			if ((value % 1) == 0)
				return String.valueOf((int) value);
			
			int hour = (int) value;
			int minutes = app.dialogs.AppUtils.roundToInt((value - hour) * 60);
			return new Duration(hour, minutes, 0, 0).formatWithUnits(context, true);
		}
	}

	public CardGraphPublisher(Context context, AttributeSet attrs) {
		super(context, attrs);
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				// addMonths acts on the copy, not on the card's date field.
				CalendarDate date = CardGraphPublisher.this.date.copy();
				// An x value of 2.0 gives the month two months after date.
				date.addMonths(app.dialogs.AppUtils.roundToInt(e.getX()));
				TimeValuePair ref = new TimeValuePair(date, index);
				// The data set index tells the listener which of the stacked or grouped series was
				// tapped.
				int group = h.getDataSetIndex();
				if(clickListener != null){
					clickListener.onDataClicked(CardGraphPublisher.this, ref, group);
				}
			}

			@Override
			public void onNothingSelected() {
				// Clearing the selection is only logged and is not reported to the listener.
				Log.e("TAG", "onValueSelected: " );
			}
		});
	}
}
