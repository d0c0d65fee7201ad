/*
 * Wraps the platform BackupManager for one context so callers can signal that the app's data
 * changed and should be backed up.
 */
package app.dialogs;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.FROYO)
public class BackupHelper {

    public Context context;
    public BackupManager backupManager;

    public static final int BACKUP_AVAILABLE;

    static {
        BACKUP_AVAILABLE = 0;
        // fails early when the backup API is missing
        try {
            Class.forName("android.app.backup.BackupManager");
        } catch (Exception e) {
            // Rethrowing makes class initialization fail, so the first use of BackupHelper raises
            // an error.
            throw new RuntimeException(e);
        }
    }

    public BackupHelper(Context context) {
        super();
        this.context = context;
        backupManager = new BackupManager(context);
    }

    public void notifyDataChanged() {
        // Calls the static dataChanged with the package name, so the backupManager field is not
        // used here.
        BackupManager.dataChanged(context.getPackageName());
    }

}
