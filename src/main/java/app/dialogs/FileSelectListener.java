/*
 * OK callback for a name dialog in the file list. It makes a folder with the entered name inside
 * the activity's current directory. On success it opens that folder in the second pane when two
 * panes are shown, otherwise in the main one; on failure it shows a short toast.
 */
package app.dialogs;

import com.service.common.FileListActivity;
import com.service.common.FileListFragment;

import java.io.File;

import app.export.FileExporter;

public class FileSelectListener implements AppUtils.OkCallback {
    public final FileListActivity activity;

    public FileSelectListener(FileListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOkClicked(int id, String value) {
        FileListFragment.FileEntry entry = activity.currentFile;
        // With no current directory selected, the entered name is ignored.
        if (entry != null) {
            File newFile = new File(entry.file, value);
            if (FileExporter.ensureDirectory(newFile)) {
                FileListActivity fileListActivity = activity;
                fileListActivity.onFileSelected(fileListActivity.twoPane ? fileListActivity.secondFragment : fileListActivity.mainFragment, fileListActivity.currentFile, new FileListFragment.FileEntry(newFile, fileListActivity.currentFile));
                return;
            }
            app.share.AppUtils.showShortToastResource(activity, 2131624196);
        }
    }
}
