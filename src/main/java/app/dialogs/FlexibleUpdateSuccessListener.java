/*
 * Handles fetched update info by starting an immediate update flow when availability is 2, and
 * otherwise by opening the app's store page. A failure to start the flow shows the exception
 * message in a long toast.
 */
package app.dialogs;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;

import static app.share.AppUtils.showLongToast;
import static app.dialogs.AppUtils.getAppUpdateManager;
import static app.dialogs.AppUtils.openOwnPlayStorePage;

public final class FlexibleUpdateSuccessListener implements OnSuccessListener {

	public final Activity activity;

	public FlexibleUpdateSuccessListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(Object object) {
		AppUpdateInfo updateInfo = (AppUpdateInfo)object;
		@SuppressWarnings("resource")
		final Activity activity = this.activity;
		switch (updateInfo.updateAvailability()) {
			case 2: { // update available
				try {
					// The flow's result returns to the activity under request code 9243, the same
					// code AppUpdateSuccessListener passes.
					getAppUpdateManager(activity).startUpdateFlowForResult(updateInfo, 1/*AppUpdateType.IMMEDIATE*/,
									activity, 9243);
				} catch (IntentSender.SendIntentException e) {
					showLongToast(activity, e.getMessage());
				}
				break;
			}
			// Every update availability other than 2 opens the store page instead.
			default:
				openOwnPlayStorePage(activity);
		}
	}

}
