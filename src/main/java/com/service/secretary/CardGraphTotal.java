package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import app.chart.CombinedChartCard;
import app.dialogs.TimeValuePair;
import app.dialogs.CalendarDate;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Combined chart card that reports a tapped entry as a TimeValuePair built from a copy of date,
 * its index and the tapped data set.
 */
public class CardGraphTotal extends CombinedChartCard {
	public CalendarDate date;
	public int index;
	public boolean enabled = false;
	public TextView titleText;
	public CardGraphTotal(Context context, AttributeSet attrs) {
		super(context, attrs);
		titleText = (TextView) findViewById(R.id.txtTitle);
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				CalendarDate date = CardGraphTotal.this.date.copy();
				// The entry's x value is rounded to whole months after the chart's first month.
				date.addMonths(app.dialogs.AppUtils.roundToInt(e.getX()));
				TimeValuePair ref = new TimeValuePair(date, index);
				int group = h.getDataSetIndex();
				if(clickListener != null){
					clickListener.onDataClicked(CardGraphTotal.this, ref, group);
				}
			}

			@Override
			public void onNothingSelected() {
				Log.e("TAG", "onValueSelected: " );
			}
		});
	}

}
