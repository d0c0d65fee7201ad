/*
 * Reacts to fetched app update info. When an update is available and the installed build is either
 * at least seven days stale or at least five version codes behind, it starts a flexible update
 * flow on the activity. In every other available case it asks the activity to refresh, if it is
 * Refreshable and still alive. When an earlier download has finished, it installs it.
 */
package app.dialogs;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;

import static app.share.AppUtils.showLongToast;
import static app.dialogs.AppUtils.getAppUpdateManager;
import static app.dialogs.AppUtils.getVersionCode;

public final class AppUpdateSuccessListener implements OnSuccessListener {

	public final Activity activity;

	public AppUpdateSuccessListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(final Object object) {
		AppUpdateInfo updateInfo = (AppUpdateInfo)object;
		@SuppressWarnings("resource")
		final Activity activity = this.activity;
		// Because && binds tighter than ||, the null check guards only the staleness days. For
		// example, available version code 105 against installed version code 100 qualifies.
		if (updateInfo.updateAvailability() == 2) { // update available
			final boolean timeToAskUpdate =
					updateInfo.clientVersionStalenessDays() != null && updateInfo.clientVersionStalenessDays().intValue() >= 7 ||
					updateInfo.availableVersionCode() - getVersionCode(activity) >= 5;
			if (timeToAskUpdate && updateInfo.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(/*FLEXIBLE*/0))) {
				try {
					// The flow's result returns to the activity under request code 9243.
					getAppUpdateManager(activity).startUpdateFlowForResult(updateInfo, 0/*AppUpdateType.FLEXIBLE*/,
									activity, 9243);
				} catch (IntentSender.SendIntentException e) {
					// A failure to start the flow is reported in a long toast instead of leaving
					// the callback.
					showLongToast(activity, e.getMessage());
				}
			} else if (activity instanceof AppUtils.Refreshable && !activity.isDestroyed() && !activity.isFinishing())
				((AppUtils.Refreshable)activity).refresh();
		} else if (updateInfo.installStatus() == 11) { // update downloaded
			// Reached only when availability is not 2; completeUpdate installs the update that was
			// already downloaded.
			getAppUpdateManager(activity).completeUpdate();
		}
	}

}
