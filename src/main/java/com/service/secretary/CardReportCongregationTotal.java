/*
 * Shows a congregation's totals and offers three ways to share them. setTotals stores the
 * CongregationReport and binds its total, and refresh then applies the lock and adjustment flags
 * from that report. The share button lists options keyed by label resource id, and onShareSelected
 * records the chosen id in shareOption before dispatching to an email or a background export. The
 * emailed summary comes from loadSummary, which queries PublisherDatabase with accumulator.date,
 * reportTime and groupId, so all three must be set before sharing.
 */
package com.service.secretary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialogs.HtmlBuilder;
import app.share.AppUtils;
import app.report.ReportAveragesCard;
import app.report.PublisherDatabase;
import app.report.ReportExportTask;

import java.util.ArrayList;

public class CardReportCongregationTotal extends ReportAveragesCard {
	public static final int NO_ID = 0;

	/**
	 * Stays null until setTotals runs, and the share button, refresh and setHasAdjustments all
	 * read it, so setTotals must be called first.
	 */
	public PublisherDatabase.CongregationReport report = null;
    /**
     * Stored before dispatch, so code that holds this card, such as the ReportExportTask started
     * here, can see which option was picked.
     */
    public int shareOption;
	/**
	 * Copied from totals.interval and narrowed to int in loadSummary.
	 */
	public long reportTime;

	public final ImageView lockIcon;
	public final TextView activeText;
	public final TextView averageText;
	public final TextView adjustmentsText;
	public final View publishersIcon;
	public final View detailsView;
	/** The loaded report and the group it is for, set by TotalFragment. */
	public PublisherDatabase.ChartData2 reportData;
	public long groupId;
	

	public CardReportCongregationTotal(Context context, AttributeSet attrs) {
		super(context, attrs);
        bindViews(R.layout.main_card_total);

		activeText = findViewById(R.id.txtPublishersActive);
		averageText = findViewById(R.id.txtPublishersActiveAvg);
		lockIcon = findViewById(R.id.imageLocked);
		publishersIcon = findViewById(R.id.imagePublishers);
		detailsView = findViewById(R.id.layoutDetails);

        adjustmentsText = findViewById(R.id.txtAdjustments);
        // Tapping the adjustments text opens the adjustments screen for the bound month.
        adjustmentsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openAdjustments();
            }
        });

        Button btnShare = findViewById(R.id.btnShare);

		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ArrayList<app.dialogs.AppUtils.ListItem> items = new ArrayList<app.dialogs.AppUtils.ListItem>();

				items.add(new app.dialogs.AppUtils.ListItem(2131624452, context.getString(2131624568)));
				items.add(new app.dialogs.AppUtils.ListItem(2131624499, context.getString(2131624500)));
				// getReportS10Share reads report.period, so its option is offered only when the
				// period is present.
				if (report.period != null)
					items.add(new app.dialogs.AppUtils.ListItem(2131624438, context.getString(2131624471)));
				
				new AlertDialog.Builder(context).setTitle(2131624256).setIcon(R.drawable.ic_share_grey400_24dp).
						setAdapter(app.dialogs.AppUtils.createListAdapter(context, items), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the row's position in items, and it maps back to the
								// label id that onShareSelected switches on.
								onShareSelected(items.get(which).labelResId);
							}
						})
						.setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
			}
		});

	}

    private String getSubjectShare(){
        // accumulator is set by setTotals and must be bound before sharing, because both the subject
        // and loadSummary read accumulator.date.
        return AppUtils.concatResourceString(context, 2131624584, accumulator.date.toDisplayString(context));
    }
	
 	/**
 	 * Builds the subject in bold, then one section for each group with reported time in a fixed
 	 * order of five groups. It adds the active count if it is positive, then a heading and an
 	 * averages section for the same five groups, where only a null summary is skipped.
 	 */
 	private String getBodyReportShare(){
		HtmlBuilder builder = new HtmlBuilder(context);
		
		builder.appendBoldLine(getSubjectShare());
		builder.appendBreak();
		
		PublisherDatabase.ReportGroups summary = loadSummary();
		
		appendReportSection(builder, summary.publishers);
		appendReportSection(builder, summary.auxiliaryPioneers);
		appendReportSection(builder, summary.regularPioneers);
		appendReportSection(builder, summary.specialPioneers);
		appendReportSection(builder, summary.deafPublishers);
		
		builder.appendBreak();
		// The active publisher line is left out when the count is zero.
		if (report.activePublishers > 0)
			builder.appendPair(context.getString(2131624426), String.valueOf(report.activePublishers));
		builder.appendBreak();
		builder.appendBreak();
		builder.appendBreak();
		builder.appendBoldLine(AppUtils.joinStrings(context, context.getString(2131624478), context.getString(2131624545)));
		
		appendAverageSection(builder, summary.publishers.toSummary());
		appendAverageSection(builder, summary.auxiliaryPioneers.toSummary());
		appendAverageSection(builder, summary.regularPioneers.toSummary());
		appendAverageSection(builder, summary.specialPioneers.toSummary());
		appendAverageSection(builder, summary.deafPublishers.toSummary());
		
		return builder.toString();
	}
	
	// Groups without reported time are left out
	public final void appendReportSection(HtmlBuilder builder, PublisherDatabase.Accumulator acc) {
		// For example, a group with 0 reported minutes adds nothing, and one with 90 minutes
		// prints its label, counts and time.
		if (acc == null || acc.time == null || acc.time.totalMinutes() <= 0)
			return;

		builder.appendBoldText(acc.label, true);
		appendIntValue(builder, 2131624432, acc.count);
		appendIntValue(builder, 2131624421, acc.placements);
		appendIntValue(builder, 2131624455, acc.videos);
		builder.appendItem(AppUtils.concatResourceString(context, 2131624332, acc.time.format(context)));
		appendIntValue(builder, 2131624435, acc.returnVisits);
		appendIntValue(builder, 2131624394, acc.bibleStudies);
	}
	
	public final void appendAverageSection(HtmlBuilder builder, PublisherDatabase.ReportSummary acc) {
		if (acc == null)
			return;

		builder.appendBoldText(acc.label, true);
		appendOneDecimal(builder, 2131624421, acc.averagePlacements);
		appendOneDecimal(builder, 2131624455, acc.averageVideos);
		builder.appendItem(AppUtils.concatResourceString(context, 2131624332, acc.averageTime.format(context)));
		appendOneDecimal(builder, 2131624435, acc.averageReturnVisits);
		appendOneDecimal(builder, 2131624394, acc.averageBibleStudies);
	}
	
	private String getReportS10Share(){
		HtmlBuilder builder = new HtmlBuilder(context);
		
		builder.appendBoldLine(context.getString(2131624471));
		
		// The formatted period text is added raw with a line break, and is skipped when it is null
		// or empty.
		final String branchDescription = report.period.formatDate();

		if (!AppUtils.isNullOrEmpty(branchDescription))
			builder.buffer.append(branchDescription).append("<br></br>");
		builder.appendBreak();
		
		// The blank line after the two meeting averages is added only if at least one of them was
		// printed.
		boolean br_rec = false;
		// n is reused for each nullable period value in turn.
		Integer n = report.period.weekendAverage;

		if (n != null) {
			appendNumberLine(builder, 2131624526, n.intValue());
			br_rec = true;
		}
		
		n = report.period.midweekAverage;
		if (n != null) {
			appendNumberLine(builder, 2131624525, n.intValue());
			br_rec = true;
		}

		if (br_rec)
			builder.appendBreak();
		
		// These five counts are always printed, even when they are 0. The territory counts appear
		// only when non-null.
		appendNumberLine(builder, 2131624426, report.period.activePublishers);
		appendNumberLine(builder, 2131624429, report.period.inactivePublishers);
		appendNumberLine(builder, 2131624431, report.period.reactivatedPublishers);
		appendNumberLine(builder, 2131624428, report.period.deafPublishers);
		appendNumberLine(builder, 2131624427, report.period.blindPublishers);
		builder.appendBreak();
		
		n = report.period.territoriesTotal;
		if (n != null)
			appendNumberLine(builder, 2131624440, n.intValue());
		
		n = report.period.territoriesNotWorked;
		if (n != null)
			appendNumberLine(builder, 2131624439, n.intValue());
		
		return builder.toString();
	}

    /**
     * An id outside the three cases only updates shareOption.
     */
    public void onShareSelected(int id) {
        shareOption = id;
        switch (id) {
            case 2131624452:
                AppUtils.sendEmail(context, getSubjectShare(), getBodyReportShare());
                break;

            case 2131624499:
                // The export runs on a separate thread so the UI thread is not blocked, and the
                // task receives this card.
                new Thread(new ReportExportTask(this)).start();

                break;

            case 2131624438:
                AppUtils.sendEmail(context, context.getString(2131624438), getReportS10Share());
                break;
        }
    }

	public final void appendNumberLine(HtmlBuilder builder, int labelId, int num) {
        builder.appendItem(AppUtils.concatResourceString(context, labelId, String.valueOf(num)));
	}

	public final PublisherDatabase.ReportGroups loadSummary() {
		// close runs in finally, so the database is closed even when buildReportSet throws. The return
		// value is computed before close.
		PublisherDatabase db = new PublisherDatabase(context, true);
		
		try {
			db.open(5002);
			return db.buildReportSet(accumulator.date, (int) reportTime, groupId, false);
		} finally {
			db.close();
		}
		
	}
	
	/** Shows the congregation's totals; the lock icon and adjustments follow with refresh. */
	public void setTotals(PublisherDatabase.CongregationReport totals) {
		report = totals;
		// Saved for loadSummary, which needs the interval when the summary is rebuilt for sharing.
		reportTime = totals.interval;
		bindReport(totals.total);
	}

	/**
	 * Both steps read report, so refresh must follow setTotals.
	 */
	public void refresh() {
		updateLockIcon();
		setHasAdjustments(report.hasAdjustments);
	}

	public void openAdjustments() {
		Intent intent = new Intent(activity, AdjustmentsDetailSave.class);
		accumulator.date.addToIntent(intent);
		// The month travels in the intent, and request code 520 lets the caller's onActivityResult
		// recognise the returning result.
		activity.startActivityForResult(intent, 520);
	}
	
	public void setHasAdjustments(boolean hasData) {
		// The adjustments text is shown only while the month has adjustments.
		report.hasAdjustments = hasData;
		adjustmentsText.setVisibility(hasData ? View.VISIBLE : View.GONE);
	}

    public final void updateLockIcon() {
        // The lock icon is shown only for a locked month.
        if (report.locked) {
            lockIcon.setVisibility(View.VISIBLE);

            // The drawable is loaded and faded only the first time, and later calls reuse the one
            // already set.
            if (lockIcon.getDrawable() == null) {
                Drawable img = getContext().getResources().getDrawable(R.drawable.ic_lock_outline_grey600_24dp);

                // mutate keeps the alpha of 0x28 (40 of 255) from changing other users of the same
                // drawable resource.
                img.mutate().setAlpha(0x28);
                lockIcon.setImageDrawable(img);
            }
        } else
            lockIcon.setVisibility(View.GONE);
    }
}
