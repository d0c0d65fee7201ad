/*
 * Receives a broadcast and, when its result extras carry a non-empty "data" string, runs
 * importData with the stored activity and preference fragment.
 */
package app.dialogs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import app.image.BaseDatabase.Callback;

import static app.share.AppUtils.importData;
import static app.share.AppUtils.isNullOrEmpty;

public final class ExtrasReceiver extends BroadcastReceiver {

    public final PreferenceFragment fragment;
    public final Activity activity;

    public ExtrasReceiver(Activity activity, PreferenceFragment fragment) {
        super();
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		// Passing true returns an empty bundle when no extras were set, so a missing bundle gives
		// a null string rather than an exception.
		final String newData = getResultExtras(true).getString("data");
        if (!isNullOrEmpty(newData)) {
            @SuppressWarnings("resource")
            Activity activity = this.activity;
            // The received string only decides whether the import runs and is not passed on; the
            // activity is the callback only when it implements Callback, otherwise null.
            importData(activity, fragment, activity instanceof Callback ? (Callback)activity : null);
        }
    }

}
