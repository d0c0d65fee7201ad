package app.dialogs;

import android.app.Activity;
import android.content.IntentSender;

import static app.common.CommonUtils.showLongToast;
import static app.dialogs.AppUtils.getReviewManager;
import static app.dialogs.AppUtils.openOwnPlayStorePage;

public final class FlexibleUpdateSuccessListener implements b.c.a.b.a.i.c {

	public final Activity activity;

	public FlexibleUpdateSuccessListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void b(Object object) {
		b.c.a.b.a.a.a_2 updateInfo = (b.c.a.b.a.a.a_2)object;
		@SuppressWarnings("resource")
		final Activity activity = this.activity;
		switch (updateInfo.o()) {
			case 2: { // update available
				try {
					// Requests type 1 with request code 9243. A send failure only shows its
					// message.
					getReviewManager(activity).b(updateInfo, 1/*AppUpdateType.IMMEDIATE*/,
									activity, 9243);
				} catch (IntentSender.SendIntentException e) {
					showLongToast(activity, e.getMessage());
				}
				break;
			}
			// Every value of o() other than 2 opens the store page instead.
			default:
				openOwnPlayStorePage(activity);
		}
	}

}
