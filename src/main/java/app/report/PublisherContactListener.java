/*
 * Sends the reminder to every publisher in the activity's pendingIds at once. The clicked index
 * picks a DrawerItem, and its groupId selects the channel: 101 joins all mobile numbers into one
 * SMS, and 102 joins all e-mail addresses into one BCC e-mail with the reminder title. Any other
 * groupId does nothing.
 */
package app.report;

import android.content.DialogInterface;

import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

import app.image.DrawerAdapter;
import app.share.AppUtils;

import java.util.List;

/**
 * Sends the reminder message by SMS or e-mail
 */
public class PublisherContactListener implements DialogInterface.OnClickListener {

  public final PublisherListActivity activity;
  /**
   * Indexed directly by the clicked position, so it must match the dialog entries in order.
   */
  public final List<DrawerAdapter.DrawerItem> items;

  /**
   * Initialize the object
   */
  public PublisherContactListener(PublisherListActivity activity, List<DrawerAdapter.DrawerItem> items) {
    super();

    this.activity = activity;
    this.items = items;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {

    // retrieve the drawer item with the details of the selection
    DrawerAdapter.DrawerItem item = items.get(which);

    switch(item.groupId) {
      case 101:
        // joinColumnValues builds a single recipient string from the PhoneMobile value of every
        // pending publisher.
        AppUtils.sendSms(activity,
                activity.joinColumnValues(activity.pendingIds, "PhoneMobile"),
                GeneralPreference.GetMessageRemind(activity));
        break;
      case 102:
        AppUtils.sendBccEmail(activity,
                activity.joinColumnValues(activity.pendingIds, "Email"),
                activity.getString(R.string.publisher_email_title),
                GeneralPreference.GetMessageRemind(activity));
        break;
    }
  }
}
