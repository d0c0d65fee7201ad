/*
 * List fragment that shows one publisher's monthly service reports. Its arguments (publisher id,
 * name, period and option) are read and saved under the same bundle keys. onListReady sets the
 * adapter from createReportAdapter and starts a ReportLoader, which queries the database in the
 * background. Static bind helpers format hours, counts and pioneer status into row views and hide
 * the views whose value is zero or empty. Static export helpers build a spreadsheet of the same
 * reports with ReportTableFormatter, either directly or on a new thread through ExportTask2.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.data.CursorRowBuilder;
import app.dialogs.CalendarDate;
import app.dialogs.CursorListFragment;
import app.dialogs.Duration;
import app.image.HeaderCursorAdapter;
import app.export.FileExporter;
import app.report.export.ReportExporter;
import app.share.AppUtils;

import com.service.secretary.CardGoal;
import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;


import java.io.File;

public class ServiceReportFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final int NO_OPTION = 0;

    public long publisherId;
    public String fullName;
    public CalendarDate period;
    public int option;

    // Option 10 uses the adapter and cursor with header rows
    public static boolean isPioneerOption(int option) {
        return option == 10;
    }

    @Override
    public void readArguments(Bundle bundle) {
        // These keys and the empty period prefix have to match saveExtras and the ReportLoader
        // constructor, which read and write the same set.
        publisherId = bundle.getLong("idPublisher");
        fullName = bundle.getString("FullName");
        period = new CalendarDate(bundle, "");
        option = bundle.getInt("Option");
    }

    @Override
    public void onListReady() {
        setAdapter(createReportAdapter(context, option));
        // The loader receives the bundle from createStateBundle; onCreateLoader passes it to
        // ReportLoader, which reads the same keys that saveExtras writes.
        initLoader(createStateBundle());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle bundle) {
        return new ReportLoader(context, bundle);
    }

    @Override
    public void saveExtras(Bundle bundle) {
        bundle.putLong("idPublisher", publisherId);
        bundle.putString("FullName", fullName);
        period.saveToBundle(bundle, "");
        bundle.putInt("Option", option);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public static SimpleCursorAdapter createReportAdapter(final Context context, final int option) {
        // A distance preference of 1 selects the kilometers label for the Miles column; any other
        // value selects the miles label.
        final boolean showKilometers = (GeneralPreference.getPrefDistance(context) == 1);

        final boolean isPioneer = isPioneerOption(option);

        // fromColumns and toViews are paired by position, so both arrays have to keep the same
        // order and length.
        String[] fromColumns = new String[]{
                "Month",
                PublisherDatabase.SERVICE_YEAR_COLUMN,
                "Hours",
                "HoursLDC",
                "Miles",
                "Placements",
                "Video",
                "ReturnVisits",
                "BibleStudies",
                "PioneerReport",
                "OtherCongregation",
                "Notes"};

        int[] toViews = new int[]{
                R.id.txtMonth,
                R.id.txtHeader,
                R.id.txtTime,
                R.id.txtTheocraticProjects,
                R.id.txtMiles,
                R.id.txtPlacements,
                R.id.txtVideo,
                R.id.txtReturnVisits,
                R.id.txtBibleStudies,
                R.id.txtPioneer,
                R.id.txtOtherCongregation,
                R.id.txtNotes};


        SimpleCursorAdapter adapter;
        // For the pioneer option, the header-aware adapter goes together with the wrapped cursor
        // that ReportLoader returns for the same option.
        if (isPioneer) {
            adapter = new HeaderCursorAdapter(context, R.layout.service_row_month,
                    R.layout.service_row_month_header, null,
                    fromColumns, toViews);
        } else {
            adapter = new SimpleCursorAdapter(context, R.layout.service_row_month, null,
                    fromColumns, toViews, 0);
        }
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // The month is shown together with the row's Year column.
                if (columnIndex == cursor.getColumnIndex("Month")) {
                    int month = cursor.getInt(columnIndex);
                    int year = cursor.getInt(cursor.getColumnIndex("Year"));
                    ((TextView) view).setText(AppUtils.getMonthYearLabel(context, month, year));
                    return true;

                } else if (columnIndex == cursor.getColumnIndex(PublisherDatabase.SERVICE_YEAR_COLUMN)) {
                    ((TextView) view).setText(AppUtils.concatResourceString(context,
                            2131624320, String.valueOf(cursor.getInt(columnIndex))));
                    return true;

                } else if (columnIndex == cursor.getColumnIndex("Hours")) {
                    bindHoursCell(context, view, cursor, columnIndex, "Minutes", null);
                    return true;

                } else if (columnIndex == cursor.getColumnIndex("HoursLDC")) {
                    bindHoursLdcCell(context, view, cursor, columnIndex);
                    return true;

                } else if (columnIndex == cursor.getColumnIndex("Miles")) {
                    int resId;
                    if (showKilometers) {
                        resId = 2131623948;
                    } else {
                        resId = 2131623945;
                    }
                    bindLabeledCell(context, view, cursor, columnIndex, resId);
                    return true;

                } else if (columnIndex == cursor.getColumnIndex("Placements")) {
                    bindLabeledCell(context, view, cursor, columnIndex, 2131623951);
                    return true;

                } else if (columnIndex == cursor.getColumnIndex("Video")) {
                    bindLabeledCell(context, view, cursor, columnIndex, 2131623955);
                    return true;

                } else if (columnIndex == cursor.getColumnIndex("ReturnVisits")) {
                    bindLabeledCell(context, view, cursor, columnIndex, 2131623953);
                    return true;

                } else if (columnIndex == cursor.getColumnIndex("BibleStudies")) {
                    bindLabeledCell(context, view, cursor, columnIndex, 2131623937);
                    return true;

                } else if (columnIndex == cursor.getColumnIndex("Notes")) {
                    boolean remarksEmpty = AppUtils.isNullOrEmpty(cursor.getString(columnIndex));
                    view.setVisibility(remarksEmpty ? View.GONE : View.VISIBLE);
                    // Falls through to false so the adapter still binds the text

                } else if (columnIndex == cursor.getColumnIndex("PioneerReport")) {
                    bindPioneerCell(context, view, cursor, columnIndex);
                    return true;

                } else if (columnIndex == cursor.getColumnIndex("OtherCongregation")) {
                    // OtherCongregation only toggles visibility: a nonzero value shows the view,
                    // zero hides it, and no text is set.
                    boolean credited = cursor.getInt(columnIndex) != 0;
                    view.setVisibility(credited ? View.VISIBLE : View.GONE);
                    return true;
                }

                // Columns not handled above, Notes among them, return false so SimpleCursorAdapter
                // binds them its default way.
                return false;
            }
        });
        return adapter;
    }

    /**
     * Builds a Duration from the hours column and the named minutes column. A null creditMessage
     * shows the duration without any prefix text.
     */
    public static boolean bindHoursCell(Context context, View view, Cursor cursor, int hoursColumn,
                                        String minutesColumnName, String creditMessage) {
        int hours = cursor.getInt(hoursColumn);
        int minutes = cursor.getInt(cursor.getColumnIndex(minutesColumnName));
        Duration duration = new Duration(hours, minutes, 0, 0);

        bindDurationCell(context, view, duration, false, creditMessage);
        return true;
    }

    /**
     * HoursLDC has no minutes part, and its duration is prefixed with a fixed resource string.
     */
    public static boolean bindHoursLdcCell(Context context, View view, Cursor cursor, int hoursColumn) {
        int hours = cursor.getInt(hoursColumn);
        Duration duration = new Duration(hours, 0, 0, 0);

        bindDurationCell(context, view, duration, false, context.getString(2131624454));
        return true;
    }

    public static boolean bindLabeledCell(Context context, View view, Cursor cursor, int valueColumn, int resId) {
        String label = context.getString(resId);
        bindCountCell(context, view, cursor.getInt(valueColumn), label);
        return true;
    }

    public static boolean bindResourceCell(Context context, View view, int value, int resId) {
        bindCountCell(context, view, value, context.getString(resId));
        return true;
    }

    /**
     * A zero value hides the view. Otherwise the text is the label, a separator string, a space
     * and the value.
     */
    public static boolean bindCountCell(Context context, View view, int value, String label) {
        if (value == 0) {
            view.setVisibility(View.GONE);

        } else {
            view.setVisibility(View.VISIBLE);
            StringBuilder timeLabel = new StringBuilder(label)
                    .append(context.getString(2131624318)).append(' ').append(value);
            ((TextView) view).setText(timeLabel.toString());
        }
        return true;
    }

    /**
     * A zero duration is hidden unless showZero is set. A non-null infoText is joined in front of
     * the formatted duration.
     */
    public static boolean bindDurationCell(Context context, View view, Duration duration, boolean showZero,
                                           String infoText) {
        if (duration.isZero() && !showZero) {
            view.setVisibility(View.GONE);

        } else {
            TextView durationView = (TextView) view;
            durationView.setVisibility(View.VISIBLE);
            String durationText = duration.formatWithUnits(context, true);
            String timeLabel = infoText == null ? durationText : AppUtils.joinStrings(context, infoText, durationText);
            durationView.setText(timeLabel);
        }
        return true;
    }

    public static boolean bindPioneerCell(Context context, View view, Cursor cursor, int pioneerColumn) {
        String timeLabel;

        // A null Hours value shows a fixed message in the accent red color instead of a status
        // label.
        if (cursor.isNull(cursor.getColumnIndex("Hours"))) {
            ((TextView) view).setText(2131624587);
            ((TextView) view).setVisibility(View.VISIBLE);

            int CardGoalColor = context.getResources().getColor(R.color.com_accent_red);
            ((TextView) view).setTextColor(CardGoalColor);

        } else {
            int reportedHours = cursor.getInt(cursor.getColumnIndex("Hours"));
            int reportedMinutes = cursor.getInt(cursor.getColumnIndex("Minutes"));
            // The status label gets total minutes, so 10 hours and 30 minutes is passed as 630.
            int totalMinutes = reportedHours * 60 + reportedMinutes;

            timeLabel = PublisherLauncher.getStatusLabel(cursor.getInt(pioneerColumn), totalMinutes, null, context);
            // An empty status label hides the view; otherwise the text color follows the status
            // through CardGoal.applyStatusColor.
            if (AppUtils.isNullOrEmpty(timeLabel)) {
                view.setVisibility(View.GONE);

            } else {
                ((TextView) view).setText(timeLabel);
                ((TextView) view).setVisibility(View.VISIBLE);

                CardGoal.applyStatusColor((TextView) view, cursor.getInt(pioneerColumn), context);

            }
        }
        return true;
    }

    /**
     * Background loader that reads the bundle keys written by saveExtras and returns the adjusted
     * reports cursor for that publisher, period and option.
     */
    public static final class ReportLoader extends AsyncTaskLoader<Cursor> {

        public Context context;
        public long publisherId;
        public CalendarDate period;
        public int option;

        public ReportLoader(Context context, Bundle bundle) {
            super(context);
            this.context = context;
            publisherId = bundle.getLong("idPublisher");
            period = new CalendarDate(bundle, "");
            option = bundle.getInt("Option");
        }

        @Override
        public Cursor loadInBackground() {
            PublisherDatabase db = new PublisherDatabase(context, true);

            try {
                db.open(5002);
                Cursor cursor = db.getAdjustedReportsCursor(
                        publisherId, period, option, false, false, true);

                if (cursor != null) {
                    // Calling getCount makes the query run here on the background thread, so the
                    // rows are filled before the cursor is delivered.
                    cursor.getCount();
                }

                if (isPioneerOption(option)) {
                    return new CursorListFragment.CursorWrapper(cursor);

                } else {
                    return cursor;
                }

            } finally {
                // The helper is closed in finally, whether or not the query succeeds.
                db.closeHelper();
            }
        }
    }

    /**
     * The title is cast to String, so callers must pass a String. The export runs on a new thread
     * through ExportTask2.
     */
    public static void startExport(final FileExporter.ExportCallback callback, final CharSequence title,
                                   final Activity activity, final long publisherId, final CalendarDate period, final int option, final String... labels) {
        final String fileName = (String) title;

        new Thread(new ExportTask2(activity, callback, publisherId, period, option, fileName, labels)).start();
    }

    /**
     * Derives the report title from the period and option, then delegates to buildReportPdf, with
     * fullName used as the file title.
     */
    public static File buildSummaryPdf(Activity activity, long publisherId,
                                       String fullName, CalendarDate period, int option,
                                       boolean showMinistry) {
        String title = ReportExporter.getReportTitle(activity, period, option);

        return buildReportPdf(activity, publisherId, fullName, title, period, option, showMinistry);
    }

    /**
     * Queries the adjusted reports and lists eight columns in a fixed order.
     * ReportTableFormatter's formulas refer to fixed column letters D and G, so reordering these
     * columns changes what those formulas point at. Any exception is shown as a toast, and null is
     * returned in that case.
     */
    public static File buildReportPdf(Activity activity, long publisherId, String title, String reportTitle,
                                      CalendarDate period, int option, boolean showMinistry) {
        PublisherDatabase publisherDb = new PublisherDatabase(activity, true);
        File saveFile = null;

        try {
            publisherDb.open(5002);

            Cursor cursor = publisherDb.getAdjustedReportsCursor(
                    publisherId, period, option, true, option != 1, true);

            CursorRowBuilder reportTable = new CursorRowBuilder(activity, cursor);

            reportTable.addColumn("Month", activity.getString(2131624262), 1.8f);
            reportTable.addColumn("Placements", reportTable.context.getString(2131624422), 1.2f);

            reportTable.addColumn("Video", reportTable.context.getString(2131624456), 1.2f);

            reportTable.addColumn("Hours", reportTable.context.getString(2131624332), 1.1f);
            reportTable.addColumn("ReturnVisits", reportTable.context.getString(2131624436), 1.2f);

            reportTable.addColumn("BibleStudies", reportTable.context.getString(2131624392), 1.2f);
            reportTable.addColumn("PioneerReport", reportTable.context.getString(2131624420), 0.8f);
            reportTable.addColumn("Notes", reportTable.context.getString(2131624285), 5f);

            // The file name is built from the title, period, option and showMinistry.
            File xlsxFile = FileExporter.getXlsxFile(activity, ReportExporter.buildFileName(title, period, option, showMinistry));
            saveFile = FileExporter.exportToFile(activity, null, title, reportTitle, xlsxFile,
                    cursor, reportTable, new ReportTableFormatter(activity, reportTable));


        } catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);

        } finally {
            publisherDb.closeHelper();
        }

        return saveFile;
    }

}
