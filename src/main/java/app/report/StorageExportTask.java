/*
 * Exports one summary S21 PDF for a single period and hands it to the file exporter along with a
 * notification message. Work starts only when the permission helper returns true for storage
 * writes. The S21 template file must also pass validation. A null PDF result ends the task without
 * a message.
 */
package app.report;

import android.Manifest;
import android.app.Activity;

import com.service.secretary.R;
import com.service.secretary.preferences.ExportPreference;

import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.report.export.ReportExporter;
import app.settings.FileChecker;
import app.share.AppUtils;

import java.io.File;

public final class StorageExportTask implements Runnable {
    public final Activity activity;
    public final FileExporter.ExportCallback callback;
    public final String title;
    public final CalendarDate config;
    public final int slot;
    public final int page;

    public StorageExportTask(Activity activity, FileExporter.ExportCallback callback, String title,
            CalendarDate config, int slot, int page) {
        this.activity = activity;
        this.callback = callback;
        this.title = title;
        this.config = config;
        this.slot = slot;
        this.page = page;
    }

    @Override
    public void run() {
        if (app.dialogs.AppUtils.requestPermissions(this.activity, 6429,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AppUtils.showShortToastResource(this.activity, 2131624275);
            // The template path comes from the saved preference name and is checked before any
            // export work begins.
            File s21File = new File(ExportPreference.GetS21FileName(this.activity));
            if (FileChecker.validateFile(this.activity, s21File)) {
                File exportedPdf = ReportExporter.exportSummaryS21Pdf(this.activity, this.title, this.config, this.slot,
                        this.page, s21File, false);
                if (exportedPdf != null) {
                    // The message joins a fixed line with the period text for this slot.
                    String message = AppUtils.concatStringsWithNewline(this.activity.getString(2131624444),
                            this.config.formatPeriod(this.activity, this.slot));
                    // Notification id derived from the date, slot and page of the export
                    int notificationId = ((this.config.year * 100) + (this.slot + 200000)) + this.page;
                    PublisherLauncher.s21TabName(this.activity);
                    // The id computed above keeps exports apart; for year 2000, slot 3 and page 1
                    // it is 200000 + 200003 + 1 = 400004, and another slot or page of that year
                    // gives another id.
                    FileExporter.exportPdf(this.callback, exportedPdf, this.activity, this.title, message,
                            notificationId, R.drawable.ic_inbox_full_white_24dp, null, "S21");
                }
            }
        }
    }
}
