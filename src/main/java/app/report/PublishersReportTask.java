/*
 * Builds a spreadsheet listing publishers side by side, one three-column block per group, and
 * hands the saved XLSX file to the export callback. A database cursor ordered by group supplies
 * the rows, and a change of group text moves writing to the next block. Row 1 holds the title, row
 * 2 the date, row 4 the group headers, and publishers fill rows 5 onward in every block. Database,
 * cursor and errors are all handled inside run(), so a caller only needs to start it, for example
 * on a background thread.
 */
package app.report;

import android.app.Activity;
import android.database.Cursor;

import app.data.Workbook;
import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.share.AppUtils;

import com.service.secretary.R;

import java.io.File;

public class PublishersReportTask implements Runnable {

    public final Activity activity;
    /**
     * Column name used as the second sort key after GroupDesc, so publishers appear in this order
     * inside each group block.
     */
    public final String groupDesc;
    public final FileExporter.ExportCallback exporter;

    public PublishersReportTask(final PublisherListFragment documentExporter, final Activity activity, final String groupDesc, final FileExporter.ExportCallback exporter) {
        this.activity   = activity;
        this.groupDesc  = groupDesc;
        this.exporter   = exporter;
    }

    /**
     * Exports the publishers list, one column block per group, as an XLSX file.
     */
    @Override
    public void run() {
        final PublisherDatabase db = new PublisherDatabase(activity, true);
        Cursor c = null;
        try {
            // The group-change check below only compares neighbouring rows, so sorting by
            // GroupDesc first keeps each group together; unsorted rows would open a second block
            // for the same group.
            final String orderBy = String.format("GroupDesc,%s", groupDesc);
            db.open(5002);
            c = db.queryReports(orderBy, new app.dialogs.AppUtils.GroupItem(-2L), 0, new CalendarDate(), false, false);

            // A null or empty cursor writes no file and calls no export.
            if(c != null && c.moveToFirst()) {
                final int idGroupIndex = c.getColumnIndex("idGroup");
                final int groupDescIndex = c.getColumnIndex("GroupDesc");
                final int fullNameIndex = c.getColumnIndex("FullName");
                final int elderIndex = c.getColumnIndex("Elder");
                final int servantIndex = c.getColumnIndex("Servant");
                final int pioneerIndex = c.getColumnIndex("Pioneer");
                final String title = activity.getString(R.string.text_publishers_list);
                final Workbook wb = new Workbook();
                final Workbook.Sheet sheet = wb.addSheet();
                final Workbook.CellStyle titleStyle = sheet.addCellStyleNew();
                titleStyle.font = sheet.workbook.copyFont();
                titleStyle.font.bold = true;
                titleStyle.font.size = 14;
                titleStyle.alignment = new Workbook.Alignment(Workbook.Alignment.VerticalAlign.Center, Workbook.Alignment.HorizontalAlign.Center);
                titleStyle.fill = sheet.addCellStyle();
                titleStyle.fill.foreground = new Workbook.Color("#A4C2F4");

                // The title row comes first; row 3 is then made tall as a spacer between the date
                // row (added later at 2) and the group header row 4.
                Workbook.Sheet.Row row = sheet.addRowAfterLast();
                row.height = 30f;
                row.setCellText(0, title).style = titleStyle;
                row = sheet.addRowAt(3);
                row.height = 48f;

                final Workbook.CellStyle headerStyle = sheet.addCellStyleNew();
                headerStyle.font = sheet.workbook.copyFont();
                headerStyle.font.bold = true;
                headerStyle.font.size = 12;
                headerStyle.alignment = new Workbook.Alignment(Workbook.Alignment.VerticalAlign.Center, Workbook.Alignment.HorizontalAlign.Center);
                headerStyle.fill = sheet.addCellStyle();
                headerStyle.fill.foreground = new Workbook.Color("#C9DAF8");

                final Workbook.CellStyle noteStyle = sheet.addCellStyleNew();
                noteStyle.font = sheet.workbook.copyFont();
                noteStyle.font.italic = true;
                noteStyle.font.color = new Workbook.Color("#999999");
                noteStyle.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlign.Center);
                noteStyle.fill = sheet.addCellStyle();
                noteStyle.fill.foreground = new Workbook.Color("#F3F3F3");

                // Each flag is shown by the first character of its localized label; substring(0,
                // 1) throws if that string is empty, which the catch below turns into a toast.
                final String elderStr = activity.getString(R.string.text_elder).substring(0, 1);
                final String servantStr = activity.getString(R.string.text_ministerial_servant).substring(0, 1);
                final String pioneerStr = activity.getString(R.string.text_pioneer).substring(0, 1);
                row = sheet.addRowAt(4);
                row.height = 20f;
                String prevGroup = null;
                // colIndex starts at -3 so the first group's `+= 3` places its block at column 0;
                // rowIndex is reset per group, so it only needs a starting value here.
                int rowIndex = row.index, colIndex = -3;
                do {
                    String curGroup;
                    // A null idGroup is labelled with the all-publishers string; a null GroupDesc
                    // becomes "", so curGroup is never null while prevGroup starts null.
                    if(c.isNull(idGroupIndex))
                        curGroup = activity.getString(R.string.all_publishers);
                    else {
                        curGroup = c.getString(groupDescIndex);
                        if(curGroup == null)
                            curGroup = "";
                    }
                    // each group gets its own three columns, headed in row 4
                    if(!AppUtils.stringsEqual(prevGroup, curGroup)) {
                        // Example: groups "A" then "B" give blocks at columns 0-2 and 3-5: note
                        // column width 2.96, name column 21.92, and a 2.22 gap column, with the
                        // header merged over the first two.
                        colIndex += 3;
                        row.setCellText(colIndex, curGroup).style = headerStyle;
                        sheet.addMerge(colIndex, row.index, colIndex + 1, row.index);
                        sheet.addColumnAt(colIndex, 2.96f);
                        sheet.addColumnAt(colIndex + 1, 21.92f);
                        sheet.addColumnAt(colIndex + 2, 2.22f);
                        // Restarting at the header row means each group's first publisher lands on
                        // row 5, so blocks share rows side by side.
                        rowIndex = row.index;
                        prevGroup = curGroup;
                    }
                    rowIndex++;
                    // Rows are looked up by index because an earlier group may already have
                    // created row 5, 6 and so on.
                    final Workbook.Sheet.Row publisherRow = sheet.findRow(rowIndex);

                    // Elder wins over servant; a Pioneer value of 2 or more appends the pioneer
                    // initial, e.g. an elder with Pioneer 2 gets the elder initial followed by the
                    // pioneer initial.
                    String note = "";
                    if(c.getInt(elderIndex) == 1)
                        note = elderStr;
                    else if(c.getInt(servantIndex) == 1)
                        note = servantStr;
                    if(c.getInt(pioneerIndex) >= 2)
                        note = note.concat(pioneerStr);
                    publisherRow.setCellText(colIndex, note).style = noteStyle;
                    publisherRow.setCellText(colIndex + 1, c.getString(fullNameIndex));
                } while(c.moveToNext());
                // Merging row 1 from column 0 to the last block's name column centres the title
                // over all groups; two groups give a merge of columns 0 to 4.
                sheet.addMerge(0, 1, colIndex + 1, 1);

                final Workbook.CellStyle noteStyle2 = sheet.addCellStyleNew();
                noteStyle2.font = sheet.workbook.copyFont();
                noteStyle2.font.italic = true;
                noteStyle2.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlign.Right);
                // The date goes into the last name column, right-aligned, so it sits at the right
                // edge of the merged title.
                row = sheet.addRowAt(2);
                row.setCellText(colIndex + 1, CalendarDate.getToday().formatDate(activity)).style = noteStyle2;
                row.addCell(colIndex + 2);

                // The file is named from the localized title and written before the export
                // callback receives it.
                final File file = FileExporter.getXlsxFile(activity, title);
                wb.write(file);
                final String tabTitle = activity.getString(R.string.tab_publishers);
                PublisherLauncher.publishersTabName(activity);
                FileExporter.exportXlsx(exporter, file, activity, tabTitle, title, -4, R.drawable.ic_account_supervisor_circle_white_24dp, null, "publishers");
            }
        }
        catch(final Error er) {
            // Errors as well as exceptions become toasts, so a failure during the build never
            // leaves run().
            AppUtils.showErrorToast(er, activity);
        }
        catch(final Exception e) {
            AppUtils.showExceptionToast(e, activity);
        }
        finally {
            // Runs on every path, including the early exit when no rows were found.
            db.closeHelper();
            if(c != null)
                c.close();
        }
    }
}
