package app.drive.backup;

import com.google.api.services.drive.model.File;

/**
 * Pairs the manager with the Drive file that ProgressUpdater describes.
 */
public class DriveFileHolder implements b.c.b.a.b.e.b_2 {
    public final DriveBackupManager manager;
    public final File file;

    public DriveFileHolder(DriveBackupManager m, File f) {
        manager = m;
        file = f;
    }
}
