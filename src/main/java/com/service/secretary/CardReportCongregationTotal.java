package com.service.secretary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import core.app.common.ShareTextBuilder;
import app.share.AppUtils;
import core.app.main.ReportCard;
import core.app.main.ReportDatabase;
import core.app.main.TotalImageExportTask;
import core.app.main.TotalShareListener;

import java.util.ArrayList;

/**
 * Total card for a congregation report. It shares as an email text, as an image, or, when the
 * report has a period, as a period report.
 */
public class CardReportCongregationTotal extends ReportCard {
	public static final int NO_ID = 0;

	public ReportDatabase.CongregationReport report = null;
    public int shareOption;
	public long reportTime;

	public final ImageView lockIcon;
	public final TextView activeText;
	public final TextView averageText;
	public final TextView adjustmentsText;
	

	public CardReportCongregationTotal(Context context, AttributeSet attrs) {
		super(context, attrs);
        bindViews(R.layout.main_card_total);

		activeText = findViewById(R.id.txtPublishersActive);
		averageText = findViewById(R.id.txtPublishersActiveAvg);
		lockIcon = findViewById(R.id.imageLocked);

        adjustmentsText = findViewById(R.id.txtAdjustments);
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
				// The period option exists only when period is non-null, because getReportS10Share
				// dereferences report.period without a check.
				if (report.period != null)
					items.add(new app.dialogs.AppUtils.ListItem(2131624438, context.getString(2131624471)));
				
				new AlertDialog.Builder(context).setTitle(2131624256).setIcon(R.drawable.ic_share_grey400_24dp).
						setAdapter(app.dialogs.AppUtils.createListAdapter(context, items), new TotalShareListener(CardReportCongregationTotal.this, items))
						.setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
			}
		});

	}

    private String getSubjectShare(){
        // data comes from ReportCard and must be bound before sharing, because both the subject
        // and loadSummary read data.date.
        return AppUtils.concatResourceString(context, 2131624584, data.date.toDisplayString(context));
    }
	
 	private String getBodyReportShare(){
		ShareTextBuilder builder = new ShareTextBuilder(context);
		
		builder.appendTitle(getSubjectShare());
		builder.newLine();
		
		// The summary is reloaded from the database on every share, not taken from what the card
		// displays.
		ReportDatabase.Totals summary = loadSummary();
		
		appendReportSection(builder, summary.firstSection);
		appendReportSection(builder, summary.secondSection);
		appendReportSection(builder, summary.thirdSection);
		appendReportSection(builder, summary.fourthSection);
		appendReportSection(builder, summary.fifthSection);
		
		builder.newLine();
		// The total line is left out when the total is zero or negative.
		if (report.total > 0)
			builder.appendField(context.getString(2131624426), String.valueOf(report.total));
		builder.newLine();
		builder.newLine();
		builder.newLine();
		builder.appendTitle(AppUtils.joinStrings(context, context.getString(2131624478), context.getString(2131624545)));
		
		appendAverageSection(builder, summary.firstSection.toSummary());
		appendAverageSection(builder, summary.secondSection.toSummary());
		appendAverageSection(builder, summary.thirdSection.toSummary());
		appendAverageSection(builder, summary.fourthSection.toSummary());
		appendAverageSection(builder, summary.fifthSection.toSummary());
		
		return builder.toString();
	}
	
	// Groups without reported time are left out
	public final void appendReportSection(ShareTextBuilder builder, ReportDatabase.GroupReport acc) {
		// A group with null time, or with zero or negative minutes, adds nothing.
		if (acc == null || acc.time == null || acc.time.toMinutes() <= 0)
			return;

		builder.appendHeader(acc.title, true);
		appendCount(builder, 2131624432, acc.count);
		appendCount(builder, 2131624421, acc.placements);
		appendCount(builder, 2131624455, acc.video);
		builder.appendLine(AppUtils.concatResourceString(context, 2131624332, acc.time.format(context)));
		appendCount(builder, 2131624435, acc.returnVisits);
		appendCount(builder, 2131624394, acc.bibleStudies);
	}
	
	public final void appendAverageSection(ShareTextBuilder builder, ReportDatabase.Averages acc) {
		if (acc == null)
			return;

		builder.appendHeader(acc.title, true);
		appendAverage(builder, 2131624421, acc.placements);
		appendAverage(builder, 2131624455, acc.video);
		builder.appendLine(AppUtils.concatResourceString(context, 2131624332, acc.time.format(context)));
		appendAverage(builder, 2131624435, acc.returnVisits);
		appendAverage(builder, 2131624394, acc.bibleStudies);
	}
	
	private String getReportS10Share(){
		ShareTextBuilder builder = new ShareTextBuilder(context);
		
		builder.appendTitle(context.getString(2131624471));
		
		// The description is followed by a raw HTML break tag written straight into the builder
		// text.
		final String branchDescription = report.period.getDescription();

		if (!AppUtils.isNullOrEmpty(branchDescription))
			builder.text.append(branchDescription).append("<br></br>");
		builder.newLine();
		
		// The blank line after received and transmitted is added only if at least one of them was
		// printed.
		boolean br_rec = false;
		Integer n = report.period.received;

		if (n != null) {
			appendNumberLine(builder, 2131624526, n.intValue());
			br_rec = true;
		}
		
		n = report.period.transmitted;
		if (n != null) {
			appendNumberLine(builder, 2131624525, n.intValue());
			br_rec = true;
		}

		if (br_rec)
			builder.newLine();
		
		// These five counts are always printed, even when they are 0. School and attendance appear
		// only when non-null.
		appendNumberLine(builder, 2131624426, report.period.publishers);
		appendNumberLine(builder, 2131624429, report.period.microphone);
		appendNumberLine(builder, 2131624431, report.period.video);
		appendNumberLine(builder, 2131624428, report.period.bookings);
		appendNumberLine(builder, 2131624427, report.period.facility);
		builder.newLine();
		
		n = report.period.school;
		if (n != null)
			appendNumberLine(builder, 2131624440, n.intValue());
		
		n = report.period.attendance;
		if (n != null)
			appendNumberLine(builder, 2131624439, n.intValue());
		
		return builder.toString();
	}

    public void onShareSelected(int id) {
        // The chosen id is stored before dispatch; an id not in the switch stores it and does
        // nothing else.
        shareOption = id;
        switch (id) {
            case 2131624452:
                AppUtils.sendEmail(context, getSubjectShare(), getBodyReportShare());
                break;

            case 2131624499:
                // The image export runs on a new thread and receives this card.
                new Thread(new TotalImageExportTask(this)).start();

                break;

            case 2131624438:
                AppUtils.sendEmail(context, context.getString(2131624438), getReportS10Share());
                break;
        }
    }

	public final void appendNumberLine(ShareTextBuilder builder, int labelId, int num) {
        builder.appendLine(AppUtils.concatResourceString(context, labelId, String.valueOf(num)));
	}

	public final ReportDatabase.Totals loadSummary() {
		// close runs in finally, so the database is closed even when loadTotals throws. The return
		// value is computed before close.
		ReportDatabase db = new ReportDatabase(context, true);
		
		try {
			db.open(5002);
			return db.loadTotals(data.date, data.group, reportTime, false);
		} finally {
			db.close();
		}
		
	}
	
	public void openAdjustments() {
		Intent intent = new Intent(activity, AdjustmentsDetailSave.class);
		data.date.addToIntent(intent);
		// The result comes back to the activity's onActivityResult with request code 520.
		activity.startActivityForResult(intent, 520);
	}
	
	public void setHasAdjustments(boolean hasData) {
		// Only report.hasData follows hasData; the adjustments text is set to GONE in both cases.
		report.hasData = hasData;
		adjustmentsText.setVisibility(View.GONE);
	}

    public final void updateLockIcon() {
        // The lock icon is shown only for a report flagged deleted.
        if (report.deleted) {
            lockIcon.setVisibility(View.VISIBLE);

            // The drawable is loaded once and reused on later calls.
            if (lockIcon.getDrawable() == null) {
                Drawable img = getContext().getResources().getDrawable(R.drawable.ic_lock_outline_grey600_24dp);

                // mutate keeps the alpha from spreading to other users of the same drawable. 0x28
                // is 40 of 255, about 16% opacity.
                img.mutate().setAlpha(0x28);
                lockIcon.setImageDrawable(img);
            }
        } else
            lockIcon.setVisibility(View.GONE);
    }
}
