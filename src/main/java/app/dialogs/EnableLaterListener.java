/*
 * Dialog click handler that calls scheduleReminder for the stored activity with the key
 * AskToEnabledLastTime3 and the value 7, whichever button was pressed.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import static app.dialogs.AppUtils.scheduleReminder;

public final class EnableLaterListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public EnableLaterListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        scheduleReminder(activity, "AskToEnabledLastTime3", 7);
    }

}
