package app.report;

import android.content.DialogInterface;
import android.content.Intent;

import com.service.secretary.PublisherDetailActivity;
import com.service.secretary.ServiceDetailSave;

/**
 * This class starts the service screen for the publisher's date when the
 * dialog button is clicked.
 */
public class PublisherServiceStartListener implements DialogInterface.OnClickListener {
	/**
	 * The activity hosting the publisher.
	 */
	public final PublisherDetailActivity activity;

	/**
	 * Constructor
	 */
	public PublisherServiceStartListener(PublisherDetailActivity activity) {
		this.activity = activity;
	}

	/**
	 * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// show service screen for the date
		final Intent intent = ServiceDetailSave.buildReturnIntent(activity,
				activity.lastBundle, false);

		// Request code 3 tells the result apart in the publisher activity's onActivityResult.
		activity.startActivityForResult(intent,
				3);
	}
}
