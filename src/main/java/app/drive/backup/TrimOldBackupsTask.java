/*
 * Deletes all but the last 8 files of the backup listing and returns how many were deleted. A
 * delete that throws ends the run early.
 */
package app.drive.backup;

import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.concurrent.Callable;

public class TrimOldBackupsTask implements Callable {
    public final DriveBackupManager manager;

    public TrimOldBackupsTask(DriveBackupManager m) { manager = m; }

    @Override public Object call() throws IOException {
        FileList files = DriveBackupManager.listBackupFiles(manager);
        // With 11 files, indices 0 to 2 are deleted and 3 is returned. With 8 or fewer the loop
        // does not run and 0 is returned.
        int deleted = 0;
        // Keeps the last 8 entries of the list, deletes the rest
        for (int i = 0; i < files.getFiles().size() - 8; i++) {
            manager.driveService.files().delete(files.getFiles().get(i).getId()).execute();
            deleted++;
        }
        return deleted;
    }
}
