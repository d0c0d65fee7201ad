/*
 * Builds an attendance spreadsheet from a database query and passes it to FileExporter for export
 * and sharing. A reportType of 1 produces a per-day list split into weekday and weekend sections,
 * with totals written under a section that spans more than one distinct weekday; any other value
 * produces one row per month with weekday and weekend blocks of meetings, attendance and
 * spreadsheet-formula averages, plus a totals row. Each branch declares its columns on a
 * CursorRowBuilder and supplies a CellBinder whose bindCell creates the styles, whose
 * isCellEditable takes over cell writing, and whose onCellChanged writes summary cells. Styles
 * live in binder fields, so bindCell must run for the first column before the other callbacks use
 * them.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import app.data.CellBinder;
import app.data.CursorRowBuilder;
import app.data.Workbook;
import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.image.DrawerAdapter;
import app.share.AppUtils;

import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

public final class ReportRunnable implements Runnable {

    public final Activity activity;
    public final DrawerAdapter.DrawerItem filter;
    /**
     * Supplies both the query period and the date-range text printed on the sheet.
     */
    public final CalendarDate settings;
    public final int reportType;
    public final FileExporter.ExportCallback exporter;
    public final boolean showTotals;

    public ReportRunnable(final Activity activity,
                          final DrawerAdapter.DrawerItem filter, final CalendarDate settings,
                          final int reportType, final boolean showTotals, final FileExporter.ExportCallback exporter) {
        this.activity = activity;
        this.filter = filter;
        this.settings = settings;
        this.reportType = reportType;
        this.showTotals = showTotals;
        this.exporter = exporter;
    }

    @Override
    public void run() {
        final Context context = activity;
        final PublisherDatabase db = new PublisherDatabase(context, true);
        try {
            final String title = activity.getString(R.string.title_report_attendance);
            db.open(5002);

            // The same cursor drives both layouts; reportType and showTotals shape what it
            // returns.
            final Cursor c = db.queryAttendanceBreakdown(filter, settings, reportType, showTotals, true);
            // Read once so the column list and the binder's column counts and merges agree for the
            // whole build.
            final boolean attendance2Enabled = GeneralPreference.getAttendance2Enabled(PreferenceManager.getDefaultSharedPreferences(context));
            final String attendance2Title = GeneralPreference.getAttendance2Title(context);

            // reportType 1 is the per-day layout; every other value falls through to the monthly
            // layout.
            if (reportType == 1) {
                final CellBinder binder = new CellBinder() {

                    // Null until bindCell sees DayofWeek; fillTableRows and the section title row
                    // both depend on them.
                    Workbook.CellStyle boldStyle, shadedStyle;
                    // Per-section running values, reset each time a new section marker row
                    // appears.
                    int totalAttendance = 0, totalAttendance2 = 0, daysWithAttendance = 0;
                    // One flag per weekday slot, indexed by getWeekday(c) - 1, so getWeekday must
                    // give 1 to 5 or the array index fails.
                    boolean[] daySeen = {false, false, false, false, false};
                    @Override
                    public boolean isCellEditable(Workbook.Sheet sheet, Cursor c, int index, int cellNum, Workbook.Sheet.Row row) {
                        // a row with _id 0 starts a new meeting section; the totals of the previous one are written first
                        if (c.getLong(c.getColumnIndex("_id")) == 0) {
                            // Only the Meeting column of a marker row does the section work; the
                            // other marker-row columns just return true so nothing default is
                            // written.
                            if (index == c.getColumnIndex("Meeting")) {
                                // Totals are written only when the finished section covered two or
                                // more distinct weekdays, e.g. rows on two Tuesdays and a Thursday
                                // give 2; a single day gives no totals row.
                                if (daysWithAttendance > 1) {
                                    AttendanceFragment2.fillTableRows(sheet, cellNum, row, activity, boldStyle, attendance2Enabled, totalAttendance, totalAttendance2, daysWithAttendance);
                                    // Reassigning the local row leaves one blank row after the
                                    // totals, and the new section title is written on the fresh
                                    // row.
                                    row = sheet.addRowAt(row.index + 2);
                                }
                                totalAttendance = 0;
                                totalAttendance2 = 0;
                                daysWithAttendance = 0;
                                daySeen = new boolean[] {false, false, false, false, false};

                                // A Meeting value of 0 titles the section as weekdays; any other
                                // value titles it as weekend.
                                final String title = activity.getString((c.getInt(index) == 0 ? R.string.text_week_days : R.string.text_weekend));
                                // Four or five cells past column 0 span every visible column:
                                // DayofWeek, Attendance, optional Attendance2, Day and Notes, with
                                // Meeting filling the zero-width slot among them.
                                final int colCount = 4 + (attendance2Enabled ? 1 : 0);
                                row.setCellText(0, title).style = shadedStyle;
                                for (int j = 1; j <= colCount; ++j)
                                    row.addCell(j).style = shadedStyle;
                                row.setHeightFactor(15);
                                sheet.addMerge(0, row.index, colCount, row.index);
                            }
                            return true;
                        } else {
                            if (index == c.getColumnIndex("DayofWeek")) {
                                // The weekday number replaces the raw DayofWeek value.
                                row.addIntCell(cellNum, AttendanceFragment2.getWeekday(c));
                                return true;
                            } else if (index == c.getColumnIndex("Meeting")) {
                                // Meeting only marks sections, so its data cell stays empty.
                                return true;
                            } else if (index == c.getColumnIndex("Attendance")) {
                                // Returning false afterwards lets the builder write the attendance
                                // value itself; the binder only counts it and flags its weekday.
                                totalAttendance += c.getInt(index);
                                final int weekday = AttendanceFragment2.getWeekday(c) - 1;
                                if (!daySeen[weekday]) {
                                    daysWithAttendance += 1;
                                    daySeen[weekday] = true;
                                }
                            } else if (index == c.getColumnIndex("Attendance2")) {
                                totalAttendance2 += c.getInt(index);
                            } else if (index == c.getColumnIndex("Notes") && filter.groupId == 0) {
                                final String allNotes = AppUtils.joinStrings(context, c.getString(c.getColumnIndex("GroupDesc")), c.getString(index));
                                row.addCell(cellNum).setText(allNotes);
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void bindCell(Workbook.Sheet sheet, Cursor cursor, int columnIndex, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row) {
                        // Binding DayofWeek, the first declared column, is where the shared styles
                        // are created.
                        if (columnIndex == cursor.getColumnIndex("DayofWeek")) {
                            boldStyle = sheet.addCellStyleNew();
                            boldStyle.font = sheet.workbook.getBoldFont();
                            shadedStyle = sheet.addCellStyleNew();
                            shadedStyle.font = boldStyle.font;
                            shadedStyle.fill = sheet.addCellStyle();
                            shadedStyle.fill.foreground = new Workbook.Color("#e4dfef");
                        }
                    }

                    @Override
                    public void onCellChanged(Workbook.Sheet sheet, Cursor c, int columnIndex, int cellNum, Workbook.Sheet.Row row) {
                        // Writes the same totals as the marker branch from the counters as they
                        // stand, again only for more than one distinct weekday.
                        if (daysWithAttendance > 1) {
                            if (columnIndex == c.getColumnIndex("Meeting"))
                                AttendanceFragment2.fillTableRows(sheet, cellNum, row, activity, boldStyle, attendance2Enabled, totalAttendance, totalAttendance2, daysWithAttendance);
                        }
                    }
                };

                final CursorRowBuilder builder = new CursorRowBuilder(activity, c);
                builder.addColumn("DayofWeek", context.getString(R.string.text_day), 1.5f);
                // An empty header and zero width keep Meeting in the cursor layout for the binder
                // to read without showing it.
                builder.addColumn("Meeting", "", 0);
                builder.addColumn("Attendance", builder.context.getString(R.string.count_publishers), 1.8f);
                if (attendance2Enabled)
                    builder.addColumn("Attendance2", attendance2Title, 1.8f);
                builder.addColumn("Day", builder.context.getString(R.string.text_date), 1.5f);
                builder.addColumn("Notes", builder.context.getString(R.string.title_notes), 4f);
                final String dateRangeText = settings.formatPeriod(activity, reportType);
                // A group filter puts its title on the sheet; groupId 0 means no label and group
                // names go into Notes.
                if (filter.groupId != 0)
                    builder.label = filter.title;
                final int slotIndex = PublisherLauncher.calcSlotIndex(filter, settings, 106);
                PublisherLauncher.attendanceTabName(activity);
                FileExporter.exportAndShare(exporter, c, builder, null, binder, activity, title, dateRangeText,
                        slotIndex, R.drawable.ic_sofa_white_24dp, null, "attendance");
            } else {
                final CellBinder binder = new CellBinder() {
                    // Created together in bindCell for the Month column and shared by the other
                    // callbacks.
                    Workbook.CellStyle monthStyle, meetingStyle, averageStyle, totalStyle, headerStyle, averageValueStyle;

                    @Override
                    public void bindCell(Workbook.Sheet sheet, Cursor c, int columnIndex, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row) {
                        // Month is the first column, so every style is ready before any data or
                        // totals cell asks for it.
                        if (columnIndex == c.getColumnIndex("Month")) {
                            final Workbook.Fill fill = sheet.getHeaderStyle().fill;
                            monthStyle = sheet.addCellStyleNew();
                            monthStyle.font = sheet.workbook.getBoldFont();
                            monthStyle.border = sheet.addBorder();
                            monthStyle.border.left.style = Workbook.BorderEdge.BorderStyle.medium;
                            monthStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlign.Center);
                            monthStyle.fill = fill;
                            meetingStyle = sheet.addCellStyleNew();
                            meetingStyle.border = monthStyle.border;
                            averageStyle = sheet.getBoldBorderStyle();
                            // The number format "0" shows averages as whole numbers.
                            averageStyle.numFormat = sheet.addFont("0");
                            averageValueStyle = sheet.addCellStyleNew();
                            averageValueStyle.numFormat = averageStyle.numFormat;
                            headerStyle = sheet.copyCellStyle(sheet.getHeaderStyle());
                            headerStyle.border = sheet.addBorder();
                            headerStyle.border.left.style = Workbook.BorderEdge.BorderStyle.medium;
                            headerStyle.border.bottom.style = Workbook.BorderEdge.BorderStyle.medium;
                            headerStyle.fill = fill;
                            totalStyle = sheet.copyCellStyle(averageStyle);
                            totalStyle.border = sheet.addBorder();
                            totalStyle.border.left.style = Workbook.BorderEdge.BorderStyle.medium;
                            totalStyle.border.top.style = Workbook.BorderEdge.BorderStyle.medium;
                        } else if (columnIndex == c.getColumnIndex("Meetings" + "MidWeek")) {
                            sheet.findRow(4).setCellText(cell.index, activity.getString(R.string.text_week_days)).style = monthStyle;
                            // The weekday or weekend heading on row 4 spans its block: 3 columns
                            // (meetings, attendance, average), or 5 when the second attendance and
                            // its average are enabled.
                            sheet.addMerge(cell.index, 4, cell.index + (attendance2Enabled ? 4 : 2), 4);
                            cell.style = headerStyle;
                        } else if (columnIndex == c.getColumnIndex("Meetings" + "WeekEnd")) {
                            sheet.findRow(4).setCellText(cell.index, activity.getString(R.string.text_weekend)).style = monthStyle;
                            sheet.addMerge(cell.index, 4, cell.index + (attendance2Enabled ? 4 : 2), 4);
                            cell.style = headerStyle;
                        }
                    }

                    @Override
                    public boolean isCellEditable(Workbook.Sheet sheet, Cursor c, int index, int cellNum, Workbook.Sheet.Row row) {
                        if (index == c.getColumnIndex("Month")) {
                            // The month number from the cursor is shown as its localized name.
                            final String title = AppUtils.getMonthName(activity, c.getInt(index));
                            row.addCell(cellNum).setText(title);
                        } else if (index == c.getColumnIndex("Meetings" + "MidWeek") || index == c.getColumnIndex("Meetings" + "WeekEnd")) {
                            row.addIntCell(cellNum, c.getInt(index)).style = meetingStyle;
                        } else if (index == c.getColumnIndex("Average" + "MidWeek") || index == c.getColumnIndex("Average" + "WeekEnd")) {
                            // Cursor and sheet columns run Meetings, Attendance, Average, so index
                            // - 2 is the meetings count; a zero count leaves the average blank
                            // instead of dividing by zero. With Month in cell 0, AverageMidWeek in
                            // cell 3 divides cell 2 by cell 1.
                            if (c.getInt(index - 2) != 0)
                                row.addFormulaCell(cellNum, row.formatIndex(cellNum - 1).concat(("/")).concat(row.formatIndex(cellNum - 2))).style = averageValueStyle;
                        } else if (index == c.getColumnIndex("Average2" + "MidWeek") || index == c.getColumnIndex("Average2" + "WeekEnd")) {
                            // Average2 sits four columns after Meetings (Meetings, Attendance,
                            // Average, Attendance2, Average2), so it divides the second attendance
                            // by the same meetings count.
                            if (c.getInt(index - 4) != 0)
                                row.addFormulaCell(cellNum, row.formatIndex(cellNum - 1).concat(("/")).concat(row.formatIndex(cellNum - 4))).style = averageValueStyle;
                        } else {
                            // Attendance columns are left to the builder's default writing.
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public void onCellChanged(Workbook.Sheet sheet, Cursor c, int columnIndex, int cellNum, Workbook.Sheet.Row row) {
                        final Workbook.Sheet.Cell newCell;
                        final Workbook.CellStyle cs;

                        // Fills the summary row: a label under Month, sums for counts, and
                        // averages computed from those sums on the same row.
                        if (columnIndex == c.getColumnIndex("Month")) {
                            final String title = activity.getString(R.string.text_monthly_average);
                            newCell = row.addCell(cellNum);
                            newCell.setText(title);
                            cs = averageStyle;
                        } else if (columnIndex == c.getColumnIndex("Meetings" + "MidWeek") || columnIndex == c.getColumnIndex("Meetings" + "WeekEnd")) {
                            // Sums from row 5 through the row just above this one, i.e. every
                            // month row.
                            newCell = row.addSumCell(cellNum, 5, row.index - 1);
                            cs = totalStyle;
                        } else if (columnIndex == c.getColumnIndex("Average" + "MidWeek") || columnIndex == c.getColumnIndex("Average" + "WeekEnd")) {
                            // The overall average divides the summed attendance by the summed
                            // meetings in this row rather than averaging the monthly averages.
                            newCell = row.addFormulaCell(cellNum, row.formatIndex(cellNum - 1).concat("/").concat(row.formatIndex(cellNum - 2)));
                            cs = averageStyle;
                        }
                        else if (columnIndex == c.getColumnIndex("Average2" + "MidWeek") || columnIndex == c.getColumnIndex("Average2" + "WeekEnd")) {
                            newCell = row.addFormulaCell(cellNum, row.formatIndex(cellNum - 1).concat("/").concat(row.formatIndex(cellNum - 4)));
                            cs = averageStyle;
                        } else {
                            // The remaining columns are the attendance counts, summed over the
                            // same row range.
                            newCell = row.addSumCell(cellNum, 5, row.index - 1);
                            cs = averageStyle;
                        }
                        newCell.style = cs;
                    }
                };

                final CursorRowBuilder builder = new CursorRowBuilder(activity, c);
                builder.addColumn("Month", builder.context.getString(R.string.text_month), 1.7f);
                // This order is relied on by the index - 2 and index - 4 offsets and the cellNum
                // formulas in the binder.
                builder.addColumnAt("Meetings" + "MidWeek", R.string.text_weeks, 1.5f);
                builder.addColumnAt("Attendance" + "MidWeek", R.string.count_publishers, 1.5f);
                builder.addColumnAt("Average" + "MidWeek", R.string.text_average, 1.5f);
                // Each second-attendance pair sits right after its block's average, which the
                // 5-column merge and the index - 4 offset depend on.
                if (attendance2Enabled) {
                    builder.addColumn("Attendance2" + "MidWeek", attendance2Title, 1.5f);
                    builder.addColumnAt("Average2" + "MidWeek", R.string.text_average, 1.5f);
                }
                builder.addColumnAt("Meetings" + "WeekEnd", R.string.text_weeks, 1.5f);
                builder.addColumnAt("Attendance" + "WeekEnd", R.string.count_publishers, 1.5f);
                builder.addColumnAt("Average" + "WeekEnd", R.string.text_average, 1.5f);
                if(attendance2Enabled) {
                    builder.addColumn("Attendance2" + "WeekEnd", attendance2Title, 1.5f);
                    builder.addColumnAt("Average2" + "WeekEnd", R.string.text_average, 1.5f);
                }
                final String dateRangeText = settings.formatPeriod(activity, reportType);
                if (filter.groupId != 0)
                    builder.label = filter.title;
                final int slotIndex = PublisherLauncher.calcSlotIndex(filter, settings, 107);
                PublisherLauncher.attendanceTabName(activity);
                FileExporter.exportAndShare(exporter, c, builder, null, binder, activity, title, dateRangeText,
                        slotIndex, R.drawable.ic_sofa_white_24dp, null, "attendance");
            }
        } catch (final Exception e) {
            // Any exception during query, build or export becomes a toast instead of escaping
            // run().
            AppUtils.showExceptionToast(e, activity);
        } finally {
            // Closes the database on every path, including after a failed export.
            db.closeHelper();
        }
    }
}
