/*
 * Shows average report values. showData hides the card when it gets no summary; otherwise it fills
 * each line from the ReportSummary using the label, separator, space and value pattern of
 * formatLabelValue. The LDC time line appears only when that average is nonzero. The distance line
 * appears only when the distance preference is nonzero, and that preference also picks its label.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.report.PublisherDatabase;

import com.service.secretary.preferences.GeneralPreference;

import java.util.Locale;

public class CardAverage extends LinearLayout {
	public Context context;
	
	public TextView timeText;
	public TextView timeLdcText;
	public TextView milesText;
	public TextView placementsText;
	public TextView videoText;
	public TextView returnVisitsText;
	public TextView bibleStudiesText;
	public TextView notesText;
	
	public CardAverage(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.service_card_average, this, true);
		this.context = context;
		
		timeText = findViewById(R.id.txtTime);
		timeLdcText = findViewById(R.id.txtTimeLDC);
		milesText = findViewById(R.id.txtMiles);
		placementsText = findViewById(R.id.txtPlacements);
		videoText= findViewById(R.id.txtVideo);
		returnVisitsText = findViewById(R.id.txtReturnVisits);
		bibleStudiesText = findViewById(R.id.txtBibleStudies);
		notesText = findViewById(R.id.txtNotes);
	}
	
	/**
	 * Uses the device's default locale, so 3.46f becomes "3.5" in an English locale and "3,5" in a
	 * locale that uses a decimal comma.
	 */
	public static String formatOneDecimal(float value) {
		return String.format(Locale.getDefault(), "%.1f", value);
	}
	
	/**
	 * Joins the label text, a separator string resource, a space and the value rounded to one
	 * decimal place.
	 */
	public final String formatLabelValue(int labelId, float value) {
		return context.getString(labelId) + context.getString(2131624318) + " " + formatOneDecimal(value);
	}

	/**
	 * A null summary only hides the card, so its text views keep their previous contents.
	 */
	public void showData(PublisherDatabase.ReportSummary summary){
		if(summary == null)
			setVisibility(View.GONE);
		else {
			setVisibility(View.VISIBLE);
			timeText.setText(summary.averageTime.format(context));

			// A zero LDC average hides its line instead of showing a zero time.
			if(summary.averageLdcTime.isZero() == false) {
				timeLdcText.setText(new StringBuilder(context.getString(2131624453)).append(context.getString(2131624318)).append(" ").append(summary.averageLdcTime.format(context)).toString());
				timeLdcText.setVisibility(View.VISIBLE);
			} else {
				timeLdcText.setVisibility(View.GONE);
			}

			// Distance mode 0 hides the miles line; any other mode shows it and chooses the label
			// through getPrefDistanceTitle.
			int distanceMode = GeneralPreference.getPrefDistance(context);
			if(distanceMode == 0)
				milesText.setVisibility(View.GONE);
			else {
				milesText.setVisibility(View.VISIBLE);
				milesText.setText(formatLabelValue(GeneralPreference.getPrefDistanceTitle(distanceMode), summary.averageMiles));
			}

			placementsText.setText(formatLabelValue(2131624421, summary.averagePlacements));
			videoText.setText(formatLabelValue(2131624455, summary.averageVideos));
			returnVisitsText.setText(formatLabelValue(2131624435, summary.averageReturnVisits));
			bibleStudiesText.setText(formatLabelValue(2131624394, summary.averageBibleStudies));
			notesText.setText(summary.note);
		}
	}
}
