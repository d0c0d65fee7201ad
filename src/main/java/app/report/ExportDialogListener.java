/*
 * On any dialog button click, starts a new thread that runs ExportS1Task with the activity, its
 * current date and the Export callback, so the click handler returns at once.
 */
package app.report;

import android.content.DialogInterface;

import com.service.secretary.MainActivity;

import app.export.FileExporter;

public class ExportDialogListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public ExportDialogListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    (new Thread(new ExportS1Task(activity, activity.currentDate, FileExporter.ExportCallback.Export))).start();
  }
}
