/*
 * When a listing fails, closes the progress dialog and passes the exception to handleAuthError
 * with the code 1007.
 */
package app.drive.backup;

import com.google.android.gms.tasks.OnFailureListener;

public class ListFailureHandler implements OnFailureListener {
    public final DriveBackupManager manager;

    public ListFailureHandler(DriveBackupManager m) { manager = m; }

    @Override public void onFailure(Exception e) {
        manager.dismissProgress();
        manager.handleAuthError(e, 1007);
    }
}
