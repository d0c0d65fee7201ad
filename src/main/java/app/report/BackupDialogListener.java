/*
 * On any dialog button click, starts a new background thread that runs AttendanceDateRunnable with
 * the activity and its current date.
 */
package app.report;

import android.content.DialogInterface;

import com.service.secretary.MainActivity;

public class BackupDialogListener implements DialogInterface.OnClickListener {
  public final MainActivity activity;

  public BackupDialogListener(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    (new Thread(new AttendanceDateRunnable(activity, activity.currentDate))).start();
  }
}
