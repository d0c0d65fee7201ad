package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import app.chart.CombinedChartCard;
import core.app.common.ChartSelection;
import core.app.common.ReportDate;
import core.app.common.UiUtils;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Combined chart card that reports a tapped entry as a ChartSelection built from a copy of date,
 * its index and the tapped data set.
 */
public class CardGraphTotal extends CombinedChartCard {
	public ReportDate date;
	public int index;
	public boolean enabled = false;
	public CardGraphTotal(Context context, AttributeSet attrs) {
		super(context, attrs);
		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				ReportDate date = CardGraphTotal.this.date.copy();
				// The entry's x value is rounded to a whole date position.
				date.setPosition(UiUtils.round(e.getX()));
				ChartSelection ref = new ChartSelection(date, index);
				int group = h.getDataSetIndex();
				if(clickListener != null){
					clickListener.onSelect(CardGraphTotal.this, ref, group);
				}
			}

			@Override
			public void onNothingSelected() {
				Log.e("TAG", "onValueSelected: " );
			}
		});
	}

}
