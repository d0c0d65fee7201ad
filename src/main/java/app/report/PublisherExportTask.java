/*
 * Builds and exports a spreadsheet of publishers on whatever thread calls run. It picks one of
 * three database queries from searchText and the parent list's mode, configures CursorRowBuilder
 * columns and a sheet name from menuId, and passes the cursor, builder and a CellBinder to
 * FileExporter.exportAndShare together with shareType. The CellBinder composes the Pioneer cell's
 * text from several other columns of the same row. Any exception is shown as a toast, and the
 * database helper is closed afterwards in every case.
 */
package app.report;

import android.app.Activity;
import android.database.Cursor;

import app.data.CellBinder;
import app.data.CursorRowBuilder;
import app.data.Workbook.Sheet;
import app.dialogs.AppUtils.GroupItem;
import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.export.FileExporter.ExportCallback;
import app.share.AppUtils;

import com.service.secretary.R;

public class PublisherExportTask implements Runnable {

    /**
     * Its m_groupBy and m_listMode are read during run, so they reflect the fragment's state when
     * the task runs, not when it was built.
     */
    public final PublisherListFragment parent;
    public final Activity activity;
    public final long groupId;
    public final String selection;
    public final String searchText;
    public final int mode;
    public final CalendarDate date;
    public final String title;
    public final int menuId;
    /**
     * Holds the listTag constructor argument, which is passed to exportAndShare.
     */
    public final String fileName;
    public final ExportCallback shareType;

    public PublisherExportTask(PublisherListFragment parent, Activity activity, long groupId,
                               String searchText, String selection, int mode, CalendarDate date,
                               String title, int menuId, ExportCallback shareType, String listTag) {
        this.parent = parent;
        this.activity = activity;
        this.groupId = groupId;
        this.searchText = searchText;
        this.selection = selection;
        this.mode = mode;
        this.date = date;
        this.title = title;
        this.menuId = menuId;
        this.shareType = shareType;
        this.fileName = listTag;
    }

    @Override
    public void run() {
        PublisherDatabase db = new PublisherDatabase(activity, true);
        Cursor cursor;

        try {
            CellBinder binder = new CellBinder() {
                @Override
                public boolean isCellEditable(Sheet sheet, Cursor cursor, int column, int count, Sheet.Row row) {
                    if (column == cursor.getColumnIndex("Pioneer")) {
                        StringBuilder builder = new StringBuilder();

                        // Pioneer values 1, 2 and 3 each add their own string, and any other value
                        // adds nothing.
                        switch (cursor.getInt(column)) {
                            case 1:
                                builder.append(", ");
                                builder.append(activity.getString(2131624642));
                                break;
                            case 2:
                                builder.append(", ");
                                builder.append(activity.getString(2131624643));
                                break;
                            case 3:
                                builder.append(", ");
                                builder.append(activity.getString(2131624644));
                                break;
                        }
                        // Servant is checked first, so a row with both Servant and Elder set to 1
                        // gets only the Servant label.
                        if (cursor.getInt(cursor.getColumnIndex("Servant")) == 1) {
                            builder.append(", ");
                            builder.append(activity.getString(2131624448));
                        }
                        else if (cursor.getInt(cursor.getColumnIndex("Elder")) == 1) {
                            builder.append(", ");
                            builder.append(activity.getString(2131624402));
                        }
                        if (cursor.getInt(cursor.getColumnIndex("Anointed")) == 1) {
                            builder.append(", ");
                            builder.append(activity.getString(2131624388));
                        }
                        // The label needs at least 6 in Irregular. A value of 5 adds nothing, and
                        // then no last date is shown either.
                        int months = cursor.getInt(cursor.getColumnIndex("Irregular"));
                        if (months >= 6) {
                            builder.append(", ");
                            builder.append(activity.getString(2131624511));

                            int year = cursor.getInt(cursor.getColumnIndex("Year".concat("Last")));
                            int month = cursor.getInt(cursor.getColumnIndex("Month".concat("Last")));
                            int day = cursor.getInt(cursor.getColumnIndex("Day".concat("Last")));
                            // A day of 0 after 1870 becomes the first of the month, as in
                            // AttendanceFragment2.getWeekday.
                            if (day == 0 && year > 1870)
                                day = 1;
                            // Because && binds tighter than || and its first part also requires
                            // year 1870, the test is true exactly when the year is 1870 or
                            // earlier. YearLast 2023 with month 4 and day 0 passes, and the
                            // formatted month name and year are appended in lower case.
                            boolean noLastDate = day == 1 && month == 0 && year == 1870 || year <= 1870;
                            if (!noLastDate) {
                                builder.append(" ");
                                String month_text = activity.getString(2131624322,
                                    AppUtils.getMonthName(activity, month).concat(" ").concat(String.valueOf(year)));
                                builder.append(month_text.toLowerCase());
                            }
                        }
                        // An empty builder adds no cell at index count.
                        if (builder.length() > 0) {
                            String temp = builder.toString().substring(2);
                            row.addCell(count).setText(temp);
                        }

                        return true;
                    }
                    return false;
                }

                @Override
                public void bindCell(Sheet sheet, Cursor cursor, int columnName, Sheet.Cell cell, Sheet.Row row) {
                }

                @Override
                public void onCellChanged(Sheet sheet, Cursor cursor, int columnIndex, int column, Sheet.Row row) {

                }
            };
            GroupItem group = new GroupItem(groupId);

            db.open(5002);
            // A non-null searchText takes precedence over the list mode. In S10 mode the search
            // query runs with an empty search string, and every other mode uses queryReports. Only
            // the S10 branch passes true as the last flag.
            if (searchText != null)
                cursor = db.queryPublisherIds(selection, searchText, parent.m_groupBy, false);
            else if (parent.m_listMode == PublisherListFragment.ListMode.S10)
                cursor = db.queryReportsWithSearch(selection, "", group, mode, date, parent.m_groupBy, true);
            else
                cursor = db.queryReports(selection, group, mode, date, parent.m_groupBy, false);
            CursorRowBuilder excelBuilder = new CursorRowBuilder(activity, cursor);
            excelBuilder.label = title;

            String sheetName;
            // The contacts menus give 8 columns and the names menus 2. Any other menuId gives the
            // 14-column layout, which is the only one that adds Pioneer for the binder above.
            switch (menuId) {
                case R.id.menu_export_contacts:
                case R.id.menu_share_contacts:
                    sheetName = activity.getString(2131624533);
                    excelBuilder.addColumn("FirstName", excelBuilder.context.getString(2131624266), 3);
                    excelBuilder.addColumn("LastName", excelBuilder.context.getString(2131624267), 3);
                    excelBuilder.addColumn("PhoneMobile", excelBuilder.context.getString(2131624553), 2);
                    excelBuilder.addColumn("PhoneHome", excelBuilder.context.getString(2131624552), 2);
                    excelBuilder.addColumn("PhoneWork", excelBuilder.context.getString(2131624555), 2);
                    excelBuilder.addColumn("Email", excelBuilder.context.getString(2131624661), 2.5f);
                    excelBuilder.addColumn("Street", excelBuilder.context.getString(2131624324), 5);
                    excelBuilder.addColumn("City", excelBuilder.context.getString(2131624158), 2.5f);
                    break;
                case R.id.menu_export_names:
                case R.id.menu_share_names:
                    sheetName = activity.getString(2131624535);
                    excelBuilder.addColumn("FirstName", excelBuilder.context.getString(2131624266), 3);
                    excelBuilder.addColumn("LastName", excelBuilder.context.getString(2131624267), 3);
                    break;
                default:
                    sheetName = activity.getString(2131624532);
                    excelBuilder.addColumn("FirstName", excelBuilder.context.getString(2131624266), 3);
                    excelBuilder.addColumn("MiddleName", excelBuilder.context.getString(2131624270), 3);
                    excelBuilder.addColumn("LastName", excelBuilder.context.getString(2131624267), 3);
                    // These two columns are added by database column constant and string resource
                    // id instead of by name and text.
                    excelBuilder.addColumnAt(PublisherDatabase.birthYearColumn, 2131624397, 1.7f);
                    excelBuilder.addColumnAt(PublisherDatabase.baptismYearColumn, 2131624391, 1.7f);
                    excelBuilder.addColumn("GroupDesc", excelBuilder.context.getString(2131624450), 3);
                    excelBuilder.addColumn("Pioneer", excelBuilder.context.getString(2131624636), 3.2f);
                    excelBuilder.addColumn("PhoneMobile", excelBuilder.context.getString(2131624553), 2);
                    excelBuilder.addColumn("PhoneHome", excelBuilder.context.getString(2131624552), 2);
                    excelBuilder.addColumn("PhoneWork", excelBuilder.context.getString(2131624555), 2);
                    excelBuilder.addColumn("Email", excelBuilder.context.getString(2131624661), 2.5f);
                    excelBuilder.addColumn("Street", excelBuilder.context.getString(2131624324), 5);
                    excelBuilder.addColumn("City", excelBuilder.context.getString(2131624158), 2.5f);
                    excelBuilder.addColumn("Notes", excelBuilder.context.getString(2131624285), 4);
                    break;
            }

            String emailMessage = null;
            // Combines mode, menuId, group id and date into one int, casting the long product.
            // With mode 1, group id 3, year 2024 and month 5, it is 10 + menuId + 103 * 2024 +
            // 200000 + 5 = 408487 + menuId.
            int notification = mode * 10 + menuId + (int)((group.id + 100L) * date.year + 200000L + date.month);
            PublisherLauncher.publishersTabName(activity);
            FileExporter.exportAndShare(shareType, cursor, excelBuilder, emailMessage, binder, activity, fileName, sheetName, notification, R.drawable.ic_group_white_24px, null, "publishers");
        }
        catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);
        }
        finally {
            // Runs after success and after an exception alike.
            db.closeHelper();
        }
    }

}
