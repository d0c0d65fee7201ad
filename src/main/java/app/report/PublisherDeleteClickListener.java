package app.report;

import android.content.DialogInterface;

import com.service.secretary.PublisherDetailActivity;

import app.share.AppUtils;

/**
 * This class is the click listener for delete button, which deletes a
 * publisher.
 */
public class PublisherDeleteClickListener implements DialogInterface.OnClickListener {
	/**
	 * The activity hosting the publisher.
	 */
	public final PublisherDetailActivity activity;

	/**
	 * Constructor
	 */
	public PublisherDeleteClickListener(
			PublisherDetailActivity activity) {
		this.activity = activity;
	}

	/**
	 * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Stays false when the delete throws, so the screen only closes after a successful delete.
		boolean everythingOkay = false;

		// delete selected recordId from database
		final PublisherDatabase database = new PublisherDatabase(activity, false);
		try {
			database.open(5002);
			everythingOkay = database.deletePublisher(activity.publisherId);

		} catch (Exception ex) {
			AppUtils.showExceptionToast(ex, activity);

		} finally {
			// Runs on success and on failure alike, so the database is always closed.
			database.closeHelper();
		}

		// verify result
		if (everythingOkay) {
			// if delete operation was successful then close the screen
			activity.finishWithResult();
			// finishWithResult is called first so the result is set before the screen closes.
			activity.finish();
		}
	}
}
