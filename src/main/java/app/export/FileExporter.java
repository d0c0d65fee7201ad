/*
 * Builds spreadsheet exports from a database cursor, saves them to a folder taken from shared
 * preferences or the public Downloads directory, and hands the file to other apps through a
 * notification plus a view or send intent. The export path runs from exportAndShare to
 * exportToFile, which fills a Workbook through populateRows, then through exportXlsx and
 * exportFile to startExportIntent, which starts an intent only after showShareNotification
 * succeeds. UriFileReader works the other way: it turns the URI the activity was launched with
 * into a readable File and then clears that URI from the intent. The remaining static helpers
 * create folders, check access with toasts, copy streams and format sizes.
 */
package app.export;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.app.NotificationCompat;

import app.data.CellBinder;
import app.data.CursorRowBuilder;
import app.data.Workbook;
import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.dialogs.DatabaseApplication;
import app.dialogs.GeocodeUtils;
import app.notify.CompatNotificationBuilder;

import com.service.secretary.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileExporter {
	
	/**
	 * Export opens the finished file with the view intent; Share and Send both start the send
	 * intent built in showShareNotification.
	 */
	public enum ExportCallback { Export, Share, Send };
	
	/**
	 * Gives each mode its own permission request code for requestPermissions; a null mode matches
	 * no branch and yields 0.
	 */
	public static int getRequestCode(ExportCallback mode) {
		if (mode == ExportCallback.Share) 
			return 8461;
		if (mode == ExportCallback.Export) 
			return 8460;
		if (mode == ExportCallback.Send) 
			return 8462;
		return 0;
	}

	/**
	 * Reads the launching intent's data once, at construction; if that throws, a toast is shown
	 * and uri stays null, so hasUri reports false.
	 */
	public static class UriFileReader {		
		public Activity activity;
		public Uri uri = null;
		
		public UriFileReader(Activity context) {
			try {
				activity = context;
				Intent intent = context.getIntent();
				uri = intent.getData();
			} catch (Exception ex) {
				app.share.AppUtils.showExceptionToast(ex, context);
			}
		}
		
		/**
		 * isTemporary is true when file is the copy written by copyToTempFile, and false when it
		 * is the path taken straight from the URI.
		 */
		public class ExportSource {
			public boolean isTemporary;
			public File file;
		}
		
		
		public boolean hasUri() {
			return (uri != null);
		}

		public ExportSource resolveSource() {
			try {
				ExportSource result = null;
				if (hasUri()) {
					result = new ExportSource();

					if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
						result.file = copyToTempFile();
						result.isTemporary = true;
					} else {
						result.file = new File(uri.getPath());
						result.isTemporary = false;
					}

					if (result.file != null) {
						// READ permission is requested only when the file is not readable. If the
						// request returns null, the URI stays on the intent, so a later call can
						// resolve it again.
						if (!result.file.canRead() && !AppUtils.requestPermissions(activity, 46288,
														 Manifest.permission.READ_EXTERNAL_STORAGE))
							return null;
						// The URI has been consumed, remove it from the launching intent
						activity.getIntent().setData(null);
					}					
				}					
				return result;

			} catch (Exception ex) {
				app.share.AppUtils.showExceptionToast(ex, activity);
				return null;
			}			
			
		}			
		
		/**
		 * Streams the content URI into the fixed file temp.app in the app's external files folder,
		 * overwriting the previous copy each time. It returns null if the resolver gives no
		 * stream, the permission request does not pass or the write fails. The input stream is
		 * closed in finally on every path.
		 */
		public final File copyToTempFile() {
			InputStream inputStream = null;
			try {
				inputStream = activity.getContentResolver().openInputStream(uri);
				if (inputStream == null)
					return null;

				File tempFile = new File(getAppFilesDir(activity), "temp.app");
				// canWrite is false for a file that does not exist yet, so the first copy always
				// goes through requestPermissions.
				if (! tempFile.canWrite())
					if (!AppUtils.requestPermissions(activity, 46288,
											 		Manifest.permission.WRITE_EXTERNAL_STORAGE))
						return null;

				return (writeStream(inputStream, tempFile, activity, true)) ? tempFile : null;
			} catch (Exception ex) {
				app.share.AppUtils.showExceptionToast(ex, activity);
				return null;
			} finally {
				closeQuietly(inputStream);
			}
		}
	}
	
	/**
	 * Before Froyo the folder is built by hand as Download under the external storage root.
	 */
	public static File getDownloadDir(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		else
			return new File(Environment.getExternalStorageDirectory(), "/Download");
	}

	public static File getAppFilesDir(Context context) {
		return context.getExternalFilesDir("");
	}

	/**
	 * Deletes each listed character rather than replacing it, and the dot is among them: "Report
	 * v1.2" becomes "Report v12". getXlsxFile adds the extension afterwards.
	 */
	public static String sanitizeFileName(String filename) {
		String[] dangerousChars = new String[] { "|", "\\", "?", "*", "<",
		 										 "\"", "/", ":", ">", ";", ",", ".", "=", "+"};
		for (String dangerousChar : dangerousChars) {
		    filename = filename.replace(dangerousChar, "");
		}
		return filename;
	}

	/**
	 * Catches any Throwable from close, so a failed close never reaches the caller.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (Throwable e) {
			// Ignore
		}
	}	

	/**
	 * Returns the lowercased text after the last dot, so "Data.XLSX" gives "xlsx" and a path with
	 * no dot gives "". Only the last dot counts, so "/a.b/file" gives "b/file".
	 */
	public static String getFileExtension(String filePath) {
	    int i = filePath.lastIndexOf('.');
	    return (i >= 0) ? filePath.substring(i+1).toLowerCase() : "";
	}

	/**
	 * An empty preference selects "backups" under the external storage root. The result of
	 * ensureDirectory is ignored, so the returned folder may not exist.
	 */
	public static File getBackupFolder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String backupFolderValue = prefs.getString("prefDBLocalFolder", "");
		File backupFolder  = (backupFolderValue.length() == 0) ?
				new File(Environment.getExternalStorageDirectory(), "backups") :
				new File(backupFolderValue);

		ensureDirectory(backupFolder);
		return backupFolder;
	}

	/**
	 * Recursively creates missing parents first, then the folder itself. For /a/b/c where only /a
	 * exists, it creates b and then c. It returns false if the chain reaches a null parent or if
	 * any mkdir fails. An existing path counts as success even if it is a regular file.
	 */
	public static boolean ensureDirectory(File folder) {
		if (folder == null)
			return false;

		return (folder.exists()) ?
				true :
				ensureDirectory(folder.getParentFile()) && folder.mkdir();

	}

	public static File getExportFolder(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String exportFolderValue = prefs.getString("prefExportXlsFolder", "");
		return resolveFolder(context, exportFolderValue);
	}

	/**
	 * An empty value selects a subfolder named after the database file inside Downloads. The
	 * application context must be a DatabaseApplication, or the cast throws ClassCastException.
	 */
	public static File resolveFolder(Context context, String exportFolderValue) {
		File result = app.share.AppUtils.isNullOrEmpty(exportFolderValue) ?
				new File(getDownloadDir(context),
							((DatabaseApplication)context.getApplicationContext()).getDatabaseFileName()) :
				new File(exportFolderValue);

		ensureDirectory(result);
		return result;
	}

	public static File getXlsxFile(Context context, String title) {
		String fileName = sanitizeFileName(title);
		return new File(getExportFolder(context), fileName + ".xlsx");
	}

	/**
	 * The file name is built by concatStringsWithoutSeparator from title, "_" and author, then
	 * cleaned by sanitizeFileName.
	 */
	public static File getExportFile(Context context, String title, String author) {
		return getXlsxFile(context, app.share.AppUtils.concatStringsWithoutSeparator(title, "_", author));
	}

	/**
	 * Writes the workbook only if the write permission is already granted. Otherwise file stays
	 * null, and exportXlsx is still called; showShareNotification then returns false and nothing
	 * starts. The file name is built from subject, message and rowBuilder.label.
	 */
	public static void exportAndShare(ExportCallback mode, Cursor data, CursorRowBuilder rowBuilder,
									  String title, CellBinder cellBinder,
									  Activity activity, String subject, String message, int menuResourceId,
									  int smallIconId, Bitmap icon, String backupTitle, String... emails) {
		File file = null;
		if (AppUtils.requestPermissions(activity, getRequestCode(mode),
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			app.share.AppUtils.showShortToast(activity, activity.getString(2131624275));
			// A null title goes to addSheet; the name argument here is the cleaned file name.
			file = exportToFile(activity, null, subject, message,
							getXlsxFile(activity, app.share.AppUtils.concatStringsWithoutSeparator(subject, "_",
									app.share.AppUtils.concatStringsWithoutSeparator(message, "_", rowBuilder.label))),
							data, rowBuilder, cellBinder);
		}

		exportXlsx(mode, file, activity, subject, app.share.AppUtils.concatStringsWithBullet(message, rowBuilder.label),
				   menuResourceId, smallIconId, null,	backupTitle, emails);
	}


	/**
	 * Returns new File("") instead of null when data is null or the write fails. That empty path
	 * does not exist, so showShareNotification shows the file-not-exist toast. The method closes
	 * the cursor in finally, so callers must not use it afterwards.
	 */
	public static File exportToFile(Activity activity, String title, String subject, String message,
									File outputFile, Cursor data, CursorRowBuilder rowBuilder, CellBinder cellBinder) {
		File result = new File("");
		if (data != null) {
			try {
				Workbook workbook = new Workbook();
				Workbook.Sheet sheet = workbook.addSheet(title);

				sheet.addTitleRow(subject);

				String authorUrl = rowBuilder.label;
				boolean hasUrl = authorUrl != null && authorUrl.length() > 0;
				// With a non-empty label, the message row is added as a linked row that receives
				// the label and the last column index.
				if (hasUrl)
					sheet.addLinkedRow(message, rowBuilder.label, rowBuilder.columns.size() - 1);
				else
					sheet.addRow(message);

				populateRows(activity, sheet, data, rowBuilder, cellBinder);

				workbook.write(outputFile);
				result = outputFile;
			} catch (Exception e) {
				app.share.AppUtils.showExceptionToast(e, activity);
			} finally {
				data.close();
			}
		}
		return result;
	}

	/**
	 * Lays out the header row, the column formats, the data rows, any group captions and the
	 * binder's footer. bindCell runs once per column, only while the cursor sits on its first row.
	 * With an empty cursor, moveToFirst fails and isFirst is false, so only the column formats and
	 * the header row are written.
	 */
	public static void populateRows(Context context, Workbook.Sheet sheet, Cursor data, CursorRowBuilder rowBuilder,
									CellBinder cellBinder) {
		// A header row is only written when at least one column has a title
		Workbook.Sheet.Row headerRow = null;
		Workbook.CellStyle headerStyle = null;
		Workbook.CellStyle groupStyle = null;
		for (CursorRowBuilder.Column column : rowBuilder.columns) {
			if (!app.share.AppUtils.isNullOrEmpty(column.value)) {
				// lastRowIndex + 2 leaves one blank row between the message row and the header.
				headerRow = sheet.getRow(sheet.lastRowIndex + 2);
				headerRow.setHeight(5.0F);
				headerStyle = sheet.createHeaderStyle();
				break;
			}
		}

		data.moveToFirst();
		int position = 0;
		for (CursorRowBuilder.Column column : rowBuilder.columns) {
			// Width is weight times 8, so weight 1.5 gives width 12; a weight of 0 also hides the
			// column.
			Workbook.Sheet.Column columnFormat = sheet.addColumnAt(position, column.weight * 8.0F);
			if (column.weight == 0.0F)
				columnFormat.hidden = true;

			Workbook.Sheet.Cell headerCell = null;
			if (headerRow != null) {
				headerCell = headerRow.setString(position, column.value);
				headerCell.style = headerStyle;
			}
			if (cellBinder != null && data.isFirst())
				cellBinder.bindCell(sheet, data, column.index, headerCell, headerRow);
			position++;
		}

		// With a header, data starts on the next row; without one, a blank row is skipped, as for
		// the header itself.
		int rowIndex = sheet.lastRowIndex;
		if (headerRow == null)
			rowIndex += 2;
		else
			rowIndex++;

		if (data.isFirst()) {
			int idColumn = data.getColumnIndex("_id");
			int groupColumn = data.getColumnIndex("GroupDesc");
			// Grouping needs an _id column and a GroupDesc column whose index is above 0.
			boolean hasGroups = idColumn >= 0 && groupColumn > 0;
			if (hasGroups) {
				groupStyle = sheet.createStyle();
				Workbook.Font groupFont = sheet.workbook.createFont();
				groupStyle.font = groupFont;
				groupFont.bold = true;
				groupFont.italic = true;
				groupStyle.fill = sheet.createFill();
				groupStyle.fill.foreground = new Workbook.Color("#d9e5fa");
			}

			// Types are cached by cursor column index. An entry of 0 is filled by getColumnType
			// the first time it is needed and reused for every later row.
			int[] columnTypes = AppUtils.getColumnTypes(data);
			do {
				Workbook.Sheet.Row row = sheet.getRow(rowIndex);
				if (hasGroups && !data.isNull(idColumn)) {
					long id = data.getLong(idColumn);
					// Rows with id 0 are group captions spanning all columns
					if (id == 0L && !data.isNull(groupColumn)) {
						// The first cell gets the caption indented by two spaces; the others only
						// get the style, so the fill spans the merged range across every column.
						int groupPosition = 0;
						for (CursorRowBuilder.Column column : rowBuilder.columns) {
							if (groupPosition == 0) {
								row.setString(groupPosition, "  " + data.getString(groupColumn)).style = groupStyle;
								row.setHeight(3.0F);
							} else {
								row.getCell(groupPosition).style = groupStyle;
							}
							groupPosition++;
						}
						sheet.mergeCells(0, rowIndex, rowBuilder.columns.size() - 1, rowIndex);
						rowIndex++;
						// Inside the do-while, continue jumps to data.moveToNext(), so the cursor
						// still advances past the caption row.
						continue;
					}
				}

				int cellPosition = 0;
				for (CursorRowBuilder.Column column : rowBuilder.columns) {
					// When the binder reports the cell as editable, no cursor value is written
					// into it here.
					if (cellBinder == null || !cellBinder.isCellEditable(sheet, data, column.index, cellPosition, row)) {
						int columnIndex = column.index;
						if (columnTypes[columnIndex] == 0)
							columnTypes[columnIndex] = AppUtils.getColumnType(data, data.getColumnName(columnIndex),
									column.index);

						int type = columnTypes[columnIndex];
						// Code 1 is written as an int, except for names starting with "Year",
						// which become a CalendarDate. Code 2 becomes a double, 3 a string, and 8
						// a long, except for names starting with "data" in any case, which are
						// shown as a date. Any other code leaves the cell empty.
						if (type == 1) {
							if (!data.getColumnName(columnIndex).startsWith("Year")) {
								row.setInteger(cellPosition, data.getInt(columnIndex));
							} else {
								// Dropping the four letters of "Year" leaves the suffix, so
								// "YearStart" passes "Start" to CalendarDate.
								String suffix = data.getColumnName(columnIndex).substring(4);
								row.setString(cellPosition, new CalendarDate(data, suffix).toDisplayString(context));
							}
						} else if (type == 2) {
							row.setNumber(cellPosition, data.getDouble(columnIndex));
						} else if (type == 3) {
							row.setString(cellPosition, data.getString(columnIndex));
						} else if (type == 8) {
							if (!data.getColumnName(columnIndex).toLowerCase().startsWith("data")) {
								row.setNumber(cellPosition, (double) data.getLong(columnIndex));
							} else {
								row.setString(cellPosition,
										new CalendarDate(Long.valueOf(data.getLong(columnIndex))).toDisplayString(context));
							}
						}
					}
					cellPosition++;
					// Recomputed after each cell, so the next cursor row lands just below the
					// sheet's last row, including rows a binder may have added.
					rowIndex = sheet.lastRowIndex + 1;
				}
			} while (data.moveToNext());

			// After the last data row, onCellChanged is called once per column on the row that
			// follows.
			if (cellBinder != null) {
				Workbook.Sheet.Row footerRow = sheet.getRow(rowIndex);
				int footerPosition = 0;
				for (CursorRowBuilder.Column column : rowBuilder.columns) {
					cellBinder.onCellChanged(sheet, data, column.index, footerPosition, footerRow);
					footerPosition++;
				}
				rowIndex = sheet.lastRowIndex;
			}
			rowIndex += 3;
			sheet.getRow(rowIndex);
		}
	}

	/**
	 * Passes message as the notification text and "" as the share text, so no EXTRA_TEXT is added;
	 * exportFile does the same.
	 */
	public static void exportPdf(ExportCallback mode, File file, Activity activity, String subject, String message,
								int menuResourceId, int smallIconId, Bitmap icon, String backupTitle, String... emails) {
		startExportIntent(mode, file, activity, subject, message, "", menuResourceId, smallIconId, icon,
				"pdf", backupTitle, emails);
	}

	public static void exportXlsx(ExportCallback mode, File file, Activity activity, String subject, String message,
								int menuResourceId, int smallIconId, Bitmap icon, String backupTitle, String... emails) {
		exportFile(mode, file, activity, subject, message, menuResourceId, smallIconId, icon,
				"xlsx", backupTitle, emails);
	}

	public static void exportFile(ExportCallback mode, File file, Activity activity, String subject, String message,
			 					   int menuResourceId, int smallIconId, Bitmap icon, String ext,
								   String backupTitle, String... emails) {
		startExportIntent(mode, file, activity, subject, message, "", menuResourceId, smallIconId, icon,
				ext, backupTitle, emails);
	}

	/**
	 * Starts an intent only after showShareNotification has filled both intents and posted the
	 * notification. Export starts the view intent. Other modes start the send intent directly,
	 * adding the message when it is non-empty; the chooser is used only by the notification
	 * action.
	 */
	public static void startExportIntent(ExportCallback mode, File file, Activity activity, String subject,
					String title, String message, int menuResourceId, int smallIconId, Bitmap icon,
					String ext, String backupTitle, String... emails) {
		try {
			Intent intent = new Intent();
			Intent sharingIntent = new Intent();
			if (showShareNotification(intent, sharingIntent, file, activity, subject, title, menuResourceId, smallIconId,
					icon, ext, backupTitle, emails)) {
				if (mode == ExportCallback.Export)
					activity.startActivity(intent);
				else {
					if (!app.share.AppUtils.isNullOrEmpty(message))
						sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
					activity.startActivity(sharingIntent);
				}
			}
		} catch (Exception ex) {
			app.share.AppUtils.showExceptionToast(ex, activity);
		}
	}

	/**
	 * Returns false silently for a null file, and with a toast when the file is missing. The two
	 * pending intents use -menuResourceId and menuResourceId as request codes, so
	 * FLAG_UPDATE_CURRENT does not merge them. The notification id is menuResourceId, so a later
	 * export with the same id replaces the notification.
	 */
	public static boolean showShareNotification(Intent exportIntent, Intent sharingIntent, File file, Activity activity,
					String subject, String title, int menuResourceId, int smallIconId, Bitmap icon, String ext,
					String backupTitle, String... emails) {
		if (file == null)
			return false;
		try {
			if (!file.exists()) {
				app.share.AppUtils.showShortToast(activity, activity.getString(R.string.label_file_not_exist));
				return false;
			}
			else
			{
				Uri fileUri = getFileUri(activity, file);
				
				// An extension that MimeTypeMap does not know gives a null type on both intents.
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				
				exportIntent.setAction(android.content.Intent.ACTION_VIEW);
				exportIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				exportIntent.setDataAndType(fileUri, mimeType);
				PendingIntent exportPendingIntent = PendingIntent.getActivity(activity, -menuResourceId, exportIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				sharingIntent.setAction(android.content.Intent.ACTION_SEND);
				sharingIntent.setType(mimeType);
				sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sharingIntent.putExtra(Intent.EXTRA_TITLE, subject);
				// Recipients are attached only when the first address is non-empty.
				if (emails.length > 0 && !app.share.AppUtils.isNullOrEmpty(emails[0]))
					sharingIntent.putExtra(Intent.EXTRA_EMAIL, emails);

				PendingIntent shareIntent = PendingIntent.getActivity(activity, menuResourceId,
						Intent.createChooser(sharingIntent, subject), PendingIntent.FLAG_UPDATE_CURRENT);

				String shareTitle = activity.getString(R.string.label_share);
				NotificationCompat.Action r16Action = null;
				Notification.Action r23Action = null;
				// Only one action object is created, chosen by SDK level. Below, builder.builder
				// receives r23Action and builder.legacy receives r16Action.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
					r16Action = new NotificationCompat.Action(R.drawable.com_ic_share_variant_white_24dp, shareTitle, shareIntent);
				else
					r23Action = new Notification.Action(R.drawable.com_ic_share_variant_white_24dp, shareTitle, shareIntent);

				CompatNotificationBuilder builder = new CompatNotificationBuilder(activity,
						GeocodeUtils.createNotificationChannel(activity, "Document",
								R.string.text_channel_title_document));
				builder.setContentTitle(subject);
				builder.setContentText(title);
				builder.setTicker(title);
				builder.setSmallIcon(smallIconId);
				builder.setColor(AppUtils.getAccentColor(activity));
				if (builder.builder != null)
					builder.builder.setContentIntent(exportPendingIntent);
				else
					builder.legacy.setContentIntent(exportPendingIntent);

				if (builder.builder != null)
					builder.builder.addAction(r23Action);
				else
					builder.legacy.addAction(r16Action);

				if (builder.builder != null)
					builder.builder.setCategory(Notification.CATEGORY_SERVICE);
				else
					builder.legacy.setCategory(Notification.CATEGORY_SERVICE);

				// Notifications that share the same backupTitle are grouped together.
				if (builder.builder != null)
					builder.builder.setGroup(backupTitle);
				else
					builder.legacy.setGroup(backupTitle);

				builder.setWhen(System.currentTimeMillis());

				if (icon != null)
					builder.setLargeIcon(icon);

				NotificationManager notificationManager =
						(NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);

				notificationManager.notify(menuResourceId, builder.build());
				return true;
			}	
		} catch (Exception e) {
			app.share.AppUtils.showExceptionToast(e, activity);
			return false;
		}
	}

	/**
	 * The authority is the package name plus ".provider" and must match a FileProvider declared by
	 * the app. getUriForFile throws IllegalArgumentException for a file outside that provider's
	 * configured paths.
	 */
	public static Uri getFileUri(Context context, File file) {
		if (file == null)
			return null;

		String authority = context.getApplicationInfo().packageName + ".provider";
		return FileProvider.getUriForFile(context, authority, file);
	}
	
	/**
	 * Checks the source, then the destination, closing the input stream if the destination check
	 * fails. One transferFrom call copies inChannel.size() bytes. Copy errors show an error and
	 * return false, but an IOException from closing a channel propagates. The write flag only
	 * controls whether a failed check shows a toast.
	 */
	public static boolean copyFile(File src, File dst, Context context, boolean write) throws IOException {
        if (!checkReadable(src, context, write))
        	return false;
        
        FileInputStream inStream = new FileInputStream(src);
        
        if (!checkWritable(dst, context, write)) {
        	closeQuietly(inStream);
        	return false;
        }
        
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = inStream.getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            return true;
        } catch (Exception ex) {
            app.share.AppUtils.showError(ex, context);
            return false;
        } finally {
            if (inChannel != null)
            	inChannel.close();
            if (outChannel != null)
            	outChannel.close();
        }
    }
	
	/**
	 * Copies in 4096-byte chunks until read returns -1. The source stream stays open for the
	 * caller to close; the output is flushed and closed in finally.
	 */
	public static boolean writeStream(InputStream source, File dst, Context context, boolean write)
			throws IOException {
        if (!checkWritable(dst, context, write))
        	return false;
        
        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(dst);
            byte[] buf = new byte[4096];
            int len;
            while ((len = source.read(buf)) != -1) {
            	outStream.write(buf, 0, len);
            }            
            return true;
        } catch (Exception ex) {
        	app.share.AppUtils.showError(ex, context);
            return false;
        } finally {
            if (outStream != null) {
            	outStream.flush();
            	outStream.close();
            }
        }
    }
	
	/**
	 * writeTo copies the whole buffer in one call; the output stream is closed in finally even
	 * after an error.
	 */
	public static boolean writeBytes(ByteArrayOutputStream source, File dst, Context context, boolean write)
			throws IOException {
        if (!checkWritable(dst, context, write))
        	return false;
        
        OutputStream outStream = null;
        try {
            outStream = new FileOutputStream(dst);
            source.writeTo(outStream);
            return true;
        } catch (Exception ex) {
        	app.share.AppUtils.showError(ex, context);
            return false;
        } finally {
            if (outStream != null)
            	outStream.close();
        }
    }

	
	/**
	 * A null file, a missing file and an unreadable file each return false, with a toast only when
	 * showInfo is set. For an unreadable file, the message depends on the permission: with
	 * READ_EXTERNAL_STORAGE granted it names the path as having no access, and without it a
	 * generic not-readable message is shown.
	 */
	public static boolean checkReadable(File file, Context context, boolean showInfo) {
        if (file == null) {
        	if (showInfo) {
        		String message = context.getString(R.string.err_file_not_exist);
    		    app.share.AppUtils.showToast(context, message, Toast.LENGTH_LONG);
        	}
        	return false;
        } else if (!file.exists()) {
        	if (showInfo) {
    			app.share.AppUtils.showLongToast(context, app.share.AppUtils.concatStringsWithNewline(
        				context.getString(R.string.err_file_not_exist),
        				file.getAbsolutePath()));
        	}
        	return false;
        } else if (!file.canRead()) {
        	if (AppUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        		if (showInfo) {
    				app.share.AppUtils.showLongToast(context, app.share.AppUtils.concatStringsWithNewline(
        					context.getString(R.string.err_no_read_access), file.getAbsolutePath()));
        		}
        	} else if (showInfo) {
        		String message = context.getString(R.string.err_file_not_readable);
    		    app.share.AppUtils.showToast(context, message, Toast.LENGTH_LONG);
        	}
        	return false;
        }
        return true;
    }
	
	/**
	 * Passes only when the file is missing or writable and its parent is writable. A new
	 * /x/out.xlsx in a writable /x passes. For an existing read-only file the toast names the
	 * file, and when the parent check fails it names the parent. A null file returns false without
	 * a message.
	 */
	public static boolean checkWritable(File file, Context context, boolean showInfo) {
		if (file != null) {
			if (!file.exists() || file.canWrite())
			{
				File parent = file.getParentFile();
				if (parent.canWrite()) {
					return true;
				}
				file = parent;
			}
		
			if (showInfo) {
				app.share.AppUtils.showLongToast(context, app.share.AppUtils.concatStringsWithNewline(
	    				context.getString(R.string.err_no_write_access),	file.getAbsolutePath()));
			}
		}
		return false;
	}	
	
	/**
	 * Returns false for a missing file. A null file throws inside the try, which is reported
	 * through showError and also returns false.
	 */
	public static boolean deleteFile(Context context, File file) {
		try {
			return (file.exists()) ? file.delete() : false;			
		} catch (Exception ex) {
			app.share.AppUtils.showError(ex, context);
			return false;
		}
	}
	
	/**
	 * exp is the truncated log of bytes in base unit. In binary mode 1536 gives exp 1, prefix "Ki"
	 * and 1536/1024 = 1.5, so the result is "1.5 KiB". In SI mode 1500 gives "1.5 kB", and
	 * anything below the unit is printed as plain bytes, such as "999 B".
	 */
	public static String formatFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
	    if (bytes < unit)
	    	return bytes + " B";
	    
	    int exp = (int)(Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
