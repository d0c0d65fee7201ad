/*
 * Acts on one selected publisher after a choice in a dialog. The clicked index picks a DrawerItem,
 * and its groupId selects the action: 101 sends an SMS to the mobile number, 102 sends a BCC
 * e-mail with the reminder title, 103 shows the remind message, and 104 opens a WhatsApp chat. The
 * phone and e-mail values are read from the activity's selectedExtras. Any other groupId does
 * nothing.
 */
package app.report;

import android.content.Context;
import android.content.DialogInterface;

import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

import app.share.AppUtils;
import app.image.DrawerAdapter;

import java.util.List;

/**
 * Handles the action chosen for the selected publisher
 */
public class PublisherActionListener implements DialogInterface.OnClickListener {

  public final PublisherListActivity activity;
  /**
   * Must be in the same order as the dialog's entries, because the clicked index is used to look
   * up the item.
   */
  public final List<DrawerAdapter.DrawerItem> items;

  /**
   * Initialize the object
   */
  public PublisherActionListener(PublisherListActivity activity, List<DrawerAdapter.DrawerItem> items) {
    super();

    this.activity = activity;
    this.items = items;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {

    // retrieve the drawer item with the details of the selection
    DrawerAdapter.DrawerItem item = items.get(which);

    Context context = activity;
    // The reminder text is read from preferences on every click, before the switch, even for
    // actions that do not send it.
    String message = GeneralPreference.GetMessageRemind(context);

    switch(item.groupId) {
      case 101:
        AppUtils.sendSms(context, activity.selectedExtras.getString("PhoneMobile"), message);
        break;
      case 102:
        String title = context.getString(R.string.publisher_email_title);
        AppUtils.sendBccEmail(context, activity.selectedExtras.getString("Email"), title, message);
        break;
      case 103:
        activity.showRemindMessage();
        break;
      case 104:

        try {
          // Reads the reminder text again rather than reusing message; any exception from opening
          // the chat is shown as a toast instead of being thrown.
          app.dialogs.AppUtils.openWhatsAppChat(
                  activity,
                  activity.selectedExtras.getString("PhoneMobile"),
                  GeneralPreference.GetMessageRemind(activity)
          );
        } catch (Exception error) {
          AppUtils.showExceptionToast(error, activity);
        }
        break;
    }
  }
}
