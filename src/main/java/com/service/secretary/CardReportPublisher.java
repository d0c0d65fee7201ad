/*
 * Shows a publisher's accumulated report on a card and lets the user share it. The share button
 * opens a list dialog, and the chosen item's label resource id goes to handleAction. handleAction
 * either starts one of two exports or sends an e-mail. The e-mail subject and body are built from
 * the inherited accumulator plus the public primaryReport and secondaryReport fields.
 * primaryReport must be set before the e-mail action runs. secondaryReport may be null, in which
 * case its averages block is left out.
 */
package com.service.secretary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import app.dialogs.AppUtils.ListItem;
import app.dialogs.HtmlBuilder;
import app.export.FileExporter;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;
import app.report.AccumulatorCardView;
import app.report.ServiceReportFragment;
import app.report.export.ReportExporter;
import app.share.AppUtils;

import com.service.secretary.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

public class CardReportPublisher extends AccumulatorCardView {
    /**
     * Id of the most recent share action, stored before dispatch, so an id that matches no case is
     * still recorded.
     */
    public int lastAction;
    /**
     * Goal data read by the body builder. It is dereferenced directly, so it must be non-null
     * whenever the e-mail action runs.
     */
    public PublisherDatabase.Goal primaryReport;
    /**
     * Optional averages shown as a second block of the e-mail body. Null skips that block.
     */
    public PublisherDatabase.ReportSummary secondaryReport;

    /**
     * Builds the e-mail body in a fixed order: header pairs, the accumulator's totals, the goal
     * block and the averages block, each block closed by a break.
     */
    private String getBodyReportShare() {
        // The preference returns a string resource id used as the distance caption, so the totals
        // line and the averages line share the same caption.
        int miles = GeneralPreference.getPrefDistanceTitle(this.context);
        HtmlBuilder body = new HtmlBuilder(this.context);
        body.appendPair(this.context.getString(2131624271), this.accumulator.label);
        // When periodOption is 5 the date is shown as month and year; otherwise it is shown as a full
        // date. getSubjectShare follows the same rule.
        body.appendPair(this.context.getString((this.accumulator.periodOption == 5 ? 2131624320 : 2131624262)), (this.accumulator.periodOption == 5 ? this.accumulator.date.formatMonthYear() : this.accumulator.date.formatDate(this.context)));
        appendIntValue(body, 2131624421, this.accumulator.placements);
        appendIntValue(body, 2131624455, this.accumulator.videos);
        // Time is not a plain count, so it is formatted with its own format(context) and joined to
        // the caption through concatResourceString instead of appendIntValue.
        body.appendItem(AppUtils.concatResourceString(this.context, 2131624332, this.accumulator.time.format(this.context)));
        appendIntValue(body, 2131624435, this.accumulator.returnVisits);
        appendIntValue(body, 2131624394, this.accumulator.bibleStudies);
        appendIntValue(body, miles, this.accumulator.miles);
        // The LDC time line is left out when it is zero.
        if (!this.accumulator.ldcTime.isZero()) {
            body.appendItem(AppUtils.concatResourceString(this.context, 2131624454, this.accumulator.ldcTime.format(this.context)));
        }
        body.appendBreak();
        // A null or zero target skips the whole block, including months, monthlyAverage and
        // balance.
        boolean hasDuration = this.primaryReport.target != null && !this.primaryReport.target.isZero();
        if (hasDuration) {
            body.appendBoldLine(AppUtils.concatResourceString(this.context, 2131624504, this.primaryReport.target.format(this.context)));
            body.appendItem(PublisherLauncher.getStatusLabel(this.primaryReport.status, -1, null, this.context));
            body.appendItem(AppUtils.concatResourceString(this.context, 2131624496, this.primaryReport.due.format(this.context)));
            // A months line is written only for a span longer than one month. For example, months
            // 1 writes nothing and months 3 writes the line.
            if (this.primaryReport.months > 1) {
                appendIntValue(body, 2131624498, this.primaryReport.months);
            }
            // The average and the balance are each optional, so a goal block can show either, both
            // or neither.
            if (this.primaryReport.monthlyAverage != null) {
                body.appendItem(AppUtils.concatResourceString(this.context, 2131624495, this.primaryReport.monthlyAverage.format(this.context)));
            }
            if (this.primaryReport.balance != null) {
                // A negative balance gets a different caption; the value itself is passed
                // through unchanged.
                body.appendItem(AppUtils.concatResourceString(this.context, (this.primaryReport.balance.isNegative() ? 2131624683 : 2131624682), this.primaryReport.balance.format(this.context)));
            }
            body.appendBreak();
        }
        if (this.secondaryReport != null) {
            body.appendPair(this.context.getString(2131624659), this.secondaryReport.note);
            // Averages reuse the totals' caption ids but go through appendOneDecimal, because they
            // are fractional rather than whole counts.
            appendOneDecimal(body, 2131624421, this.secondaryReport.averagePlacements);
            appendOneDecimal(body, 2131624455, this.secondaryReport.averageVideos);
            body.appendItem(AppUtils.concatResourceString(this.context, 2131624332, this.secondaryReport.averageTime.format(this.context)));
            appendOneDecimal(body, 2131624435, this.secondaryReport.averageReturnVisits);
            appendOneDecimal(body, 2131624394, this.secondaryReport.averageBibleStudies);
            appendOneDecimal(body, miles, this.secondaryReport.averageMiles);
            if (!this.secondaryReport.averageLdcTime.isZero()) {
                body.appendItem(AppUtils.concatResourceString(this.context, 2131624454, this.secondaryReport.averageLdcTime.format(this.context)));
            }
            body.appendBreak();
        }
        return body.toString();
    }

    /**
     * Dispatches a share choice. Both export branches pass the Export callback plus the
     * accumulator's publisher id, label, date and periodOption. An unknown id changes only
     * lastAction.
     */
    public void handleAction(int actionId) {
        FileExporter.ExportCallback callback = FileExporter.ExportCallback.Export;
        this.lastAction = actionId;
        switch (actionId) {
            // The dialog offers this id only when periodOption is 5, but handleAction is public
            // and does not check that itself.
            case 2131624442:
                ReportExporter.runExportAsync(callback, this.activity, this.accumulator.publisherId, this.accumulator.label, this.accumulator.date, this.accumulator.periodOption);
                break;
            case 2131624499:
                ServiceReportFragment.startExport(callback, this.accumulator.label, this.activity, this.accumulator.publisherId, this.accumulator.date, this.accumulator.periodOption);
                break;
            case 2131624452:
                // The subject and body are built at send time, so they reflect the fields as they
                // are when the user picks the e-mail item.
                AppUtils.sendEmail(this.context, getSubjectShare(), getBodyReportShare());
                break;
        }
    }

    public CardReportPublisher(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initViews must run before the lookup below, since btnShare only exists once the layout
        // is inflated.
        initViews(R.layout.publisher_card_report);
        ((Button) findViewById(R.id.btnShare)).setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                CardReportPublisher.this.showShareDialog();
            }
        });
    }

    /**
     * Joins the label and the date with one space, using the same periodOption rule as the body's
     * date line.
     */
    private String getSubjectShare() {
        PublisherDatabase.Accumulator accumulator = this.accumulator;
        return accumulator.label + " " + (accumulator.periodOption == 5 ? accumulator.date.formatMonthYear() : accumulator.date.formatDate(this.context));
    }

    /**
     * Each ListItem's label resource id doubles as its action id. The items are e-mail, the second
     * export and the optional third export, in that order.
     */
    public void showShareDialog() {
        final List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(2131624452, this.context.getString(2131624568)));
        items.add(new ListItem(2131624499, this.context.getString(2131624500)));
        // The third export choice is offered only when periodOption is 5.
        if (this.accumulator.periodOption == 5) {
            items.add(new ListItem(2131624442, this.context.getString(2131624551)));
        }
        new AlertDialog.Builder(this.context).setTitle(2131624256).setIcon(R.drawable.ic_share_grey400_24dp).setAdapter(app.dialogs.AppUtils.createListAdapter(this.context, items), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, and the adapter was built from the same
                // list, so items.get(which) is the row the user chose.
                CardReportPublisher.this.handleAction(((ListItem) items.get(which)).labelResId);
            }
        }).setCancelable(true).setNegativeButton(android.R.string.cancel, null).show();
    }
}
