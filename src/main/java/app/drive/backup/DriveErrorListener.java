/*
 * Failure listener for Drive tasks that shows the exception to the user through the manager's
 * context, with no retry or auth handling.
 */
package app.drive.backup;

import app.share.AppUtils;

public class DriveErrorListener implements com.google.android.gms.tasks.OnFailureListener {
    public final DriveBackupManager manager;

    public DriveErrorListener(DriveBackupManager manager) {
        this.manager = manager;
    }

    @Override
    public void onFailure(Exception e) {
        AppUtils.showError(e, this.manager.context);
    }
}
