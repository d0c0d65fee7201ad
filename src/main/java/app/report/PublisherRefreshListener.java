package app.report;

import android.content.DialogInterface;

import com.service.secretary.PublisherDetailActivity;

/**
 * This class is a click listener that calls deleteRecord on the publisher
 * screen.
 */
public class PublisherRefreshListener implements DialogInterface.OnClickListener {
	/**
	 * The activity hosting the publisher.
	 */
	public final PublisherDetailActivity activity;

	/**
	 * Constructor
	 */
	public PublisherRefreshListener(PublisherDetailActivity activity) {
		this.activity = activity;
	}

	/**
	 * @see android.content.DialogInterface.OnClickListener#onClick(DialogInterface,
	 * int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Used as the second button of the locked-month dialog in PublisherSaveListener, so
		// choosing it deletes the record anyway.
		activity.deleteRecord();
	}
}
