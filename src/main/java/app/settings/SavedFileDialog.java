/*
 * Runnable that openStamper posts to the UI thread when a template has no form fields. It shows a
 * non-cancelable alert titled with the file name, and its OK button only dismisses it.
 */
package app.settings;

import android.app.AlertDialog;

import com.service.secretary.R;

import java.io.File;

public class SavedFileDialog implements Runnable {
    public final FileChecker formFiller;
    public final File file;

    public SavedFileDialog(FileChecker formFiller, File file) {
        this.formFiller = formFiller;
        this.file = file;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(formFiller.activity)
                .setTitle(file.getName())
                .setMessage(R.string.message_file_checked_ok)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
