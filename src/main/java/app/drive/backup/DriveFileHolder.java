/*
 * Pairs the manager with the Drive file being downloaded and acts as the downloader's progress
 * listener. Each callback runs a ProgressUpdater synchronously, and that updater posts its dialog
 * changes to the UI thread itself.
 */
package app.drive.backup;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.services.drive.model.File;

public class DriveFileHolder implements MediaHttpDownloaderProgressListener {
    public final DriveBackupManager manager;
    public final File file;

    public DriveFileHolder(DriveBackupManager m, File f) {
        manager = m;
        file = f;
    }

    @Override
    public void progressChanged(MediaHttpDownloader downloader) {
        new ProgressUpdater(this, downloader).run();
    }
}
