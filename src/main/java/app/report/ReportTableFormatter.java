/*
 * Turns a cursor of monthly service reports into spreadsheet rows as the export walks the cursor.
 * isCellEditable writes the value cells of each data row. When the next row falls in a different
 * service year, it inserts a totals row, filled through onCellChanged, and then a new header row.
 * onCellChanged fills totals cells with sum formulas and, at the Notes column, adds an averages
 * row beneath them. The fields carry state across calls: the current service year, the first data
 * row of the section, the month count and whether any fractional hours appeared. The class
 * therefore depends on being called row by row in cursor order.
 */
package app.report;

import android.content.Context;
import android.database.Cursor;

import app.data.CellBinder;
import app.data.CursorRowBuilder;
import app.data.CursorRowBuilder.Column;
import app.data.Workbook.CellStyle;
import app.data.Workbook.Sheet;
import app.data.Workbook.Sheet.Cell;
import app.data.Workbook.Sheet.Row;
import app.dialogs.CalendarDate;
import app.report.export.ReportExporter;

import com.service.secretary.R;

import app.share.AppUtils;

import java.util.GregorianCalendar;

public final class ReportTableFormatter implements CellBinder {

    public final Context context;
    public final CursorRowBuilder reportTable;

    public CellStyle decimalStyle;
    public CellStyle fractionStyle;
    public CellStyle timeStyle;
    public CellStyle totalStyle;
    public CellStyle headerStyle;

    /**
     * Set as soon as any hours cell receives a fractional value. Hours totals then use
     * decimalStyle instead of the plain bold border style. Nothing here resets it, so it also
     * applies to later sections.
     */
    public boolean hasFraction;

    /**
     * First data row of the current section, used as the start of every SUM range. It begins at 6
     * and moves to the row after each new header.
     */
    public int row;
    /**
     * Counts the Month cells written in the current section. Averages divide by this count and are
     * only added when it exceeds 1.
     */
    public int monthCount;
    /**
     * Stays -1 when the report covers a single service year, which means no sections are split.
     * bindCell sets it on the first cursor row only when the first and last rows fall in different
     * service years.
     */
    public int currentYear;

    public ReportTableFormatter(Context context, CursorRowBuilder reportTable) {
        this.context = context;
        this.reportTable = reportTable;

        hasFraction = false;
        row = 6;
        monthCount = 0;
        currentYear = -1;
    }

    @Override
    public void bindCell(Sheet sheet, Cursor cursor, int columnIndex, Cell cell, Row newRow) {
        // Only the first cell of a row gets any work; other cells are left as passed in.
        if (cell.index == 0) {
            // Set year labels
            int yearColumn = cursor.getColumnIndex("Year");
            int monthColumn = cursor.getColumnIndex("Month");

            CalendarDate month = new CalendarDate(
                    cursor.getInt(yearColumn), cursor.getInt(monthColumn), 1);

            // On the first cursor row it peeks at the last row, then returns to the first row so
            // the caller's cursor position is unchanged. A month below SEPTEMBER counts toward the
            // previous service year, so year Y with such a month gives Y-1.
            if (cursor.isFirst()) {
                cursor.moveToLast();
                int lastYear = cursor.getInt(yearColumn);
                int lastMonth = cursor.getInt(monthColumn);

                if (month.getServiceYear() != (lastMonth < GregorianCalendar.SEPTEMBER ?
                        lastYear - 1 : lastYear)) {
                    currentYear = month.getServiceYear();
                }

                cursor.moveToFirst();
            }

            // The period label is only written once currentYear has been set, that is, when the
            // rows span more than one service year.
            if (currentYear > 0) {
                cell.setText(month.formatPeriod(context, 5));
            }

            // Set number styles
            decimalStyle = sheet.copyCellStyle(sheet.getBoldBorderStyle());
            decimalStyle.numFormat = sheet.addFont("0.00");

            fractionStyle = sheet.addCellStyleNew();
            fractionStyle.numFormat = decimalStyle.numFormat;

            timeStyle = sheet.copyCellStyle(sheet.getBoldBorderStyle());
            timeStyle.numFormat = sheet.addFont("[h]:mm");

            totalStyle = sheet.addCellStyleNew();
            totalStyle.numFormat = timeStyle.numFormat;

            headerStyle = sheet.addCellStyleNew();
            headerStyle.font = sheet.workbook.getBoldFont();
            headerStyle.numFormat = decimalStyle.numFormat;
        }
    }

    @Override
    public boolean isCellEditable(Sheet sheet, Cursor cursor, int columnIndex, int rowIndex, Row newRow) {
        // The return value reports whether this method handled the column. Most branches return at
        // once. Only Notes and Minutes set cellEditable and fall through to the year-boundary
        // check below, so that check runs only after those two columns.
        boolean cellEditable = false;

        if (columnIndex == cursor.getColumnIndex("Video") ||
                columnIndex == cursor.getColumnIndex("Placements") ||
                columnIndex == cursor.getColumnIndex("ReturnVisits") ||
                columnIndex == cursor.getColumnIndex("BibleStudies") ||
                columnIndex == cursor.getColumnIndex("Miles")) {

            // Nothing is written for count columns here. The result is true only when the value is
            // zero and false otherwise.
            return cursor.getInt(columnIndex) == 0;

        } else if (columnIndex == cursor.getColumnIndex("DayofWeek")) {
            CalendarDate period = new CalendarDate(cursor, "");
            String dayOfWeek = period.getDayOfWeekLabel(context, R.array.array_weekDaysShort);

            newRow.addCell(rowIndex).setText(dayOfWeek);

            return true;

        } else if (columnIndex == cursor.getColumnIndex("Hours")) {
            // Hours and Minutes are merged into total minutes and split again, so a minute value
            // of 60 or more rolls into hours. For example, 1 hour and 90 minutes gives 150, which
            // splits into 2 hours and 30 minutes.
            int hours = cursor.getInt(columnIndex) * 60 +
                    cursor.getInt(cursor.getColumnIndex("Minutes"));

            int totalHours = hours / 60;
            int totalMinutes = hours % 60;

            if (totalMinutes != 0) {
                // Worked example: 30 minutes gives 30*100/6000 = 0.5, so 2 hours 30 minutes is
                // written as 2.5 in fractionStyle.
                float fraction = totalMinutes * 100f / 6000f;
                double decimalValue = totalHours + (totalMinutes == 0 ? 0 : fraction);
                Cell cell = newRow.addDoubleCell(rowIndex, decimalValue);
                cell.style = fractionStyle;
                hasFraction = true;

            } else if (totalHours != 0 || totalMinutes != 0 ||
                    cursor.getInt(cursor.getColumnIndex("PioneerReport")) == -1) {
                newRow.addIntCell(rowIndex, totalHours);
            }
            return true;

        } else if (columnIndex == cursor.getColumnIndex("HoursLDC")) {
            // HoursLDC is read as whole hours with no minutes column added, and a zero value
            // leaves the cell blank.
            int hours = cursor.getInt(columnIndex) * 60;

            int totalHours = hours / 60;
            int totalMinutes = hours % 60;

            if (totalMinutes != 0) {
                float fraction = totalMinutes * 100f / 6000f;
                double decimalValue = totalHours + (totalMinutes == 0 ? 0 : fraction);
                Cell cell = newRow.addDoubleCell(rowIndex, decimalValue);
                cell.style = fractionStyle;
                hasFraction = true;

            } else if (totalHours != 0) {
                newRow.addIntCell(rowIndex, totalHours);
            }
            return true;

        } else if (columnIndex == cursor.getColumnIndex("Month")) {
            String label;
            // A Month value of 0 gets a month-and-year label; any other value gets only the month
            // name. Every Month cell increments monthCount.
            if (cursor.getInt(columnIndex) == 0) {
                label = AppUtils.getMonthYearLabel(context,
                        cursor.getInt(columnIndex), cursor.getInt(cursor.getColumnIndex("Year")));
            } else {
                label = AppUtils.getMonthName(context, cursor.getInt(columnIndex));
            }
            newRow.addCell(rowIndex).setText(label);
            monthCount++;

            return true;

        } else if (columnIndex == cursor.getColumnIndex("PioneerReport")) {
            String label = PublisherLauncher.getPioneerLabel(cursor.getInt(columnIndex), context);
            newRow.addCell(rowIndex).setText(label);

            return true;

        } else if (columnIndex == cursor.getColumnIndex("Notes")) {
            int status = cursor.getInt(cursor.getColumnIndex("PioneerReport"));
            int hours = cursor.getInt(cursor.getColumnIndex("Hours"));
            int minutes = cursor.getInt(cursor.getColumnIndex("Minutes"));
            int theocratic = cursor.getInt(cursor.getColumnIndex("HoursLDC"));
            int distance = cursor.getInt(cursor.getColumnIndex("Miles"));

            // The remark text combines the Notes string with the row's status, hours, minutes,
            // HoursLDC and distance values.
            String remarks = ReportExporter.buildRemarks(context,
                    cursor.getString(columnIndex), status, hours, minutes, theocratic, distance);

            newRow.addCell(rowIndex).setText(remarks);

            cellEditable = true;

        } else if (columnIndex == cursor.getColumnIndex("Minutes")) {
            // The cell holds a formula that divides column D by column G of the same row and then
            // by 24, styled with totalStyle.
            String decimalReference = sheet.formatCell("D", newRow.index) + "/" + sheet.formatCell("G", newRow.index);
            Cell cell = newRow.addFormulaCell(rowIndex, "=" + decimalReference + "/24");
            cell.style = totalStyle;

            cellEditable = true;
        }

        // When the next row starts another service year, close this section and start a new one
        if (cellEditable && currentYear != -1 && !cursor.isLast()) {
            cursor.moveToNext();
            int lastYear = cursor.getInt(cursor.getColumnIndex("Year"));
            int lastMonth = cursor.getInt(cursor.getColumnIndex("Month"));
            int monthYear = lastMonth < GregorianCalendar.SEPTEMBER ? lastYear - 1 : lastYear;

            // The totals row goes directly below the current row. The whole loop over
            // onCellChanged finishes before monthCount is reset, so averages still divide by the
            // finished section's count.
            if (currentYear != monthYear) {
                currentYear = lastMonth < GregorianCalendar.SEPTEMBER ? lastYear - 1 : lastYear;

                Row endRow = sheet.addRowAt(newRow.index + 1);
                int i = 0;
                for (Column column : reportTable.columns) {
                    onCellChanged(sheet, cursor, column.index, i, endRow);
                    i++;
                }

                // The new header sits three rows below the totals row, so the averages row that
                // onCellChanged adds at the row after the totals does not collide with it.
                Row concurrentRow = sheet.addRowAt(endRow.index + 3);

                i = 0;
                for (Column column : reportTable.columns) {
                    Cell cell = concurrentRow.setCellText(i, column.value);
                    cell.style = sheet.getHeaderStyle();
                    bindCell(sheet, cursor, column.index, cell, concurrentRow);
                    i++;
                }

                // SUM ranges for the next section start on the row after the new header.
                row = concurrentRow.index + 1;
                monthCount = 0;
            }
            // Moving back restores the cursor to the row the caller is binding.
            cursor.moveToPrevious();
        }

        return cellEditable;
    }

    @Override
    public void onCellChanged(Sheet sheet, Cursor cursor, int columnIndex, int cellIndex, Row newRow) {
        // The first cell of a totals row always gets the same fixed label in the bold border
        // style.
        if (cellIndex == 0) {
            String label = context.getString(2131624657);
            Cell cell = newRow.addCell(cellIndex);
            cell.setText(label);
            cell.style = sheet.getBoldBorderStyle();

        } else {
            Cell cell;
            CellStyle style;

            if (columnIndex == cursor.getColumnIndex("Minutes")) {
                // Same D/G/24 formula as on data rows, but styled with timeStyle.
                String dividend = sheet.formatCell("D", newRow.index) + "/" + sheet.formatCell("G", newRow.index);
                cell = newRow.addFormulaCell(cellIndex, "=" + dividend + "/24");
                cell.style = timeStyle;
                return;

            } else if (columnIndex == cursor.getColumnIndex("Hours") ||
                    columnIndex == cursor.getColumnIndex("HoursLDC")) {

                // The sum runs from the section's first data row to the row just above the totals
                // row. For example, with row 6 and totals on row 12, rows 6 to 11 are summed.
                cell = newRow.addSumCell(cellIndex, row, newRow.index - 1);
                style = hasFraction ? decimalStyle : sheet.getBoldBorderStyle();

            } else if (columnIndex == cursor.getColumnIndex("Video") ||
                    columnIndex == cursor.getColumnIndex("Placements") ||
                    columnIndex == cursor.getColumnIndex("ReturnVisits") ||
                    columnIndex == cursor.getColumnIndex("BibleStudies") ||
                    columnIndex == cursor.getColumnIndex("Hours") ||
                    columnIndex == cursor.getColumnIndex("Miles") ||
                    columnIndex == cursor.getColumnIndex("ReportCount")) {

                cell = newRow.addSumCell(cellIndex, row, newRow.index - 1);
                style = sheet.getBoldBorderStyle();

            } else if (columnIndex == cursor.getColumnIndex("Notes")) {
                // The Notes column gets a blank bordered cell, and this is also where the averages
                // row is added.
                cell = newRow.addCell(cellIndex);
                cell.style = sheet.getBoldBorderStyle();

                // Add averages below each column
                if (monthCount > 1) {
                    Row averageRow = sheet.addRowAt(newRow.index + 1);
                    averageRow.style = headerStyle;

                    int i = 0;
                    for (Column column : reportTable.columns) {
                        if (column.index == cursor.getColumnIndex("Month")) {
                            averageRow.setCellText(i, context.getString(2131624659));

                        } else if (column.index == cursor.getColumnIndex("Video") ||
                                column.index == cursor.getColumnIndex("Placements") ||
                                column.index == cursor.getColumnIndex("ReturnVisits") ||
                                column.index == cursor.getColumnIndex("BibleStudies") ||
                                column.index == cursor.getColumnIndex("Hours") ||
                                column.index == cursor.getColumnIndex("ReportCount") ||
                                column.index == cursor.getColumnIndex("Hours") ||
                                column.index == cursor.getColumnIndex("HoursLDC")) {

                            // Each averaged column takes the range ending at the row above,
                            // divided by monthCount. With 12 months, for example, the text ends in
                            // "/12". The Month column gets a fixed label instead.
                            String range = sheet.formatRange(i, averageRow.index - 1)
                                    .concat("/")
                                    .concat(String.valueOf(monthCount));
                            averageRow.addFormulaCell(i, range);
                        }

                        i++;
                    }
                }

                return;

            } else {
                cell = newRow.addCell(cellIndex);
                style = sheet.getBoldBorderStyle();
            }

            cell.style = style;
        }
    }

}
