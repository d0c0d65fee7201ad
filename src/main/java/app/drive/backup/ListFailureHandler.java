package app.drive.backup;

import b.c.a.a.f.a_2;

public class ListFailureHandler implements a_2 {
    public final DriveBackupManager manager;

    public ListFailureHandler(DriveBackupManager m) { manager = m; }

    /**
     * Dismisses the progress dialog before handing the error on.
     */
    @Override public void a(Exception e) {
        manager.dismissProgress();
        manager.handleAuthError(e, 1007);
    }
}
