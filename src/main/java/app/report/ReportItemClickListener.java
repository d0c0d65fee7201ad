package app.report;

import android.content.DialogInterface;

import com.service.secretary.CardReportCongregationTotal;

import java.util.List;

import app.dialogs.AppUtils;

/**
 * This class is a click listener for the items of a list dialog.
 */
public class ReportItemClickListener implements DialogInterface.OnClickListener {
    /**
     * Must hold AppUtils.ListItem elements in the dialog's list order, because which is used
     * directly as the index.
     */
    public final List items;
    public final CardReportCongregationTotal report;

    public ReportItemClickListener(CardReportCongregationTotal report, List items) {
        this.report = report;
        this.items = items;
    }

    /**
     * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final AppUtils.ListItem item = (AppUtils.ListItem) items.get(which);
        report.onShareSelected(item.labelResId);
    }
}
