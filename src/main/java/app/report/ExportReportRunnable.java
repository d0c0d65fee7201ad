/*
 * Builds a spreadsheet of publisher reports for one period and group, then exports and shares it
 * with the chosen export type. run first asks for write-storage permission, and nothing else runs
 * if that call returns false. It queries the reports, scans every row to decide whether the LDC
 * columns are needed, and adds columns in a fixed order that the formulas rely on: name, hours,
 * optional LDC hours and LDC minutes, goal, remaining, and an optional added column. An anonymous
 * CellBinder fills computed cells row by row, turning minute totals into decimal hours and writing
 * spreadsheet formulas. Any exception is shown as a toast, and the helper is closed in finally.
 */
package app.report;

import android.app.Activity;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.service.secretary.R;

import app.dialogs.AppUtils;
import app.data.CellBinder;
import app.data.CursorRowBuilder;
import app.data.Workbook.Sheet;
import app.dialogs.CalendarDate;
import app.export.FileExporter;

/**
 * Export report details
 */
final public class ExportReportRunnable implements Runnable {

  // parameters
  public final Activity activity;
  /**
   * Period whose reports are queried; its month is compared with today's month, and it is passed
   * to the per-row LDC sum.
   */
  public final CalendarDate period;
  /**
   * Group filter for the query; when isAddNew is true, the title uses the congregation name
   * preference instead of name.
   */
  public final AppUtils.GroupItem settings;
  /**
   * Passed unchanged to FileExporter.exportAndShare.
   */
  public final FileExporter.ExportCallback exportType;

  /**
   * Initialize the object
   * */
  public ExportReportRunnable(Activity activity, CalendarDate period, AppUtils.GroupItem settings, FileExporter.ExportCallback exportType) {
    this.activity = activity;
    this.period = period;
    this.settings = settings;
    this.exportType = exportType;
  }

  @Override
  public void run() {

    // request access to write external storage
    if (AppUtils.requestPermissions(activity, 3429, "android.permission.WRITE_EXTERNAL_STORAGE")) {

      // get data
      PublisherDatabase helper = new PublisherDatabase(activity, true);
      try {
        CalendarDate today = CalendarDate.getToday();

        // month offset used by the goal formula
        int fullMonths = today.month >= 8 ? today.month - 7 : today.month + 5;
        // fullMonths counts months in a cycle that starts at month 8: month 8 gives 1, month 10
        // gives 3, month 7 gives 12. The factor text closes the bracket opened in the _id formula,
        // so month 10 yields "/12 * 2)".
        String ldcFactor = "/12 * " + String.valueOf(fullMonths-1) + ")";
        // The added column appears only when the period is in today's month and fullMonths is
        // above 1, so it never appears while today's month is 8.
        boolean showDateAdded = period.month == today.month && fullMonths-1 > 0;

        // open connection to the database
        helper.open(5002);

        // get report details
        Cursor records = helper.queryPublisherReports(settings, period);

        // check if report includes LDC hours
        boolean includesLDC = false;
        // Every row is scanned; a single row with positive HoursLDC is enough to add both LDC
        // columns.
        if (records != null & records.moveToFirst()) {
          int columnLDC = records.getColumnIndex("HoursLDC");
          do {
            if (!records.isNull(columnLDC) && records.getInt(columnLDC) > 0)
              includesLDC = true;
          } while (records.moveToNext());
        }

        // define columns
        int ldcColumn = -1;
        // Columns appear in the sheet in the order they are added here, and the formulas below
        // reach their neighbours by offsets from their own index, so reordering these calls
        // changes which cells they read.
        CursorRowBuilder builder = new CursorRowBuilder(activity, records);
        builder.addColumn("FullName", activity.getString(R.string.name_label), 2.7F);
        builder.addColumn("Hours", builder.context.getString(R.string.hours_label), 1.3F);
        // ldcColumn takes the column count right after HoursLDC is added and stays -1 otherwise;
        // the formulas add or subtract that column only when the value is above 0.
        if (includesLDC) {
          builder.addColumn("HoursLDC", builder.context.getString(R.string.hours_ldc_label), 1.3F);
          // position of the LDC column, used by the formulas
          ldcColumn = builder.columns.size();
          // calculated cell
          builder.addColumn("MinutesLDC2", builder.context.getString(R.string.minutes_ldc), 1.3F);
        }
        // constant
        builder.addColumnAt(PublisherDatabase.pioneerAbbrev, R.string.hours_goal, 1.3F);
        // formula cell
        builder.addColumn("Minutes", builder.context.getString(R.string.minutes_st), 1.3F);
        // The _id column is used as the slot for the added formula, which reads the goal two
        // columns to its left.
        if (showDateAdded) {
          builder.addColumn("_id", builder.context.getString(R.string.report_added), 1.3F);
        }

        // Copied into a final local so the anonymous binder can read it.
        final int finalLdcColumn = ldcColumn;
        // isCellEditable returns true for the columns it handles here and false for the rest,
        // including a goal cell that already holds a value.
        CellBinder binder = new CellBinder() {
          @Override
          public boolean isCellEditable(Sheet sheet, Cursor cursor, int column, int index, Sheet.Row row) {
            // check if cell contains "hours"
            if (column == cursor.getColumnIndex("Hours")) {
              // get values
              int fieldMinutes = cursor.getColumnIndex("Minutes");
              // Runs if either hours or minutes is present. The total is split back into hours and
              // minutes, with minutes added as a fraction: 10 h and 30 min give 630, then 10 +
              // 30*100/6000 = 10.5. The method returns true whether or not a cell was added.
              if (!cursor.isNull(column) || !cursor.isNull(fieldMinutes)) {
                int active = cursor.getInt(column) * 60 + cursor.getInt(fieldMinutes);
                int hours = active / 60;
                int minutes = active % 60;
                float hoursActive = hours;
                // convert minutes to decimal hours
                if (minutes != 0) {
                  if (minutes != 0) {
                    hoursActive += (float) minutes * 100 / 6000;
                  }
                  hoursActive = AppUtils.roundFloat(hoursActive, 2);
                }
                row.addDoubleCell(index, hoursActive);
              }
              return true;
            }
            // check if cell contains "LDC hours"
            if (column == cursor.getColumnIndex("HoursLDC")) {
              // get values
              if (!cursor.isNull(column)) {
                // The stored LDC hours are written as a double cell; a null value adds no cell but
                // still returns true.
                int active = cursor.getInt(column) * 60;
                int hours = active / 60;
                int minutes = active % 60;
                float hoursActive = hours;
                // convert minutes to decimal hours
                if (minutes != 0) {
                  if (minutes != 0) {
                    hoursActive += (float) minutes * 100 / 6000;
                  }
                  hoursActive = AppUtils.roundFloat(hoursActive, 2);
                }
                row.addDoubleCell(index, hoursActive);
              }
              return true;
            }
            if (column == cursor.getColumnIndex("MinutesLDC2")) {
              // Opens a separate helper for each row to sum this publisher's minutes for the
              // period with option 5, and closes it in finally. For example, 95 minutes gives 1 +
              // 35*100/6000 = 1.5833, rounded to 1.58.
              PublisherDatabase helper = new PublisherDatabase(activity, true);
              try {
                helper.open(5002);
                long idPublisher = cursor.getLong(cursor.getColumnIndex("_id"));
                // calculate hours
                CalendarDate period1 = period;
                int active = helper.sumServiceMinutes(
                        helper.buildPublisherCondition("reports", period1, 5),
                        helper.buildReportArgs(period1, 5, idPublisher),
                        period1).totalMinutes();
                int hours = active / 60;
                int minutes = active % 60;
                float hoursActive = hours;
                // convert minutes to decimal hours
                if (minutes != 0) {
                  if (minutes != 0) {
                    hoursActive += (float) minutes * 100 / 6000;
                  }
                  hoursActive = AppUtils.roundFloat(hoursActive, 2);
                }
                row.addDoubleCell(index, hoursActive);
              } finally {
                helper.closeHelper();
               }
              return true;
            }
            // constant column is empty
            if (column == cursor.getColumnIndex(PublisherDatabase.pioneerAbbrev)) {
              // Only an empty goal cell is handled here, and it gets the constant 840; a non-null
              // value falls through to return false.
              if (cursor.isNull(column)) {
                // set as a constant
                row.addIntCell(index, 840);
                return true;
              }
            // add a formula
            } else if (column == cursor.getColumnIndex("Minutes")) {
              // Remaining equals the goal one column to the left, minus hours in column B, minus
              // LDC hours when present, clamped at 0: goal 600, B 250 and LDC 50 give 300.
              int row1 = row.index;
              String formula = sheet.formatRange(index-1, row1);
              formula += "-" + sheet.formatCell("B", row1);
              // subtract the LDC column
              if (finalLdcColumn > 0) {
                formula += "-" + sheet.formatRange(finalLdcColumn, row1);
              }
              formula = "IF(" + formula + "<0, 0 ," + formula + ")";
              // add calculated hours
              row.addFormulaCell(index, formula);
              return true;
            } else if (column == cursor.getColumnIndex("_id")) {
              // Column B plus LDC hours, minus the goal two columns left divided by 12 times
              // fullMonths-1; with fullMonths 4 and goal 600, 150 is subtracted.
              int row1 = row.index;
              String formula = sheet.formatCell("B", row1);
              if (finalLdcColumn > 0)
                formula += "+" + sheet.formatRange(finalLdcColumn, row1);
              formula += "-(" + sheet.formatRange(index-2, row1) + ldcFactor;
              // add calculated hours
              row.addFormulaCell(index, formula);
              return true;
            }
            return false;
          }

          // Both remaining callbacks are empty; every computed value is set in isCellEditable.
          @Override
          public void bindCell(Sheet sheet, Cursor cursor, int column, Sheet.Cell cell, Sheet.Row row) {
          }

          @Override
          public void onCellChanged(Sheet sheet, Cursor cursor, int column, int index, Sheet.Row row) {
          }
        };

        // get formatted title
        String title = activity.getString(R.string.report_label);
        // When isAddNew is true the name comes from the preference, or is empty if the preference
        // is unset.
        String groupName = settings.isAddNew() ? PreferenceManager.getDefaultSharedPreferences(activity).
                getString("prefExportS1ConfCongregationName", "") : settings.name;
        String periodName = app.share.AppUtils.joinStrings(activity, groupName, period.formatPeriod(activity, 1));

        PublisherLauncher.secretaryTabName(activity);
        FileExporter.exportAndShare(
                exportType,
                records,
                builder,
                null,
                binder,
                activity,
                title,
                periodName,
                -12,
                R.drawable.ic_note_search_outline_white_24dp,
                null,
                "secretary");
      }catch
                (Exception error) {
        // A failure while querying or exporting is reported as a toast, and the finally block
        // still closes the helper.
        app.share.AppUtils.showExceptionToast(error, activity);
      } finally {
        helper.closeHelper();
      }
    }
  }
}
