/*
 * Fetches the 8 most recently modified files from the app data space, or fewer if fewer exist,
 * with the id, description, size and modified time of each.
 */
package app.drive.backup;

import java.io.IOException;
import java.util.concurrent.Callable;

public class ListRecentBackupsTask implements Callable {
    public final DriveBackupManager manager;

    public ListRecentBackupsTask(DriveBackupManager m) { manager = m; }

    @Override public Object call() throws IOException {
        return manager.driveService.files().list()
                .setSpaces("appDataFolder")
                .setFields("files(id, description,size,modifiedTime)")
                .setPageSize(8)
                .setOrderBy("modifiedTime desc")
                .execute();
    }
}
