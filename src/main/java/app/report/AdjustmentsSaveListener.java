/*
 * Deletes the adjustment rows for one year and month when the confirmation dialog's button is
 * clicked, then returns to the caller. On success it ends the hosting activity with RESULT_OK and
 * a "HasData" extra of false. On failure the activity stays open.
 */
package app.report;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.service.secretary.AdjustmentsDetailSave;

import app.share.AppUtils;

public class AdjustmentsSaveListener implements DialogInterface.OnClickListener
{
  public final AdjustmentsDetailSave detailSave;

  public AdjustmentsSaveListener(AdjustmentsDetailSave detailSave)
  {
    this.detailSave = detailSave;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // A thrown exception is shown as a toast and counts as not deleted, so the activity is only
    // closed after a successful delete.
    boolean deleted;
    try
    {
      PublisherDatabase database = detailSave.getReportService();
      deleted = database.deleteRows("adjustments", "Year=? AND Month=?", database.getFilterArgs(new app.dialogs.TimeValuePair(detailSave.reportParams, 1)));
    }
    catch (Exception ex)
    {
      AppUtils.showExceptionToast(ex, detailSave);
      deleted = false;
    }

    if (deleted)
    {
      this.detailSave.hasData = false;
      Intent intent = new Intent();
      intent.putExtra("HasData", this.detailSave.hasData);
      this.detailSave.setResult(Activity.RESULT_OK, intent);
      this.detailSave.finish();
    }
  }
}
