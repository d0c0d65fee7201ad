/*
 * On the dialog's click, opens a PublisherDatabase, deletes by the "_id" long in the activity's
 * selectedExtras, and closes the helper in finally whether or not the delete threw.
 */
package app.report;

import android.content.DialogInterface;

import com.service.secretary.PublisherListActivity;

import app.share.AppUtils;

/**
 * Deletes the publisher chosen in the list's context menu, with its reports and applications, and
 * reloads the list.
 */
public class PublisherRemoveListener implements DialogInterface.OnClickListener
{
  public final PublisherListActivity activity;

  public PublisherRemoveListener(PublisherListActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    boolean deleted = false;
    PublisherDatabase database = new PublisherDatabase(activity, false);
    try
    {
      database.open(5002);
      deleted = database.deletePublisher(activity.selectedExtras.getLong("_id"));
    }
    catch (Exception ex)
    {
      AppUtils.showExceptionToast(ex, activity);
    }
    finally
    {
      database.closeHelper();
    }

    // An exception leaves deleted false, so after the toast the activity stays open.
    if (deleted)
      activity.finishWithRefresh();
  }
}
