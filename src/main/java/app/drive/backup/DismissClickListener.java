/*
 * Cancel-button handler for the backup progress dialog; it closes the dialog through
 * dismissProgress, which skips the dismiss while the owning activity is finishing.
 */
package app.drive.backup;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public final DriveBackupManager manager;

    public DismissClickListener(DriveBackupManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface d, int i) {
        this.manager.dismissProgress();
    }
}
