/*
 * Exports a PDF report for one group and date through ReportExporter.exportS88Pdf, then hands that
 * file to FileExporter.exportPdf. It also passes a title, a message built from the start and end
 * years read from the ColumnTotals object given to the export, and an integer summed from those
 * years and the group id. The shareType chosen at construction decides how FileExporter handles
 * the file.
 */
package app.report;

import android.app.Activity;

import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.export.FileExporter.ExportCallback;
import app.image.DrawerAdapter.DrawerItem;
import app.report.export.ReportExporter;
import app.share.AppUtils;

import com.service.secretary.R;

import java.io.File;

public final class AttendanceFileShareTask implements Runnable {

    public final Activity activity;
    public final DrawerItem group;
    public final CalendarDate date;
    public final ExportCallback shareType;

    public AttendanceFileShareTask(Activity activity, DrawerItem group, CalendarDate date, ExportCallback shareType) {
        this.activity = activity;
        this.group = group;
        this.date = date;
        this.shareType = shareType;
    }
    @Override
    public void run() {
        AppUtils.showShortToastResource(activity, 2131624275);
        ColumnTotals totals = new ColumnTotals();
        // totals has to go through this call before its years are read below, because nothing else
        // in this task writes to it.
        File file = ReportExporter.exportS88Pdf(activity, group, date, false, totals);
        // The years 2023 and 2025 give "2023 - 2025". The group title is appended only when
        // groupId is not 0.
        String message = String.valueOf(totals.startYear);
        message = message.concat(" - ").concat(String.valueOf(totals.endYear));
        if (group.groupId != 0)
            message = AppUtils.concatStringsWithBullet(message, group.title);
        String title = activity.getString(2131624447);
        // A plain sum: 2023 + 2025 + group 3 gives 4051.
        int desc = totals.startYear + totals.endYear + group.groupId;
        PublisherLauncher.attendanceTabName(this.activity);
        FileExporter.exportPdf(shareType, file, activity, title, message, desc, R.drawable.ic_sofa_white_24dp, null, "attendance");
    }

}
