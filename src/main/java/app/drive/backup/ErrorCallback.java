package app.drive.backup;

import app.share.AppUtils;

import b.c.a.a.f.a_2;

public class ErrorCallback implements a_2 {
    public final DriveBackupManager manager;

    public ErrorCallback(DriveBackupManager m) { manager = m; }

    /**
     * Dismisses the progress dialog first, then shows the error.
     */
    @Override public void a(Exception e) {
        manager.dismissProgress();
        AppUtils.showError(e, manager.context);
    }
}
