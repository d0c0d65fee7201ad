/*
 * Writes the selected publishers' map areas to a KML file and hands it to FileExporter. run checks
 * storage permission first, then queries publishers for the group, selection and mode. It writes
 * one placemark per row with the name, street, city and the rectangle formed by the SW and NE
 * coordinate columns. The writer, cursor and database helper are closed in finally, and that
 * includes the early returns.
 */
package app.report;

import android.app.Activity;
import android.database.Cursor;

import com.service.secretary.R;

import app.dialogs.AppUtils.GroupItem;
import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.geo.Coordinate;
import app.report.export.KmlWriter;
import app.share.AppUtils;

public class PublisherKmlExportRunnable implements Runnable
{
	public final Activity activity;
	public final long groupId;
	public final String selection;
	public final int mode;
	public final CalendarDate date;
	public final FileExporter.ExportCallback callback;

	public PublisherKmlExportRunnable(PublisherListFragment exporter, Activity activity,
			long groupId, String selection, int mode, CalendarDate date,
			FileExporter.ExportCallback callback)
	{
		this.activity = activity;
		this.groupId = groupId;
		this.selection = selection;
		this.mode = mode;
		this.date = date;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		PublisherDatabase db = new PublisherDatabase(activity, true);
		Cursor cursor = null;
		KmlWriter writer = null;
		try {
			if ( !app.dialogs.AppUtils.requestPermissions(activity, 0, "android.permission.WRITE_EXTERNAL_STORAGE") ) {
				return;
			}
			db.open(5002);
			GroupItem group = new GroupItem(groupId);
			cursor = db.queryPublishersWhere(selection, group, mode);
			
			// A null or empty cursor shows a toast and stops before any file is opened.
			if (cursor == null || !cursor.moveToFirst()) {
				AppUtils.showShortToastResource(activity, 2131624070);
				return;
			}
			
			int fullNameCol = cursor.getColumnIndex("FullName");
			int streetCol = cursor.getColumnIndex("Street");
			int cityCol = cursor.getColumnIndex("City");
			int neLatCol = cursor.getColumnIndex("dbl_NE_Latitude");
			int neLngCol = cursor.getColumnIndex("dbl_NE_Longitude");
			int swLatCol = cursor.getColumnIndex("dbl_SW_Latitude");
			int swLngCol = cursor.getColumnIndex("dbl_SW_Longitude");
			
			writer = new KmlWriter();
			if ( !writer.open(activity) ) {
				return;
			}
			
			// A do-while is used because moveToFirst has already placed the cursor on the first
			// row; a loop that called moveToNext first would skip that row.
			do {
				Coordinate sw = new Coordinate(cursor.getDouble(swLatCol), cursor.getDouble(swLngCol));
				Coordinate ne = new Coordinate(cursor.getDouble(neLatCol), cursor.getDouble(neLngCol));
				String name = cursor.getString(fullNameCol);
				String street = cursor.getString(streetCol);
				String city = cursor.getString(cityCol);
				writer.writePlacemark(name, street, city, sw, ne);
			} while (cursor.moveToNext());
			
			// The export happens only when closing the document reports success.
			if ( writer.closeDocument() ) {
				String fileName = activity.getString(2131624505);
				String title = activity.getString(2131624640);
				// Same formula as the spreadsheet export but starting at 400000; group 0, year 1,
				// month 3 and mode 1 give 400104.
				int requestCode = (int)(400000 + (100 + group.id) * date.year + date.month + mode);
				app.dialogs.AppUtils.showNotification(activity, "gps", 2131624505, R.drawable.ic_person_pin_circle_white_24px, -6); 
				FileExporter.exportFile(callback, writer.file, activity,
						title, fileName, requestCode,
						R.drawable.ic_person_pin_circle_white_24px, null, 
						"kml", "gps");
			}
		}
		catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		}
		finally {
			if (writer != null) {
				writer.close();
			}
			if (cursor != null) {
				cursor.close();
			}
			db.closeHelper();
		}
	}
}
