/*
 * Dialog click handler that turns the tapped position into a drawer item's group id, stores it as
 * the activity's last menu id and passes it to the activity's dialog handler.
 */
package app.report;

import android.content.DialogInterface;

import com.service.secretary.PublisherListActivity;

import app.image.DrawerAdapter;

import java.util.List;

public class PublisherPickListener implements DialogInterface.OnClickListener {
    public final PublisherListActivity activity;
    public final List items;

    public PublisherPickListener(PublisherListActivity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes items directly, so the list must follow the dialog's entries in the same
        // order.
        this.activity.lastMenuId = ((DrawerAdapter.DrawerItem) this.items.get(which)).groupId;
        this.activity.handleDialogAction(this.activity.lastMenuId);
    }
}
