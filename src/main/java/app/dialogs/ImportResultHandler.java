/*
 * Handler on the creating thread's looper that processes import messages. A message with arg1 at
 * or below zero advances the shared progress dialog by one. A positive arg1 marks the final
 * report, where arg1 minus one is the failed count and arg2 the imported count.
 */
package app.dialogs;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.service.secretary.R;

import static app.share.AppUtils.progressDialog;
import static app.share.AppUtils.showLongToast;

public final class ImportResultHandler extends Handler {

    public final Activity activity;

    public ImportResultHandler(Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        @SuppressWarnings("resource")
        Activity activity = this.activity;
        if (msg.arg1 > 0) {
            // For example, arg1 of 3 means two failures, and arg1 of 1 means none.
            int failed = msg.arg1 - 1;
            String report;
            if (msg.arg2 > 0) {
                report = activity.getResources().getQuantityString(R.plurals.plurals_import_Result, msg.arg2, msg.arg2);
            } else {
                // With no imports and no failures the toast says nothing was imported; with
                // failures only, the report starts empty so no leading newline is added.
                report = failed == 0 ? activity.getString(R.string.import_NothingImported) : "";
            }
            if (failed > 0) {
                if (report.length() > 0) report += "\n";
                report += activity.getResources().getQuantityString(R.plurals.plurals_import_Failed, failed, failed);
            }
            showLongToast(activity, report);
            if (activity instanceof DoneListener) ((DoneListener)activity).onDone();
        } else progressDialog.incrementProgressBy(1);
    }

}
