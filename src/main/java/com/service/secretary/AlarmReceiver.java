/*
 * Posts a reminder notification for one publisher and handles the broadcasts it and the exporters
 * send back. showReminderNotification loads the publisher bundle and builds a notification with
 * Delay and Turn off actions that broadcast to this receiver, plus a click intent that opens
 * PublisherListActivity and then PublisherDetailActivity. onReceive dispatches on the action.
 * Delay cancels the notification and schedules it again a week later, through scheduleReminderJob
 * on Lollipop and later or AlarmManager before that. Turn off sets TurnedOffNotif on the
 * publishers row, notify shows the notification, and the two stop actions set static cancelled
 * flags. Posting and cancelling both use PublisherLauncher.requestCodeSave(_id) as the
 * notification id, so a cancel removes the matching notification.
 */
package com.service.secretary;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.dialogs.ActionReceiver;
import app.share.AppUtils;
import app.dialogs.CalendarDate;
import app.notify.CompatNotificationBuilder;
import app.report.export.ReportExporter;
import app.report.ExportDialogFragment;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;

import com.service.common.widgets.ButtonContact;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends ActionReceiver
{
    public static void showReminderNotification(Context context, long _id)
    {
        // A null bundle means no matching publisher, and nothing is posted.
        Bundle param = PublisherLauncher.loadPublisherBundleFiltered(_id, context);
        if(param != null){
            // The baptism date is read from the bundle's fields with the Bapt prefix and shown in
            // the content text.
            CalendarDate baptizedDate = new CalendarDate(param, "Bapt");
            String name = param.getString("FullName");
            int favorite = param.getInt("Favorite");

            // On O and later only the platform action objects are built; below O only the compat
            // ones are.
            boolean isok = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

            // build the Delay intent
            Intent delay = new Intent(context, AlarmReceiver.class);
            delay.addCategory(Intent.CATEGORY_DEFAULT);
            delay.setAction("com.service.newlybaptized.delay");
            delay.putExtra("idPublisher", _id);
            // Each PendingIntent for a publisher gets its own request code by offset, e.g. _id 7
            // gives 420007 for Delay, 430007 for Turn off and 440007 for the click, so the three
            // do not replace one another.
            int requestCode = (int) (420000 + _id);
            PendingIntent delayPendingIntent = PendingIntent.getBroadcast(context, requestCode, delay, 0);
            String delayLabel = context.getString(R.string.menu_delay);
            NotificationCompat.Action delayAction = null;
            android.app.Notification.Action delayOreo = null;
            if(!isok)
                delayAction = new NotificationCompat.Action(R.drawable.ic_refresh_white_24px, delayLabel, delayPendingIntent);
            else
                delayOreo = new android.app.Notification.Action(R.drawable.ic_refresh_white_24px, delayLabel, delayPendingIntent);

            // build the Turn off intent
            Intent turnoff = new Intent(context, AlarmReceiver.class);
            turnoff.addCategory(Intent.CATEGORY_DEFAULT);
            turnoff.setAction("com.service.newlybaptized.turnoff");
            turnoff.putExtra("idPublisher", _id);
            requestCode = (int) (430000 + _id);
            PendingIntent turnoffPendingIntent = PendingIntent.getBroadcast(context, requestCode, turnoff, 0);
            String turnoffLabel = context.getString(R.string.menu_turn_off_notification);
            NotificationCompat.Action turnoffAction = null;
            android.app.Notification.Action turnoffOreo = null;
            if(!isok)
                turnoffAction = new NotificationCompat.Action(R.drawable.ic_clear_white_24dp, turnoffLabel, turnoffPendingIntent);
            else
                turnoffOreo = new android.app.Notification.Action(R.drawable.ic_clear_white_24dp, turnoffLabel, turnoffPendingIntent);

            NotificationChannel mChannel = null;
            // On O and later the ReminderBaptized channel, with high importance, lights, vibration
            // and public lock-screen visibility, is registered before the builder receives it.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String myChannelId = "ReminderBaptized";
                CharSequence channelName = context.getString(R.string.title_newly_baptized_plural);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                mChannel = new NotificationChannel(myChannelId, channelName, importance);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                mChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if(mNotificationManager != null)
                    mNotificationManager.createNotificationChannel(mChannel);
            }
            CompatNotificationBuilder builder = new CompatNotificationBuilder(context, mChannel);
            builder.setContentTitle(name);
            builder.setContentText(context.getString(R.string.msg_notification_appointment_with_person, baptizedDate.formatDate(context)));
            builder.setTicker(context.getString(R.string.msg_reminder_baptized));
            builder.setSmallIcon(R.drawable.ic_person_white_24px);
            builder.setColor(context.getResources().getColor(R.color.colorAccentPublisher));
            // Each action goes to whichever builder is set: builder.builder takes the platform
            // action, builder.legacy the compat action.
            if(builder.builder != null)
                builder.builder.addAction(delayOreo);
            else
                builder.legacy.addAction(delayAction);
            if(builder.builder != null)
                builder.builder.addAction(turnoffOreo);
            else
                builder.legacy.addAction(turnoffAction);
            builder.setWhen(System.currentTimeMillis());
            if(builder.builder != null)
                builder.builder.setGroup("");
            else
                builder.legacy.setGroup("");

            // The click opens the list with Option 31 and the detail screen on top of it, which
            // gets the id, name and favorite flag.
            Intent param01 = new Intent(context, PublisherListActivity.class);
            param01.putExtra("Option", 31);

            Intent param06 = new Intent(context, PublisherDetailActivity.class);
            param06.putExtra("_id", _id);
            param06.putExtra("FullName", name);
            param06.putExtra("Favorite", favorite);

            // build the Click intent
            ArrayList<Intent> list = new ArrayList<>();
            list.add(param01);
            list.add(param06);
            requestCode = (int) (440000 + _id);
            if (list.isEmpty()) {
                throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
            }
            Intent[] intents = list.toArray(new Intent[list.size()]);
            // Only the first intent of the stack gets these flags, so the click starts a fresh
            // task with the list as root and home behind it; Back from the detail screen then goes
            // to the list.
            intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            PendingIntent clickPendingIntent;
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                clickPendingIntent = PendingIntent.getActivities(context, requestCode, intents, PendingIntent.FLAG_CANCEL_CURRENT, null);
            else
                clickPendingIntent = PendingIntent.getActivities(context, requestCode, intents, PendingIntent.FLAG_CANCEL_CURRENT);
            if(builder.builder != null)
                builder.builder.setContentIntent(clickPendingIntent);
            else
                builder.legacy.setContentIntent(clickPendingIntent);
            Bitmap icon = null;
            // The contact photo is loaded only with READ_CONTACTS granted; otherwise, or when
            // loading yields null, no large icon is set.
            if (app.dialogs.AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
                icon = ButtonContact.loadCircularBitmapFromString(context, param.getString("thumbnailUri"));
            }
            if (icon != null) {
                builder.setLargeIcon(icon);
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(PublisherLauncher.requestCodeSave(_id), builder.build());
        }
    }

    /**
     * Schedules a persisted job that runs between date and date plus the tolerance. For a delay of
     * seven days with a tolerance of 360 minutes, the deadline is seven days plus 21,600,000 ms.
     * The job id comes from requestCodeDetail(_id), so scheduling again for the same publisher
     * replaces the pending job; JobSchedulerService receives the extras "_id" 2 and idPublisher.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleReminderJob(Context appContext, Calendar date, long toleranceMinutes, long _id) {
        final long MILLIS_PER_MINUTE = 60L * 1000;
        PersistableBundle extras = new PersistableBundle();
        extras.putInt("_id", 2);
        extras.putLong("idPublisher", _id);
        int jobId = PublisherLauncher.requestCodeDetail(_id);
        Calendar now = Calendar.getInstance();
        // The delay is measured from the current time when this method runs.
        long delay = date.getTimeInMillis() - now.getTimeInMillis();
        JobInfo.Builder builder = new JobInfo.Builder( jobId, new ComponentName(appContext,
                JobSchedulerService.class));
        builder.setMinimumLatency( delay );
        builder.setOverrideDeadline( delay + toleranceMinutes * MILLIS_PER_MINUTE );
        builder.setPersisted( true ); // keep the job across device restarts
        builder.setExtras( extras );

        getJobScheduler( appContext ).schedule( builder.build() );

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The base receiver handles the intent first; the actions below are then matched here.
        super.onReceive(context, intent);

        String action = intent.getAction();
        // The action must be non-null here, because equals is called on it; the later branches
        // compare from the literal side.
        if(action.equals("com.service.newlybaptized.delay")){
            Bundle param = intent.getExtras();
            long _id = param.getLong("idPublisher");
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(PublisherLauncher.requestCodeSave(_id));
            Calendar nextWeek = Calendar.getInstance();
            // The reminder is moved seven days ahead; the job tolerance of 6 * 60 gives a window
            // of 360 minutes.
            nextWeek.add(Calendar.DAY_OF_MONTH, 7);  // 7 days delay
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                scheduleReminderJob(context, nextWeek, 6 * 60, _id);
            else {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Before Lollipop a single RTC alarm fires buildNotifyIntent, which does not wake
                // the device.
                alarmManager.set(AlarmManager.RTC, nextWeek.getTimeInMillis(), PublisherSaveActivity.buildNotifyIntent(context, _id));
            }
        }
        else if(action.equals("com.service.newlybaptized.turnoff")){
            Bundle param = intent.getExtras();
            long _id = param.getLong("idPublisher");
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(PublisherLauncher.requestCodeSave(_id));
            // The helper is opened, used for one update and always closed in finally, even when
            // the update throws.
            PublisherDatabase dbSch = new PublisherDatabase(context, false);
            try {
                dbSch.open(5002);
                ContentValues values = new ContentValues();
                // Stores 1 in TurnedOffNotif for this publisher's row in publishers.
                values.put("TurnedOffNotif", 1); // 1: Turned off notification
                dbSch.updateById("publishers", values, _id);
            } catch (Exception e) {
                AppUtils.showError(e, context);
            } finally {
                dbSch.closeHelper();
            }
        }
        else if (action.equals("com.service.newlybaptized.notify")) {
            Bundle param = intent.getExtras();
            // A missing id reads as -1 and is passed on to showReminderNotification.
            long _id = param.getLong("idPublisher", -1);
            showReminderNotification(context, _id);
        }

        else if ("com.service.stop.congregationfile".equals(action)) {
            // Static flags that the running export tasks read to stop; the s21 stop also shows a
            // short toast.
            ExportDialogFragment.cancelled = true;
        } else if ("com.service.stop.s21".equals(action)) {
            ReportExporter.cancelled = true;
            AppUtils.showToast(context, context.getString(R.string.msg_stop_creating_reports), Toast.LENGTH_SHORT);
        }
    }

}
