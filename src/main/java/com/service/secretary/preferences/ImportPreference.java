/*
 * Drives the import settings screen. Three preference rows start a companion-app import, a file
 * picker and a how-to dialog. A spreadsheet picked in the file picker is read on a worker thread
 * into publishers, reports or attendance through PublisherDatabase, and progress is counted per
 * row. A picked PDF is parsed as an S-21 or S-4 form, and its values are staged in the
 * reports_temp table. The user then matches the staged values to a publisher through chained
 * dialogs and activity results, after which the staged rows are merged or discarded. The static
 * helpers take the Activity as a parameter, so result callbacks and a recreated screen can call
 * them again.
 */
package com.service.secretary.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.dialogs.CalendarDate;
import app.share.AppUtils;
import app.dialogs.Duration;
import app.dialogs.InfoDialogListener;
import app.dialogs.ReportBuilder;
import app.export.FileExporter;
import app.image.BaseDatabase;
import app.image.DrawerAdapter;
import app.settings.FileChecker;
import app.report.PublisherDatabase;
import app.report.S21FormFields;
import app.report.LanguageDetector;
import app.report.ServiceReportFragment;
import app.data.Workbook;

import com.service.common.FileListActivity;
import com.service.common.preferences.PreferenceBase;
import com.service.common.widgets.ButtonContact;
import com.service.placepicker.EditTextPlace;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.PublisherSaveActivity;
import com.service.secretary.R;
import com.service.secretary.ServiceDetailSave;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds the preference click handlers and the path of the picked file. The static members pass
 * state between steps through the reports_temp rows, the S21Dialog intent extra and the "temp"
 * shared preferences rather than through fields.
 */
public class ImportPreference extends PreferenceBase {

	/**
	 * Positions in the list built by getItensImportar, in the same order as the how-to builders
	 * array. onActivityResult maps the checked position of the choice dialog back to an import
	 * through these values, so all three must change together.
	 */
	public static final int ItemPublishers = 0;
	public static final int ItemReports = 1;
	public static final int ItemAttendance = 2;
	public static final int ItemS21 = 3;
	public static final int ItemS4 = 4;

	/**
	 * Group id of the search entry that choosePublisher appends. The value -2 keeps it apart from
	 * -1, the new-publisher entry; the chooser listeners treat any other group id as an existing
	 * publisher id.
	 */
	private static final int FIND_ID = -2;

	/**
	 * Request codes for activities started from the static dialogs, dispatched in
	 * onActivityResult. RESULT_S21_REPORT is handled even when the result is not OK, so the
	 * staged-report list reopens after the detail screen closes either way.
	 */
	public static final int RESULT_S21_PUBLISHER_FIND = 12;
	public static final int RESULT_S21_PUBLISHER_NEW = 13;
	public static final int RESULT_S21_REPORT = 14;
	public static final int RESULT_S4_PUBLISHER_FIND = 4010;
	public static final int RESULT_S4_PUBLISHER_NEW = 4011;
	/**
	 * Boolean extra on the host activity's intent. It is true while the staged S-21 report list is
	 * showing, which lets LoadPreferences rebuild that list when the screen is recreated.
	 */
	private static final String KEY_S21Dialog = "S21Dialog";
	/**
	 * Extra key used for two things: the picked file path returned by FileListActivity and the
	 * saved instance state.
	 */
	private static final String Key_FileName = "FileName";
	/**
	 * Shares the value 14 with RESULT_S21_REPORT. There is no clash, because permission results
	 * and activity results arrive through separate callbacks.
	 */
	private static final int PERMISSION_READ_CONTACT_PUBLISHERS = 14;

	/**
	 * Path chosen in the picker. Each worker thread receives the value as a parameter when it is
	 * built, so a later change to this field does not affect an import that is already running.
	 */
	private String FileNameImport;

	/**
	 * Implemented by a host activity that wants to refresh after staged reports are merged or
	 * cleared. When the host implements it, cancelling the publisher chooser also finishes the
	 * host.
	 */
	public interface UpdateCallbacks {
		void onUpdate();
	}

	/**
	 * Both constructors wire the listeners right after the base constructor. This means the click
	 * handlers, and any reopened S-21 list, exist as soon as the object is built.
	 */
	public ImportPreference(PreferenceActivity preferenceActivity) {
		super(preferenceActivity);
		LoadPreferences();
	}

	public ImportPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	/**
	 * Abre outro Aplicativo pra importar os dados
	 */
	private void CallingAppImport() {
		// The import runs in the companion package named in this call. When that package is
		// installed, a confirmation dialog sends the import broadcast on OK; when it is not, only
		// a short toast is shown.
		if (app.dialogs.AppUtils.isAppInstalled(mContext,
				"com.service.reports")) {
			new AlertDialog.Builder(mActivity)
					.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(mActivity, R.attr.com_ic_warning))
					.setTitle(2131624222)
					.setMessage(AppUtils.concatResourceStringLines(mContext, 2131624566, 2131624567))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							AppUtils.sendImportBroadcast(mActivity, fPreference, "com.service.reports");
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
		} else {
			AppUtils.showShortToastResource(mContext, 2131624409);
		}
	}

	/**
	 * Attaches click handlers to three preference screens looked up by key, then reopens the
	 * staged S-21 list if the intent flag says it was showing.
	 */
	private void LoadPreferences() {
		((PreferenceScreen) findPreference("prefImportReport"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						CallingAppImport();
						return true;
					}
				});
		((PreferenceScreen) findPreference("prefImportTables"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// FilterTypeFile 72 and request code 36 go together. The picker's result
						// returns to the case 36 branch of onActivityResult, with the path stored
						// under FileName.
						Intent intent = new Intent(mContext, FileListActivity.class);
						intent.putExtra("FilterTypeFile", 72);
						startActivityForResult(intent, 36);
						return true;
					}
				});
		((PreferenceScreen) findPreference("prefImportHowTo"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The builders follow the same order as the items, so position n in one
						// array matches position n in the other.
						CharSequence[] items = getItensImportar();
						ReportBuilder[] builders = {GetHowToPublishers(), GetHowToReports(),
								GetHowToAttendance(), GetHowToS21(), GetHowToS4()};
						new AlertDialog.Builder(mActivity)
								.setTitle(2131624220)
								.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(mActivity, R.attr.com_ic_info))
								.setSingleChoiceItems(items, 0, null)
								.setPositiveButton(android.R.string.ok, new InfoDialogListener(mActivity, builders))
								.setCancelable(true)
								.setNegativeButton(android.R.string.cancel, null)
								.show();
						return true;
					}
				});
		// The S21Dialog extra lives in the activity intent, so a list that was showing before the
		// activity was recreated is built again from the staged rows.
		if (IsServiceS21DialogOpened(mActivity)) {
			importServiceS21Dialog(mActivity);
		}
	}

	@Override
	public void close() {
		dispose();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results from the S-21, S-4 and file-picker flows back into the static helpers.
		// For every code except RESULT_S21_REPORT, a result other than OK is ignored. Each helper
		// call is wrapped so that a failure becomes a toast instead of escaping the callback.
		switch (requestCode) {
			case RESULT_S21_PUBLISHER_FIND:
				if (resultCode != Activity.RESULT_OK)
					break;
				try {
					importServiceS21(mActivity, data);
				} catch (Exception e) {
					AppUtils.showExceptionToast(e, mActivity);
				}
				break;
			case RESULT_S21_PUBLISHER_NEW:
				if (resultCode != Activity.RESULT_OK)
					break;
				try {
					importServiceS21(mActivity, data);
				} catch (Exception e) {
					AppUtils.showExceptionToast(e, mActivity);
				}
				break;
			case RESULT_S21_REPORT:
				try {
					importServiceS21Dialog(mActivity);
				} catch (Exception e) {
					AppUtils.showExceptionToast(e, mActivity);
				}
				break;
			// Found publishers and newly created ones take the same path: the started activity
			// returns the publisher _id, and that id is attached to the staged S-4 row.
			case RESULT_S4_PUBLISHER_FIND:
			case RESULT_S4_PUBLISHER_NEW:
				if (resultCode != Activity.RESULT_OK)
					break;
				try {
					importServiceS4(mActivity, data);
				} catch (Exception e) {
					AppUtils.showExceptionToast(e, mActivity);
				}
				break;
			case 36:
				if (resultCode != Activity.RESULT_OK)
					break;
				try {
					// The path is stored in the field before any dialog opens, because the import
					// chosen later in the dialog reads it from there.
					FileNameImport = data.getExtras().getString(Key_FileName);
					// A PDF skips the type choice, since importPdfFile works out the form type
					// itself. Any other file opens a dialog asking which table layout the
					// spreadsheet holds.
					if (!handlePdf()) {
						AppUtils.showFileChoiceDialog(FileNameImport, mActivity, getItensImportar(), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The checked radio item decides the import, not the button index
								// in which. A position outside 0 to 4 does nothing.
								final int position = app.dialogs.AppUtils.getCheckedItemPosition2(dialog);
								switch (position) {
									case ItemPublishers:
										importPublishers();
										break;
									case ItemReports:
										importReports();
										break;
									case ItemAttendance:
										importAttendance();
										break;
									case ItemS21:
										importS21();
										break;
									case ItemS4:
										importS4();
										break;
								}
							}
						});
					}
				} catch (Exception e) {
					AppUtils.showExceptionToast(e, mActivity);
				}
				break;
		}
	}

	/**
	 * Returns true when the file was handed to the PDF import, which tells the caller not to show
	 * the spreadsheet choice. The extension comes from FileExporter and is compared to pdf with
	 * AppUtils.stringsEqual.
	 */
	private boolean handlePdf() {
		String fileExtension = FileExporter.getFileExtension(FileNameImport);
		if (AppUtils.stringsEqual(fileExtension, "pdf")) {
			importPdfFile(mActivity, new File(FileNameImport));
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Nothing runs unless every requested permission was granted. Code 14 retries the
		// publisher import that asked for contacts access, and code 3 starts the general data
		// import through AppUtils.
		if (app.dialogs.AppUtils.isAllPermissionsGranted(mActivity, grantResults)) {
			switch (requestCode) {
				case PERMISSION_READ_CONTACT_PUBLISHERS:
					importPublishers();
					break;
				case 3:
					AppUtils.importData(mActivity, fPreference, null);
					break;
			}
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the picked path, so imports started after recreation use the file that was
		// picked before it.
		FileNameImport = savedInstanceState.getString(Key_FileName);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(Key_FileName, FileNameImport);
	}

	/**
	 * Instrucoes para copiar as tabelas
	 */
	private ReportBuilder GetHowToPublishers() {
		// Assembles the publisher-sheet instructions from string resources, one ReportBuilder call
		// per step.
		ReportBuilder builder = new ReportBuilder(mContext);

		builder.addLabel(2131624640);
		builder.addLetteredItem(2131624237);
		builder.addNote(2131624410);
		builder.addLetteredItem(2131624266);
		builder.addLetteredItem(2131624267);
		builder.addLetteredItem(2131624450);
		builder.addLetteredItem(2131624411);
		builder.addLine(2131624510);
		builder.addLetteredItem(2131624448);
		builder.addLine(2131624226);
		builder.addLetteredItem(2131624402);
		builder.addLine(2131624226);
		builder.addLetteredItem(2131624388);
		builder.addLine(2131624226);
		builder.addLetteredItem(2131624493);
		builder.addLine(2131624226);
		builder.addLetteredItem(2131624182);
		builder.addLine(2131624226);
		builder.addLetteredItem(2131624396);
		builder.addLetteredItem(2131624390);
		builder.addLetteredItem(2131624216);
		builder.addLine(2131624217);
		builder.addLetteredItem(2131624553);
		builder.addNote(2131624160);
		builder.addLetteredItem(2131624552);
		builder.addNote(2131624160);
		builder.addLetteredItem(2131624555);
		builder.addNote(2131624160);
		builder.addLetteredItem(2131624661);
		builder.addNote(2131624160);
		builder.addLetteredItem(2131624324);
		builder.addLetteredItem(2131624158);
		builder.addLetteredItem(2131624285);

		return builder;
	}

	/**
	 * Instrucoes para alguns tipos de relatorios
	 */
	private ReportBuilder GetHowToReports() {
		// Follows the same pattern for the report sheet. After the item for the report-type
		// column, the legend from getReportInfo is appended directly to the builder's
		// StringBuilder. It continues that item after a semicolon and an indented line break.
		ReportBuilder builder = new ReportBuilder(mContext);

		builder.addLabel(2131624584);
		builder.addLetteredItem(2131624636);
		builder.addNote(2131624271);
		builder.addLetteredItem(2131624343);
		builder.addLetteredItem(2131624262);
		builder.addLine(2131624509);
		builder.addLetteredItem(2131624421);
		builder.addLetteredItem(2131624455);
		builder.addLetteredItem(2131624332);
		builder.addLetteredItem(2131624333);
		builder.addLetteredItem(2131624453);
		builder.addNote(2131624332);
		builder.addLetteredItem(2131624434);
		builder.addLetteredItem(2131624393);
		builder.addLetteredItem(2131624575);

		String appLogInfo = getReportInfo();
		builder.builder.append(";\n   ").append(appLogInfo);

		builder.addLetteredItem(2131624485);
		builder.addLine(2131624226);
		builder.addLetteredItem(2131624285);
		return builder;
	}

	/**
	 * Instrucoes para os tipos de Frequencia
	 */
	private ReportBuilder GetHowToAttendance() {
		ReportBuilder builder = new ReportBuilder(mContext);

		builder.addLabel(2131624521);
		builder.addLetteredItem(2131624170);
		builder.addLetteredItem(2131624450);
		builder.addLine(2131624508);
		builder.addLetteredItem(2131624475);
		builder.addLetteredItem(2131624522);
		builder.addNote(2131624410);
		builder.addLetteredItem(2131624285);
		return builder;
	}

	/**
	 * Codigo S-21-E
	 */
	private ReportBuilder GetHowToS21() {
		// The S-21 and S-4 entries hold only a label and set expert, unlike the spreadsheet
		// how-tos.
		ReportBuilder builder = new ReportBuilder(mContext);

		builder.addLabel(2131624442);
		builder.expert = true;

		return builder;
	}

	/**
	 * Codigo S-4-E
	 */
	private ReportBuilder GetHowToS4() {
		ReportBuilder builder = new ReportBuilder(mContext);

		builder.addLabel(2131624446);
		builder.expert = true;

		return builder;
	}

	/**
	 * Importar os publicadores das Tabelas
	 */
	private void importPublishers() {
		// The contact lookups during import need READ_CONTACTS. When requestPermissions returns
		// false, the import waits for onRequestPermissionsResult with code 14, which calls this
		// method again.
		if (app.dialogs.AppUtils.requestPermissions(mActivity,
				PERMISSION_READ_CONTACT_PUBLISHERS,
				"android.permission.READ_CONTACTS")) {

			Thread threadBackup = new Thread(GetRunnablePublisher(
					FileNameImport, mActivity));
			// The progress dialog is shown before the thread starts, so it is up before the worker
			// reports any progress.
			AppUtils.showProgressDialog(mActivity, 2131624640);
			threadBackup.start();
		}
	}

	/**
	 * Importar os relatórios das Tabelas
	 */
	private void importReports() {
		Thread threadBackup = new Thread(GetRunnableReports(FileNameImport, mActivity));
		AppUtils.showProgressDialog(mActivity, 2131624584);
		threadBackup.start();
	}

	/**
	 * Importar os relatórios da frequência
	 */
	private void importAttendance() {
		Thread threadBackup = new Thread(GetRunnableAttendance(FileNameImport, mActivity));
		AppUtils.showProgressDialog(mActivity, 2131624521);
		threadBackup.start();
	}

	/**
	 * The five labels double as section titles. Each is the same resource id that the matching
	 * GetHowTo builder uses as its label and that the matching import shows in its progress
	 * dialog.
	 */
	private CharSequence[] getItensImportar() {
		return new CharSequence[]{
				mContext.getText(2131624640),
				mContext.getText(2131624584),
				mContext.getText(2131624521),
				mContext.getText(2131624442),
				mContext.getText(2131624446)};
	}

	/**
	 * Importar o formulario S-21 a partir do arquivo
	 */
	private void importS21() {
		// Forces the S-21 reading when the user chooses it. A file that loads but has no form
		// fields, or whose fields S21FormFields does not recognise, shows the not-recognised
		// dialog. A file that loadReader rejects shows nothing. The finally block runs
		// closeStreams after the early returns too.
		FileChecker checker = new FileChecker(mActivity);
		try {
			if (checker.loadReader(new File(FileNameImport))) {
				if (!checker.hasFields()) {
					showPdfNotRecognized(mContext);
					return;
				}
				S21FormFields s21Form = new S21FormFields(mActivity, checker);
				if (!s21Form.isNotRecognized()) {
					importS21(mActivity, checker, s21Form);
					return;
				}
				showPdfNotRecognized(mContext);
			}
		} catch (Exception e) {
			AppUtils.showError(e, mContext);
		} finally {
			checker.closeStreams();
		}
	}

	/**
	 * Importar o formulario S-4 a partir do arquivo
	 */
	private void importS4() {
		// Same steps as importS21, but the fields are read through LanguageDetector and the S-4
		// path.
		FileChecker checker = new FileChecker(mActivity);
		try {
			if (checker.loadReader(new File(FileNameImport))) {
				if (!checker.hasFields()) {
					showPdfNotRecognized(mContext);
					return;
				}
				LanguageDetector s4Form = new LanguageDetector(mContext, checker);
				if (!s4Form.isNotRecognized()) {
					importS4(mActivity, checker, s4Form);
					return;
				}
				showPdfNotRecognized(mContext);
			}
		} catch (Exception e) {
			AppUtils.showError(e, mContext);
		} finally {
			checker.closeStreams();
		}
	}

	/**
	 * Produces the legend appended to the report how-to, one value per line: -1, 0, 1, 2 and 3,
	 * each followed by an arrow and its string resource. The first line starts with two spaces;
	 * every later line is indented by six spaces so it sits under the item text.
	 */
	private String getReportInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("  ").append(-1).append(" ➝ ");
		sb.append(mContext.getString(2131624515)).append("\n").append("      ");
		sb.append(0).append(" ➝ ");
		sb.append(mContext.getString(2131624423)).append("\n").append("      ");
		sb.append(1).append(" ➝ ");
		sb.append(mContext.getString(2131624642)).append("\n").append("      ");
		sb.append(2).append(" ➝ ");
		sb.append(mContext.getString(2131624643)).append("\n").append("      ");
		sb.append(3).append(" ➝ ").append(mContext.getString(2131624644));
		return sb.toString();
	}

	/**
	 * Copies the chosen publisher into the staged reports and then shows the staged list. The flag
	 * comes from the button pressed in importServiceS21(activity, id): true for the positive
	 * button, false for the negative one. The database is closed in finally, and
	 * importServiceS21Dialog opens its own connection.
	 */
	private static void importServiceS21(Activity activity,
										 long idPublisher,
										 boolean isSuccess) {
		try {
			PublisherDatabase db = new PublisherDatabase(activity, false);
			try {
				db.open(5002);
				db.copyPublisherToTemp(idPublisher, isSuccess);

				importServiceS21Dialog(activity);
			} finally {
				db.close();
			}
		} catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		}
	}

	/**
	 * Lists the staged reports_temp rows in a dialog that cannot be cancelled. Tapping a row opens
	 * ServiceDetailSave for that row with RESULT_S21_REPORT; the result of that activity calls
	 * this method again, so the list is rebuilt after each edit. The positive button merges the
	 * staged rows into the publisher, the negative button deletes them, and both clear the
	 * S21Dialog extra.
	 */
	public static void importServiceS21Dialog(final Activity activity) {
		PublisherDatabase db = new PublisherDatabase(activity, true);
		Cursor openCursor = null;
		try {
			db.open(5002);
			// openCursor mirrors cursor so the catch block can close it. The final cursor variable
			// is the one that the dialog listeners capture.
			final Cursor cursor = openCursor = db.getTempReportsCursor();
			if (cursor != null) {
				// An empty staging table closes the cursor at once and only shows a toast. In that
				// case the S21Dialog extra is left unchanged.
				if (!cursor.moveToFirst()) {
					cursor.close();
					AppUtils.showToast(activity, activity.getString(2131624070), Toast.LENGTH_SHORT);
				} else {
					// The dialog title uses the FullName from the first staged row.
					String fullName = cursor.getString(cursor.getColumnIndex("FullName"));
					SimpleCursorAdapter adapter = ServiceReportFragment.createReportAdapter(activity, 9);
					adapter.swapCursor(cursor);
					// The flag is set before the dialog exists, so a recreation while the dialog
					// is up restores it through LoadPreferences.
					activity.getIntent().putExtra(KEY_S21Dialog, true);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity)
							.setTitle(AppUtils.concatStringsWithNewline(
									activity.getString(2131624222)
											.concat(activity.getString(2131624027)), fullName))
							.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_file_download))
							.setAdapter(adapter, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// which is the adapter position. Moving the cursor there makes
									// cursorToBundle copy the tapped row.
									cursor.moveToPosition(which);
									Bundle args = app.dialogs.AppUtils.cursorToBundle(cursor);
									Intent intent = new Intent(activity, ServiceDetailSave.class);
									intent.putExtras(args);
									intent.putExtra("isTemp", true);
									activity.startActivityForResult(intent, RESULT_S21_REPORT);
								}
							})
							.setCancelable(false)
							.setPositiveButton(2131624307, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Reads idPublisher from the row the cursor points at, which
									// is the first row or the row tapped last.
									long idPublisher = cursor.getLong(cursor.getColumnIndex("idPublisher"));
									updateTemporaryService(activity, idPublisher);
									ServiceS21DialogClosed(activity);
								}
							})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									deleteTemporaryReports(activity);
									ServiceS21DialogClosed(activity);
								}
							});
					// AlertDialog.Builder.setOnDismissListener exists only from API 17, hence the
					// version check.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
						builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								cursor.close();
							}
						});
					AlertDialog dialog = builder.create();
					ListView listView = dialog.getListView();
					listView.setDivider(new ColorDrawable(activity.getResources().getColor(R.color.loc_separator)));
					// Converts 0.75 dp to whole pixels. At density 2.0 the value is 1.5 + 0.5 =
					// 2.0, giving 2 px; at density 3.0 it is 2.25 + 0.5 = 2.75, which truncates to
					// 2 px.
					listView.setDividerHeight((int) (activity.getResources().getDisplayMetrics().density * 0.75f + 0.5f));
					dialog.show();
				}
			}
		} catch (Exception e) {
			if (openCursor != null)
				openCursor.close();
			AppUtils.showExceptionToast(e, activity);
		} finally {
			db.close();
		}
	}

	/**
	 * Clears the extra, so LoadPreferences no longer reopens the list.
	 */
	private static void ServiceS21DialogClosed(Activity activity) {
		activity.getIntent().putExtra(KEY_S21Dialog, false);
	}

	public static boolean IsServiceS21DialogOpened(Activity activity) {
		return activity.getIntent().getBooleanExtra(KEY_S21Dialog, false);
	}

	/**
	 * Reads sheet 1 into attendance records, one per row that has a date in column 0. Column 1 is
	 * the group name, column 2 the time spent, column 3 the attendance parsed with
	 * parseIntegerOrNull, and column 4 the observation. Rows without a date are skipped but still
	 * advance the progress.
	 */
	private static Runnable GetRunnableAttendance(final String fileNameParam, final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				long groupId = 0;
				int updated = 0;
				int errors = 0;
				String oldGroup = "";

				PublisherDatabase db = new PublisherDatabase(activity, false);
				try {
					db.open(5002);
					Workbook book = new Workbook();

					// If book.read returns false, the loop is skipped and finally reports zero
					// counts.
					if (book.read(fileNameParam)) {
						Workbook.Sheet sheet = book.findSheet(1);
						AppUtils.setProgressMax(sheet.rowCount());

						for (Workbook.Sheet.Row row : sheet.rows) {
							CalendarDate date = AppUtils.getCellDate(activity, row, 0);
							if (!date.isEmpty()) {
								String groupName = row.getString(1, "");
								// An empty group cell saves the row under group id 0.
								if (AppUtils.isNullOrEmpty(groupName)) {
									groupId = 0;
								} else if (!oldGroup.equals(groupName)) {
									groupId = db.findIdByName("publishers_groups", groupName);
									if (groupId == 0)
										groupId = db.insertGroup(groupName);
									oldGroup = groupName;
								}
								int timeSpent = row.getInt(2, 0);
								Integer attendance = app.dialogs.AppUtils.parseIntegerOrNull(row.getString(3, ""));
								String observation = row.getString(4, "");
								// The boolean returned by saveAttendance drives the updated and
								// errors counts that finally reports.
								if (db.saveAttendance(groupId, date, timeSpent, attendance, observation))
									updated++;
								else
									errors++;
							}
							AppUtils.notifyProgress();
						}
					}
				} catch (Exception e) {
					AppUtils.showExceptionToast(e, activity);
				} finally {
					db.close();
					// Called in finally, so the counts are reported after an exception too.
					AppUtils.updateProgress(updated, errors);
				}
			}
		};
	}

	/**
	 * Imports one publisher per row of sheet 1 and skips rows whose column 1 is empty. Column 0 is
	 * parsed with parseIntegerOrNull and column 3 names the group. Columns 4 to 9 are read as
	 * integers, columns 10 and 11 as dates, and column 12 as the sex code. Columns 13 to 15 are
	 * phone numbers with their spaces normalised, column 16 is a contact lookup value, and columns
	 * 17 to 19 are further text. All of these are handed to savePublisher.
	 */
	private static Runnable GetRunnablePublisher(final String fileNameParam, final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				long groupId = 0;
				int updated = 0;
				int errors = 0;
				String oldGroup = "";

				PublisherDatabase db = new PublisherDatabase(activity, false);
				try {
					db.open(5002);
					Workbook book = new Workbook();

					if (book.read(fileNameParam)) {
						Workbook.Sheet sheet = book.findSheet(1);
						AppUtils.setProgressMax(sheet.rowCount());

						for (Workbook.Sheet.Row row : sheet.rows) {
							String lastName = row.getString(1, "");
							if (AppUtils.isNullOrEmpty(lastName)) {
								// The skipped row still advances the progress, so the bar can
								// reach the row count set above.
								AppUtils.notifyProgress();
								continue;
							}

							String mobile = AppUtils.normalizeSpaces(row.getString(13, ""));
							String home = AppUtils.normalizeSpaces(row.getString(14, ""));
							String work = AppUtils.normalizeSpaces(row.getString(15, ""));
							String contactLookupUri = row.getString(16, "");
							// The photo URI comes from findContactUri, which receives the lookup
							// value and the three phone numbers. A thumbnail is queried only when
							// that URI is non-empty, and it is kept only when the query returns
							// one.
							String photoUri = AppUtils.findContactUri(activity, contactLookupUri, mobile, home, work);
							String thumbnailUri = null;
							if (!AppUtils.isNullOrEmpty(photoUri)) {
								Uri uri = ButtonContact.queryThumbnailUri(activity, Uri.parse(photoUri));
								if (uri != null)
									thumbnailUri = uri.toString();
							}

							CalendarDate birthDate = AppUtils.getCellDate(activity, row, 10);
							CalendarDate baptismDate = AppUtils.getCellDate(activity, row, 11);

							Integer sexMF = null;
							String sexValue = row.getString(12, "");
							// "M" stores 1 (male), "F" and "W" store 0 (female). Any other non-empty
							// text is parsed as a number and becomes null if it is not one.
							if (sexValue.equals("F")
									|| sexValue.equals("M")
									|| sexValue.equals("W"))
								sexMF = sexValue.equals("M") ? 1 : 0;
							else if (!AppUtils.isNullOrEmpty(sexValue))
								sexMF = app.dialogs.AppUtils.parseIntegerOrNull(sexValue);

							// Uses the same group cache as the attendance import: consecutive rows
							// with the same group name reuse the previous id without touching the
							// database.
							String groupValue = row.getString(3, "");
							if (AppUtils.isNullOrEmpty(groupValue)) {
								groupId = 0;
							} else if (!oldGroup.equals(groupValue)) {
								groupId = db.findIdByName("publishers_groups", groupValue);
								if (groupId == 0)
									groupId = db.insertGroup(groupValue);
								oldGroup = groupValue;
							}

							if (db.savePublisher(app.dialogs.AppUtils.parseIntegerOrNull(row.getString(0, "")),
									lastName,
									row.getString(2, ""),
									photoUri, thumbnailUri,
									groupId,
									row.getInt(4, 0),
									row.getInt(5, 0),
									row.getInt(6, 0),
									birthDate,
									sexMF,
									baptismDate,
									row.getInt(7, 0),
									row.getInt(8, 0),
									row.getInt(9, 0),
									mobile,
									home,
									work,
									contactLookupUri,
									row.getString(17, ""),
									row.getString(18, ""),
									row.getString(19, "")))
								updated++;
							else
								errors++;

							AppUtils.notifyProgress();
						}
					}
				} catch (Exception e) {
					AppUtils.showExceptionToast(e, activity);
				} finally {
					db.close();
					AppUtils.updateProgress(updated, errors);
				}
			}
		};
	}

	/**
	 * Imports monthly reports from sheet 1. When a cell is empty, the year (column 1) and the
	 * 1-based month (column 2) carry over from earlier rows. A row with an empty name column keeps
	 * the previous publisher, so one name can head a block of months.
	 */
	private static Runnable GetRunnableReports(final String fileNameParam, final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				long publisherId = 0;
				int updated = 0;
				int errors = 0;
				String oldGroup = "";
				Integer oldMonth = null;
				Integer oldYear = null;

				PublisherDatabase db = new PublisherDatabase(activity, false);
				try {
					db.open(5002);
					Workbook book = new Workbook();

					if (book.read(fileNameParam)) {
						Workbook.Sheet sheet = book.findSheet(1);
						AppUtils.setProgressMax(sheet.rowCount());

						for (Workbook.Sheet.Row row : sheet.rows) {
							String monthName = row.getString(2, "");
							if (!AppUtils.isNullOrEmpty(monthName))
								oldMonth = app.dialogs.AppUtils.parseIntegerOrNull(monthName);

							String yearValue = row.getString(1, "");
							if (!AppUtils.isNullOrEmpty(yearValue))
								oldYear = app.dialogs.AppUtils.parseIntegerOrNull(yearValue);

							int placements = row.getInt(3, 0);
							int video = row.getInt(4, 0);
							int hours = row.getInt(5, 0);
							int minutes = row.getInt(6, 0);
							// Columns as in the how-to and the import template: H construction hours,
							// I return visits, J studies, K report type; the sheet has no miles.
							int returnVisits = row.getInt(8, 0);
							int bibleStudies = row.getInt(9, 0);
							int hoursLdc = row.getInt(7, 0);
							int miles = 0;
							int minusMonth = row.getInt(10, 0);

							String name = row.getString(0, "");
							// An empty name whose hour and minute cells are both empty sets
							// publisherId to -1. That skips this row and every following row until
							// a row names a publisher other than the last one looked up.
							if (AppUtils.isNullOrEmpty(name)) {
								if (AppUtils.isNullOrEmpty(row.getString(5, ""))
										&& AppUtils.isNullOrEmpty(row.getString(6, "")))
									publisherId = -1;
							} else if (!oldGroup.equals(name.trim())) {
								oldGroup = name.trim();
								publisherId = db.findPublisherId(oldGroup);
								// findPublisherId returns -1 for a name it does not find, and the
								// name is then inserted as a new publisher.
								if (publisherId == -1) // publisher nao existe
									publisherId = db.insertPublisher(oldGroup);
							}

							// A row is saved only once both a year and a month have been read and
							// a publisher is set.
							if (oldMonth != null
									&& oldYear != null
									&& publisherId != -1) {
								// Example: year 2024 with month 3 gives CalendarDate(2024, 2, 1),
								// the first of March.
								CalendarDate serviceTime = new CalendarDate(oldYear, oldMonth - 1, 1); // JANEIRO = 0
								String notes = row.getString(12, "");
								if (db.saveReport(publisherId, serviceTime,
										placements,
										video,
										hours,
										minutes,
										returnVisits,
										bibleStudies,
										hoursLdc,
										miles,
										minusMonth,
										notes))
									updated++;
								else
									errors++;
							}

							AppUtils.notifyProgress();
						}
					}
				} catch (Exception e) {
					AppUtils.showExceptionToast(e, activity);
				} finally {
					db.close();
					AppUtils.updateProgress(updated, errors);
				}
			}
		};
	}

	/**
	 * Clears reports_temp, walks the cards of the S-21 form, and stages one row per month that has
	 * hours or notes. It then asks which publisher the card belongs to. The name, dates, sex and
	 * role flags read from the form go into args, which prefill PublisherSaveActivity if the user
	 * chooses to create a new publisher.
	 */
	private static void importS21(final Activity activity,
								  FileChecker checker,
								  S21FormFields s21Form) {
		PublisherDatabase db = new PublisherDatabase(activity, true);
		try {
			db.open(5002);
			db.clearTempReports();

			int sex;
			// With no separate female field, the male field is read as a multi-state field. A
			// value equal to appearance state 2 gives 1, state 4 gives 0, and anything else gives
			// -1; a field with fewer than five states also gives -1. With two check boxes, a
			// checked female box wins over the male one.
			if (AppUtils.isNullOrEmpty(s21Form.getFemaleField())) {
				String[] arr = checker.getAppearanceStates(s21Form.getMaleField());
				if (arr != null && arr.length > 4) {
					String text = checker.getFieldValue(s21Form.getMaleField());
					if (AppUtils.stringsEqual(text, arr[2]))
						sex = 1;
					else if (AppUtils.stringsEqual(text, arr[4]))
						sex = 0;
					else
						sex = -1;
				} else {
					sex = -1;
				}
			} else {
				sex = checker.isCheckBoxChecked(s21Form.getMaleField()) ? 1 : -1;
				if (checker.isCheckBoxChecked(s21Form.getFemaleField()))
					sex = 0;
			}

			final String fullName = checker.getFieldValue(s21Form.getNameField());
			final CalendarDate birthDate = new CalendarDate(checker.getFieldValue(s21Form.getBirthField()), activity);
			final CalendarDate baptisDate = new CalendarDate(checker.getFieldValue(s21Form.getBaptismField()), activity);
			final int anointed = checker.isCheckBoxChecked(s21Form.getAnointedField()) ? 1 : 0;
			final int elder = checker.isCheckBoxChecked(s21Form.getElderField()) ? 1 : 0;
			final int servant = checker.isCheckBoxChecked(s21Form.getServantField()) ? 1 : 0;
			int typeOfPioneer = 0;

            // A checked pioneer box is stored as type 2, and that type sets the status of every
            // staged month to 2 below.
            if (checker.isCheckBoxChecked(s21Form.getPioneerField())) {
                typeOfPioneer = 2;
            } else {
                typeOfPioneer = 0;
            }


			final String address = null;
			final String phoneMobile = null;
			final String phoneHome = null;
			final Bundle args = new Bundle();

			// NameSplitter splits the form's full name into first, middle and last parts for the
			// new-publisher form.
			BaseDatabase.NameSplitter sn = new BaseDatabase.NameSplitter(activity, fullName, true);
			args.putString("FirstName", sn.first);
			args.putString("MiddleName", sn.middle);
			args.putString("LastName", sn.last);
			args.putInt("SexMF", sex);
			birthDate.saveToBundle(args, "Birth");
			baptisDate.saveToBundle(args, "Bapt");
			if (!AppUtils.isNullOrEmpty(address)) {
				EditTextPlace.AddressParts place = new EditTextPlace.AddressParts(address, "");
				args.putString("Street", place.street);
				args.putString("City", place.city);
			}
			if (!AppUtils.isNullOrEmpty(phoneMobile))
				args.putString("PhoneMobile", phoneMobile);
			if (!AppUtils.isNullOrEmpty(phoneHome))
				args.putString("PhoneHome", phoneHome);
			args.putInt("Anointed", anointed);
			args.putInt("Elder", elder);
			args.putInt("Servant", servant);
			args.putInt("Pioneer", typeOfPioneer);

			// cardIndex selects which card's fields the getters return, so it is reset before the
			// loop increments it.
			s21Form.cardIndex = 0;

			int year = 0;
			// cardIndex is incremented before the first read, so row 1 is the first read. Reading
			// stops at the first empty month cell or when hasNextCard() is false.
			do {
				s21Form.cardIndex++;
				// The service-year field, not a month cell, is the value whose emptiness ends the
				// card loop.
				String value = checker.getFieldValue(s21Form.getServiceYearField());
				if (AppUtils.isNullOrEmpty(value))
					break;

				// The service year may be a plain number or start with four digits; for example,
				// 2023/24 gives 2023. Any other value falls back to one past the current service
				// year. Two-digit values are read as 20xx, so 24 becomes 2024.
				if (AppUtils.isInteger(value)) {
					year = app.dialogs.AppUtils.parseIntSafe(value);
				} else if (AppUtils.isInteger(value.substring(0, 4))) {
					year = app.dialogs.AppUtils.parseIntSafe(value.substring(0, 4));
				} else {
					year = CalendarDate.getToday().getServiceYear() + 1;
				}

				if (year < 100)
					year += 2000;

				// ano de servico: comeca em setembro do ano anterior
				CalendarDate serviceTime = new CalendarDate(year - 1, 8, 1);
				do {
					int month = serviceTime.month;

					int hours = 0;
					int minutes = 0;
					boolean hasHours = false;
					// Each month reads column 2 as hours and column 5 as notes. Columns 0, 1, 3
					// and 4 fill placements, video, return visits and studies.
					String textHours = checker.getFieldValue(s21Form.getMonthField(month, 2));
					if (!AppUtils.isNullOrEmpty(textHours)) {

						hasHours = true;
						// isDecimal is recorded first, because replacing comma and dot with h
						// erases the difference between decimal input and input like 2h30, which
						// then split the same way.
						boolean isDecimal = textHours.contains(",") || textHours.contains(".");
						textHours = textHours.toLowerCase().replace(",", "h").replace(".", "h");
						String[] ss = textHours.split("h");
						if (ss.length > 1) {
							hours = app.dialogs.AppUtils.parseIntSafe(ss[0]);
							minutes = app.dialogs.AppUtils.parseIntSafe(ss[1]);
							// Fractions of an hour are mapped to minutes: "2,25" becomes "2h25"
							// and gives 2 h 15 min, and "2.5" gives 2 h 30 min. After an "h",
							// 25 gives 15, 50 gives 30 and 75 gives 45; any other value is kept
							// as minutes, so "3h40" gives 3 h 40 min.
							if (isDecimal) {
								// The scale depends on the digit count, not the value, so leading
								// zeros matter. For example, 1.05 gives 05, scale 100 and 5 * 60 /
								// 100 = 3 minutes.
								long scale = (long) Math.pow(10, ss[1].trim().length());
								minutes = (int) (minutes * 60L / scale);
							} else if (minutes == 25) {
								minutes = 15;
							} else if (minutes == 50) {
								minutes = 30;
							} else if (minutes == 75) {
								minutes = 45;
							}
						} else {
							hours = app.dialogs.AppUtils.parseIntSafe(textHours);
						}
					}

					String notes = checker.getFieldValue(s21Form.getMonthField(month, 5));
					// A month is staged only if it has hours or notes, so blank months leave no
					// row.
					if (hasHours || !AppUtils.isNullOrEmpty(notes)) {
						ContentValues values = new ContentValues();
						values.put("Year", serviceTime.year);
						values.put("Month", serviceTime.month);

						// The status is 2 for pioneers, 1 at 50 hours or more, 0 when any time is
						// recorded, and -1 otherwise. For example, 55 hours for a non-pioneer
						// gives 1. loadArguments stores the status as PioneerReport unless it is
						// 0, and replaces it with 1 when a marker is found in the notes.
						int status = 0;
						if (typeOfPioneer == 2)
							status = 2;
						else if (hours >= 50)
							status = 1;
						else if (hours != 0 || minutes != 0)
							status = 0;
						else status = -1;
						loadArguments(activity, values, status, notes);
						values.put("Placements", app.dialogs.AppUtils.parseIntSafe(checker.getFieldValue(s21Form.getMonthField(month, 0))));
						values.put("Video", app.dialogs.AppUtils.parseIntSafe(checker.getFieldValue(s21Form.getMonthField(month, 1))));
						values.put("Hours", hours);
						values.put("Minutes", minutes);
						values.put("ReturnVisits", app.dialogs.AppUtils.parseIntSafe(checker.getFieldValue(s21Form.getMonthField(month, 3))));
						values.put("BibleStudies", app.dialogs.AppUtils.parseIntSafe(checker.getFieldValue(s21Form.getMonthField(month, 4))));
						values.put("OtherCongregation", 0);
						// Staged rows are written here without an idPublisher value.
						db.insertRow("reports_temp", values);
					}
					serviceTime.addMonths(1);
				} while (serviceTime.getServiceYear() == year - 1);

			} while (s21Form.hasNextCard());

			// After staging, the chooser's entries decide the path. Search opens
			// PublisherListActivity with RESULT_S21_PUBLISHER_FIND. New opens
			// PublisherSaveActivity prefilled from args with RESULT_S21_PUBLISHER_NEW. An existing
			// publisher goes straight to importServiceS21 with its id.
			choosePublisher(activity, fullName, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog alertDialog = (AlertDialog)dialog;
					ListView listView = alertDialog.getListView();
					DrawerAdapter.DrawerItem item = (DrawerAdapter.DrawerItem) listView.getItemAtPosition(which);
					final int groupId = item.groupId;
					switch (groupId) {
						case FIND_ID:
							Intent intent = new Intent(activity, PublisherListActivity.class);
							intent.putExtra("ForSelection", true);
							activity.startActivityForResult(intent, RESULT_S21_PUBLISHER_FIND);
							break;
						case -1:
							intent = new Intent(activity, PublisherSaveActivity.class);
							intent.putExtras(args);
							activity.startActivityForResult(intent, RESULT_S21_PUBLISHER_NEW);
							break;
						default:
							importServiceS21(activity, groupId);
							break;
					}
				}
			});

		} catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		} finally {
			db.close();
		}
	}

	private static void importS4(final Activity activity,
								 FileChecker checker,
								 LanguageDetector s4Form) {
		try {
			// os campos lidos dependem do formato do formulario
			int nameId;
			// Each value's field name is a string resource chosen by the ordinal of the detected
			// language. Ordinal 1 falls to the default for the name and period fields but has its
			// own ids for the other fields.
			switch (s4Form.language.ordinal()) {
				case 2:
					nameId = 2131624369;
					break;
				case 3:
					nameId = 2131624377;
					break;
				default:
					nameId = 2131624760;
					break;
			}
			// s4Form.context turns each resource id into the field name that is looked up in the
			// PDF.
			String fullName = checker.getFieldValue(s4Form.context.getString(nameId));

			int placementsId;
			switch (s4Form.language.ordinal()) {
				case 1:
					placementsId = 2131624691;
					break;
				case 2:
					placementsId = 2131624370;
					break;
				case 3:
					placementsId = 2131624378;
					break;
				default:
					placementsId = 2131624761;
					break;
			}
			int placements = app.dialogs.AppUtils.parseIntSafe(checker.getFieldValue(s4Form.context.getString(placementsId)));

			int videoId;
			switch (s4Form.language.ordinal()) {
				case 1:
					videoId = 2131624693;
					break;
				case 2:
					videoId = 2131624372;
					break;
				case 3:
					videoId = 2131624380;
					break;
				default:
					videoId = 2131624763;
					break;
			}
			int video = app.dialogs.AppUtils.parseIntSafe(checker.getFieldValue(s4Form.context.getString(videoId)));

			int returnVisitsId;
			switch (s4Form.language.ordinal()) {
				case 1:
					returnVisitsId = 2131624692;
					break;
				case 2:
					returnVisitsId = 2131624371;
					break;
				case 3:
					returnVisitsId = 2131624379;
					break;
				default:
					returnVisitsId = 2131624762;
					break;
			}
			int returnVisits = app.dialogs.AppUtils.parseIntSafe(checker.getFieldValue(s4Form.context.getString(returnVisitsId)));

			int bibleStudiesId;
			switch (s4Form.language.ordinal()) {
				case 1:
					bibleStudiesId = 2131624688;
					break;
				case 2:
					bibleStudiesId = 2131624365;
					break;
				case 3:
					bibleStudiesId = 2131624373;
					break;
				default:
					bibleStudiesId = 2131624756;
					break;
			}
			int bibleStudies = app.dialogs.AppUtils.parseIntSafe(checker.getFieldValue(s4Form.context.getString(bibleStudiesId)));

			// The period defaults to the month before today. If the last token of the period field
			// is an integer, it replaces the year. If the first token equals an entry of
			// array_months, that entry's index replaces the month; for a period of "X 2024", the
			// year becomes 2024 and the month becomes the index of X.
			CalendarDate serviceDate = CalendarDate.getToday();
			serviceDate.addMonths(-1);
			int year = serviceDate.year;
			int month = serviceDate.month;

			int periodId;
			switch (s4Form.language.ordinal()) {
				case 2:
					periodId = 2131624368;
					break;
				case 3:
					periodId = 2131624376;
					break;
				default:
					periodId = 2131624759;
					break;
			}
			String period = checker.getFieldValue(s4Form.context.getString(periodId));
			String[] ss = period.split(" ");
			String m = ss[0];
			String s = ss[ss.length - 1];
			if (AppUtils.isInteger(s))
				year = app.dialogs.AppUtils.parseIntSafe(s);
			if (!AppUtils.isInteger(m)) {
				String[] months = activity.getResources().getStringArray(R.array.array_months);
				for (int i = 0; i < months.length; i++)
					if (AppUtils.stringsEqual(months[i], m)) {
						month = i;
						break;
					}
			}

			int hoursId;
			switch (s4Form.language.ordinal()) {
				case 1:
					hoursId = 2131624690;
					break;
				case 2:
					hoursId = 2131624367;
					break;
				case 3:
					hoursId = 2131624375;
					break;
				default:
					hoursId = 2131624758;
					break;
			}
			String hours = checker.getFieldValue(s4Form.context.getString(hoursId));
			// Duration parses the hours text into the hours and minutes stored in the staged row.
			Duration duration = new Duration(activity, hours);

			int notesId;
			switch (s4Form.language.ordinal()) {
				case 1:
					notesId = 2131624689;
					break;
				case 2:
					notesId = 2131624366;
					break;
				case 3:
					notesId = 2131624374;
					break;
				default:
					notesId = 2131624757;
					break;
			}
			String notes = checker.getFieldValue(s4Form.context.getString(notesId));

			// No fields are read for these three values, so they go in as 0. The publisher id -1
			// stands for a publisher not yet chosen, which importServiceS4 replaces later.
			int hoursLDC = 0;
			int miles = 0;
			int metroReport = 0;

			importS4(activity, fullName, -1, year, month, metroReport,
					placements, video, duration,
					returnVisits, bibleStudies, hoursLDC, miles, notes);



		} catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		}
	}

	/**
	 * Remove das observacoes a marca de relatorio de pioneiro e
	 * grava o tipo de relatorio
	 */
	private static void loadArguments(
			Context c,
			ContentValues values,
			int metroReport,
			String textIn) {
		// Only non-empty notes are searched and stored. Null or empty text leaves Notes unset and
		// keeps metroReport as passed.
		if (!AppUtils.isNullOrEmpty(textIn)) {
			final String[] chars = {
					c.getString(2131624642),
					c.getString(2131624412),
					c.getString(2131624420) + " " + c.getString(2131624412),
					c.getString(2131624412) + " " + c.getString(2131624420),
					c.getString(2131624420) + c.getString(2131624412),
					c.getString(2131624412) + c.getString(2131624420),
			};
			// For each marker, separators are tried longest first, so ";\n" is removed whole
			// before ";" alone could leave the newline behind. The first marker-and-separator pair
			// found is removed everywhere in the text and sets metroReport to 1, and the labelled
			// break stops both loops. Example: a marker followed by "; rest" fails ";\n", ",\n"
			// and "\n", then matches "; " and leaves "rest".
			String[] caracts = {";\n", ",\n", "\n", "; ", ", ", ";", ",", " ", "."};

			search:
			for (String aChar : chars) {
				for (String caract : caracts) {
					String cc = aChar + caract;
					if (textIn.contains(cc)) {
						textIn = textIn.replace(cc, "");
						metroReport = 1;
						break search;
					}
				}
			}

			values.put("Notes", textIn);
		}

		// A zero status adds no PioneerReport value to the row.
		if (metroReport != 0) {
			values.put("PioneerReport", metroReport);
		}
	}

	/**
	 * Merges the staged rows into the given publisher and reports the outcome in a toast. The host
	 * is asked to refresh whether or not the merge succeeded.
	 */
	private static void updateTemporaryService(Activity activity,
											   long publisherId) {
		PublisherDatabase db = new PublisherDatabase(activity, false);
		try {
			db.open(5002);
			if (db.mergeTempReports(publisherId)) {
				AppUtils.showToast(activity, activity.getString(2131624124), Toast.LENGTH_SHORT);
			} else {
				String error = AppUtils.concatResourceStringLines(activity, 2131624191, 2131624038);
				AppUtils.showShortToast(activity, error);
			}
			if (activity instanceof UpdateCallbacks)
				((UpdateCallbacks) activity).onUpdate();
		} catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		} finally {
			db.close();
		}
	}

	/**
	 * Discards the staged rows, confirms with a toast and asks the host to refresh.
	 */
	private static void deleteTemporaryReports(Activity activity) {
		PublisherDatabase db = new PublisherDatabase(activity, false);
		try {
			db.open(5002);
			db.clearTempReports();
			AppUtils.showToast(activity, activity.getString(2131624038), Toast.LENGTH_SHORT);
			if (activity instanceof UpdateCallbacks)
				((UpdateCallbacks) activity).onUpdate();
		} catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		} finally {
			db.close();
		}
	}

	/**
	 * Reads the chosen publisher from the _id extra, defaulting to 0, and continues with the
	 * question dialog of importServiceS21.
	 */
	public static void importServiceS21(Activity activity, Intent data) {
		final long idPublisher = data.getLongExtra("_id", 0L);
		importServiceS21(activity, idPublisher);
	}

	public static void importServiceS4(Activity activity, Intent data) {
		final long idPublisher = data.getLongExtra("_id", 0L);
		importServiceS4(activity, idPublisher);
	}

	/**
	 * Loads the staged S-4 row into a Bundle, sets _id to -1, points the row at the chosen
	 * publisher, and opens ServiceDetailSave with request code 6. If the staged row already had a
	 * publisher id of 0 or more, the "temp" preferences record the mapping under P plus that id:
	 * old id 7 with new id 12 stores P7 = 12. Rows staged from a PDF carry -1 and record nothing.
	 */
	private static void importServiceS4(final Activity activity, final long publisherId) {
		Cursor cursor = null;
		Bundle args = null;

		PublisherDatabase db = new PublisherDatabase(activity, true);
		try {
			db.open(5002);
			cursor = db.query("reports_temp", db.buildServiceReportQuery("reports_temp").toArray(), null, new String[]{}, null, null);
			args = app.dialogs.AppUtils.cursorToBundle(cursor);
		} catch (Exception e) {
			AppUtils.showError(e, activity);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}

		// args stays null if the query failed; the error has then been shown and nothing opens.
		if (args != null) {
			args.putLong("_id", -1L);
			long oldPublisherId = args.getLong("idPublisher");
			if (oldPublisherId >= 0) {
				SharedPreferences prefs = activity.getSharedPreferences("temp", Context.MODE_PRIVATE);
				prefs.edit().putLong("P".concat(String.valueOf(oldPublisherId)), publisherId).apply();
			}
			args.putLong("idPublisher", publisherId);
			Intent intent = new Intent(activity, ServiceDetailSave.class);
			intent.putExtras(args);
			intent.putExtra("isTemp", true);
			activity.startActivityForResult(intent, 6);
		}
	}

	public static void importS4(final Activity activity,
								String fullName,
								final long publisherId,
								final int year,
								final int month,
								int metroReport,
								int placements,
								int video,
								final Duration duration,
								int returnVisits,
								int bibleStudies,
								int hoursLDC,
								int miles,
								String observation) {
		// Clears reports_temp and stages a single row from the given values before opening the
		// chooser, so each call replaces any earlier staged rows.
		PublisherDatabase db = new PublisherDatabase(activity, true);
		try {
			db.open(5002);
			db.clearTempReports();

			ContentValues values = new ContentValues();
			values.put("idPublisher", publisherId);
			values.put("Year", year);
			values.put("Month", month);
			values.put("Hours", duration.hours);
			values.put("Minutes", duration.minutes);
			values.put("Placements", placements);
			values.put("Video", video);
			values.put("ReturnVisits", returnVisits);
			values.put("BibleStudies", bibleStudies);
			values.put("HoursLDC", hoursLDC);
			values.put("Miles", miles);
			loadArguments(activity, values, metroReport, observation);
			values.put("OtherCongregation", 0);
			db.insertRow("reports_temp", values);

			final String fullNamePublisher = fullName;

			choosePublisher(activity, fullName, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog alertDialog = (AlertDialog)dialog;
						ListView listView = alertDialog.getListView();
						DrawerAdapter.DrawerItem item = (DrawerAdapter.DrawerItem)listView.getItemAtPosition(which);
						final int groupId = item.groupId;
						Intent intent;
						// Uses the same three branches as the S-21 chooser but with the S-4
						// request codes. A new publisher is prefilled only with the name parts.
						switch (groupId) {
							case FIND_ID:
								intent = new Intent(activity, PublisherListActivity.class);
								intent.putExtra("ForSelection", true);
								activity.startActivityForResult(intent, RESULT_S4_PUBLISHER_FIND);
								break;
							case -1:
								BaseDatabase.NameSplitter sn = new BaseDatabase.NameSplitter(activity, fullNamePublisher, true);
								Bundle args = new Bundle();
								args.putString("FirstName", sn.first);
								args.putString("MiddleName", sn.middle);
								args.putString("LastName", sn.last);
								intent = new Intent(activity, PublisherSaveActivity.class);
								intent.putExtras(args);
								activity.startActivityForResult(intent, RESULT_S4_PUBLISHER_NEW);
								break;
							default:
								importServiceS4(activity, groupId);
								break;
						}
					}
			});
		} catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		} finally {
			db.close();
		}
	}

	/**
	 * Offers the publishers that searchPublishers matches for the name, followed by a search entry
	 * (FIND_ID) and a new-publisher entry (-1). Each item's groupId carries the publisher _id, so
	 * the listener can tell the cases apart.
	 */
	private static void choosePublisher(final Activity activity, String fullName, DialogInterface.OnClickListener listener) {
		Cursor cursor = null;
		PublisherDatabase db = new PublisherDatabase(activity, true);
		try {
			db.open(5002);
			cursor = db.searchPublishers(fullName);
			ArrayList<DrawerAdapter.DrawerItem> items = new ArrayList<>();
			if (cursor != null && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("_id");
				int nameIndex = cursor.getColumnIndex("FullName");
				int photoIndex = cursor.getColumnIndex("thumbnailUri");
				// READ_CONTACTS is checked at most once per list: -1 means not yet checked, then
				// the value becomes 1 or 0, and photos load only when it is 1.
				int permission = -1;
				do {
					int id = (int)cursor.getLong(idIndex);
					DrawerAdapter.DrawerItem item = new DrawerAdapter.DrawerItem(id, cursor.getString(nameIndex), "");
					item.iconRes = R.drawable.com_ic_person_grey_24dp;
					if (!cursor.isNull(photoIndex)) {
						if (permission == -1)
							permission = app.dialogs.AppUtils.hasPermission(activity, "android.permission.READ_CONTACTS") ? 1 : 0;
						if (permission == 1) {
							item.icon = ButtonContact.loadCircularBitmap(activity, Uri.parse(cursor.getString(photoIndex)));
						}
					}
					items.add(item);
				} while (cursor.moveToNext());
			}
			items.add(new DrawerAdapter.DrawerItem(FIND_ID, activity.getString(android.R.string.search_go), R.drawable.com_ic_search_grey));
			items.add(new DrawerAdapter.DrawerItem(-1, activity.getString(2131624639), R.drawable.com_ic_plus_grey_36dp));
			new AlertDialog.Builder(activity)
					.setTitle(fullName)
					.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_file_download))
					.setAdapter(new DrawerAdapter(activity, items), listener)
					.setCancelable(false)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel finishes the host only if it implements UpdateCallbacks;
							// otherwise the dialog just closes and the staged rows stay.
							if (activity instanceof UpdateCallbacks)
								activity.finish();
						}
					})
					.show();
		} catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		} finally {
			if (cursor != null)
				cursor.close();
			db.close();
		}
	}

	/**
	 * Works out the form type of a PDF: S-21 is tried first, and S-4 only if S-21 does not
	 * recognise the fields. A PDF without fields, or with fields that neither type recognises,
	 * shows the not-recognised dialog. A file that loadReader rejects shows nothing, and the
	 * streams are closed in finally either way.
	 */
	public static void importPdfFile(Activity activity, File file) {
		FileChecker checker = new FileChecker(activity);
		try {
			if (checker.loadReader(file)) {
				if (checker.hasFields()) {
					final S21FormFields s21Form = new S21FormFields(activity, checker);
					if (!s21Form.isNotRecognized()) {
						importS21(activity, checker, s21Form);
						return;
					}
					final LanguageDetector s4Form = new LanguageDetector(activity, checker);
					if (!s4Form.isNotRecognized()) {
						importS4(activity, checker, s4Form);
						return;
					}
				}
				showPdfNotRecognized(activity);
			}
		} catch (Exception e) {
			AppUtils.showExceptionToast(e, activity);
		} finally {
			checker.closeStreams();
		}
	}

	private static void showPdfNotRecognized(Context context) {
		new AlertDialog.Builder(context)
				.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(context, R.attr.com_ic_info))
				.setTitle(2131624604)
				.setMessage(2131624601)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Asks how to attach the staged report to the chosen publisher. The positive button passes
	 * true and the negative button passes false to copyPublisherToTemp, and both continue to the
	 * staged-report list. The dialog cannot be cancelled, so one of the two buttons has to be
	 * pressed.
	 */
	private static void importServiceS21(final Activity activity,
										 final long publisherId) {
		new AlertDialog.Builder(activity)
				.setTitle(2131624584)
				.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(activity, R.attr.com_ic_info))
				.setMessage(2131624486)
				.setCancelable(false)
				.setPositiveButton(2131624345, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						importServiceS21(activity, publisherId, true);
					}
				})
				.setNegativeButton(2131624278, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						importServiceS21(activity, publisherId, false);
					}
				})
				.show();
	}

}
