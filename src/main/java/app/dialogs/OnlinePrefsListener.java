/*
 * Dialog click handler that opens the preferences screen for the key PREFS_ONLINEBD on the stored
 * activity, whichever button was pressed.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import static app.dialogs.AppUtils.openPreferences;

public final class OnlinePrefsListener implements DialogInterface.OnClickListener {

    public OnlinePrefsListener(Activity activity) {
        this.activity = activity;
    }

    public final Activity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        openPreferences(activity, "PREFS_ONLINEBD");
    }

}
