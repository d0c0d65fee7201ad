/*
 * Drives the publisher reminders and the app's broadcast receivers under Robolectric, against the
 * app's database and the shadowed job scheduler and notification manager. Tests seed rows through
 * withDatabase and let the code under test schedule a job. runJob then starts that job by hand,
 * and send fires a notification action and idles the main looper so receivers finish before the
 * assertions. Job ids come from PublisherLauncher.requestCodeDetail of the publisher id, and
 * notification ids come from requestCodeSave.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.report.ExportDialogFragment;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;
import app.report.export.ReportExporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** Jobs N1-N3: the baptism reminder, the stop action of exports, the boot/restore/import broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = context.getSystemService(JobScheduler.class);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /**
     * Runs work on a database opened through TestData and returns its long result, such as an
     * inserted row id or a read value.
     */
    private long withDatabase(java.util.function.ToLongFunction<PublisherDatabase> work) {
        return TestData.withDatabase(context, work);
    }

    /**
     * Inserts a publisher named Ann with the baptism date split into year, month and day columns,
     * and returns the new row id that the job and notification codes are built from.
     */
    private long addPublisherBaptized(CalendarDate bapt) {
        ContentValues values = new ContentValues();
        values.put("FirstName", "Ann");
        values.put("YearBapt", bapt.year);
        values.put("MonthBapt", bapt.month);
        values.put("DayBapt", bapt.day);
        return withDatabase(db -> db.insertRow("publishers", values));
    }

    /**
     * Reads one numeric column of the publisher row by _id, with -1 as getLongWhere's fallback
     * argument, and narrows it to int.
     */
    private int publisherInt(long id, String column) {
        return (int) withDatabase(db -> db.getLongWhere("publishers", column, "_id=?", new String[]{"" + id}, -1));
    }

    private static CalendarDate monthsAgo(int months) {
        CalendarDate date = CalendarDate.getToday();
        date.addMonths(-months);
        return date;
    }

    /**
     * The pending job is read before cancelAll empties the scheduler, so any job found afterwards
     * was scheduled by a notification action. onStartJob receives the job's id and extras, and the
     * reminder is then read back under the save request code.
     */
    private Notification runJob(long id) {
        JobInfo job = jobs.getPendingJob(PublisherLauncher.requestCodeDetail(id));
        jobs.cancelAll(); // the job has run
        Robolectric.setupService(JobSchedulerService.class).onStartJob(new JobParameters(null, null, job.getId(),
                job.getExtras(), null, null, 0, false, false, false, null, null, null));
        return shadowOf(notifications).getNotification(PublisherLauncher.requestCodeSave(id));
    }

    /**
     * Fires the PendingIntent of the action at that index; idling the main looper delivers the
     * resulting broadcast before the caller asserts.
     */
    private static void send(Notification notification, int action) throws Exception {
        notification.actions[action].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void baptismReminderIsScheduledDelayedAndTurnedOff() throws Exception {
        // With a baptism eleven months ago, the first reminder is due one year after baptism minus
        // one day, about a month from now; latency plus now must match that moment within one
        // minute.
        CalendarDate bapt = monthsAgo(11);
        long id = addPublisherBaptized(bapt);
        PublisherSaveActivity.scheduleNotification(context, id, bapt.copy(), false);
        CalendarDate due = bapt.copy();
        due.addYears(1);
        due.addDays(-1);
        long latency = jobs.getPendingJob(PublisherLauncher.requestCodeDetail(id)).getMinLatencyMillis();
        assertEquals(due.toCalendar().getTimeInMillis(), System.currentTimeMillis() + latency, 60_000);

        Notification notification = runJob(id);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        send(notification, 0); // Delay: gone now, back in a week
        assertNull(shadowOf(notifications).getNotification(PublisherLauncher.requestCodeSave(id)));
        Calendar nextWeek = Calendar.getInstance();
        nextWeek.add(Calendar.DAY_OF_MONTH, 7);
        latency = jobs.getPendingJob(PublisherLauncher.requestCodeDetail(id)).getMinLatencyMillis();
        assertEquals(nextWeek.getTimeInMillis(), System.currentTimeMillis() + latency, 60_000);

        send(runJob(id), 1); // Turn off: gone, marked off and not scheduled again
        assertNull(shadowOf(notifications).getNotification(PublisherLauncher.requestCodeSave(id)));
        assertNull(jobs.getPendingJob(PublisherLauncher.requestCodeDetail(id)));
        // Turning off is also stored on the publisher row, as TurnedOffNotif = 1.
        assertEquals(1, publisherInt(id, "TurnedOffNotif"));
    }

    @Test
    public void stopActionsOfExportNotifications() throws Exception {
        // Both static flags are reset first. The action string given to buildExportNotification
        // decides which class's stop flag action 0 sets, and the s21 stop also shows the stop
        // message as a toast.
        ReportExporter.cancelled = false;
        send(ReportExporter.buildExportNotification(context, "com.service.stop.s21").build(), 0);
        assertTrue(ReportExporter.cancelled);
        assertEquals(context.getString(R.string.msg_stop_creating_reports), ShadowToast.getTextOfLatestToast());
        ExportDialogFragment.cancelled = false;
        send(ReportExporter.buildExportNotification(context, "com.service.stop.congregationfile").build(), 0);
        assertTrue(ExportDialogFragment.cancelled);
    }

    @Test
    public void bootRestoreAndImportBroadcasts() {
        // The publisher was baptized thirty months ago and has one report four months ago. The
        // boot broadcast is expected to set Irregular to 3, the months strictly between that
        // report's month and today's.
        long id = addPublisherBaptized(monthsAgo(30));
        CalendarDate lastReport = monthsAgo(4);
        ContentValues report = new ContentValues();
        report.put("idPublisher", id);
        report.put("Year", lastReport.year);
        report.put("Month", lastReport.month);
        report.put("Hours", 5);
        report.put("Minutes", 0);
        report.put("OtherCongregation", 0);
        withDatabase(db -> db.insertRow("reports", report));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // months without report, as of today
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, publisherInt(id, "Irregular"));

        // A notification posted under 4235 must be gone once the restore broadcast is handled.
        notifications.notify(4235, new Notification());
        context.sendBroadcast(new Intent("com.service.action.RESTORE_BACKUP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(4235));

        // The companion app's side: this app hands its database over and reads it back in.
        shadowOf(context).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // With storage permissions granted, an activity sends the import broadcast to this
        // package. The receiver is expected to write ImportData.imp into the download directory
        // and show the success toast. The file is opened read-only as a database copy holding the
        // one publisher inserted above.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        app.share.AppUtils.sendImportBroadcast(activity, null, context.getPackageName());
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(FileExporter.getDownloadDir(context), "ImportData.imp");
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, copy.rawQuery("SELECT _id FROM publishers", null).getCount());
        copy.close();
        assertEquals(context.getString(R.string.msg_OperationSuccess), ShadowToast.getTextOfLatestToast());
    }
}
