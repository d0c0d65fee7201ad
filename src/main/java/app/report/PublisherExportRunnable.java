/*
 * Exports the grouped publisher reports for one date to an .xlsx workbook as a Runnable. run opens
 * PublisherDatabase and queries the reports for the stored group, selection, mode and date. It
 * then describes the sheet columns with a CursorRowBuilder. Once write permission is granted, it
 * fills one named sheet, writes the file and hands it to FileExporter for sharing. The anonymous
 * CellBinder decides which cells count as editable and writes the Year and Month cells. The cursor
 * and database helper are released in finally, and exceptions are shown as a toast.
 */
package app.report;

import android.app.Activity;
import android.database.Cursor;

import com.service.secretary.R;

import app.dialogs.AppUtils.GroupItem;
import app.dialogs.CalendarDate;
import app.data.CellBinder;
import app.data.CursorRowBuilder;
import app.data.Workbook;
import app.data.Workbook.Sheet;
import app.export.FileExporter;
import app.share.AppUtils;

import java.io.File;

public class PublisherExportRunnable implements Runnable 
{
	public final PublisherListFragment exporter;
	public final CalendarDate date;

	public PublisherExportRunnable(PublisherListFragment exporter, CalendarDate date,
			long groupId, String selection, int mode, boolean withInactive, 
			Activity activity, String title, FileExporter.ExportCallback callback,
			String sheetName, String fileName)
	{
		this.exporter = exporter;
		this.date = date;
		this.groupId = groupId;
		this.selection = selection;
		this.mode = mode;
		this.includeInactive = withInactive;
		this.activity = activity;
		this.title = title;
		this.callback = callback;
		this.sheetName = sheetName;
		this.fileName = fileName;
	}
		
	public final long groupId;
	public final String selection;
	public final int mode;
	public final boolean includeInactive;
	public final Activity activity;
	public final FileExporter.ExportCallback callback;
	public final String title;
	public final String sheetName;
	public final String fileName;

	@Override
	public void run() 
	{
		PublisherDatabase db = new PublisherDatabase(exporter.context, true);
		Cursor cursor = null;
		try {
			CellBinder binder = new CellBinder() 
			{			
				@Override
				public void onCellChanged(Sheet sheet, Cursor cursor, int columnIndex, int valueIndex, Sheet.Row dataRow) { }
				
				@Override
				public void bindCell(Sheet sheet, Cursor cursor, int columnIndex, Sheet.Cell cell, Sheet.Row dataRow) {
				}
				
				@Override
				public boolean isCellEditable(Sheet sheet, Cursor cursor, int columnIndex, int rowIndex, Sheet.Row dataRow) 
				{
					// The count columns return true only when their current value is 0, so a row
					// with 3 placements returns false.
					if (columnIndex == cursor.getColumnIndex("Video") || 
						columnIndex == cursor.getColumnIndex("Placements") ||
						columnIndex == cursor.getColumnIndex("ReturnVisits") ||
						columnIndex == cursor.getColumnIndex("BibleStudies") ||
						columnIndex == cursor.getColumnIndex("Minutes") ||
						columnIndex == cursor.getColumnIndex("HoursLDC") ||
						columnIndex == cursor.getColumnIndex("OtherCongregation")) {
						return (cursor.getInt(columnIndex) == 0);
					}
					// Year always writes a cell and returns true; a year of 0 falls back to
					// date.year.
					if (columnIndex == cursor.getColumnIndex("Year")) {
						int value = cursor.getInt(columnIndex);
						dataRow.addIntCell(rowIndex, (value == 0) ? date.year : value);
						return true;
					}
					// Month falls back to date.month when null and is written one higher, so a
					// stored 5 becomes 6.
					if (columnIndex == cursor.getColumnIndex("Month")) {
						int value = cursor.isNull(columnIndex) ? date.month : cursor.getInt(columnIndex);
						dataRow.addIntCell(rowIndex, value + 1);
						return true;
					}
					return false;
				}
			};
			
			GroupItem group =  new GroupItem(groupId);
			db.open(5002);
			cursor = db.queryGroupedReports(selection, "", group, mode, date, includeInactive, true);
			
			CursorRowBuilder builder = new CursorRowBuilder(activity, cursor);
			builder.label = title;
			// Columns are added in sheet order, each with a title from resources and a width
			// factor; FullName has an empty title.
			builder.addColumn("FullName", "", 2.7f);
			builder.addColumn("Year", builder.context.getString(2131624343), 1.2f);
			builder.addColumn("Month", builder.context.getString(2131624262), 1.2f);
			builder.addColumn("Placements", builder.context.getString(2131624422), 1.2f);
			builder.addColumn("Video", builder.context.getString(2131624456), 1.2f);
			builder.addColumn("Hours", builder.context.getString(2131624332), 1.1f);
			builder.addColumn("Minutes", builder.context.getString(2131624333), 1.1f);
			builder.addColumn("HoursLDC", builder.context.getString(2131624454), 1.1f);
			builder.addColumn("ReturnVisits", builder.context.getString(2131624436), 1.2f);
			builder.addColumn("BibleStudies", builder.context.getString(2131624392), 1.2f);
			builder.addColumn("PioneerReport", builder.context.getString(2131624575), 0.8f);
			builder.addColumn("OtherCongregation", builder.context.getString(2131624485), 0.8f);
			builder.addColumn("Notes", builder.context.getString(2131624285), 5.0f);
			
			// Without the storage permission nothing is written, but finally still closes the
			// cursor and the helper.
			if ( app.dialogs.AppUtils.requestPermissions(activity, FileExporter.getRequestCode(callback), "android.permission.WRITE_EXTERNAL_STORAGE") ) {
				AppUtils.showShortToast(activity, activity.getString(2131624275));
				
				Workbook workbook = new Workbook();
				Sheet sheet = workbook.addNamedSheet(sheetName);
				sheet.lastRowIndex--;	
				FileExporter.populateRows(activity, sheet, cursor, builder, binder);
				
				File file = FileExporter.getXlsxFile(activity, AppUtils.concatStringsWithoutSeparator(fileName, "_", AppUtils.concatStringsWithoutSeparator(sheetName, "_", "import")));
				workbook.write(file);
				PublisherLauncher.publishersTabName(activity);
				// The request code is 350000 + (100 + group id) × year + month + mode; for group
				// 0, year 1, month 3 and mode 1 that gives 350104.
				FileExporter.exportXlsx(callback, file, activity, activity.getString(2131624585), 
						AppUtils.concatStringsWithBullet(sheetName, builder.label), 
						 (int)(350000 + (100 + group.id) * date.year + date.month + mode),
						  R.drawable.ic_account_clock_white_24dp, null, "publishers");
			}
		}
		catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			db.closeHelper();
		}
	}
}
