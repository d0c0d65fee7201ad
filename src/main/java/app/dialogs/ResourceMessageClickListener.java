/*
 * Click handler that opens the group input dialog for a new entry. It passes an empty name, id -2,
 * and a title read from the stored string resource.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

public final class ResourceMessageClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int stringId;
    public final AppUtils.GroupCreateListener listener;

    public ResourceMessageClickListener(Activity activity, int stringId, AppUtils.GroupCreateListener listener) {
        this.activity = activity;
        this.stringId = stringId;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.showGroupInputDialog("", -2L, activity, activity.getString(stringId), listener);
    }
}
