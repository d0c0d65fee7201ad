/*
 * Restores the database from a chosen file when the user confirms a dialog. It first opens the app
 * database through the application object only to close the current connection, then hands the
 * file to RestoreTask.applyFile. A temporary source file is deleted afterwards, even when
 * applyFile throws.
 */
package app.image;

import android.content.DialogInterface;
import android.database.SQLException;

import app.dialogs.DatabaseApplication;
import app.export.FileExporter;
import app.share.AppUtils;

public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final BaseDatabase.RestoreTask task;
    public final FileExporter.UriFileReader.ExportSource file;

    public ConfirmClickListener(BaseDatabase.RestoreTask task, FileExporter.UriFileReader.ExportSource file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Close the current database first
        BaseDatabase database = null;
        // A failed open is reported but does not stop the restore; the database is then null and
        // no close happens.
        try {
            database = ((DatabaseApplication) task.activity.getApplicationContext()).openDatabase(task.activity, false);
        } catch (SQLException e) {
            AppUtils.showError(e, task.activity);
        }
        if (database != null) {
            database.close();
        }
        try {
            BaseDatabase.RestoreTask.applyFile(this.task, this.file.file);
        } finally {
            // The finally block deletes a temporary copy whether or not the restore succeeded.
            if (file.isTemporary) {
                //noinspection ResultOfMethodCallIgnored
                file.file.delete();
            }
        }
    }
}
