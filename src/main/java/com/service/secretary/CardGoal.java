/*
 * Holds the text views of an inflated goal card, together with the goal record in goalData. It
 * offers a helper that builds labelled text and a static helper that colours a TextView by
 * enrollment code.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.report.PublisherDatabase;

public class CardGoal extends LinearLayout {
	public Context context;
	
	public TextView timeText;
	public TextView goalText;
	public TextView dueHoursText;
	public TextView dueDaysText;
	public TextView dueMonthsText;
	public TextView dueAverageMonthText;
	public TextView advanceTimeText;
	public TextView creditHoursText;
	public TextView notesText;
	public PublisherDatabase.Goal goalData;

	public CardGoal(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.service_card_goal, this, true);
		this.context = context;
		
		timeText = findViewById(R.id.txtTime);
		goalText = findViewById(R.id.txtGoal);
		dueHoursText = findViewById(R.id.txtDueHours);
		dueDaysText = findViewById(R.id.txtDueDays);
		dueMonthsText = findViewById(R.id.txtDueMonths);
		dueAverageMonthText = findViewById(R.id.txtDueAverageMonth);
		advanceTimeText = findViewById(R.id.txtAdvanceTime);
		creditHoursText = findViewById(R.id.txtCreditHours);
		notesText = findViewById(R.id.txtNotes);

		// The click handler reads goalData.publisher, so goalData must be assigned before the card
		// can be tapped.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Activity activity = (Activity) context;
				long pubId = goalData.publisher.id;
			}
		});
	}
	
	/**
	 * Builds the label text, a separator string resource, a space and a value that has already
	 * been formatted.
	 */
	public final String formatLabel(int labelId, String value) {
		return context.getString(labelId) + context.getString(2131624318) + " " + value;
	}
	
	/**
	 * Codes -1, 1, 2 and 3 each map to their own colour, and every other code, including 0, gets
	 * the default secondary text colour.
	 */
	public static void applyStatusColor(TextView text, int publisherEnrollment, Context context) {
		int res = 0;
		
		switch (publisherEnrollment) {
		case -1:
			res = R.color.loc_irregular;
			break;

		case 3:
			res = R.color.loc_pioneerSpe;
			break;

		case 2:
			res = R.color.loc_pioneerReg;
			break;
			
		case 1:
			res = R.color.loc_pioneerAux;
			break;

		default:
			res = R.color.com_secundary_text_dark;
			break;
		}
		
		text.setTextColor(context.getResources().getColor(res));
	}
}
