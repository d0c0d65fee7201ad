/*
 * Dialog button listener that calls setLocked(true) on the main activity whichever button was
 * pressed; it ignores the dialog and button arguments.
 */
package app.report;

import android.content.DialogInterface;

import com.service.secretary.MainActivity;

public class MainActivityDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public MainActivityDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setLocked(true);
    }
}
