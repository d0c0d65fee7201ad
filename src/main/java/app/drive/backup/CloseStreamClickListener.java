/*
 * Handles the negative button of the download progress dialog. It discards the downloaded backup
 * by closing its buffer quietly and dismissing the dialog, and it restores nothing.
 */
package app.drive.backup;

import android.view.View;

import app.export.FileExporter;

import java.io.ByteArrayOutputStream;

public class CloseStreamClickListener implements View.OnClickListener {
    public final DownloadDialogCallback holder;
    public final ByteArrayOutputStream stream;

    public CloseStreamClickListener(DownloadDialogCallback h, ByteArrayOutputStream s) {
        holder = h;
        stream = s;
    }

    @Override public void onClick(View v) {
        FileExporter.closeQuietly(stream);
        holder.manager.dismissProgress();
    }
}
