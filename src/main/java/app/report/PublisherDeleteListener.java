/*
 * Hides the selected publisher when the dialog is confirmed, without deleting the row. It sets
 * "Disabled" to 1 on the "publishers" row whose id is the list's selected "_id", then reloads the
 * list. A false result with no exception leaves the list as it is, with no message.
 */
package app.report;

import android.content.ContentValues;
import android.content.DialogInterface;

import com.service.secretary.PublisherListActivity;

import app.image.BaseDatabase;
import app.share.AppUtils;

public class PublisherDeleteListener implements DialogInterface.OnClickListener
{
  public final PublisherListActivity activity;

  public PublisherDeleteListener(PublisherListActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    boolean updated = false;
    BaseDatabase database = new PublisherDatabase(activity, false);
    try
    {
      database.open(5002);
      long id = activity.selectedExtras.getLong("_id");
      ContentValues values = new ContentValues();
      values.put("Disabled", 1);
      updated = database.updateById("publishers", values, id);
    }
    catch (Exception ex)
    {
      AppUtils.showExceptionToast(ex, activity);
    }
    finally
    {
      // In finally, so the helper is closed even when open or the update throws.
      database.closeHelper();
    }

    if (updated)
      this.activity.reloadList();
  }
}
