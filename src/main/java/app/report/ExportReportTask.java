/*
 * Exports a report spreadsheet for a named period once storage write permission is granted.
 * PublisherListFragment.exportReport builds the file, which is passed to FileExporter.exportXlsx
 * with a title and a two-line message.
 */
package app.report;

import android.Manifest;
import android.app.Activity;

import com.service.secretary.R;

import app.dialogs.CalendarDate;
import app.share.AppUtils;
import app.export.FileExporter;

import java.io.File;

public final class ExportReportTask implements Runnable {

		public final Activity activity;
		public final String name;
		public final CalendarDate period;
		public final int year;
		public final FileExporter.ExportCallback callback;
		public final int sequence;

		public ExportReportTask(Activity activity, String name, CalendarDate period, int year, int sequence, FileExporter.ExportCallback callback) {
			this.activity = activity;
			this.name = name;
			this.period = period;
			this.year = year;
			this.sequence = sequence;
			this.callback = callback;
		}

		@Override
		public void run() {
			// Does nothing when requestPermissions returns false.
			if (app.dialogs.AppUtils.requestPermissions(activity, 6429, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				File file = PublisherListFragment.exportReport(activity, name, period, year, sequence, false);
				final String title = name;
				final String message = AppUtils.concatStringsWithNewline(activity.getString(R.string.spreadsheet), period.formatPeriod(activity, year));
				PublisherLauncher.secretaryTabName(activity);
				// The integer argument combines period.year, year and sequence; for example,
				// period.year 2023, year 1 and sequence 3 give 202300 + 200001 + 3 = 402304.
				FileExporter.exportXlsx(callback, file, activity, title, message,
						(period.year * 100 + (year + 200000) + sequence), R.drawable.ic_person_white_24px, null, "secretary");
			}
		}
	}
