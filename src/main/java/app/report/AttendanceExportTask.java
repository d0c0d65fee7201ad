/*
 * Builds a one-sheet attendance spreadsheet with totals per meeting and per numbered column 1 to
 * 5, writes it to an export file and hands it to FileExporter for sharing. run() opens the
 * database and lays out header and value rows with their styles. It then sums the cursor rows into
 * two Totals buckets chosen by the Meeting column, fills the value cells and adds Total and
 * Average formula rows through AttendanceFragment2. A second block of rows appears only when the
 * second attendance part is enabled in preferences. Errors and exceptions become toasts, and the
 * cursor and helper are closed in finally.
 */
package app.report;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.service.secretary.R;
import com.service.secretary.preferences.GeneralPreference;

import java.io.File;

import app.data.Workbook;
import app.data.Workbook.Alignment;
import app.data.Workbook.Border;
import app.data.Workbook.BorderEdge;
import app.data.Workbook.CellStyle;
import app.data.Workbook.Color;
import app.data.Workbook.Fill;
import app.data.Workbook.Sheet;
import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.image.DrawerAdapter;
import app.share.AppUtils;

public final class AttendanceExportTask implements Runnable {
    public final Activity activity;
    /**
     * Used three times: to format the sheet subtitle, to filter the attendance query and, joined
     * with "-", to name the export file.
     */
    public final CalendarDate session;
    public final DrawerAdapter.DrawerItem period;
    /**
     * Passed both to formatPeriod for the subtitle and to the breakdown query.
     */
    public final int listId;
    /**
     * Only forwarded to exportXlsx, which decides what is done with the written file.
     */
    public final FileExporter.ExportCallback format;

    public AttendanceExportTask(Activity activity, CalendarDate session,
                                DrawerAdapter.DrawerItem period, int listId, FileExporter.ExportCallback format) {
        this.activity = activity;
        this.session = session;
        this.period = period;
        this.listId = listId;
        this.format = format;
    }

    @Override
    public void run() {
        PublisherDatabase data = new PublisherDatabase(activity, true);
        Cursor cursor = null;
        try {
            data.open(5002);
            AppUtils.showShortToast(activity, activity.getString(R.string.exportingToExcel));
            String subtitle = session.formatPeriod(activity, listId);
            String title = activity.getString(R.string.attendanceReport);
            Workbook workbook = new Workbook();
            Sheet sheet = workbook.addSheet();
            sheet.addTitleRow(title);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            String part1Label;
            // Subtitle used when sharing; the sheet keeps the plain one.
            String shareSubtitle;
            // A nonzero group id means a specific drawer item: its title labels part 1 and is
            // joined to the share subtitle with a bullet. Otherwise the congregation name
            // preference labels part 1, and it is empty when unset.
            if (period.getGroupId() != 0) {
                part1Label = period.getTitle();
                shareSubtitle = AppUtils.concatStringsWithBullet(period.getTitle(), subtitle);
            } else {
                part1Label = sp.getString("prefExportS1ConfCongregationName", "");
                shareSubtitle = subtitle;
            }

            Sheet.Cell cell;

            Sheet.Row titleRowA, titleRowB, titleRowC = null, titleRowD = null;
            Sheet.Row row2 = null;

            // The 7 matches the last column index used below: label 0, orders 1 to 5, Total 6 and
            // Average 7.
            sheet.addLinkedRow(subtitle, part1Label, 7);

            boolean part2Enabled = GeneralPreference.getAttendance2Enabled(sp);
            final String part2Label = GeneralPreference.getAttendance2Title(activity);
            // Style for the label cell of each header row, copied from the header style with
            // automatic alignment and medium right and bottom edges.
            final CellStyle remarksStyle = sheet.copyCellStyle(sheet.getHeaderStyle());
            remarksStyle.alignment = new Alignment(Alignment.HorizontalAlign.Automatic);
            Border thickHeaderBorder = sheet.addBorder();
            remarksStyle.border = thickHeaderBorder;
            thickHeaderBorder.right.style = BorderEdge.BorderStyle.medium;
            thickHeaderBorder.bottom.style = BorderEdge.BorderStyle.medium;
            // Style for the five order headers: centered, wrapped, with a thin left edge.
            final CellStyle headerCellStyle = sheet.copyCellStyle(sheet.getHeaderStyle());
            (headerCellStyle.alignment = new Alignment(Alignment.HorizontalAlign.Center))
                    .wrapText = true;
            headerCellStyle.border.left.style = BorderEdge.BorderStyle.thin;
            // Total header style: a fresh border with medium left and bottom edges and the grey
            // fill.
            CellStyle weekendHeaderStyle = sheet.copyCellStyle(headerCellStyle);
            Border thickTotalBorder = sheet.addBorder();
            weekendHeaderStyle.border = thickTotalBorder;
            thickTotalBorder.left.style = BorderEdge.BorderStyle.medium;
            thickTotalBorder.bottom.style = BorderEdge.BorderStyle.medium;
            // This one grey Fill object is shared by the Total and Average headers and both
            // weekend content styles.
            Fill coloredCellStyle = sheet.addCellStyle();
            coloredCellStyle.foreground = new Color("#EFEFEF");
            weekendHeaderStyle.fill = coloredCellStyle;
            // Average header keeps the order header's border but gets the grey fill.
            CellStyle thickTotalTitleStyle = sheet.copyCellStyle(headerCellStyle);
            thickTotalTitleStyle.fill = coloredCellStyle;

            // Style for the row labels in column 0: wrapped text with a medium right edge
            // separating labels from values.
            final CellStyle titleStyle = sheet.addCellStyleNew();
            titleStyle.alignment = new Alignment();
            titleStyle.alignment.wrapText = true;
            titleStyle.border = sheet.addBorder();
            titleStyle.border.right.style = BorderEdge.BorderStyle.medium;
            // Value cells are centered with a thin left edge; numFormat comes from
            // sheet.addFont("0").
            final CellStyle contentStyle = sheet.addCellStyleNew();
            contentStyle.alignment = new Alignment(Alignment.HorizontalAlign.Center);
            contentStyle.border = sheet.addBorder();
            contentStyle.border.left.style = BorderEdge.BorderStyle.thin;
            contentStyle.numFormat = sheet.addFont("0");
            // Bold grey variants for the formula rows; the second one gets its own border with a
            // medium left edge, and both go to addFormulaRows.
            final CellStyle weekendContentStyle = sheet.copyCellStyle(contentStyle);
            weekendContentStyle.font = sheet.workbook.getBoldFont();
            weekendContentStyle.fill = coloredCellStyle;
            final CellStyle weekendContentStyle2 = sheet.copyCellStyle(weekendContentStyle);
            (weekendContentStyle2.border = sheet.addBorder()).left.style = BorderEdge.BorderStyle.medium;

            // Row positions are fixed: header at 5, value rows A and B at 6 and 7; when part 2 is
            // on, row2 is at 9 (one blank row after B), with C and D at 10 and 11.
            Sheet.Row row = sheet.addRowAt(5);
            row.setHeightFactor(15);
            titleRowA = sheet.addRowAt(row.index + 1);
            titleRowB = sheet.addRowAt(titleRowA.index + 1);
            AttendanceFragment2.addTitleRows(activity, titleRowA, titleRowB, titleStyle);
            if (part2Enabled) {
                row2 = sheet.addRowAt(titleRowB.index + 2);
                row2.setHeightFactor(15);
                titleRowC = sheet.addRowAt(row2.index + 1);
                titleRowD = sheet.addRowAt(titleRowC.index + 1);
                AttendanceFragment2.addTitleRows(activity, titleRowC, titleRowD, titleStyle);
            }
            // Column 0 is 16 wide; each later addColumn call adds one 9.6 column, for columns 1 to
            // 7.
            sheet.addColumn(16f);
            int column = 0;

            // The part 1 header label stays empty; only the part 2 header row carries a label.
            cell = row.setCellText(column, "");
            cell.setStyle(remarksStyle);
            if (part2Enabled)
                row2.setCellText(column, part2Label).setStyle(remarksStyle);
            // After this loop column is 5, so the pre-increments below place Total at 6 and
            // Average at 7.
            for (int i = 1; i <= 5; i++) {
                CellStyle style = headerCellStyle;
                sheet.addColumn(9.6f);
                String text = activity.getString(R.string.order_format, i);
                cell = row.setCellText(i, text);
                cell.setStyle(style);
                if (part2Enabled)
                    row2.setCellText(i, text).setStyle(style);
                column = i;
            }

            sheet.addColumn(9.6f);
            row.setCellText(++column, activity.getString(R.string.total))
                    .setStyle(weekendHeaderStyle);
            if (part2Enabled)
                row2.setCellText(column, activity.getString(R.string.total))
                        .setStyle(weekendHeaderStyle);

            sheet.addColumn(9.6f);
            row.setCellText(++column, activity.getString(R.string.average))
                    .setStyle(thickTotalTitleStyle);
            if (part2Enabled)
                row2.setCellText(column, activity.getString(R.string.average))
                        .setStyle(thickTotalTitleStyle);
            data.withListResult();
            cursor = data.queryAttendanceBreakdown(period, session,
                    listId, true, false);
            if (cursor != null) {
                // With an empty result the value and formula rows are skipped, but the workbook is
                // still written and exported with headers only.
                if (cursor.moveToFirst()) {
                    int meetingIndex = cursor.getColumnIndex("Meeting");
                    int part1Index = cursor.getColumnIndex("Attendance");
                    int part2Index = cursor.getColumnIndex("Attendance2");
                    // Meeting 0 rows sum into A, which fills rows A and C; any other meeting value
                    // sums into B, which fills rows B and D.
                    PublisherDatabase.Totals totalsADefault = new PublisherDatabase.Totals();
                    PublisherDatabase.Totals totalsBDefault = new PublisherDatabase.Totals();
                    do {
                        // Find the specific counter.
                        PublisherDatabase.Totals totalForEnd = cursor.getInt(meetingIndex) == 0 ? totalsADefault : totalsBDefault;
                        // The weekday from the row is the array index, so rows with the same
                        // meeting and day add up. For example, two Meeting 0 rows for day 2 with
                        // 40 and 35 give firstValues[2] = 75, written to row A, column 2. A null
                        // slot means no row was seen, so that cell stays empty instead of showing
                        // 0.
                        int day = AttendanceFragment2.getWeekday(cursor);
                        if (totalForEnd.firstValues[day] == null)
                            totalForEnd.firstValues[day] = 0;
                        totalForEnd.firstValues[day] += cursor.getInt(part1Index);
                        // Increment part 2 value if present.
                        if (part2Enabled) {
                            if (totalForEnd.secondValues[day] == null)
                                totalForEnd.secondValues[day] = 0;
                            totalForEnd.secondValues[day] += cursor.getInt(part2Index);
                        }
                    } while (cursor.moveToNext());
                    // Only slots 1 to 5 are written to the sheet; a sum at any other index is not
                    // exported.
                    for (int i = 1; i <= 5; i++) {
                        if (totalsBDefault.firstValues[i] != null)
                            cell = titleRowB.addIntCell(i, totalsBDefault.firstValues[i]);
                        else
                            cell = titleRowB.addCell(i);
                        cell.setStyle(contentStyle);
                        if (totalsADefault.firstValues[i] != null)
                            cell = titleRowA.addIntCell(i, totalsADefault.firstValues[i]);
                        else
                            cell = titleRowA.addCell(i);
                        cell.setStyle(contentStyle);
                        if (part2Enabled) {
                            // Set values for fields.
                            if (totalsBDefault.secondValues[i] != null)
                                cell = titleRowD.addIntCell(i, totalsBDefault.secondValues[i]);
                            else
                                cell = titleRowD.addCell(i);
                            cell.setStyle(contentStyle);
                            if (totalsADefault.secondValues[i] != null)
                                cell = titleRowC.addIntCell(i, totalsADefault.secondValues[i]);
                            else
                                cell = titleRowC.addCell(i);
                            cell.setStyle(contentStyle);
                        }
                    }
                    // The Total and Average cells come from formulas added after all value cells
                    // are set.
                    AttendanceFragment2.addFormulaRows(titleRowA, titleRowB, weekendContentStyle2, weekendContentStyle);
                    if (part2Enabled)
                        AttendanceFragment2.addFormulaRows(titleRowC, titleRowD, weekendContentStyle2,
                                weekendContentStyle);
                }
            }

            // The file name is built from the report title and the session formatted with "-".
            File file = FileExporter.getExportFile(activity, title, session.format("-"));
            workbook.write(file);
            int slotIndex = PublisherLauncher.calcDefaultSlotIndex(period, session);
            PublisherLauncher.attendanceTabName(activity);
            // The share subtitle passed here may carry the group title, while the sheet itself
            // uses the plain subtitle.
            FileExporter.exportXlsx(format, file, activity, title, shareSubtitle,
                    slotIndex,
                    R.drawable.ic_sofa_white_24dp, null,
                    "attendance");
        } catch (Error er) {
            AppUtils.showErrorToast(er, activity);
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);
        } finally {
            // The cursor is null here if opening the database or an earlier step threw.
            if (cursor != null)
                cursor.close();
            data.closeHelper();
        }
    }
}
