/*
 * Abstract Application base that reaches the app database through factory methods that a concrete
 * subclass implements. migratePasswords copies the credentials from the security row and the
 * data-reset row into two private SharedPreferences files, then starts SetupTask. SetupTask loads
 * data off the main thread, may ask for contacts permission, refreshes the database and reports
 * back through a callback before requiring authentication. Each method here that opens a database
 * closes it in a finally block.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.image.BaseDatabase;
import app.report.PublisherDatabase;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.security.AuthenticationActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public abstract class DatabaseApplication extends Application {
    public void onInit() {
    }

    /**
     * Counts the publishers rows. On an SQL error it shows the error and answers false, the same
     * answer a non-empty table gives.
     */
    public boolean isPublishersEmpty(Context context) {
        BaseDatabase db = null;
        try {
            db = openDatabase(context, true);
            boolean isEmpty = true;
            // This cast needs the subclass's openDatabase to return a PublisherDatabase.
            PublisherDatabase publisherDb = (PublisherDatabase) db;
            if (publisherDb.intFromCursor(publisherDb.rawQuery("SELECT Count(*) FROM publishers", null), 0) != 0) {
                isEmpty = false;
            }
            return isEmpty;
        } catch (SQLException e) {
            app.share.AppUtils.showError(e, context);
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public void migratePasswords(Activity activity, BaseDatabase.Callback listener) {
        Cursor cursor = null;
        BaseDatabase db = null;
        try {
            db = openDatabase(activity, true);
            cursor = db.querySecurity();
            // Credentials are copied only when the cursor is non-null and already on its first
            // row; otherwise the preferences are left as they are.
            if (cursor != null && cursor.isFirst()) {
                String salt = cursor.getString(cursor.getColumnIndex("Salt"));
                String pw = cursor.getString(cursor.getColumnIndex("Password"));
                SharedPreferences prefs = activity.getSharedPreferences("PREF_SECURITY", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("password", pw);
                editor.putString("salt", salt);
                // Only the security copy sets the needFirstPin flag; the data-reset copy stores
                // just the password and salt.
                editor.putBoolean("needFirstPin", true);
                // commit writes synchronously, so the values are stored before the setup task
                // starts.
                editor.commit();
            }
            // The first cursor is closed and cleared before the variable is reused, so the finally
            // block closes only the second cursor.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            cursor = db.queryDataReset();
            if (cursor != null && cursor.isFirst()) {
                String salt = cursor.getString(cursor.getColumnIndex("Salt"));
                String pw = cursor.getString(cursor.getColumnIndex("Password"));
                SharedPreferences prefs = activity.getSharedPreferences("PREF_DATARESET", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("password", pw);
                editor.putString("salt", salt);
                editor.commit();
            }
        } catch (SQLException e) {
            app.share.AppUtils.showExceptionToast(e, activity);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        // The setup task starts after the finally block, so it still runs when the migration fails
        // with an SQLException.
        new SetupTask(activity, listener).execute();
    }

    public abstract void addFirstPreferences(PreferenceScreen preferenceScreen, Activity activity, Class<?> cls, Preference.OnPreferenceClickListener onPreferenceClickListener);

    public abstract void addHeaderItems(List<PreferenceActivity.Header> list);

    public abstract void addHeaders(List<PreferenceActivity.Header> list, Context context);

    public abstract void addSecondPreferences(PreferenceScreen preferenceScreen, Activity activity, Class<?> cls, Preference.OnPreferenceClickListener onPreferenceClickListener);

    public abstract PreferenceFragmentBase createFragment(String str);

    public abstract PreferenceBase createPreference(PreferenceActivity preferenceActivity, String str);

    public abstract String getDatabaseFileName();

    public abstract Field[] getFields();

    public abstract int getIconRes();

    public abstract String getPreferenceKey(String str);

    public abstract String getPreferenceName();

    public abstract int getVersion();

    public abstract BaseDatabase openDatabase(Context context, boolean z);

    /**
     * Builds share text from the app label plus a store listing URL ending in this package name,
     * and passes it to shareText with a string resource.
     */
    public static void showRateAppDialog(Context context) {
        app.share.AppUtils.shareText(context, 2131624085, context.getString(context.getApplicationInfo().labelRes), "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    /**
     * An inner class, so it can call the application's openDatabase. It holds the activity and the
     * callback weakly so that neither is kept alive by a running task.
     */
    public class SetupTask extends AsyncTask<Void, Void, Boolean> {
        public final WeakReference<Activity> activityRef;

        public final WeakReference<BaseDatabase.Callback> listenerRef;

        @Override
        public Boolean doInBackground(Void[] params) {
            // If the activity is gone, the task does nothing and yields false.
            if (activityRef == null) {
                return false;
            }
            Activity activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            BaseDatabase db = null;
            try {
                db = openDatabase(activity, false);
                boolean importBackup = db.loadData();
                // Contacts permission is requested with code 24219 only when loadData returned
                // false and verify passes.
                if (!importBackup && db.verify()) {
                    AppUtils.requestPermissions(activity, 24219, "android.permission.READ_CONTACTS");
                }
                db.refresh();
                db.onShortcutLimit();
                // loadData's result becomes the task result handed to onPostExecute.
                return importBackup;
            } catch (SQLException e) {
                // After an SQL error the toast is shown and execution falls through to return
                // false.
                app.share.AppUtils.showExceptionToast(e, activity);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (listenerRef != null) {
                BaseDatabase.Callback callback = listenerRef.get();
                if (callback != null && result) {
                    callback.onFailure();
                } else if (callback != null) {
                    callback.onSuccess();
                }
            }
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    AuthenticationActivity.requireAuthentication(activity);
                }
            }
        }

        public SetupTask(Activity activity, BaseDatabase.Callback listener) {
            this.activityRef = new WeakReference<>(activity);
            this.listenerRef = new WeakReference<>(listener);
        }
    }
}
