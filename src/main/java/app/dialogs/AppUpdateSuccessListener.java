package app.dialogs;

import android.app.Activity;
import android.content.IntentSender;

import static app.common.CommonUtils.showLongToast;
import static app.dialogs.AppUtils.getReviewManager;
import static app.dialogs.AppUtils.getVersionCode;

public final class AppUpdateSuccessListener implements b.c.a.b.a.i.c {

	public final Activity activity;

	public AppUpdateSuccessListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void b(final Object object) {
		b.c.a.b.a.a.a_2 updateInfo = (b.c.a.b.a.a.a_2)object;
		@SuppressWarnings("resource")
		final Activity activity = this.activity;
		// Because && binds tighter than ||, the null check guards only h(). For example, c() 105
		// against installed version code 100 qualifies.
		if (updateInfo.o() == 2) { // update available
			final boolean timeToAskUpdate =
					updateInfo.h() != null && updateInfo.h().intValue() >= 7 ||
					updateInfo.c() - getVersionCode(activity) >= 5;
			if (timeToAskUpdate && updateInfo.b(b.c.a.b.a.a.c.c(/*FLEXIBLE*/0)) != null) {
				try {
					// Request code 9243 is shared with FlexibleUpdateSuccessListener, so results
					// for both arrive under one code.
					getReviewManager(activity).b(updateInfo, 0/*AppUpdateType.FLEXIBLE*/,
									activity, 9243);
				} catch (IntentSender.SendIntentException e) {
					showLongToast(activity, e.getMessage());
				}
			} else if (activity instanceof AppUtils.Refreshable && !activity.isDestroyed() && !activity.isFinishing())
				((AppUtils.Refreshable)activity).refresh();
		} else if (updateInfo.l() == 11) { // update downloaded
			getReviewManager(activity).c();
		}
	}

}
