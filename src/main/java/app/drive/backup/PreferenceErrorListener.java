/*
 * When the task tied to the backup checkbox preference fails, re-enables the preference and
 * restores its off summary. It then passes the exception to handleAuthError with code 1009 and
 * leaves the checked state as it was.
 */
package app.drive.backup;

import android.preference.CheckBoxPreference;

import com.google.android.gms.tasks.OnFailureListener;

import com.service.secretary.R;

public class PreferenceErrorListener implements OnFailureListener {
    public final DriveBackupManager manager;
    public final CheckBoxPreference preference;

    public PreferenceErrorListener(DriveBackupManager m, CheckBoxPreference p) {
        manager = m;
        preference = p;
    }

    @Override public void onFailure(Exception e) {
        preference.setEnabled(true);
        preference.setSummaryOff(R.string.drive_backup_summary_off);
        manager.handleAuthError(e, 1009);
    }
}
