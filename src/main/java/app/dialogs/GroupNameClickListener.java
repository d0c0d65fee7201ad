/*
 * OK handler of the group name dialog. It reads the typed name and either creates a group or
 * renames the group with the stored id. It then asks an activity that implements AppUtils.Action
 * to perform.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

public final class GroupNameClickListener implements DialogInterface.OnClickListener {
    public final TextView nameField;
    public final boolean isNew;
    public final AppUtils.GroupCreateListener listener;
    public final View view;
    public final long groupId;
    public final Activity activity;

    public GroupNameClickListener(TextView nameField, boolean isNew, AppUtils.GroupCreateListener listener, View view, long groupId, Activity activity) {
        this.nameField = nameField;
        this.isNew = isNew;
        this.listener = listener;
        this.view = view;
        this.groupId = groupId;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String groupName = nameField.getText().toString();
        // The isNew flag, not the id, picks create or edit. An edit is skipped when the listener
        // doesn't implement GroupEditListener.
        if (isNew) {
            listener.onNewGroup(groupName, view);
        } else if (listener instanceof AppUtils.GroupEditListener) {
            ((AppUtils.GroupEditListener) listener).onEditGroup(groupId, groupName, view);
        }
        // This runs after either branch, including when the edit was skipped.
        if (activity instanceof AppUtils.Action) {
            ((AppUtils.Action) activity).perform();
        }
    }
}
