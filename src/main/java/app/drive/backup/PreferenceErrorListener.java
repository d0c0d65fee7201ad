package app.drive.backup;

import android.preference.CheckBoxPreference;

import b.c.a.a.f.a_2;

import com.service.secretary.R;

public class PreferenceErrorListener implements a_2 {
    public final DriveBackupManager manager;
    public final CheckBoxPreference preference;

    public PreferenceErrorListener(DriveBackupManager m, CheckBoxPreference p) {
        manager = m;
        preference = p;
    }

    /**
     * Re-enables the checkbox but leaves it unchecked, then hands the error to handleAuthError.
     */
    @Override public void a(Exception e) {
        preference.setEnabled(true);
        preference.setSummaryOff(R.string.drive_backup_summary_off);
        manager.handleAuthError(e, 1009);
    }
}
