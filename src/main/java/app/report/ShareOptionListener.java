/*
 * Dialog click listener that maps the tapped option to its ListItem and asks CardAttendance to
 * share using that item's label resource id.
 */
package app.report;

import android.content.DialogInterface;

import com.service.secretary.CardAttendance;

import app.dialogs.AppUtils.ListItem;

import java.util.List;

public class ShareOptionListener implements DialogInterface.OnClickListener 
{
	
	public final CardAttendance attendance;
	public final List<ListItem> items;

	public ShareOptionListener(CardAttendance attendance, List<ListItem> items) {
		this.attendance = attendance;
		this.items = items;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// which is used as a list index, so items must be in the same order as the dialog's
		// options.
		attendance.performShare(items.get(which).labelResId);
	}
}
