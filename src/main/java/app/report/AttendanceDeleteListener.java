/*
 * Dialog click handler that deletes the activity's current row from the attendance table by its
 * id. Only when the delete reports success does it set RESULT_OK and close the activity. A thrown
 * error is shown as a toast and leaves the activity open.
 */
package app.report;

import android.app.Activity;
import android.content.DialogInterface;

import com.service.secretary.AttendanceDetailSave;

import app.share.AppUtils;

public class AttendanceDeleteListener implements DialogInterface.OnClickListener {
    public final AttendanceDetailSave activity;

    public AttendanceDeleteListener(AttendanceDetailSave activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean deleted;
        try {
            deleted = this.activity.getAttendanceStore().deleteWhereId("attendance", "_id", this.activity.recordId);
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, this.activity);
            deleted = false;
        }
        if (deleted) {
            this.activity.setResult(Activity.RESULT_OK);
            this.activity.finish();
        }
    }
}
