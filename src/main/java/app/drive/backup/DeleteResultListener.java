/*
 * Turns the TransferStats from a delete-all run into a short toast. The toast says there were no
 * backups, that all were deleted, that none were deleted, or gives a partial message with the
 * failure count.
 */
package app.drive.backup;

import android.content.Context;
import android.content.res.Resources;

import app.share.AppUtils;

import com.google.android.gms.tasks.OnSuccessListener;

import com.service.secretary.R;

public class DeleteResultListener implements OnSuccessListener {
    public final DriveBackupManager manager;

    public DeleteResultListener(DriveBackupManager m) { manager = m; }

    @Override public void onSuccess(Object result) {
        DriveBackupManager.TransferStats s = (DriveBackupManager.TransferStats) result;
        // This check must come first: with zero files, first also equals third and the next branch
        // would report success.
        if (s.third == 0) {
            AppUtils.showShortToastResource(manager.context, R.string.drive_backups_none);
        } else if (s.first == s.third) {
            AppUtils.showShortToastResource(manager.context, R.string.drive_delete_done);
        } else if (s.second == s.third) {
            AppUtils.showShortToastResource(manager.context, R.string.drive_delete_none);
        } else {
            Context context = manager.context;
            String message = context.getString(R.string.drive_delete_partial);
            Resources resources = manager.context.getResources();
            AppUtils.showShortToast(context,
                    AppUtils.concatStringsWithNewline(message,
                    resources.getQuantityString(R.plurals.plurals_delete_Failed,
                            s.second, s.second)));
        }
    }
}
