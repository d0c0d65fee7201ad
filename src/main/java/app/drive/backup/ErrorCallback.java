/*
 * General failure handler for Drive tasks: it closes the progress dialog first, then shows the
 * exception to the user.
 */
package app.drive.backup;

import app.share.AppUtils;

import com.google.android.gms.tasks.OnFailureListener;

public class ErrorCallback implements OnFailureListener {
    public final DriveBackupManager manager;

    public ErrorCallback(DriveBackupManager m) { manager = m; }

    @Override public void onFailure(Exception e) {
        manager.dismissProgress();
        AppUtils.showError(e, manager.context);
    }
}
