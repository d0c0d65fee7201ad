package app.report;

import android.app.Activity;

import app.dialogs.CalendarDate;

import com.service.secretary.MainActivity;

/**
 * Holds the activity and date until run, then passes them to MainActivity.exportMonthlyReport.
 */
public final class AttendanceDateRunnable implements Runnable {
    public final CalendarDate date;
    public final Activity activity;

    public AttendanceDateRunnable(Activity activity, CalendarDate date) {
        this.activity = activity;
        this.date = date;
    }

    @Override
    public void run() {
        MainActivity.exportMonthlyReport(activity, date);
    }
}
