/*
 * When a single-choice dialog item is clicked, it takes the ReportBuilder at the checked position.
 * It builds a numbered responsibility message around that builder's text and shows it in a new
 * cancelable info alert. The builder's expert flag picks a short four-point message or a longer
 * eight-point one.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.service.secretary.R;


public final class InfoDialogListener implements DialogInterface.OnClickListener {

	public final Activity activity;
	public final ReportBuilder[] items;

	public InfoDialogListener(Activity activity, ReportBuilder[] itemsList) {
		this.activity = activity;
		items = itemsList;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		@SuppressWarnings("resource")
		final Context context = activity;
		// The checked position, not the which argument, selects the item, so it must be a valid
		// index into items.
		final ReportBuilder dialogBuilder = items[AppUtils.getCheckedItemPosition2(dialog)];
		final boolean expert = dialogBuilder.expert;
		final String addedName = dialogBuilder.toString();
		final StringBuilder message;
		// Expert layout puts the builder text first, then the title, then points drawn from the
		// strings numbered 4 to 7.
		if (expert) {
			message = new StringBuilder().append(addedName).append("\n\n").append(context.getString(R.string.bkdbRspnsbltyMsgTitle)).append("\n\n")
					.append("1- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs4)).append("\n\n")
					.append("2- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs5)).append("\n\n")
					.append("3- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs6)).append("\n\n")
					.append("4- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs7));
		} else {
			// Non-expert layout has the title and points 1 and 2, then the builder text, then
			// points 3 to 8. Point 1 joins two string resources with concatResourceStringLines.
			message = new StringBuilder(context.getString(R.string.bkdbRspnsbltyMsgTitle)).append("\n\n")
					.append("1- ").append(app.share.AppUtils.concatResourceStringLines(context, R.string.bkdbRspnsbltyMsgSbjs1_1, R.string.bkdbRspnsbltyMsgSbjs1_2)).append("\n\n")
					.append("2- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs2)).append("\n\n");
			message.append(addedName).append("\n\n").append("3- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs3)).append("\n\n")
					.append("4- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs4)).append("\n\n")
					.append("5- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs5)).append("\n\n")
					.append("6- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs6)).append("\n\n")
					.append("7- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs7)).append("\n\n")
					.append("8- ").append(context.getString(R.string.bkdbRspnsbltyMsgSbjs8));
		}
		// The icon comes from the theme attribute com_ic_info; OK has no listener, so it only
		// dismisses the dialog.
		new AlertDialog.Builder(context).setTitle(R.string.prefsOpenBackupsDirectory)
				.setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_info))
				.setMessage(message.toString()).setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
	}

}
