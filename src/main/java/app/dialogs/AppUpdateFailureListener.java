package app.dialogs;

import android.app.Activity;

import static app.dialogs.AppUtils.openOwnPlayStorePage;

public final class AppUpdateFailureListener implements b.c.a.b.a.i.b_2 {

	public final Activity activity;

	public AppUpdateFailureListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void a(Exception e) {
		// Any exception, regardless of type, opens the store page.
		openOwnPlayStorePage(activity);
	}

}
