/*
 * Handles a tap on the backup list: the tapped index picks the matching Drive file, which is then
 * downloaded through downloadBackup.
 */
package app.drive.backup;

import android.content.DialogInterface;

import com.google.api.services.drive.model.File;

import java.util.List;

public class RestoreClickListener implements DialogInterface.OnClickListener {
    public final DriveBackupManager manager;
    public final List files;

    public RestoreClickListener(DriveBackupManager manager, List files) {
        this.manager = manager;
        this.files = files;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // Assumes files shares the dialog items' order, so which addresses the same entry.
        DriveBackupManager.downloadBackup(this.manager, (File) this.files.get(which));
    }
}
