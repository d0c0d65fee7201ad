/*
 * Runs a batch PDF export over a set of publishers and hands the files to the share sheet. Rows
 * come either from a publisher id query or from a report query built from the filter, mode and
 * period. Each row becomes one PDF: an S21 form filled from a template file when that preference
 * is on, or a plain service report otherwise. A progress notification under one fixed id is
 * updated per row and cancelled in the finally block, together with closing the cursor and the
 * database. A cancel flag on ReportExporter can end the loop early.
 */
package app.report;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.service.secretary.R;
import com.service.secretary.preferences.ExportPreference;

import app.dialogs.CalendarDate;
import app.dialogs.AppUtils.GroupItem;
import app.export.FileExporter;
import app.notify.CompatNotificationBuilder;
import app.report.export.ReportExporter;
import app.share.AppUtils;

import java.io.File;
import java.util.ArrayList;

public final class S21ExportTask2 implements Runnable {
    public final Activity activity;
    public final String query;
    public final String table;
    public final GroupItem filter;
    public final int mode;
    public final CalendarDate format;
    public final int index;

    @Override
    public void run() {
        boolean s21Export = ExportPreference.GetS21Enabled(this.activity);
        File file = null;
        // With S21 export on, the template must be readable before anything starts; if not, the
        // task returns with no toast, notification or database access.
        if (s21Export) {
            file = ExportPreference.GetS21File(this.activity);
            if (!FileExporter.checkReadable(file, this.activity, true)) {
                return;
            }
        }

        AppUtils.showToastResourceString(this.activity, 2131624275);
        NotificationManager notificationManager = (NotificationManager) this.activity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        CompatNotificationBuilder progressBuilder = ReportExporter
                .buildExportNotification(this.activity, "com.service.stop.s21");
        // The same id is used for every progress update and for the cancel in the finally block,
        // so each notify replaces the previous one.
        notificationManager.notify(-8, progressBuilder.build());

        // The database is opened inside the try, so the finally block closes its helper even when
        // opening or querying throws.
        PublisherDatabase database = new PublisherDatabase(this.activity, true);
        Cursor cursor = null;

        try {
            try {
                database.open(5002);
                // A non-null query selects publishers by id; otherwise the filter, mode and period
                // build the report query.
                if (this.query != null) {
                    cursor = database.queryPublisherIds(this.table, this.query, false, true);
                } else {
                    cursor = database.queryReports(this.table, this.filter, this.mode, this.format, false, true);
                }

                // A null or empty cursor skips the export, the toast and the share, leaving only
                // the cleanup.
                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    int idColumn = cursor.getColumnIndex("_id");
                    int firstNameColumn = cursor.getColumnIndex("FirstName");
                    int lastNameColumn = cursor.getColumnIndex("LastName");
                    ArrayList<Uri> uris = new ArrayList<>();
                    int processedCount = 0;

                    // The first row is already current, so each pass handles the current row and
                    // advances only at the end.
                    while (true) {
                        String fullName = app.dialogs.AppUtils.formatFullName(this.activity,
                                cursor.getString(firstNameColumn), cursor.getString(lastNameColumn));
                        File outputFile;
                        if (s21Export) {
                            outputFile = ReportExporter.exportS21Pdf(this.activity, cursor.getLong(idColumn),
                                    fullName, this.format, this.index, cursor, file, true);
                        } else {
                            outputFile = ServiceReportFragment.buildReportPdf(this.activity, cursor.getLong(idColumn),
                                    fullName, ReportExporter.getReportTitle(this.activity, this.format, this.index), this.format, this.index, true);
                        }
                        // A null result from either exporter is skipped, so uris can end up
                        // shorter than count.
                        if (outputFile != null) {
                            uris.add(FileExporter.getFileUri(this.activity, outputFile));
                        }
                        // Stop early when the export was cancelled from the notification
                        if (ReportExporter.cancelled) {
                            // Breaking here still falls through to the attachment and share steps,
                            // so files made before the cancel, including this row's, are still
                            // shared.
                            break;
                        }
                        // Progress counts only rows that finished without a cancel; for three rows
                        // the bar reads 1/3, 2/3, then 3/3.
                        processedCount++;
                        progressBuilder.setProgress(count, processedCount, false);
                        notificationManager.notify(-8, progressBuilder.build());
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }

                    // Only the id-query path adds the four extra attachments, each with its own
                    // title and type code (0, 1, 4, 5), and each is given the same uris list
                    // before it is counted and shared.
                    if (this.query != null) {
                        ReportExporter.addAttachment(this.activity, this.activity.getString(2131624640), this.format,
                                this.index, 0, file, this.query, uris, s21Export);
                        ReportExporter.addAttachment(this.activity, this.activity.getString(2131624414), this.format,
                                this.index, 1, file, this.query, uris, s21Export);
                        ReportExporter.addAttachment(this.activity, this.activity.getString(2131624415), this.format,
                                this.index, 4, file, this.query, uris, s21Export);
                        ReportExporter.addAttachment(this.activity, this.activity.getString(2131624491), this.format,
                                this.index, 5, file, this.query, uris, s21Export);
                    }

                    // The count is read after the attachment step, so the toast reflects whatever
                    // uris holds at that point.
                    int resultCount = uris.size();
                    AppUtils.showShortToast(this.activity, this.activity.getResources()
                            .getQuantityString(R.plurals.plurals_file_Result, resultCount, resultCount));
                    String description = s21Export ? this.activity.getString(2131624442)
                            : this.activity.getString(2131624443);
                    // The filter's display name leads the description only for a real filter, not
                    // for a null filter or the add-new entry.
                    String filterName = this.filter != null && !this.filter.isAddNew() ? this.filter.displayName : null;
                    AppUtils.share(this.activity, this.activity.getString(2131624256),
                            AppUtils.concatStringsWithBullet(filterName, description), null, "pdf", uris);
                }
            } catch (Exception e) {
                AppUtils.showExceptionToast(e, this.activity);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.closeHelper();
            // Cancelling here clears the progress notification on success, on failure and after a
            // cancel alike.
            notificationManager.cancel(-8);
        }
    }

    public S21ExportTask2(Activity activity, String query, String table, GroupItem filter,
            int mode, CalendarDate format, int index) {
        this.activity = activity;
        this.query = query;
        this.table = table;
        this.filter = filter;
        this.mode = mode;
        this.format = format;
        this.index = index;
    }
}
