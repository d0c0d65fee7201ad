/*
 * Handles the positive button after a download: it restores the database from the buffered backup
 * bytes, then dismisses the progress dialog.
 */
package app.drive.backup;

import android.view.View;

import java.io.ByteArrayOutputStream;

public class SaveStreamClickListener implements View.OnClickListener {
    public final DownloadDialogCallback holder;
    public final ByteArrayOutputStream stream;

    public SaveStreamClickListener(DownloadDialogCallback h, ByteArrayOutputStream s) {
        holder = h;
        stream = s;
    }

    @Override public void onClick(View v) {
        DriveBackupManager.restoreDatabase(holder.manager, stream);
        holder.manager.dismissProgress();
    }
}
