/*
 * Turns download progress into updates of the manager's progress dialog. It reads the downloader
 * on the calling thread and posts each dialog change through runOnUiThread, since Android views
 * may only be changed on the UI thread.
 */
package app.drive.backup;

import app.export.FileExporter;
import app.share.AppUtils;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.service.secretary.R;

public class ProgressUpdater implements Runnable {
    public final DriveFileHolder holder;
    public final MediaHttpDownloader progress;

    public ProgressUpdater(DriveFileHolder h, MediaHttpDownloader p) {
        holder = h;
        progress = p;
    }

    /**
     * Acts on the ordinal of the download state. State 1 posts a percentage to the UI thread. State 2 posts
     * 100 and a summary. Other states do nothing.
     */
    @Override public void run() {
        int state = progress.getDownloadState().ordinal();
        if (state != 1) {
            if (state == 2) {
                // The summary is built before posting: the title and progress label, then bullet
                // lines for the description, the modified time and the size.
                StringBuilder sb = new StringBuilder(
                        holder.manager.context.getString(R.string.drive_backup_btn));
                sb.append(holder.manager.context.getString(R.string.download_progress_label));
                // A description equal to Backup is left out, so only other descriptions get a
                // bullet.
                if (!AppUtils.stringsEqual(holder.file.getDescription(), "Backup")) {
                    sb.append("\n   \u2022 ");
                    sb.append(holder.file.getDescription());
                }
                sb.append("\n   \u2022 ");
                sb.append(DriveBackupManager.formatModifiedTime(holder.manager, holder.file.getModifiedTime(), false));
                sb.append("\n   \u2022 ");
                sb.append(FileExporter.formatFileSize(holder.file.getSize(), true));
                final String message = sb.toString();
                // The finished message is captured as a final string so the posted runnable can
                // read it.
                holder.manager.activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        holder.manager.progressDialog.setProgress(100);
                        holder.manager.progressDialog.setMessage(message);
                    }
                });
            }
            return;
        }
        holder.manager.activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                // getProgress returns a fraction, so 0.42 becomes 42 after scaling and truncation.
                holder.manager.progressDialog.setProgress(
                        (int) (100.0 * progress.getProgress()));
            }
        });
    }
}
