/*
 * Handles a dialog button click by deleting the attendance row whose id sits in the activity's row
 * extras, then refreshes the pager's fragments only when the delete reports success.
 */
package app.report;

import android.content.DialogInterface;

import app.image.BaseDatabase;
import app.share.AppUtils;
import com.service.secretary.AttendanceListActivity;

public class AttendanceDeleteListener2 implements DialogInterface.OnClickListener {
    public final AttendanceListActivity activity;

    public AttendanceDeleteListener2(AttendanceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean result = false;
        BaseDatabase data = new PublisherDatabase(activity, false);
        try {
            data.open(5002);
            result = data.deleteWhereId("attendance", "_id", activity.rowExtras.getLong("_id"));
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);
        } finally {
            // The helper is closed whether the delete worked or threw; if open or delete throws,
            // result stays false and no refresh happens.
            data.closeHelper();
        }
        if (result)
            activity.pagerAdapter.refreshFragments();
    }
}
