/*
 * Uploads the app's database file to Drive off the main thread, for scheduleBackup to submit to
 * the manager's executor; the returned Drive file becomes the task's result.
 */
package app.drive.backup;

import app.image.BaseDatabase;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class BackupFileCallable implements Callable {
    public final DriveBackupManager manager;

    public BackupFileCallable(DriveBackupManager manager) {
        this.manager = manager;
    }

    @Override
    public Object call() throws IOException {
        // The live database file is sent, not the local copy from getBackupFile.
        File file = BaseDatabase.getDatabaseFile(this.manager.context);
        return this.manager.uploadBackupFile(file);
    }
}
