package app.report;

import android.content.DialogInterface;

import com.service.secretary.PublisherDetailActivity;
import com.service.secretary.ServiceDetailSave;

import app.dialogs.CalendarDate;

/**
 * This class responds to a click in the publisher dialog.
 */
public class PublisherSaveListener implements DialogInterface.OnClickListener {
	/**
	 * The activity hosting the publisher.
	 */
	public final PublisherDetailActivity activity;

	/**
	 * @param activity Context
	 */
	public PublisherSaveListener(
			PublisherDetailActivity activity) {
		this.activity = activity;
	}

	/**
	 * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// parse date
		final CalendarDate serviceDate = new CalendarDate(activity.lastBundle, "");
		final boolean clearStatus;

		if (activity.getDatabase().isMonthLocked(serviceDate)) {
			// ask before going on with this month
			ServiceDetailSave.showConfirmDialog(
					activity,
					serviceDate,
					new PublisherServiceStartListener(activity),
					new PublisherRefreshListener(activity));

			// False here keeps the record from being deleted until the dialog answers.
			clearStatus = false;

		} else {
			clearStatus = true;
		}

		if (clearStatus) {
			activity.deleteRecord();
		}
	}
}
