/*
 * Runs a prepared Drive get request and downloads the file content into a fresh in-memory buffer,
 * which becomes the task result, so the whole file is held in memory.
 */
package app.drive.backup;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public class DownloadToStreamTask implements Callable {
    public final Drive.Files.Get request;

    public DownloadToStreamTask(DriveBackupManager m, Drive.Files.Get req) {
        request = req;
    }

    @Override public Object call() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        request.executeMediaAndDownloadTo(stream);
        return stream;
    }
}
