/*
 * Fills a PDF form template with congregation settings and report totals for a period, then
 * exports the result. run checks storage permission and copies the configured template into the
 * export folder through FileChecker. It identifies the form by looking for known field names, then
 * writes header text, totals and an attendance average before handing the file to
 * FileExporter.exportPdf. For an unrecognized form it opens the send dialog and calls
 * MainActivity.showFormNotRecognized instead of filling the form. The database opened for the
 * totals is closed in finally, and the checker's streams are closed after the try.
 */
package app.report;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.service.secretary.MainActivity;
import com.service.secretary.R;
import com.service.secretary.preferences.ExportPreference;

import app.dialogs.CalendarDate;
import app.dialogs.AppUtils;
import app.image.DrawerAdapter.DrawerItem;
import app.export.FileExporter;
import app.settings.FileChecker;

import java.io.File;

public final class ExportS1Task implements Runnable {

		public final Activity activity;
		public final CalendarDate period;
		public final FileExporter.ExportCallback callback;

		public ExportS1Task(Activity activity, CalendarDate period, FileExporter.ExportCallback callback) {
			this.activity = activity;
			this.period = period;
			this.callback = callback;
		}

		@Override
		public void run() {
			// Stays notRecognized unless the filled copy contains one of the two known publisher
			// field names.
			ReportLanguage type = ReportLanguage.notRecognized;
			// Nothing happens when requestPermissions returns false.
			if (AppUtils.requestPermissions(activity, 3429, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				PublisherDatabase service = null;
				final Context context = activity;
				app.share.AppUtils.showShortToastResource(context, R.string.preparing_report);
				FileChecker checker = new FileChecker(activity);
				try {
					final File reportFile = new File(ExportPreference.GetS1File(context));
					final String destination = ExportPreference.GetExportS1Folder(activity);
					// The output name is the dash-formatted period plus "-S1", sanitized and given
					// a .pdf extension inside the configured export folder.
					String fileName = period.format("-").concat("-S1");
					File exportFile = new File(destination, FileExporter.sanitizeFileName(fileName).concat(".pdf"));
					// Copies the template into the export file; when this returns false, nothing
					// more is written and no export starts.
					boolean converted = checker.fillToFile(reportFile, exportFile, true);
					if (converted) {
						// The first match wins, so a template containing both field names is
						// treated as normal2020.
						if (checker.hasField(context.getString(R.string.s1_publisher_normal_2020))) {
							type = ReportLanguage.normal2020;
						} else if (checker.hasField(context.getString(R.string.s1_publisher_normal_2020_PT))) {
							type = ReportLanguage.normal2020PT;
						}
						if (type == ReportLanguage.notRecognized) {
							checker.showSendDialog();
						}
						if (type == ReportLanguage.notRecognized) {
							MainActivity.showFormNotRecognized(activity, period);
						} else {
							SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
							// Font sizes come from preferences stored as strings, with resource
							// strings as defaults, and are converted by parseFloatSafe.
							float sizeHeader = AppUtils.parseFloatSafe(settings.getString("prefExportS1ConfSizeHeader", context.getString(2131623938)));
							float sizeReports = AppUtils.parseFloatSafe(settings.getString("prefExportS1ConfSizeReports", context.getString(2131623939)));
							float sizeSignature = AppUtils.parseFloatSafe(settings.getString("prefExportS1ConfSizeSignature", context.getString(2131623940)));
							// Each header field name is one of two string resources, chosen by the
							// ordinal of type; each value comes from its preference and defaults
							// to an empty string.
							checker.setTextField(context.getString(type.ordinal() != 7 ? 2131624721 : 2131624695), settings.getString("prefExportS1ConfCongregationName", ""), sizeHeader);
							checker.setTextField(context.getString(type.ordinal() != 7 ? 2131624720 : 2131624694), settings.getString("prefExportS1ConfCongregationCity", ""), sizeHeader);
							checker.setTextField(context.getString(type.ordinal() != 7 ? 2131624724 : 2131624698), settings.getString("prefExportS1ConfCongregationProvince", ""), sizeHeader);
							checker.setTextField(context.getString(type.ordinal() != 7 ? 2131624723 : 2131624697), period.formatPeriod(activity, 1), sizeHeader);
							checker.setTextField(context.getString(type.ordinal() != 7 ? 2131624722 : 2131624696), settings.getString("prefExportS1ConfCongregationNumber", ""), sizeHeader);

							// The database is opened only for a recognized form, so service can
							// still be null in the finally block.
							service = new PublisherDatabase(context, true);
							service.open(5002);
							// Each total is written into its own integer field at the reports font
							// size.
							PublisherDatabase.ReportTotals total = new PublisherDatabase.ReportTotals(context, period);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624710 : 2131624622), total.total1, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624709 : 2131624621), total.total2, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624712 : 2131624624), total.total3, sizeReports);

							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624708 : 2131624620), total.total4, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624711 : 2131624623), total.total6, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624707 : 2131624619), total.total7, sizeReports);

							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624703 : 2131624615), total.total8, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624702 : 2131624614), total.total9, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624705 : 2131624617), total.total10, sizeReports);

							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624701 : 2131624613), total.total11, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624704 : 2131624616), total.total12, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624700 : 2131624612), total.total13, sizeReports);

							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624716 : 2131624628), total.total14, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624715 : 2131624627), total.total15, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624718 : 2131624630), total.total16, sizeReports);

							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624714 : 2131624626), total.total17, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624717 : 2131624629), total.total18, sizeReports);
							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624713 : 2131624625), total.total19, sizeReports);

							checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624699 : 2131624611), total.count, sizeReports);


							// The secretary's name uses the signature font size.
							checker.setTextField(context.getString(type.ordinal() != 8 ? 2131624719 : 2131624631), settings.getString("prefCongregationSecretary", ""), sizeSignature);
							// A failure while computing the average only shows an error, and the
							// rest of the form is still exported.
							try {
								DrawerItem group = new DrawerItem(0, "", "");
								// Builds a summary for group id 0 with option 1 over the same
								// period; averageFirst of its weekend meetings fills one more
								// field.
								PublisherDatabase.ChartData data = service.buildPeriodSummary(group, period, 1);
								Integer hours = data.weekendMeetings.averageFirst();
								// A null average leaves that field empty.
								if (hours != null) {
									checker.setIntField(context.getString(type.ordinal() != 8 ? 2131624706 : 2131624618), hours, sizeReports);
								}
							} catch (Exception dataError) {
								app.share.AppUtils.showError(dataError, context);
							}

							final String name = activity.getString(R.string.report_s1);
							final String message = period.formatPeriod(context, 1);
							PublisherLauncher.secretaryTabName(activity);
							FileExporter.exportPdf(callback, exportFile, activity, name, message,
									((period.year * 100) + period.month), R.drawable.ic_file_move_outline_white_24dp, null, "secretary");
						}
					}
				} catch (Exception error) {
					app.share.AppUtils.showExceptionToast(error, activity);
				} finally {
					// Closes the database even when filling failed.
					if (service != null) {
						service.closeHelper();
					}
				}
				// Runs after the try block, including when an exception was caught there.
				checker.closeStreams();

			}
		}
	}
