/*
 * Deletes a group in two steps. The first click opens a warning dialog titled with the group name.
 * Only that dialog's OK button calls the listener's onDeleteGroup with the stored id, and a
 * successful delete calls perform on an activity that implements AppUtils.Action.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.service.secretary.R;

public final class DeleteGroupClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String name;
    public final AppUtils.GroupCreateListener listener;
    public final long id;

    public DeleteGroupClickListener(Activity activity, String name, AppUtils.GroupCreateListener listener, long id) {
        this.activity = activity;
        this.name = name;
        this.listener = listener;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel has no listener and only dismisses the warning.
        new AlertDialog.Builder(activity).setTitle(name).setIcon(AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_warning)).setMessage(2131624177).setPositiveButton(android.R.string.ok, new ActualClickListener()).setNegativeButton(android.R.string.cancel, null).show();
    }

    final class ActualClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The listener must also implement GroupEditListener, or this cast throws. The
            // activity is told only when the delete returns true.
            if (((AppUtils.GroupEditListener) listener).onDeleteGroup(id)) {
                Activity activity = DeleteGroupClickListener.this.activity;
                if (activity instanceof AppUtils.Action) {
                    ((AppUtils.Action) activity).perform();
                }
            }
        }
    }
}
