/*
 * Receives the downloaded backup bytes and either restores them at once or lets the user decide
 * through the progress dialog's buttons.
 */
package app.drive.backup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;

public class DownloadDialogCallback implements OnSuccessListener {
    public final DriveBackupManager manager;

    public DownloadDialogCallback(DriveBackupManager m) { manager = m; }

    @Override public void onSuccess(Object result) {
        ByteArrayOutputStream outputStream = (ByteArrayOutputStream) result;
        DriveBackupManager m = manager;
        ProgressDialog pd = m.progressDialog;
        // Without a progress dialog there is no one to ask, so the database is restored straight
        // away.
        if (pd == null) {
            DriveBackupManager.restoreDatabase(m, outputStream);
        } else {
            // The positive button is revealed, and both buttons get the same buffer. Saving
            // restores from it, closing discards it, and either one dismisses the dialog.
            Button okButton = pd.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setVisibility(View.VISIBLE);
            okButton.setOnClickListener(new SaveStreamClickListener(this, outputStream));
            manager.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setOnClickListener(new CloseStreamClickListener(this, outputStream));
        }
    }
}
