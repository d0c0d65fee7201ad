/*
 * Exports one publisher's report after the storage-permission check passes. It reads the publisher
 * thumbnail from the database, builds the report file through
 * ServiceReportFragment.buildReportPdf, and hands that file, with its title, thumbnail and labels,
 * to FileExporter.exportXlsx. Any exception thrown along the way is shown as a toast and does not
 * propagate out of run.
 */
package app.report;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;

import app.dialogs.CalendarDate;
import app.share.AppUtils;
import app.export.FileExporter;
import app.report.export.ReportExporter;

import com.service.secretary.PublisherDetailActivity;
import com.service.secretary.R;

import java.io.File;

public final class ExportTask2 implements Runnable {

    public final Activity activity;
    public final FileExporter.ExportCallback callback;
    public final long publisherId;
    public final CalendarDate period;
    public final int option;
    public final String fileName;
    public final String[] labels;

    public ExportTask2(Activity activity, FileExporter.ExportCallback callback, long publisherId,
                       CalendarDate period, int option, String fileName, String[] labels) {
        this.activity = activity;
        this.callback = callback;
        this.publisherId = publisherId;
        this.period = period;
        this.option = option;
        this.fileName = fileName;
        this.labels = labels;
    }

    @Override
    public void run() {
        try {
            // The request code comes from the callback through FileExporter.getRequestCode. When
            // requestPermissions returns false, nothing else happens in this run.
            String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            boolean permissionAvailable = app.dialogs.AppUtils.requestPermissions(
                    activity, FileExporter.getRequestCode(callback), permissionName);

            if (permissionAvailable) {
                AppUtils.showShortToast(activity, activity.getString(2131624275));

                PublisherDatabase db = new PublisherDatabase(activity, true);
                Bitmap thumbnail;
                // The finally block closes the database even when loading the thumbnail throws;
                // that exception then reaches the outer catch and is shown as a toast.
                try {
                    db.open(5002);
                    thumbnail = PublisherDetailActivity.loadThumbnail(publisherId, db, activity);
                } finally {
                    db.closeHelper();
                }

                String title = ReportExporter.getReportTitle(activity, period, option);
                // showMinistry is false here. buildReportPdf catches its own failures and returns
                // null in that case, and this code passes that null on to exportXlsx unchanged.
                File saveFile = ServiceReportFragment.buildReportPdf(
                        activity, publisherId, fileName, title, period, option, false);

                // The cast applies before the addition, so the notification id is the publisher id
                // truncated to int plus 10000. For example, publisher 42 gives 10042.
                int notifyId = (int) publisherId + 10000;
                PublisherLauncher.s21TabName(activity);
                FileExporter.exportXlsx(callback, saveFile, activity, fileName, title,
                        notifyId, R.drawable.ic_inbox_full_white_24dp, thumbnail,
                        "S21", labels);
            }
        } catch (Exception e) {
            // The catch takes every Exception, including those from the permission request and the
            // export call.
            AppUtils.showExceptionToast(e, activity);
        }
    }
}
