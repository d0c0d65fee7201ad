/*
 * Lists the app data space, asking for at most one file and only its id. That is enough to learn
 * whether any file exists there.
 */
package app.drive.backup;

import java.io.IOException;
import java.util.concurrent.Callable;

public class ListAppDataTask implements Callable {
    public final DriveBackupManager manager;

    public ListAppDataTask(DriveBackupManager m) { manager = m; }

    @Override public Object call() throws IOException {
        return manager.driveService.files().list()
                .setSpaces("appDataFolder")
                .setFields("files(id)")
                .setPageSize(1)
                .execute();
    }
}
