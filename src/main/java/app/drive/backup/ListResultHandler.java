/*
 * Decides how to restore from the app data listing. It tells the user nothing was found, offers a
 * choice dialog when several backups exist, or downloads the only one directly.
 */
package app.drive.backup;

import android.app.AlertDialog;

import app.share.AppUtils;

import com.google.android.gms.tasks.OnSuccessListener;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.secretary.R;

import java.util.List;

public class ListResultHandler implements OnSuccessListener {
    public final DriveBackupManager manager;

    public ListResultHandler(DriveBackupManager m) { manager = m; }

    @Override public void onSuccess(Object result) {
        FileList files = (FileList) result;
        // Nothing found: a long toast names the account searched and hints at switching accounts.
        // Then the progress dialog closes and nothing else runs.
        if (files == null || files.getFiles().size() == 0) {
            AppUtils.showLongToast(manager.context,
                    AppUtils.createMultiLineDefaultSMS(
                            manager.context.getString(R.string.drive_no_backups_found),
                            "My App Drive (".concat(manager.accountName).concat(")"),
                            manager.context.getString(R.string.account_switch_hint)));
            manager.dismissProgress();
            return;
        }
        if (files.getFiles().size() > 1) {
            List<File> fileList = files.getFiles();
            FileListAdapter adapter = new FileListAdapter(manager, manager.context,
                    R.layout.com_simple_list_item_2, android.R.id.text1, fileList, fileList);
            // The dialog cannot be cancelled by back or an outside touch. It ends only through a
            // list pick handled by RestoreClickListener or through the cancel button.
            new AlertDialog.Builder(manager.context)
                    .setIcon(app.dialogs.AppUtils.resolveThemeResourceId(manager.context, R.attr.com_ic_file_download))
                    .setTitle(R.string.drive_restore)
                    .setAdapter(adapter, new RestoreClickListener(manager, fileList))
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DismissClickListener(manager))
                    .show();
        } else {
            // With exactly one backup there is nothing to pick, so it is downloaded directly.
            DriveBackupManager.downloadBackup(manager, files.getFiles().get(0));
        }
    }
}
