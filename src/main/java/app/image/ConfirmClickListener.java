package app.image;

import android.content.DialogInterface;
import android.database.SQLException;

import app.dialogs.DatabaseApplication;
import app.export.FileExporter;
import app.share.AppUtils;

/**
 * Confirm handler for a restore: closes the open database, then passes the chosen backup file to
 * the restore task.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Database.RestoreTask task;
    public final FileExporter.Backup.FileSource file;

    public ConfirmClickListener(Database.RestoreTask task, FileExporter.Backup.FileSource file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Close the current database first
        Database database = null;
        try {
            database = ((DatabaseApplication) task.context.getApplicationContext()).getDatabase(task.context, false);
        } catch (SQLException e) {
            AppUtils.showError(e, task.context);
        }
        // If getDatabase threw, the error has been shown and there is nothing to close, but the
        // restore step below still runs.
        if (database != null) {
            database.close();
        }
        try {
            Database.RestoreTask.isValidBackup(this.task, this.file.file);
        } finally {
            if (file.isTemporary) {
                //noinspection ResultOfMethodCallIgnored
                file.file.delete();
            }
        }
    }
}
