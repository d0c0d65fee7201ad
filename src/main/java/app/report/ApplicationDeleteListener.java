/*
 * Deletes the selected application record after the user confirms a dialog. It opens a fresh
 * database helper and removes the "applications" rows matched by the list's date and the selected
 * "_id". It closes the helper, then reloads the list or shows a failure toast.
 */
package app.report;

import android.content.DialogInterface;

import com.service.secretary.PublisherListActivity;

import app.dialogs.CalendarDate;
import app.share.AppUtils;

public class ApplicationDeleteListener implements DialogInterface.OnClickListener
{
  public final PublisherListActivity activity;

  public ApplicationDeleteListener(PublisherListActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Stays false when an exception is thrown, so the user then sees both the exception toast and
    // the failure toast.
    boolean deleted = false;
    PublisherDatabase database = new PublisherDatabase(activity, false);
    try
    {
      database.open(5002);
      CalendarDate day = activity.paramsHolder;
      long id = activity.selectedExtras.getLong("_id");
      deleted = database.deleteRows("applications", database.buildPublisherCondition("applications", day, 1), database.buildReportArgs(day, 1, id));
    }
    catch (Exception ex)
    {
      AppUtils.showExceptionToast(ex, activity);
    }
    finally
    {
      database.closeHelper();
    }

    if (deleted)
      activity.reloadList();
    else
      AppUtils.showToastResourceString(activity, 2131624038);
  }
}
