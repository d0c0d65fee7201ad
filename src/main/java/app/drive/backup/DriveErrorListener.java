package app.drive.backup;

import app.utils.AppUtils;

/**
 * Reports a failed task to the user through the manager's context.
 */
public class DriveErrorListener implements b.c.a.a.f.a_2 {
    public final DriveBackupManager manager;

    public DriveErrorListener(DriveBackupManager manager) {
        this.manager = manager;
    }

    @Override
    public void a(Exception e) {
        AppUtils.showError(e, this.manager.context);
    }
}
