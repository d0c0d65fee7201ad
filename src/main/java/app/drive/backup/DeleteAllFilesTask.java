/*
 * Deletes each file that listBackupFiles returns, one Drive request per file, and reports the
 * counts in a TransferStats: first counts deletions, second counts failures and third counts the
 * files found.
 */
package app.drive.backup;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.share.AppUtils;

import java.io.IOException;
import java.util.concurrent.Callable;

public class DeleteAllFilesTask implements Callable {
    public final DriveBackupManager manager;

    public DeleteAllFilesTask(DriveBackupManager m) { manager = m; }

    @Override public Object call() throws IOException {
        FileList files;
        DriveBackupManager.TransferStats stats =
                manager.new TransferStats();
        stats.first = 0;
        stats.second = 0;
        stats.third = 0;
        // A null or empty listing leaves all three counts at zero, which DeleteResultListener
        // reports as no backups.
        files = DriveBackupManager.listBackupFiles(manager);
        if (files != null && files.getFiles().size() > 0) {
            stats.third = files.getFiles().size();
            for (File f : files.getFiles()) {
                try {
                    manager.driveService.files().delete(f.getId()).execute();
                    stats.first++;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.logError(e.getMessage());
                    stats.second++;
                }
            }
        }
        return stats;
    }
}
