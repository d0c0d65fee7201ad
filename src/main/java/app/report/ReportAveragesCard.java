package app.report;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.service.secretary.CardAverage;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;


/**
 * Average row of the report card. bindViews must run before updateAverages or bindReport, because
 * both use the views bound there.
 */
public class ReportAveragesCard extends AccumulatorCardView {

	public TextView reportsView;

	public TextView reportsAvgView;
	public TextView placementsAvgView;
	public TextView videoAvgView;
	public TextView timeAvgView;
	public TextView returnVisitsAvgView;
	public TextView bibleStudiesAvgView;
	public TextView milesAvgView;
	public TextView timeLdcAvgView;

	/**
	 * Set default text to views.
	 */
	private void setDefaultValues() {
		// set default value for the averages card
		final String average0 = getAverageZero();

		placementsAvgView.setText(average0);
		videoAvgView.setText(average0);
		timeAvgView.setText(average0);
		returnVisitsAvgView.setText(average0);
		bibleStudiesAvgView.setText(average0);
		timeLdcAvgView.setText(average0);
		milesAvgView.setText(average0);
	}

	/**
	 * @return Value displayed in the average section when there is no value.
	 */
	private String getAverageEmpty() {
		// Gives the bare separator, used where no average applies.
		return decorateAverage("");
	}

	/**
	 * @return Value displayed in the average section for a zero average.
	 */
	private String getAverageZero() {
		return formatAverage(0.0f);
	}

	/**
	 * {@inheritDoc}
	 */
	public void bindViews(int layoutId) {
		super.initViews(layoutId);
		final TextView txtAverage = findViewById(R.id.txtAverage);
		txtAverage.setText(decorateAverage(context.getString(2131624659)));

		reportsView = findViewById(R.id.txtReports);
		reportsAvgView = findViewById(R.id.txtReportsAvg);
		placementsAvgView = findViewById(R.id.txtPlacementsAvg);
		videoAvgView = findViewById(R.id.txtVideoAvg);
		timeAvgView = findViewById(R.id.txtTimeAvg);

		returnVisitsAvgView = findViewById(R.id.txtReturnVisitsAvg);
		bibleStudiesAvgView = findViewById(R.id.txtBibleStudiesAvg);
		milesAvgView = findViewById(R.id.txtMilesAvg);
		timeLdcAvgView = findViewById(R.id.txtTimeLDCAvg);
	}

	/**
	 * Constructor used by the inflation process.
	 */
	public ReportAveragesCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Copies the visibility of the matching value views, so each hidden value row also hides its
	 * average. A null summary shows zero averages.
	 */
	public void updateAverages(PublisherDatabase.ReportSummary data) {
		timeLdcAvgView.setVisibility(timeLdcText.getVisibility());
		milesAvgView.setVisibility(milesText.getVisibility());

		reportsAvgView.setText(getAverageEmpty());

		if (data == null) {
			// set default value for the averages card
			setDefaultValues();

		} else {
			placementsAvgView.setText(formatAverage(data.averagePlacements));
			videoAvgView.setText(formatAverage(data.averageVideos));

			timeAvgView.setText(decorateAverage(data.averageTime.format(context)));
			returnVisitsAvgView.setText(formatAverage(data.averageReturnVisits));
			bibleStudiesAvgView.setText(formatAverage(data.averageBibleStudies));

			// When the average LDC time is empty, this view shows a zero average.
			if (!data.averageLdcTime.isZero()) {
				timeLdcAvgView.setText(decorateAverage(data.averageLdcTime.format(context)));
			} else {
				timeLdcAvgView.setText(getAverageZero());
			}

			milesAvgView.setText(formatAverage(data.averageMiles));
		}
	}

	/**
	 * Format value.
	 */
	public final String formatAverage(float value) {
		return decorateAverage(
				CardAverage.formatOneDecimal(value));
	}

	/**
	 * Format value.
	 */
	public final String decorateAverage(String value) {

		// Every average is shown after this separator, including the empty and zero values.
		return "  |  ".concat(value);
	}

	/**
	 * Bind values to the view.
	 */
	public void bindReport(PublisherDatabase.Accumulator report) {

		reportsView.setText(formatLabel(
				2131624432, report.count));

		timeText.setText(formatDuration(
				context.getString(2131624332),
				report.time));

		bind(report,
				GeneralPreference.getPrefDistance(context));
	}
}
