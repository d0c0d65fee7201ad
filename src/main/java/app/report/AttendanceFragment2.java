/*
 * Shows attendance as a list in one of two shapes: with option 1, one row per meeting with header
 * rows, and with any other option, one row per month with midweek and weekend counts and averages.
 * onListReady installs the adapter from createAdapter and then starts the loader. AttendanceLoader
 * reads the same bundle keys and queries PublisherDatabase off the main thread. readArguments and
 * saveExtras carry group, date, option and sort order through a saved Bundle. Static helpers start
 * export or share threads and write total, average, title and formula rows into a Sheet.
 */
package app.report;

import android.Manifest;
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

import app.data.Workbook.CellStyle;
import app.data.Workbook.Sheet;
import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.dialogs.CursorListFragment;
import app.export.FileExporter.ExportCallback;
import app.image.DrawerAdapter.DrawerItem;
import app.image.HeaderCursorAdapter;

import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

public class AttendanceFragment2 extends CursorListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public DrawerItem group;
    public CalendarDate date;
    /**
     * A value of 1 selects the per-meeting list in createAdapter and a wrapped cursor in the
     * loader, and every other value selects the monthly summary.
     */
    public int option;
    public static final int NO_OPTION = 0;
    public boolean orderAscending = false;

    /**
     * Starts a new thread running ReportRunnable with all the arguments and returns at once.
     * Unlike shareAttendance, it requests no permission first.
     */
    public static void exportInBackground(ExportCallback callback, Activity activity,
                                          DrawerItem group, CalendarDate date, int mode, boolean orderAscending) {
        Runnable runnable = new ReportRunnable(activity, group, date, mode, orderAscending, callback);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public static void shareAttendance(ExportCallback callback, Activity activity, DrawerItem group, CalendarDate date, int option) {
        // Share requests use code 8561 and every other callback uses 8560, so the two cases arrive
        // under different request codes.
        int reqCode = callback == ExportCallback.Share ? 8561 : 8560;
        // When requestPermissions returns false, no thread is started on this call, so nothing is
        // exported unless the method is called again.
        if (!AppUtils.requestPermissions(activity, reqCode, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return;

        Runnable runnable = new AttendanceExportTask(activity, date, group, option, callback);
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Writes a bold total row and, below it, an average row. With lastColumn 3 and showAttendance2
     * true, the label goes to column 2, attendance to 4 and attendance2 to 5, and empty bold cells
     * fill 6 and 7, so column 3 stays blank. The next row gets its label in column 2, and the
     * averages attendance/count and attendance2/count, rounded by divideAndRound, go in columns 4
     * and 5.
     */
    public static void fillTableRows(Sheet sheet, int lastColumn, Sheet.Row row,
                                     Activity activity, CellStyle style, boolean showAttendance2, int attendance, int attendance2, int count) {
        int col = lastColumn;
        row.setCellText(col - 1, activity.getString(2131624657)).style = sheet.getBoldBorderStyle();
        row.addIntCell(col + 1, attendance).style = sheet.getBoldBorderStyle();
        col += 2;
        if (showAttendance2) {
            row.addIntCell(col, attendance2).style = sheet.getBoldBorderStyle();
            col += 1;
        }
        // Adds two more cells after the last value so that they also carry the bold border style.
        // Without attendance2, these are columns lastColumn+2 and lastColumn+3.
        for (int i = col; i <= col + 1; i++)
            row.addCell(i).style = sheet.getBoldBorderStyle();

        // row is reassigned to a new row inserted directly below, so the average cells go there
        // and not into the total row.
        row = sheet.addRowAt(row.index + 1);
        row.setCellText(lastColumn - 1, activity.getString(2131624659)).style = style;
        row.addIntCell(lastColumn + 1, AppUtils.divideAndRound(attendance, count)).style = style;
        if (showAttendance2) {
            row.addIntCell(lastColumn + 2, AppUtils.divideAndRound(attendance2, count)).style = style;
        }
    }

    public static void addTitleRows(Activity activity, Sheet.Row reportRow,
                                    Sheet.Row extraServiceRow, CellStyle style) {
        reportRow.setHeightFactor(15);
        reportRow.setCellText(0, activity.getString(2131624528)).style = style;
        extraServiceRow.setHeightFactor(15);
        extraServiceRow.setCellText(0, activity.getString(2131624530)).style = style;
    }

    /**
     * For each of the two rows, column 6 gets the range's sum formula over columns 1 to 5 of that
     * row, and column 7 divides column 6 by the count formula of the same range. The IF divides by
     * 1 when the count is 0, so the divisor is never zero. With a sum of 60 and a count of 3,
     * column 7 gives 20.
     */
    public static void addFormulaRows(Sheet.Row reportRow, Sheet.Row extraServiceRow,
                                      CellStyle style, CellStyle styleRound) {
        Sheet.CellRange range = new Sheet.CellRange(1, reportRow.index, 5, reportRow.index);
        String formula = range.sumFormula();
        reportRow.addFormulaCell(6, formula).style = style;
        String countFormula = new Sheet.CellRange(1, reportRow.index, 5, reportRow.index).countFormula();
        formula = reportRow.formatIndex(6) + "/IF(" + countFormula + "=0,1," + countFormula + ")";
        reportRow.addFormulaCell(7, formula).style = styleRound;

        range = new Sheet.CellRange(1, extraServiceRow.index, 5, extraServiceRow.index);
        formula = range.sumFormula();
        extraServiceRow.addFormulaCell(6, formula).style = style;
        countFormula = new Sheet.CellRange(1, extraServiceRow.index, 5, extraServiceRow.index).countFormula();
        formula = extraServiceRow.formatIndex(6) + "/IF(" + countFormula + "=0,1," + countFormula + ")";
        extraServiceRow.addFormulaCell(7, formula).style = styleRound;
    }

    @Override
    public void readArguments(Bundle args) {
        // group and date are rebuilt by their own constructors, and date uses the same empty
        // string argument that saveToBundle receives in saveExtras.
        group = new DrawerItem(args);
        date = new CalendarDate(args, "");
        option = args.getInt("Option");
        orderAscending = args.getBoolean("orderAsc");
    }

    @Override
    public void saveExtras(Bundle outState) {
        DrawerItem drawerItem = group;
        outState.putInt("idGroup", drawerItem.groupId);
        outState.putString("GroupDesc", drawerItem.title);
        date.saveToBundle(outState, "");
        outState.putInt("Option", option);
        outState.putBoolean("orderAsc", orderAscending);
    }

    /**
     * The from and to arrays are parallel: the nth cursor column is bound to the nth view id, so
     * both arrays must change together. Each ViewBinder returns true for the columns it formats
     * and false otherwise, which lets SimpleCursorAdapter apply its default text binding.
     */
    public SimpleCursorAdapter createAdapter() {
        SimpleCursorAdapter mAdapter;
        if (option != 1) {
            String[] from = new String[] {"Month", "Meetings".concat("MidWeek"), "Attendance".concat("MidWeek"),
                    "Average".concat("MidWeek"),
                    "Attendance2".concat("MidWeek"), "Average2".concat("MidWeek"),
                    "Meetings".concat("WeekEnd"), "Attendance".concat("WeekEnd"),
                    "Average".concat("WeekEnd"),
                    "Attendance2".concat("WeekEnd"), "Average2".concat("WeekEnd")};
            int[] to = new int[] {R.id.txtMonth, R.id.txtMeetingsMidWeek, R.id.txtAttendanceMidWeek,
                    R.id.txtAverageMidWeek,
                    R.id.txtAttendance2MidWeek, R.id.txtAverage2MidWeek, R.id.txtMeetingsWeekEnd, R.id.txtAttendanceWeekEnd,
                    R.id.txtAverageWeekEnd,
                    R.id.txtAttendance2WeekEnd, R.id.txtAverage2WeekEnd};
            // Read once per adapter, so a changed preference shows only after the adapter is
            // rebuilt.
            final String fieldName2 = GeneralPreference.getAttendance2Title(context);
            // Starts with no cursor because the loader supplies it later. With flags 0, the
            // adapter registers no content observer of its own.
            mAdapter = new SimpleCursorAdapter(context, R.layout.attendance_row_month, null, from, to, 0);
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int column) {
                    // The label combines month and year, so the cursor must also carry a Year
                    // column even though Year is not in the from array.
                    if (column == cursor.getColumnIndex("Month")) {
                        TextView textView = (TextView) view;
                        String sMonth = app.share.AppUtils.getMonthYearLabel(context, cursor.getInt(column), cursor.getInt(cursor.getColumnIndex("Year")));
                        textView.setText(sMonth);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Meetings".concat("MidWeek"))) {
                        bindMeetingCell(AttendanceFragment2.this, view, cursor, column, 2131624597);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Attendance".concat("MidWeek"))) {
                        bindMeetingCell(AttendanceFragment2.this, view, cursor, column, 2131624475);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Average".concat("MidWeek"))) {
                        // The average is computed here from the row's meeting count and
                        // attendance, not read from the Average column. A count of 0 gives 0
                        // without dividing, and 4 meetings with attendance 250 show
                        // divideAndRound(250, 4).
                        int count = cursor.getInt(cursor.getColumnIndex("Meetings".concat("MidWeek")));
                        int attendance = cursor.getInt(cursor.getColumnIndex("Attendance".concat("MidWeek")));
                        int average = count > 0 ? AppUtils.divideAndRound(attendance, count) : 0;
                        ServiceReportFragment.bindResourceCell(context, view, average, 2131624659);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Attendance2".concat("MidWeek"))) {
                        ServiceReportFragment.bindCountCell(context, view, cursor.getInt(column), fieldName2);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Average2".concat("MidWeek"))) {
                        // Divides the second attendance figure by the same midweek meeting count
                        // used for the first.
                        int count = cursor.getInt(cursor.getColumnIndex("Meetings".concat("MidWeek")));
                        int attendance2 = cursor.getInt(cursor.getColumnIndex("Attendance2".concat("MidWeek")));
                        int average = count > 0 ? AppUtils.divideAndRound(attendance2, count) : 0;
                        ServiceReportFragment.bindResourceCell(context, view, average, 2131624659);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Meetings".concat("WeekEnd"))) {
                        bindMeetingCell(AttendanceFragment2.this, view, cursor, column, 2131624598);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Attendance".concat("WeekEnd"))) {
                        bindMeetingCell(AttendanceFragment2.this, view, cursor, column, 2131624475);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Average".concat("WeekEnd"))) {
                        // Repeats the midweek logic with the WeekEnd columns, including the result
                        // 0 when no meetings are counted.
                        int count = cursor.getInt(cursor.getColumnIndex("Meetings".concat("WeekEnd")));
                        int attendance = cursor.getInt(cursor.getColumnIndex("Attendance".concat("WeekEnd")));
                        int average = count > 0 ? AppUtils.divideAndRound(attendance, count) : 0;
                        ServiceReportFragment.bindResourceCell(context, view, average, 2131624659);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Attendance2".concat("WeekEnd"))) {
                        ServiceReportFragment.bindCountCell(context, view, cursor.getInt(column), fieldName2);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Average2".concat("WeekEnd"))) {
                        int count = cursor.getInt(cursor.getColumnIndex("Meetings".concat("WeekEnd")));
                        int attendance2 = cursor.getInt(cursor.getColumnIndex("Attendance2".concat("WeekEnd")));
                        int average = count > 0 ? AppUtils.divideAndRound(attendance2, count) : 0;
                        ServiceReportFragment.bindResourceCell(context, view, average, 2131624659);
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // Attendance has no branch in the binder below, so it gets the adapter's default text
            // binding.
            String[] from = new String[]{"Meeting", "Day", "DayofWeek", "Attendance", "Attendance2", "Notes"};
            int[] to = new int[]{R.id.txtHeader, R.id.txtDay, R.id.txtWeek, R.id.txtAttendance, R.id.txtAttendance2, R.id.txtNotes};
            mAdapter = new HeaderCursorAdapter(context, R.layout.attendance_row, R.layout.com_row_header, null, from, to);
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int column) {
                    if (column == cursor.getColumnIndex("Meeting")) {
                        TextView textView = (TextView) view;
                        // A Meeting value of 0 selects one string resource, and any other value
                        // selects the second.
                        int resource = cursor.getInt(column) == 0 ? 2131624525 : 2131624526;
                        textView.setText(resource);
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Day")) {
                        // The shown date is built from the Year, Month and Day columns together,
                        // so all three must be in the cursor.
                        int year = cursor.getInt(cursor.getColumnIndex("Year"));
                        int month = cursor.getInt(cursor.getColumnIndex("Month"));
                        int day = cursor.getInt(column);
                        CalendarDate meetingDate = new CalendarDate(year, month, day);
                        TextView textView = (TextView) view;
                        textView.setText(meetingDate.toDisplayString(context));
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("DayofWeek")) {
                        TextView textView = (TextView) view;
                        textView.setText(context.getResources().getString(2131624596, getWeekday(cursor)));
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Attendance2")) {
                        // A null Attendance2 hides the view. Otherwise the view is made visible
                        // again explicitly, because list rows are reused and may arrive hidden
                        // from an earlier row.
                        if (cursor.isNull(column)) {
                            view.setVisibility(View.GONE);
                        }
                        else {
                            TextView textView = (TextView) view;
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(" |  ".concat(String.valueOf(cursor.getInt(column))));
                        }
                        return true;
                    }
                    else if (column == cursor.getColumnIndex("Notes")) {
                        TextView textView = (TextView) view;
                        String text;
                        // With groupId 0, each note is prefixed by the row's GroupDesc and a
                        // string resource followed by a space, which needs a GroupDesc column in
                        // the query. For other groups, only the note is shown.
                        if (group.groupId == 0) {
                            String groupDesc = cursor.getString(cursor.getColumnIndex("GroupDesc"));
                            String notes = cursor.getString(column);
                            text = app.share.AppUtils.concatStringsWithoutSeparator(groupDesc, context.getString(2131624027).concat(" "), notes);
                        }
                        else
                            text = cursor.getString(column);
                        // Hidden when the combined text is null or empty.
                        textView.setVisibility(app.share.AppUtils.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
                        textView.setText(text);
                        return true;
                    }

                    return false;
                }
            });
        }
        return mAdapter;
    }

    /**
     * Binds through ServiceReportFragment.bindLabeledCell using the fragment's context, and
     * returns true in every case, so callers can report the column as handled.
     */
    public static boolean bindMeetingCell(AttendanceFragment2 fragment, View view, Cursor cursor, int column, int resourceId) {
        ServiceReportFragment.bindLabeledCell(fragment.context, view, cursor, column, resourceId);
        return true;
    }

    /**
     * Reads Year, Month and Day from the current row and passes them to countWeeksInMonth. A Day
     * of 0 with a year after 1870 becomes 1, so year 2024, month 3, day 0 is sent as day 1. For
     * years up to 1870, a 0 day passes unchanged.
     */
    public static int getWeekday(Cursor c) {
        int year = c.getInt(c.getColumnIndex("Year"));
        int month = c.getInt(c.getColumnIndex("Month"));
        int day = c.getInt(c.getColumnIndex("Day"));
        if (day == 0 && year > 1870)
            day = 1;
        return AppUtils.countWeeksInMonth(year, month, day);
    }

    @Override
    public void onListReady() {
        setAdapter(createAdapter());
        initLoader(createStateBundle());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new AttendanceLoader(context, args);
    }

    /**
     * Keeps its own copy of the settings, read from the loader arguments, and holds a Context but
     * no reference to the fragment.
     */
    public static final class AttendanceLoader extends AsyncTaskLoader<Cursor> {
        public Context context;
        public DrawerItem group;
        public CalendarDate date;
        public int option = NO_OPTION;
        public boolean orderAscending = false;

        public AttendanceLoader (Context context, Bundle args) {
            super(context);
            this.context = context;
            group = new DrawerItem(args);
            date = new CalendarDate(args, "");
            option = args.getInt("Option");
            orderAscending = args.getBoolean("orderAsc");
        }

        @Override
        public Cursor loadInBackground() {
            // Each load opens its own database helper and closes it in finally, including on the
            // null return path.
            PublisherDatabase db = new PublisherDatabase(context, true);

            try {
                db.open(5002);
                Cursor cursor = db.queryAttendanceBreakdown(group, date, option, orderAscending, true);
                if (cursor == null)
                    return null;
                // run the query here, off the main thread
                cursor.getCount();
                if (option != 1)
                    return cursor;

                // the per-meeting list is shown with header rows
                CursorListFragment.CursorWrapper wrapper = new CursorListFragment.CursorWrapper(cursor);

                return wrapper;
            }
            finally {
                // Runs after the cursor has been built and counted but before it is returned.
                db.closeHelper();
            }
        }
    }

}
