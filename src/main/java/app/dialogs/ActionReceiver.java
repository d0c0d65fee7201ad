/*
 * Broadcast receiver that handles three kinds of actions. Boot intents open the application's
 * database and refresh it. The restore action cancels a notification by id. The import action
 * backs up the database to a file in the download directory and returns the file's path as the
 * broadcast result. Any exception thrown while handling an action ends as a long toast with its
 * message.
 */
package app.dialogs;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

import app.export.FileExporter;
import app.image.BaseDatabase;

public class ActionReceiver extends BroadcastReceiver {
    public static final int defaultFlags = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // A null action throws here and is caught by the outer handler. Three boot-style
            // action strings, one of them vendor-specific, all lead to the same refresh.
            if (action.equals("android.intent.action.REBOOT") || action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
                // The cast needs the app's Application class to extend DatabaseApplication;
                // otherwise the outer catch shows the error.
                DatabaseApplication application = (DatabaseApplication) context.getApplicationContext();
                BaseDatabase db = null;
                try {
                    db = application.openDatabase(context, true);
                    db.refresh();
                } catch (SQLException e) {
                    app.share.AppUtils.showError(e, context);
                } finally {
                    // The database is closed even when refresh throws, so the handle never
                    // outlives this branch.
                    if (db != null) {
                        db.close();
                    }
                }
            } else if (action.equals("com.service.action.RESTORE_BACKUP")) {
                ((NotificationManager) context.getSystemService("notification")).cancel(4235);
            } else if (action.equals("com.service.import")) {
                importData(context);
            }
        } catch (Exception e) {
            app.share.AppUtils.showLongToast(context, e.getMessage());
        }
    }

    /**
     * The result is always RESULT_OK with an empty data string. The bundle holds the canonical
     * file path under "data" only when the permission is held and the backup reports success;
     * otherwise it is empty.
     */
    public final void importData(Context context) {
        Bundle bundle = new Bundle();
        try {
            if (AppUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                File file = new File(FileExporter.getDownloadDir(context), "ImportData.imp");
                if (BaseDatabase.backupDatabase(context, false, false, file)) {
                    bundle.putString("data", file.getCanonicalPath());
                }
            } else {
                // Without the storage permission, the app label and a message resource are joined
                // and shown instead of exporting.
                app.share.AppUtils.showLongToast(context, app.share.AppUtils.joinStrings(context, context.getString(context.getApplicationInfo().labelRes), "\n" + context.getString(2131624075)));
            }
        } catch (Exception e) {
            app.share.AppUtils.showLongToast(context, e.getMessage());
        }
        setResult(Activity.RESULT_OK, "", bundle);
    }

    /**
     * From API 23 the typed service lookup is used; older releases fall back to the service name
     * string.
     */
    public static JobScheduler getJobScheduler(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getSystemService(JobScheduler.class);
        }
        return (JobScheduler) context.getSystemService("jobscheduler");
    }
}
