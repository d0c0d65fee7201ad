/*
 * View click handler that gives the stored id to the listener's onSearchClick. It then cancels the
 * dialog, unless the dialog is for a new group.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.view.View;

public final class SearchClickListener implements View.OnClickListener {
    public final boolean isNewGroup;
    public final AlertDialog dialog;

    public final AppUtils.GroupCreateListener listener;

    public final long id;

    public SearchClickListener(AppUtils.GroupCreateListener listener, long id, boolean isNewGroup, AlertDialog dialog) {
        this.listener = listener;
        this.id = id;
        this.isNewGroup = isNewGroup;
        this.dialog = dialog;
    }

    /**
     * The listener must implement GroupSearchListener, or the cast throws. A null dialog is
     * tolerated.
     */
    @Override
    public void onClick(View v) {
        ((AppUtils.GroupSearchListener) listener).onSearchClick(id);
        if (!isNewGroup && (dialog != null)) {
            dialog.cancel();
        }
    }
}
