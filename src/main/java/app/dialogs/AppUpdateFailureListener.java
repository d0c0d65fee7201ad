/*
 * Handles a failed task by sending the user to the app's own store page through
 * openOwnPlayStorePage, using the activity given at construction.
 */
package app.dialogs;

import android.app.Activity;

import com.google.android.gms.tasks.OnFailureListener;

import static app.dialogs.AppUtils.openOwnPlayStorePage;

public final class AppUpdateFailureListener implements OnFailureListener {

	public final Activity activity;

	public AppUpdateFailureListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onFailure(Exception e) {
		openOwnPlayStorePage(activity);
	}

}
