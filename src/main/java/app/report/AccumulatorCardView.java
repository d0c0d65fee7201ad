/*
 * Base layout for a card that shows one accumulator's totals. A subclass inflates its layout
 * through initViews, which looks up the caption and count text views. bind then fills those views
 * from a PublisherDatabase.Accumulator and keeps it in the accumulator field. initViews has to run
 * before bind, because bind writes through those view fields. The static helpers build text as the
 * label, then the separator string, then a space, then the value; the two append methods add
 * HtmlBuilder lines only for positive values.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialogs.Duration;
import app.dialogs.HtmlBuilder;
import app.share.AppUtils;


import com.service.secretary.CardAverage;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

public abstract class AccumulatorCardView extends LinearLayout  
{
	public Context context;
	public Activity activity;

	public TextView captionText, timeText, timeLdcText, milesText, 
		placementsText, videoText, returnVisitsText, bibleStudiesText;
	public PublisherDatabase.Accumulator accumulator;

	/**
	 * The context is cast to Activity, so the view must be created with an Activity context or
	 * this throws ClassCastException.
	 */
	public AccumulatorCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.activity = (Activity) context;
	}
	
	/**
	 * Builds param, then the string with id 2131624318, then a space, then value; for value "5"
	 * the result ends in " 5".
	 */
	public static String joinLabel(Context context, String param, String value) {
		return new StringBuilder(param).append(context.getString(2131624318)).append(" ").append(value).toString();		
	}
	
	/**
	 * Same format, with the label read from a resource id and the int written as decimal text, so
	 * value 12 ends the label with "12".
	 */
	public static String formatIntLabel(Context context, int labelId, int value) {
		return joinLabel(context, context.getString(labelId), String.valueOf(value));
	}	

	public void initViews(int resource) 
	{
		LayoutInflater.from(context).inflate(resource, this, true);
		
		captionText = (TextView)findViewById(R.id.txtCaption);
		timeText = (TextView)findViewById(R.id.txtTime);
		timeLdcText = (TextView)findViewById(R.id.txtTimeLDC);
		milesText = (TextView)findViewById(R.id.txtMiles);
		placementsText = (TextView)findViewById(R.id.txtPlacements);
		videoText = (TextView)findViewById(R.id.txtVideo);
		returnVisitsText = (TextView)findViewById(R.id.txtReturnVisits);
		bibleStudiesText = (TextView)findViewById(R.id.txtBibleStudies);
	}
	
	public String formatLabel(int labelId, int value) {
		return formatIntLabel(context, labelId, value);
	}
	
	/**
	 * Uses the same layout as joinLabel, with Duration.format supplying the value text.
	 */
	public String formatDuration(String label, Duration duration) {
		return new StringBuilder(label).append(context.getString(2131624318)).append(" ").append(duration.format(context)).toString();
	}
	
	/**
	 * A distanceMode of 0 hides the miles line; any other value takes the line's title from
	 * GeneralPreference.getPrefDistanceTitle. Calling bind again reuses the same views and
	 * overwrites their text and visibility.
	 */
	public void bind(PublisherDatabase.Accumulator accumulator, int distanceMode) 
	{
		setVisibility(VISIBLE);
		this.accumulator = accumulator;
		captionText.setText(accumulator.label);
		
		// The LDC line is shown only when ldcTime is non-zero.
		if ( !accumulator.ldcTime.isZero() ) {
			timeLdcText.setText(formatDuration(context.getString(2131624454), accumulator.ldcTime));
			timeLdcText.setVisibility(VISIBLE);
		} else {
			timeLdcText.setVisibility(GONE);
		}
		if (distanceMode == 0) {
			milesText.setVisibility(GONE);
		} else {
			milesText.setVisibility(VISIBLE);
			milesText.setText(formatLabel(GeneralPreference.getPrefDistanceTitle(distanceMode), accumulator.miles));
		}
		
		placementsText.setText(formatLabel(2131624421, accumulator.placements));
		videoText.setText(formatLabel(2131624455, accumulator.videos));
		returnVisitsText.setText(formatLabel(2131624435, accumulator.returnVisits));
		bibleStudiesText.setText(formatLabel(2131624394, accumulator.bibleStudies));
	}

	/**
	 * Only strictly positive values are written, so a zero or negative average adds no line; the
	 * value is shown with one decimal through CardAverage.formatOneDecimal.
	 */
	public void appendOneDecimal(HtmlBuilder html, int labelId, float value) 
	{
		if (value > 0) {
			html.appendItem(AppUtils.concatResourceString(context, labelId, CardAverage.formatOneDecimal(value)));
		}
	}
	
	/**
	 * Same rule as appendOneDecimal for whole numbers: a value of 0 adds nothing, and 3 adds the
	 * label followed by "3".
	 */
	public void appendIntValue(HtmlBuilder html, int labelId, int value) 
	{
		if (value > 0) {
			html.appendItem(AppUtils.concatResourceString(context, labelId, String.valueOf(value)));
		}
	}
}
