/*
 * Runnable that exports one publisher's S21 record as a PDF and hands it to the export callback.
 * It stops with a toast when S21 export is disabled in preferences. It also stops when the storage
 * permission request returns false or the configured S21 file fails the readability check.
 * Otherwise it queries the group row for the id and builds the PDF from that row. It then passes
 * the file, a title, a notification id and an optional contact photo to FileExporter.exportPdf.
 */
package app.report;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.service.common.widgets.ButtonContact;
import com.service.secretary.R;
import com.service.secretary.preferences.ExportPreference;

import java.io.File;

import app.dialogs.CalendarDate;
import app.share.AppUtils;
import app.export.FileExporter;
import app.report.export.ReportExporter;

public final class S21ExportTask implements Runnable
{
  public final long id;
  public final Activity activity;
  public final String name;
  public final int flags;
  public final String[] names;
  public final FileExporter.ExportCallback sender;
  public final CalendarDate day;

  public S21ExportTask(Activity activity, FileExporter.ExportCallback sender, long id,
                       String name, CalendarDate date, int flags, String[] names)
  {
    this.activity = activity;
    this.sender = sender;
    this.id = id;
    this.name = name;
    this.day = date;
    this.flags = flags;
    this.names = names;
  }

  @Override
  public void run()
  {
    if (!ExportPreference.GetS21Enabled(this.activity))
    {
      AppUtils.showToastResourceString(this.activity, R.string.export_errororderdisabled);
    }
    else if (app.dialogs.AppUtils.requestPermissions(this.activity, FileExporter.getRequestCode(this.sender), Manifest.permission.WRITE_EXTERNAL_STORAGE))
    {
      File sdPath = ExportPreference.GetS21File(this.activity);
      // The third argument is true here. When this returns false, nothing more runs and no wait
      // message is shown.
      if (FileExporter.checkReadable(sdPath, this.activity, true))
      {
        AppUtils.showToastResourceString(this.activity, R.string.msg_pleasewait);

        Bitmap photo = null;
        Cursor groupsCursor = null;

        PublisherDatabase database = new PublisherDatabase(this.activity, true);
        try
        {
          database.open(5002);
          groupsCursor = database.queryGroups(this.id, true);

          // A null or empty group cursor ends the export silently, with no PDF and no toast.
          if ((groupsCursor != null) && groupsCursor.moveToFirst())
          {
            File path = ReportExporter.exportS21Pdf(this.activity, this.id, this.name, this.day, this.flags, groupsCursor, sdPath, false);
            // A null path from the exporter means no file was written, so nothing is shared.
            if (path != null)
            {
              // The contact photo is loaded only when READ_CONTACTS is already granted. Without
              // it, photo stays null and the export goes on without an image.
              if (app.dialogs.AppUtils.hasPermission(this.activity, Manifest.permission.READ_CONTACTS))
              {
                String uri = groupsCursor.getString(groupsCursor.getColumnIndex("thumbnailUri"));
                photo = ButtonContact.loadCircularBitmapFromString(this.activity, uri);
              }

              String title = ReportExporter.getReportTitle(this.activity, this.day, this.flags);
              // The cast applies to the id before the addition, so an id of 5 gives notification
              // id 10005. Ids above the int range are truncated first.
              int notificationId = (int)this.id + 10000;
              PublisherLauncher.s21TabName(this.activity);

              FileExporter.exportPdf(
                this.sender,
                path,
                this.activity,
                this.name,
                title,
                notificationId,
                R.drawable.ic_inbox_full_white_24dp,
                photo,
                "S21",
                this.names);
            }
          }
        }
        catch (Exception ex)
        {
          AppUtils.showExceptionToast(ex, this.activity);
        }
        finally
        {
          // The cursor is closed before the database helper, also on the early exits where no PDF
          // was made.
          if (groupsCursor != null)
            groupsCursor.close();

          database.closeHelper();
        }
      }
    }
  }
}
