/*
 * Dialog click handler that stores the preference DontAskToEnabled as true for the stored
 * activity, whichever button was pressed.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import static app.dialogs.AppUtils.setPreferenceTrue;

public final class DontAskAgainListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public DontAskAgainListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        setPreferenceTrue(activity, "DontAskToEnabled");
    }

}
