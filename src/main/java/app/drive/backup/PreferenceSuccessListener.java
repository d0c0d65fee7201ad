/*
 * When the task tied to the backup checkbox preference succeeds, re-enables the preference, marks
 * it checked and sets its off summary. The result value itself is ignored.
 */
package app.drive.backup;

import android.preference.CheckBoxPreference;

import com.google.android.gms.tasks.OnSuccessListener;

import com.service.secretary.R;

public class PreferenceSuccessListener implements OnSuccessListener {
    public final DriveBackupManager manager;
    public final CheckBoxPreference preference;

    public PreferenceSuccessListener(DriveBackupManager m, CheckBoxPreference p) {
        manager = m;
        preference = p;
    }

    @Override public void onSuccess(Object result) {
        preference.setEnabled(true);
        preference.setChecked(true);
        preference.setSummaryOff(R.string.drive_backup_summary_off);
    }
}
