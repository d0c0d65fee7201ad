/*
 * Exports a publisher report as a spreadsheet. run() gets a cursor, either publishers matching a
 * filter or grouped reports for a group and offset. It defines the columns on a CursorRowBuilder
 * and passes both, with a CellBinder, to FileExporter.exportAndShare. The anonymous CellBinder
 * formats some columns for each data row: zero checks for the counts, hours with minutes folded
 * in, and pioneer labels. For the total row it writes sum cells and, when more than one row had
 * hours, an average row below it. isCellEditable and onCellChanged use the styles that bindCell
 * creates when it sees a cell with index 0.
 */
package app.report;

import android.app.Activity;
import android.database.Cursor;

import com.service.secretary.R;

import app.data.CellBinder;
import app.data.CursorRowBuilder;
import app.data.Workbook.CellStyle;
import app.data.Workbook.Sheet;
import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.dialogs.AppUtils.GroupItem;
import app.share.AppUtils;

public class PublisherReportTask implements Runnable {
    public final PublisherListFragment host;
    public final Activity activity;
    /**
     * Turned into the GroupItem whose id is part of the request code and of the grouped query.
     */
    public final long timestamp;
    /**
     * When non-null, the publisher-ids query is used, and offset and the GroupItem are not passed
     * to it.
     */
    public final String filter;
    public final String groupName;
    /**
     * Passed to the grouped query and also added at the end of the request code.
     */
    public final int offset;
    public final CalendarDate settings;
    public final boolean includeAll;
    public final String title;
    public final FileExporter.ExportCallback format;
    public final String subject;
    public final String subtitle;

    public PublisherReportTask(PublisherListFragment host, Activity activity, long timestamp,
                               String filter, String groupName, int offset, CalendarDate settings, boolean includeAll,
                               String title, FileExporter.ExportCallback format, String subject, String subtitle) {
        this.host = host;
        this.activity = activity;
        this.timestamp = timestamp;
        this.filter = filter;
        this.groupName = groupName;
        this.offset = offset;
        this.settings = settings;
        this.includeAll = includeAll;
        this.title = title;
        this.format = format;
        this.subject = subject;
        this.subtitle = subtitle;
    }

    @Override
    public void run() {
        // The database uses the host fragment's context, while strings come from the activity.
        PublisherDatabase data = new PublisherDatabase(host.context, true);
        try {
            CellBinder cellBinder = new CellBinder() {
                // Set once any hours cell has leftover minutes; it then switches the Hours total
                // to the two-decimal style.
                private boolean hasRemainder = false;
                // Counts rows where Hours or Minutes is non-null; it is the divisor in every
                // average formula and must exceed 1 for an average row to exist.
                private int hoursCount = 0;
                // The average row stays null unless hoursCount was above 1 when the FullName total
                // cell was built.
                private Sheet.Row hoursRow;
                private CellStyle dataStyle, summaryStyle, totalStyle;

                @Override
                public boolean isCellEditable(Sheet sheet, Cursor cursor, int columnIndex, int index, Sheet.Row reportRow) {
                    if (columnIndex == cursor.getColumnIndex("Video") || columnIndex == cursor.getColumnIndex("Placements") ||
                            columnIndex == cursor.getColumnIndex("ReturnVisits") || columnIndex == cursor.getColumnIndex("BibleStudies"))
                        return cursor.getInt(columnIndex) == 0;
                    else if (columnIndex == cursor.getColumnIndex("Hours")) {
                        int minutesIndex = cursor.getColumnIndex("Minutes");
                        // A row with both Hours and Minutes null writes nothing and is not counted
                        // in hoursCount.
                        if (!cursor.isNull(columnIndex) || !cursor.isNull(minutesIndex)) {
                            int hours = cursor.getInt(columnIndex);
                            int minutes = cursor.getInt(minutesIndex);
                            // Count every report that has hours.
                            hoursCount++;
                            // Calculate hours and minutes for total.
                            hours = hours * 60 + minutes;
                            minutes = hours / 60;
                            hours = hours % 60;
                            // Leftover minutes become a fraction written as a double in dataStyle:
                            // 30 gives 30*100/6000 = 0.5, so the cell holds 3.5. With no leftover,
                            // the whole hours go in as an int.
                            if (hours != 0) {
                                float hours2 = minutes;
                                if (hours != 0) {
                                    // Add the remaining minutes as a fraction of an hour.
                                    float minutesAdd = (hours * 100.f) / 6000.f;
                                    hours2 += minutesAdd;
                                }
                                Sheet.Cell hoursCell = reportRow.addDoubleCell(index, hours2);
                                hoursCell.style = dataStyle;
                                hasRemainder = true;
                            } else
                                reportRow.addIntCell(index, minutes);
                        }
                        return true;
                    } else if (columnIndex == cursor.getColumnIndex("PioneerReport")) {
                        // The pioneer code is turned into display text.
                        String text = PublisherLauncher.getPioneerLabel(cursor.getInt(columnIndex), host.context);
                        reportRow.addCell(index).setText(text);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onCellChanged(Sheet sheet, Cursor cursor, int columnIndex, int index, Sheet.Row reportRow) {
                    // The total row's name cell shows the Total label, and the average row is
                    // inserted directly below the total row.
                    if (columnIndex == cursor.getColumnIndex("FullName")) {
                        String totalText = activity.getString(R.string.total);
                        Sheet.Cell totalCell = reportRow.addCell(index);
                        totalCell.setText(totalText);
                        totalCell.style = sheet.getBoldBorderStyle();
                        if (hoursCount > 1) {
                            // Create a row for the averages.
                            hoursRow = sheet.addRowAt(reportRow.index + 1);
                            hoursRow.style = summaryStyle;
                            String hours = activity.getString(R.string.average);
                            hoursRow.addCell(index).setText(hours);
                        }
                    } else if (columnIndex == cursor.getColumnIndex("Video") || columnIndex == cursor.getColumnIndex("Placements") ||
                            columnIndex == cursor.getColumnIndex("ReturnVisits") || columnIndex == cursor.getColumnIndex("BibleStudies")) {
                        // The sum cell gets the bounds 6 and the row just above the total row. The
                        // average divides this total row's cell by hoursCount, so count columns
                        // are averaged over rows with hours, not over all rows.
                        reportRow.addSumCell(index, 6, reportRow.index - 1).style = sheet.getBoldBorderStyle();
                        if (hoursRow != null)
                            hoursRow.addFormulaCell(index, sheet.formatRange(index, reportRow.index)
                                    .concat("/").concat(String.valueOf(hoursCount)));
                    } else if (columnIndex == cursor.getColumnIndex("Hours")) {
                        // The Hours total uses the two-decimal totalStyle only if some row had
                        // leftover minutes; otherwise it gets the plain bold border style.
                        reportRow.addSumCell(index, 6, reportRow.index - 1).style =
                                hasRemainder ? totalStyle : sheet.getBoldBorderStyle();
                        if (hoursRow != null)
                            // Do the average.
                            hoursRow.addFormulaCell(index, sheet.formatRange(index, reportRow.index)
                                    .concat("/").concat(String.valueOf(hoursCount)));
                    } else
                        reportRow.addCell(index).style = sheet.getBoldBorderStyle();
                }

                @Override
                public void bindCell(Sheet sheet, Cursor cursor, int columnIndex,
                                     Sheet.Cell cell, Sheet.Row row) {
                    // New styles are added every time a cell with index 0 is bound, and the fields
                    // point to the latest ones.
                    if (cell.index == 0) {
                        totalStyle = sheet.copyCellStyle(sheet.getBoldBorderStyle());
                        totalStyle.numFormat = sheet.addFont("0.00");
                        dataStyle = sheet.addCellStyleNew();
                        dataStyle.numFormat = totalStyle.numFormat;
                        // Bold style for the average row.
                        summaryStyle = sheet.addCellStyleNew();
                        summaryStyle.font = sheet.workbook.getBoldFont();
                        summaryStyle.numFormat = totalStyle.numFormat;
                    }
                }
            };
            try {
                // The id of this GroupItem feeds both the grouped query and the request code.
                GroupItem groupItem = new GroupItem(timestamp);
                data.open(5002);
                Cursor cursor;
                if (filter != null)
                    cursor = data.queryPublisherIdsIn(groupName, filter, settings, includeAll);
                else
                    cursor = data.queryGroupedReports(groupName,
                            "", groupItem, offset, settings, includeAll, false);
                CursorRowBuilder rowBuilder = new CursorRowBuilder(activity, cursor);
                rowBuilder.label = title;
                rowBuilder.addColumn("FullName", activity.getString(R.string.aliasName), 2.7f);
                rowBuilder.addColumn("Number", activity.getString(R.string.ID), 0);
                rowBuilder.addColumn("Placements", activity.getString(R.string.placements), 1.2f);
                rowBuilder.addColumn("Video", activity.getString(R.string.videos), 1.2f);
                rowBuilder.addColumn("Hours", activity.getString(R.string.hours), 1.1f);
                rowBuilder.addColumn("ReturnVisits", activity.getString(R.string.returnVisits), 1.2f);
                rowBuilder.addColumn("BibleStudies", activity.getString(R.string.bibleStudies), 1.2f);
                rowBuilder.addColumn("PioneerReport", activity.getString(R.string.pioneerReport), 0.8f);
                rowBuilder.addColumn("Notes", activity.getString(R.string.notes), 5.f);
                // The request code is 300000 + year*(id+100) + month, cast to int, plus offset.
                // For example, year 10, id 1, month 3 and offset 0 give 300000 + 1010 + 3 =
                // 301013.
                int requestCode = (int) (300000L + (settings.year * (groupItem.id + 100L)) + settings.month) + offset;
                PublisherLauncher.publishersTabName(activity);
                FileExporter.exportAndShare(format, cursor, rowBuilder, null, cellBinder, activity,
                        subject, subtitle, requestCode, R.drawable.ic_account_clock_white_24dp, null, "publishers");
            } catch (Exception e) {
                AppUtils.showExceptionToast(e, activity);
            }
        } finally {
            data.closeHelper();
        }
    }
}
