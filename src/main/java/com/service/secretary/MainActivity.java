/*
 * Runs the secretary's main screen, where two report tabs show the month in currentDate for the
 * group picked in a spinner, and a navigation drawer lists fixed actions followed by publishers.
 * Loader 0 fills the spinner through GroupsLoader with this activity as callbacks, and loader 1
 * fills the drawer through DrawerLoaderCallbacks with a MenuModel that MenuLoader builds. Drawer
 * clicks pass their id to handleAction, which handles negative ids and returns false for the rest,
 * so those open publisher details instead. A month or group change goes to SectionsPagerAdapter,
 * which updates each tab's fragment at once or flags it to load when it is attached. The
 * background congregation-file export is tracked by appFileStatus through a progress dialog, a
 * notification and the saved instance state.
 */
package com.service.secretary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.data.Workbook;
import app.dialogs.AppUpdateFailureListener;
import app.dialogs.AppUpdateSuccessListener;
import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.dialogs.DatabaseApplication;
import app.dialogs.DontAskAgainListener;
import app.dialogs.EnableLaterListener;
import app.dialogs.FlexibleUpdateSuccessListener;
import app.dialogs.OnlinePrefsListener;
import app.drive.backup.DriveBackupManager;
import app.export.FileExporter;
import app.fingerprint.ReauthActivity;
import app.image.ActionBarSpinnerAdapter;
import app.image.BaseDatabase;
import app.image.ConfirmClickListener;
import app.image.DrawerAdapter;
import app.image.TabPagerAdapter;
import app.notify.CompatNotificationBuilder;
import app.report.AttendanceDateRunnable;
import app.report.BackupDialogListener;
import app.report.CongregationDetailFragment;
import app.report.DrawerLoaderCallbacks;
import app.report.ExportDialogFragment;
import app.report.ExportDialogListener;
import app.report.ExportReportRunnable;
import app.report.ExportS1Task;
import app.report.MainActivityCallback;
import app.report.MainActivityDialogListener;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;
import app.report.TotalFragment;
import app.report.export.ReportExporter;
import app.ui.search.BottomNavigationView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.service.common.NavigationDrawerFragment;
import com.service.common.widgets.ButtonContact;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.GeneralPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Main screen with the monthly report tabs, the groups spinner and the navigation drawer.
 */
public class MainActivity extends ReauthActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks, LoaderManager.LoaderCallbacks,
		AppUtils.Action, BaseDatabase.Callback, AppUtils.Refreshable, ExportDialogFragment.ExportListener {
	public static final int DEFAULT_VALUE = 0;

	/**
	 * Holds the group id and the date that both tabs load; updateDate, the spinner listener and
	 * setLocked all go through it.
	 */
	public SectionsPagerAdapter sectionsAdapter;
	public ActionBarSpinnerAdapter listAdapter;
	public NavigationDrawerFragment drawerFragment;
	public DrawerLayout drawerLayout;
	public View drawerView;
	/**
	 * The month on screen. It comes from the saved state, from a report launch intent or from the
	 * default service date. The next and previous menu items change it in place with addPeriods,
	 * so every holder of this same object sees the change.
	 */
	public CalendarDate currentDate;
	/**
	 * Callbacks for loader 0; onCreate points them at this activity, whose onCreateLoader and
	 * onLoadFinished serve the groups.
	 */
	public LoaderManager.LoaderCallbacks<List<AppUtils.GroupItem>> groupsLoaderCallbacks;
	public LoaderManager.LoaderCallbacks<MenuModel> menuLoaderCallbacks;
	public boolean needsRefresh = false;
	/**
	 * Latest drawer model. handleAction reads its allChecked and totalCount, and setLocked and the
	 * adjustments result change its items in place.
	 */
	public MenuModel menuData;
	/**
	 * Id of the last drawer item chosen, kept so that a storage-permission grant (request 3429)
	 * can re-run the same action; it is also saved across recreation.
	 */
	public int lastMenuId = -1;
	/**
	 * Spinner groups from loader 0, or null before the first load or after a failed load;
	 * getSelectedGroup indexes into it with the spinner position.
	 */
	public List<AppUtils.GroupItem> groups = null;
	/**
	 * State of the congregation-file export: 0 idle, 1 progress dialog shown, 2 moved to a
	 * notification. Action -10 refuses to start while it is above 0, and onFinished sets it back
	 * to 0.
	 */
	public int appFileStatus = 0;
	/**
	 * Progress dialog for state 1; onProgress updates it while it is non-null and onFinished
	 * dismisses it.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Notification manager and builder used only in state 2; both are kept so onProgress can
	 * re-post notification -13 with new progress.
	 */
	public NotificationManager notificationManager;
	public CompatNotificationBuilder notificationBuilder;

	/**
	 * Builds the congregation report sheet for the given month and hands it over for export.
	 */
	public static void exportMonthlyReport(Activity activity, CalendarDate date) {
		try {
			// Returns at once while write-storage permission is missing. After a grant, request
			// code 3429 makes onRequestPermissionsResult call handleAction with lastMenuId.
			if (!AppUtils.requestPermissions(activity, 3429, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				return;
			}
			final String title = activity.getString(2131624561);
			final Workbook workbook = new Workbook();
			final Workbook.Sheet sheet = workbook.addSheet();
			sheet.setName(title);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			final String name = prefs.getString("prefExportS1ConfCongregationName", "");
			final String number = prefs.getString("prefExportS1ConfCongregationNumber", "");
			// Province is appended to the city when present, so "Lyon" and "Rhône" give "Lyon,
			// Rhône"; an empty province leaves the city alone.
			String city = prefs.getString("prefExportS1ConfCongregationCity", "");
			final String province = prefs.getString("prefExportS1ConfCongregationProvince", "");
			if (!app.share.AppUtils.isNullOrEmpty(province)) {
				city = city.concat(", ").concat(province);
			}
			final String period = date.formatPeriod(activity, 1);
			Workbook.Sheet.Row titleRow;
			// With neither name nor city, the period row is the only title row. Otherwise a
			// name/city row comes first and the period row's index goes up by 2 so that it sits
			// below it. The header is always placed two rows below whichever row ends up as
			// titleRow.
			if (app.share.AppUtils.isNullOrEmpty(name) && app.share.AppUtils.isNullOrEmpty(city)) {
				titleRow = sheet.addTitleRow(period, activity.getString(2131624286, number), 6);
			} else {
				sheet.addTitleRow(name, city, 6);
				titleRow = sheet.addTitleRow(period, activity.getString(2131624286, number), 6);
				titleRow.index += 2;
			}
			// One wide label column followed by six narrower number columns, matching the six
			// headers and the six values of each data row.
			sheet.addColumn(19.2F);
			for (int i = 1; i <= 6; i++) {
				sheet.addColumn(11.2F);
			}
			final Workbook.CellStyle headerStyle = sheet.createHeaderStyle();
			final Workbook.CellStyle totalStyle = sheet.createTotalStyle();
			final Workbook.Sheet.Row header = sheet.createRow(titleRow.index + 2);
			header.addEmptyCell(0).style = headerStyle;
			header.addCell(1, activity.getString(2131624432)).style = headerStyle;
			header.addCell(2, activity.getString(2131624422)).style = headerStyle;
			header.addCell(3, activity.getString(2131624456)).style = headerStyle;
			header.addCell(4, activity.getString(2131624332)).style = headerStyle;
			header.addCell(5, activity.getString(2131624436)).style = headerStyle;
			header.addCell(6, activity.getString(2131624392)).style = headerStyle;
			// Totals for the month. The first data row takes fields 1 to 4, 6 and 7, leaving field
			// 5 out; the balance row takes 8 to 13 and the missing row 14 to 19, each in columns 1
			// to 6.
			final PublisherDatabase.ReportTotals totals = new PublisherDatabase.ReportTotals(activity, date);
			final Workbook.Sheet.Row publishersRow = sheet.createRow(header.index + 1);
			publishersRow.addCell(0, activity.getString(R.string.title_activity_groups));
			publishersRow.addNumber(1, totals.total1);
			publishersRow.addNumber(2, totals.total2);
			publishersRow.addNumber(3, totals.total3);
			publishersRow.addNumber(4, totals.total4);
			publishersRow.addNumber(5, totals.total6);
			publishersRow.addNumber(6, totals.total7);
			final Workbook.Sheet.Row balanceRow = sheet.createRow(publishersRow.index + 1);
			balanceRow.addCell(0, activity.getString(R.string.title_month_balance));
			balanceRow.addNumber(1, totals.total8);
			balanceRow.addNumber(2, totals.total9);
			balanceRow.addNumber(3, totals.total10);
			balanceRow.addNumber(4, totals.total11);
			balanceRow.addNumber(5, totals.total12);
			balanceRow.addNumber(6, totals.total13);
			final Workbook.Sheet.Row missingRow = sheet.createRow(balanceRow.index + 1);
			missingRow.addCell(0, activity.getString(R.string.menuReportMissing));
			missingRow.addNumber(1, totals.total14);
			missingRow.addNumber(2, totals.total15);
			missingRow.addNumber(3, totals.total16);
			missingRow.addNumber(4, totals.total17);
			missingRow.addNumber(5, totals.total18);
			missingRow.addNumber(6, totals.total19);
			final Workbook.Sheet.Row totalRow = sheet.createRow(missingRow.index + 1);
			totalRow.addCell(0, activity.getString(R.string.report_attendance)).style = totalStyle;
			// Each sum runs from just below the header to just above the total row, covering the
			// publishers and both pioneer rows. With the header at row 4, the total row is 8
			// and sums rows 5 to 7. A row inserted between them is included automatically.
			totalRow.addSum(1, header.index + 1, totalRow.index - 1).style = totalStyle;
			totalRow.addSum(2, header.index + 1, totalRow.index - 1).style = totalStyle;
			totalRow.addSum(3, header.index + 1, totalRow.index - 1).style = totalStyle;
			totalRow.addSum(4, header.index + 1, totalRow.index - 1).style = totalStyle;
			totalRow.addSum(5, header.index + 1, totalRow.index - 1).style = totalStyle;
			totalRow.addSum(6, header.index + 1, totalRow.index - 1).style = totalStyle;
			// Leaves one blank row under the totals before the footer with the publisher count.
			final Workbook.Sheet.Row footer = sheet.createRow(totalRow.index + 2);
			final String count = String.valueOf(totals.count);
			footer.addCell(0, activity.getString(2131624426, count));
			final int year = date.year;
			// The average is only added for months after the cut-off date
			boolean showAverage;
			// Traced: any year before 2019 and any 2019 month below 8 give false. Year 2019, month
			// 8, day 1 or later gives true, as does every later month or year.
			if (year <= 2019 && (year != 2019 || date.month <= 8) && (year != 2019 || date.month != 8 || date.day < 1)) {
				showAverage = false;
			} else {
				showAverage = true;
			}
			if (showAverage) {
				PublisherDatabase database = null;
				try {
					// Opens its own database for the period summary and closes it in finally. A
					// failure here only shows a toast, and the workbook is still saved without the
					// average.
					database = new PublisherDatabase(activity, true);
					database.open(5002);
					PublisherDatabase.ChartData summary = database.buildPeriodSummary(new DrawerAdapter.DrawerItem(0, "", ""), date, 1);
					Workbook.CellStyle style = sheet.createStyle();
					style.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlign.Right);
					// The average goes in the last column, right-aligned with its own style, on
					// the same footer row as the count.
					String average = String.valueOf(summary.weekendMeetings.averageFirst());
					footer.addCell(6, activity.getString(2131624530, average)).style = style;
				} catch (Exception e) {
					app.share.AppUtils.showExceptionToast(e, activity);
				} finally {
					if (database != null) {
						database.closeHelper();
					}
				}
			}
			File file = FileExporter.getXlsxFile(activity, title);
			workbook.save(file);
			String subject = activity.getString(R.string.titleMonthlyReport);
			// Builds a number unique to each month for the export, year times 100 plus month; year
			// 2020 with month 3 gives 202003.
			long yearPart = date.year * 100;
			int requestId = date.month + (int) yearPart;
			PublisherLauncher.secretaryTabName(activity);
			FileExporter.exportXlsx(FileExporter.ExportCallback.Export, file, activity, subject, period, requestId, R.drawable.ic_file_move_outline_white_24dp,
					null, "secretary");
		} catch (Error e) {
			app.share.AppUtils.showErrorToast(e, activity);
		} catch (Exception e) {
			app.share.AppUtils.showExceptionToast(e, activity);
		}
	}

	/**
	 * Tells, on the UI thread, that the chosen S-1 template is not a form this app knows.
	 */
	public static void showFormNotRecognized(final Activity activity, final CalendarDate date) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(R.string.title_form_not_recognized)
						.setMessage(R.string.msg_form_not_recognized).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/**
	 * Handle click pressed on the menu navigation drawer.
	 *
	 * @param id The item that was selected.
	 * @return True when the action will be handled, false otherwise.
	 */
	@Override
	public boolean onNavigationItemLongClick(DrawerAdapter.DrawerItem id) {
		// Negative group ids belong to the fixed actions, so only publisher entries (id 0 or more)
		// open the editor; request code 510 makes onActivityResult reload the screen afterwards.
		final int idGroup = id.groupId;
		return idGroup >= 0 && PublisherLauncher.openPublisherEditor(this, idGroup, 510);
	}

	/**
	 * Runs one fixed drawer action chosen by its negative id and returns true, or returns false
	 * for any other id so onNavigationItemSelected opens a publisher detail instead.
	 */
	public final boolean handleAction(int option) {
		FileExporter.ExportCallback export = FileExporter.ExportCallback.Export;
		switch (option) {
			case -14: {
				// Service list up to the end of the service year
				TotalFragment total = sectionsAdapter.congregationFragment;
				if (total != null) {
					final CalendarDate date = sectionsAdapter.date;
					final int month = date.month;
					// With service year Y, month 8 gives the end date Y, 7, 31 because of the
					// decrement, and any other month gives Y+1, 7, 31.
					int year = date.getServiceYear();
					if (month == 8) year--;
					total.openServiceList(new CalendarDate(year + 1, 7, 31));
				}
				break;
			}
			case -13:
				// Application settings
				AppUtils.openPreferences(this, null);
				break;
			case -12:
				// Service committee
				GeneralPreference.OpenListGroupsService(this);
				break;
			case -11: {
				// Backup to the drive
				DriveBackupManager backup = new DriveBackupManager(this);
				backup.dbInfo = this;
				backup.startBackup();
				break;
			}
			case -10: {
				// Congregation application file
				int status = appFileStatus;
				if (status > 0) {
					app.share.AppUtils.showToast(this, getString(R.string.toastSyncCongregationFile), Toast.LENGTH_LONG);
					break;
				}
				appFileStatus = 1;
				FragmentManager manager = getSupportFragmentManager();
				// The headless fragment is looked up by tag so an existing one is reused for its
				// options dialog; onFinished removes it, so the next export gets a new one.
				ExportDialogFragment fragment = (ExportDialogFragment) manager.findFragmentByTag("appfile_fragment");
				if (fragment == null) {
					fragment = new ExportDialogFragment();
					manager.beginTransaction().add(fragment, "appfile_fragment").commit();
					break;
				}
				fragment.showOptionsDialog();
				break;
			}
			case -9:
				// Monthly report
				if (!menuData.allChecked) {
					AppUtils.showConfirmDialog(this, getString(R.string.titleMonthlyReport),
							app.share.AppUtils.concatStringsWithNewline(getString(R.string.dbConfirmSubtitleQuery), getString(R.string.dbReportSubtitleOnline)),
							new BackupDialogListener(this));
					break;
				} else {
					AttendanceDateRunnable runnable = new AttendanceDateRunnable(this, currentDate);
					(new Thread(runnable)).start();
				}
				break;
			case -8:
				// Congregation form
				if (!menuData.allChecked) {
					AppUtils.showConfirmDialog(this, getString(R.string.titleCongregationForm),
							app.share.AppUtils.concatStringsWithNewline(getString(R.string.dbConfirmSubtitleQuery), getString(R.string.dbReportSubtitleOnline)),
							new ExportDialogListener(this));
					break;
				} else {
					ExportS1Task runnable = new ExportS1Task(this, currentDate, export);
					(new Thread(runnable)).start();
				}
				break;
			case -7: {
				// Adjustments list
				TotalFragment total = sectionsAdapter.congregationFragment;
				if (total != null) {
					CardReportCongregationTotal card = total.reportCongregationTotal;
					if (card != null) card.openAdjustments();
				}
				break;
			}
			case -6:
				setLocked(false);
				break;
			case -5:
				// totalCount is the publisher count MenuLoader read for the month. With 3 the
				// confirmation shows the plural text for 3, while a count of 0 locks the month
				// without asking.
				if (menuData.totalCount > 0) {
					final String title = getString(R.string.menuReminderLockingMonth);
					final Resources r = getResources();
					final int totalCount = menuData.totalCount;
					AppUtils.showConfirmDialog(this, title,
							app.share.AppUtils.concatStringsWithNewline(r.getQuantityString(R.plurals.plurals_reminder_left, totalCount, totalCount),
									getString(R.string.dbReportSubtitleOnline)),
							new MainActivityDialogListener(this));
					break;
				}
				setLocked(true);
				break;
			case -4: {
				// Opens the publisher list in mode 2 with multiple selection for the current
				// month, with idGroup -2.
				Intent intent = new Intent(this, PublisherListActivity.class);
				intent.putExtra("ListMode", 2);
				intent.putExtra("ForMultiSelection", true);
				intent.putExtra("Option", 11);
				currentDate.addToIntent(intent);
				intent.putExtra("idGroup", -2L);
				startActivity(intent);
				break;
			}
			case -3: {
				// The export runs on a new thread for the spinner's current group, or for a -2
				// placeholder when no groups are loaded yet.
				final AppUtils.GroupItem group = getSelectedGroup();
				ExportReportRunnable runnable = new ExportReportRunnable(this, currentDate, group, export);
				(new Thread(runnable)).start();
				break;
			}
			case -2: {
				// List mode 4 opened with request 510, so the screen reloads when it returns.
				Intent intent2 = new Intent(this, PublisherListActivity.class);
				intent2.putExtra("ListMode", 4);
				intent2.putExtra("Option", 50);
				currentDate.addToIntent(intent2);
				intent2.putExtra("idGroup", -2L);
				startActivityForResult(intent2, 510);
				break;
			}
			case -1:
				// Check for an app update
				try {
					// The update check needs API 21 or higher and a non-null update manager. Both
					// listeners run on the main thread, since they show UI.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						AppUpdateManager manager = AppUtils.getAppUpdateManager(this);
						if (manager != null) {
							Task<AppUpdateInfo> updateInfo = manager.getAppUpdateInfo();
							FlexibleUpdateSuccessListener listener = new FlexibleUpdateSuccessListener(this);
							Executor executor = TaskExecutors.MAIN_THREAD;
							updateInfo.addOnSuccessListener(executor, listener);
							updateInfo.addOnFailureListener(executor, new AppUpdateFailureListener(this));
						}
					}
				} catch (Error e) {
					app.share.AppUtils.showErrorToast(e, this);
				} catch (Exception e) {
					app.share.AppUtils.showExceptionToast(e, this);
				}
				break;
			default:
				// Unknown ids are left to the caller, which treats them as publisher ids.
				return false;
		}

		return true;
	}

	@Override
	public void onSuccess() {
		sectionsAdapter.refreshFragments();
		reloadMenu(true, true);
	}

	/** Called in place of onSuccess once the set-up after a restore has loaded imported data: reloads the screen. */
	@Override
	public void onFailure() {
		onSuccess();
	}

	public final void onOptionsReady() { }

	@Override
	public void onResume() { super.onResume(); }

	@Override
	public void onFinished() {
		// Resets the export state so action -10 can run again. It also cancels notification -13
		// and drops the dialog and notification objects, so onProgress stops updating them.
		appFileStatus = 0;
		if (notificationManager != null) notificationManager.cancel(-13);
		notificationBuilder = null;
		notificationManager = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		final FragmentManager manager = getSupportFragmentManager();
		// Removing the headless fragment here is what lets the next -10 create a new one instead
		// of reopening this one.
		final ExportDialogFragment fragment = (ExportDialogFragment) manager.findFragmentByTag("appfile_fragment");
		if (fragment != null) {
			manager.beginTransaction().remove(fragment).commit();
		}
	}

	@Override
	public void onStarted() {
		showProgressDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Each tab fragment's menu items are shown only while its tab is current.
		sectionsAdapter.updateMenu();
		onOptionsReady();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Without the drawer, home acts as back: it saves the current tab to preferences
				// and closes.
				if (!drawerFragment.isDrawerEnabled()) {
					saveLastTab();
					finish();
				}
				break;
			case R.id.com_menu_export:
				// Export and share are consumed here without any action.
				return true;
			case R.id.com_menu_share:
				return true;
			case R.id.menu_next:
				// Moves one period forward. updateDate pushes the date to the tabs, and only the
				// drawer is reloaded because the groups loader does not use the date.
				currentDate.addPeriods(1, 1);
				updateDate();
				reloadMenu();
				return true;
			case R.id.menu_previous:
				currentDate.addPeriods(1, -1);
				updateDate();
				reloadMenu();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Nothing runs unless every requested permission was granted.
		if (AppUtils.isAllPermissionsGranted(this, grantResults)) {
			switch (requestCode) {
				case 3:
					app.share.AppUtils.importData(this, null, this);
					break;
				// Code 21 is the contacts request made by MenuLoader. Reloading the drawer lets it
				// load the contact photos it skipped.
				case 21:
				case 24219:
					reloadMenu();
					break;
				case 6429:
					TotalFragment card = sectionsAdapter.congregationFragment;
					if (card != null) {
						CardReportCongregationTotal cardChart = card.reportCongregationTotal;
						if (cardChart != null) {
							final int option = cardChart.shareOption;
							// The share option is re-run after the grant, except when it equals
							// title_activity_incoming_group, which leaves the method with no
							// further work.
							if (option != R.string.title_activity_incoming_group) {
								cardChart.onShareSelected(option);
							} else {
								return;
							}
						}
					}
					break;
				case 3429:
					// Storage permission asked by exportMonthlyReport: repeats the last drawer
					// action now that it can write.
					handleAction(lastMenuId);
					break;
				case 46288:
					handleLaunchIntent();
					break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child asking for a restart gets its result passed up and the same intent started again
		// after this activity finishes.
		if (data != null && data.getBooleanExtra("RESTART_ACTIVITY", false)) {
			// Restart the activity on request of the child activity.
			final Intent intent = getIntent();
			setResult(resultCode, data);
			finish();
			startActivity(intent);
			return;
		}
		// Request codes 0 and 510 fall through to the refresh at the end. Every other code returns
		// early, and for those codes other than 9243 only RESULT_OK results are handled.
		if (requestCode != 0) {
			if (resultCode != RESULT_OK && requestCode != 9243) return;
			switch (requestCode) {
				case 207:
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
					// Marks the rating as done only when at least 8 seconds passed since the time
					// stored in RatedPrefIntent; stored 100 and now 107 leaves it unset, now 108
					// sets it.
					Long time = prefs.getLong("RatedPrefIntent", 0L);
					if (AppUtils.getCurrentTimeSeconds() - time >= 8L) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("RatedPrefOk", true);
						editor.apply();
					}
					return;
				case 510:
					break;
				case 520:
					// The adjustments screen reports through HasData whether adjustments exist.
					// The flag updates the card and the adjustments item's subtitle without a full
					// reload.
					boolean updated = data.getBooleanExtra("HasData", false);
					TotalFragment cong = sectionsAdapter.congregationFragment;
					if (cong != null) cong.reportCongregationTotal.setHasAdjustments(updated);
					menuData.setItemSubtitle(this, updated);
					drawerFragment.refreshDrawerItems();
					return;
				case 1007:
					DriveBackupManager backup = new DriveBackupManager(this);
					backup.dbInfo = this;
					backup.startBackup();
					return;
				case 1016:
					PublisherLauncher.handleListResult(requestCode, data, this);
					return;
				case 9243:
					// Only a result other than RESULT_OK reaches refresh, which makes the drawer's
					// update entry visible.
					if (resultCode != RESULT_OK) refresh();
					return;
				default:
					return;
			}
		}
		// Requests 0 and 510 reload both tabs, the spinner groups and the drawer.
		sectionsAdapter.refreshFragments();
		reloadMenu(true, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.initActivityToolbar(this, R.layout.com_activity_drawer, R.string.title_attendance_main, true);

		// True when a restore dialog or a report list was opened from the launch intent. In that
		// case none of the start-up prompts below run.
		boolean showDialog = handleLaunchIntent();

		if (!showDialog) {
			final AppUtils.Section[] sections = {AppUtils.Section.ServiceReport, AppUtils.Section.MeetingSchedule,
					AppUtils.Section.Territory, AppUtils.Section.Toolmaps, AppUtils.Section.WaterMeter};
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			int count = sections.length;
			// The first-install time is written only once, since the key is checked first.
			if (!prefs.contains("FirstInstall")) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("FirstInstall", AppUtils.getCurrentTimeSeconds());
				editor.apply();
			}

			// Remember the first start of each version
			final String key = "Version_".concat(String.valueOf(AppUtils.getVersionCode(this)));
			boolean firstRun = !prefs.getBoolean(key, false);
			if (firstRun) {
				prefs.edit().putBoolean(key, true).apply();
			}
			final int sdk = Build.VERSION.SDK_INT;
			// A changed API level also counts as a first run, so the schema and index update below
			// runs again.
			if (sdk != prefs.getInt("LastSDK", 0)) {
				prefs.edit().putInt("LastSDK", sdk).apply();
				try {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
					editor.putBoolean("hasPowerManagement", true);
					editor.apply();
				} catch (Exception error) {
					app.share.AppUtils.showError(error, this);
				}
				firstRun = true;
			}

			DatabaseApplication application;
			PublisherDatabase database;
			// On a first run the schema and indexes are brought up to date. The update check only
			// happens on later starts.
			if (firstRun) {
				application = (DatabaseApplication) getApplicationContext();
				database = null;
				try {
					database = (PublisherDatabase) application.openDatabase(this, true);
					database.updateSchema();
					database.updateIndexes();
				} catch (SQLException e) {
					app.share.AppUtils.showError(e, this);
				} finally {
					if (database != null) {
						database.close();
					}
				}
			} else
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						AppUpdateManager reviewManager = AppUtils.getAppUpdateManager(this);
						if (reviewManager != null) {
							// Check for an app update.
							Task<AppUpdateInfo> updateSuccess = reviewManager.getAppUpdateInfo();
							AppUpdateSuccessListener listener = new AppUpdateSuccessListener(this);
							updateSuccess.addOnSuccessListener(TaskExecutors.MAIN_THREAD, listener);
						}
					}
				} catch (Error e) {
					app.share.AppUtils.showErrorToast(e, this);
				} catch (Exception e) {
					app.share.AppUtils.showExceptionToast(e, this);
				}

			// Ask from time to time to enable the automatic online backup.
			boolean askedForBackup;
			try {
				final SharedPreferences backupPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Asks only when automatic backup is off, the user has not declined for good, and
				// the once-per-day helper allows it for its stored key.
				if (!backupPrefs.getBoolean("prefDBOnlineBackupAuto", false)
						&& !backupPrefs.getBoolean("DontAskToEnabled", false)
						&& AppUtils.shouldShowOncePerDay(backupPrefs, "AskToEnabledLastTime3", 15)) {
					new AlertDialog.Builder(this).setTitle(2131624296)
							.setIcon(AppUtils.resolveThemeResourceId(this, R.attr.com_ic_warning))
							.setMessage(app.share.AppUtils.concatResourceStringLines(this, 2131624189, 2131624190)).setCancelable(false)
							.setPositiveButton(android.R.string.yes, new OnlinePrefsListener(this))
							.setNegativeButton(2131624282, new DontAskAgainListener(this))
							.setNeutralButton(2131624274, new EnableLaterListener(this)).show();
					askedForBackup = true;
				} else {
					askedForBackup = false;
				}
			} catch (Exception e) {
				app.share.AppUtils.showExceptionToast(e, this);
				askedForBackup = false;
			}

			// Each section's ordinal picks one promotion dialog. The loop stops at the first
			// dialog shown, so at most one promotion appears per start. The rating prompt comes
			// only when no promotion was shown.
			if (!askedForBackup) {
				int i = 0;
				while (i < count) {
					switch (sections[i].ordinal()) {
						case 0:
							if (AppUtils.showNewAppDialog(this, "TerritoriesLastTime", "Territories",
									R.string.app_territories_title, 65, 7, "com.servico.territorios",
									-1723828, R.drawable.com_ic_app_territory)) {
								showDialog = true;
							}
							break;
						case 1:
							if (getResources().getBoolean(R.bool.showWaterConsumptionApp) && AppUtils.showNewAppDialog(this,
									"WaterLastTime", "WaterConsumption", R.string.app_water_consumption_title, 185, 7,
									"com.water.consumption", -9070399, R.drawable.com_ic_app_meters)) {
								showDialog = true;
							}
							break;
						case 2:
							if (AppUtils.showNewAppDialog(this, "MeetingScheduleLastTime", "MeetingSchedule",
									R.string.app_meeting_schedule_title, 125, 7, "com.service.meetingschedule",
									-5552196, R.drawable.com_ic_app_meeting_schedule)) {
								showDialog = true;
							}
							break;
						case 3:
							if (AppUtils.showNewAppDialog(this, "ServiceReportLastTime", "ServiceReport",
									R.string.app_reports_title, 35, 7, "com.service.reports",
									-10378803, R.drawable.com_ic_app_reports)) {
								showDialog = true;
							}
							break;
						case 4:
							if (AppUtils.showNewAppDialog(this, "ToolmapsLastTime", "Toolmaps",
									R.string.app_toolmaps_title, 95, 7, "com.service.fullscreenmaps",
									-8562613, R.drawable.com_ic_app_earth)) {
								showDialog = true;
							}
							break;
						case 5:
							if (AppUtils.showNewAppDialog(this, "SecretaryLastTime", "Secretary",
									R.string.app_secretary_title, 155, 7, "com.service.secretary",
									-11817649, R.drawable.com_ic_app_secretary)) {
								showDialog = true;
							}
							break;
					}
					if (showDialog) break;
					i++;
				}

				if (!showDialog) AppUtils.showRatingPromptIfNeeded(this, false, 22);
			}
		}
		// Status 1 reopens the progress dialog and status 2 rebuilds the notification, since
		// neither object survives recreation.
		if (savedInstanceState != null) {
			currentDate = new CalendarDate(savedInstanceState, "");
			lastMenuId = savedInstanceState.getInt("lastIdMenu");
			appFileStatus = savedInstanceState.getInt("appfile_status");
			if (appFileStatus == 1) showProgressDialog();
			else if (appFileStatus == 2) showExportNotification();
		} else if (currentDate == null) {
			// Only falls back to the default when handleLaunchIntent did not already set
			// currentDate from report arguments.
			currentDate = PublisherLauncher.defaultServiceDate();
		}

		drawerLayout = findViewById(R.id.drawer_layout);
		drawerView = findViewById(R.id.navigation_drawer);

		BottomNavigationView bottomNavigationView = new BottomNavigationView(this, null);

		final FrameLayout bottom_container = findViewById(R.id.viewBotton);
		bottom_container.addView(bottomNavigationView);
		bottom_container.setVisibility(View.VISIBLE);
		bottomNavigationView.setOnMenuItemSelectedListener(new MainActivityCallback(this));
		// On two-pane layouts the bottom items are framed by separators; MainActivityCallback
		// handles their ids 10, 9, 20 and 11.
		boolean landscape = getResources().getBoolean(R.bool.com_useDrawerTwoPanes);
		if (landscape) bottomNavigationView.addSeparator();
		bottomNavigationView.addItem(10, R.string.title_activity_groups, R.drawable.ic_group_green_24px);
		bottomNavigationView.addItem(9, R.string.title_activity_absent_people, R.drawable.ic_account_clock_blue_24dp);
		bottomNavigationView.addItem(20, R.string.queryWeekend, R.drawable.ic_sofa);
		bottomNavigationView.addItem(11, R.string.title_activity_incoming_group, R.drawable.ic_inbox_full);
		if (landscape) bottomNavigationView.addSeparator();
		bottomNavigationView.setBackgroundColorId(R.color.com_bottom);

		findViewById(R.id.fab).setVisibility(View.GONE);

		// Set up the ViewPager with the sections adapter.
		sectionsAdapter = new SectionsPagerAdapter(this, findViewById(R.id.container));
		sectionsAdapter.addTab(R.string.report_attendance, 0);
		sectionsAdapter.addTab(R.string.title_activity_congregation_detail_list, 1);
		listAdapter = new ActionBarSpinnerAdapter(this, sectionsAdapter, 1L);
		listAdapter.selectListener = new ActionBarSpinnerAdapter.OnSpinnerItemChosenListener() {
			@Override
			public void onItemChosen(int position, long id, boolean alt) {
				// A non-alternate pick changes the group, and re-applying the same date makes both
				// tabs reload for it, or marks them pending.
				if (alt != true) {
					sectionsAdapter.idGroup = id;
					sectionsAdapter.setDate(sectionsAdapter.date);
				}
			}
		};
		// The start-up group comes from the id stored for tab 0, and the adapter shares
		// currentDate itself rather than a copy.
		sectionsAdapter.idGroup = listAdapter.getStoredId(0);
		sectionsAdapter.date = currentDate;
		sectionsAdapter.setCurrentTab(0, true);

		// Navigation drawer fragment.
		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		drawerFragment.mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		drawerFragment.mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		// Initialize the callbacks that will reload the data for each of the arrays adapters.
		groupsLoaderCallbacks = this;
		// The drawer loader's results go to DrawerLoaderCallbacks, while onLoadFinished in this
		// class handles only loader 0.
		menuLoaderCallbacks = new DrawerLoaderCallbacks(this);
		// Loader id 0 holds the spinner's groups and id 1 the drawer items. reloadMenu, onDestroy
		// and onLoadFinished use the same ids.
		getSupportLoaderManager().initLoader(0, null, groupsLoaderCallbacks).forceLoad();
		getSupportLoaderManager().initLoader(1, null, menuLoaderCallbacks).forceLoad();
	}

	@Override
	public void onDestroy() {
		// Both loaders are destroyed before the adapters they feed are cleared.
		getSupportLoaderManager().destroyLoader(0);
		getSupportLoaderManager().destroyLoader(1);
		if (listAdapter != null) listAdapter.clear();
		if (sectionsAdapter != null) sectionsAdapter.clearTabs();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The empty prefix matches the CalendarDate(bundle, "") read in onCreate, and the two int
		// keys match the ones read there.
		if (currentDate != null) currentDate.saveToBundle(outState, "");
		saveLastTab();
		outState.putInt("lastIdMenu", lastMenuId);
		outState.putInt("appfile_status", appFileStatus);
	}

	public final void reloadMenu(boolean reloadGroups, boolean reloadDrawer) {
		LoaderManager manager = getSupportLoaderManager();
		// When any loader is running, the requested ones are destroyed first, so restartLoader
		// then creates new loaders instead of reusing busy ones.
		if (manager.hasRunningLoaders()) {
			if (reloadGroups) manager.destroyLoader(0);
			if (reloadDrawer) manager.destroyLoader(1);
		}
		if (reloadGroups) {
			manager.restartLoader(0, null, groupsLoaderCallbacks).forceLoad();
		}
		if (reloadDrawer) {
			manager.restartLoader(1, null, menuLoaderCallbacks).forceLoad();
		}
	}

	/**
	 * Reloads the drawer only, as needed after a month change.
	 */
	public final void reloadMenu() {
		reloadMenu(false, true);
	}

	public final void putGroupExtra(Intent intent) {
		currentDate.addToIntent(intent);
		final AppUtils.GroupItem item = getSelectedGroup();
		// The group id is added only for a real group, not for the add-new entry.
		if (!item.isAddNew()) intent.putExtra("idGroup", item.id);
	}

	public final void updateDate() {
		listAdapter.setSubtitle(currentDate.formatPeriod(this, 1));
		sectionsAdapter.setDate(sectionsAdapter.date = currentDate);
	}

	public final AppUtils.GroupItem getSelectedGroup() {
		// Before the first group load this returns a placeholder with id -2, the same id other
		// intents pass as idGroup.
		if (groups == null) return new AppUtils.GroupItem(-2L);

		return groups.get(listAdapter.getSelectedPosition());
	}

	/**
	 * Handle the item pressed on the menu navigation drawer.
	 *
	 * @param item The item that was selected.
	 */
	@Override
	public void onNavigationItemSelected(DrawerAdapter.DrawerItem item) {
		final int id = item.groupId;
		// The id is recorded before handleAction, so a permission retry (3429) repeats this same
		// choice.
		lastMenuId = id;
		if (!handleAction(id)) {
			PublisherLauncher.openPublisherDetail(this, lastMenuId, item.title, 1, currentDate, 510, false);
		}
	}

	public final boolean handleLaunchIntent() {
		// Two launch paths: a backup URI to restore, or a "Report" extra that opens the report
		// list.
		final BaseDatabase.RestoreTask restoreTask = new BaseDatabase.RestoreTask(this, MainActivity.this, "publishers");
		// With a URI this always returns true, even when no source was found or an error was
		// shown, so onCreate skips its prompts.
		if (restoreTask.hasUri()) {
			try {
				final FileExporter.UriFileReader.ExportSource source = restoreTask.resolveSource();
				if (source != null && source.file != null) {
					// A content URI is shown as its string, and any other URI is shown as a backup
					// file built from its path; OK hands the source to ConfirmClickListener.
					new AlertDialog.Builder(restoreTask.activity).setIcon(AppUtils.resolveThemeResourceId(restoreTask.activity,
							R.attr.com_ic_warning)).setTitle(R.string.dbAsyncTitleRestore)
							.setMessage("content".equals(restoreTask.uri.getScheme())
									? BaseDatabase.buildPathMessage(restoreTask.activity, restoreTask.uri.toString())
									: BaseDatabase.buildBackupMessage(restoreTask.activity, new File(restoreTask.uri.getPath())))
							.setPositiveButton(android.R.string.ok, new ConfirmClickListener(restoreTask, source))
							.setNegativeButton(android.R.string.cancel, null).show();
				}
			} catch (Exception e) {
				app.share.AppUtils.showExceptionToast(e, restoreTask.activity);
			}

			return true;
		} else {
			try {
				final Intent intent = getIntent();
				if (intent.getBooleanExtra("Report", false)) {
					final Intent reportsIntent = new Intent(this, PublisherListActivity.class);
					reportsIntent.putExtra("ListMode", 1);
					reportsIntent.putExtra("Option", 10);

					final Bundle args = intent.getBundleExtra("ReportArgs");
					reportsIntent.putExtra("Report", true);
					reportsIntent.putExtra("ReportArgs", args);
					// The month comes from the report arguments, and putGroupExtra then adds it
					// with the selected group to the list intent.
					currentDate = new CalendarDate(args, "");
					putGroupExtra(reportsIntent);
					startActivityForResult(reportsIntent, 510);

					return true;
				}
			} catch (Exception e) {
				app.share.AppUtils.showExceptionToast(e, this);
			}
		}

		return false;
	}

	public final void showExportNotification() {
		// Notification -13 is shared with onProgress and onFinished, and the builder is kept so
		// progress can be re-posted.
		notificationBuilder = ReportExporter.buildExportNotification(this, "com.service.stop.congregationfile");
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(-13, notificationBuilder.build());
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps; only its Hide and Cancel buttons act
	 * on the export.
	 */
	public final void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIcon(R.drawable.ic_briefcase_clock_outline);
		progressDialog.setTitle(R.string.titleSyncToBackgroundProcess);
		progressDialog.setMessage(getString(R.string.messageInitializingDatabase));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buttonHide), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				app.share.AppUtils.showToastResourceString(MainActivity.this, R.string.toastSyncCongregationFile);
				// Hide moves the export to state 2 and shows the notification, so onProgress
				// updates both from then on.
				MainActivity.this.appFileStatus = 2;
				showExportNotification();
			}
		});
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.buttonCancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				final Context c = MainActivity.this;
				// Cancel only sets the static cancelled flag on ExportDialogFragment and shows a
				// toast; the state is reset when onFinished runs.
				ExportDialogFragment.cancelled = true;
				app.share.AppUtils.showToast(c, c.getString(R.string.cancelling_backup), Toast.LENGTH_SHORT);
			}
		});
		progressDialog.show();
	}

	@Override
	public void onProgress(int position, int total) {
		// Position 3 of total 10 draws the notification bar at 3 of 10 and sets the dialog to 3
		// with maximum 10, for whichever of the two exists.
		if (notificationBuilder != null) {
			notificationBuilder.setProgress(total, position, false);
			notificationManager.notify(-13, notificationBuilder.build());
		}
		if (progressDialog != null) {
			progressDialog.setProgress(position);
			progressDialog.setMax(total);
		}
	}

	/**
	 * Creates the loader of the groups shown in the spinner.
	 *
	 * @param i    The ID whose loader is to be created.
	 * @param args Any arguments supplied by the caller.
	 * @return A new loader of the groups.
	 */
	@Override
	public Loader<List<AppUtils.GroupItem>> onCreateLoader(int i, Bundle args) {
		// The id is ignored, because this activity is the callback only for loader 0.
		return new GroupsLoader(this);
	}

	public void reload() {
		reloadMenu();
	}

	@Override
	public void refresh() {
		needsRefresh = true;
		MenuModel result = menuData;
		if (result != null) {
			final int index = result.firstIndex;
			if (index != -1) {
				DrawerAdapter adapter = drawerFragment.mDrawerAdapter;
				if (adapter != null) {
					adapter.items.get(index).visible = true;
				}
			}
			drawerFragment.refreshDrawerItems();
		}
	}

	/**
	 * Locks or unlocks the month shown on the totals card, then syncs the drawer's lock items with
	 * the new state.
	 */
	public final void setLocked(boolean locked) {
		TotalFragment congregation = sectionsAdapter.congregationFragment;
		if (congregation != null) {
			CardReportCongregationTotal card = congregation.reportCongregationTotal;
			if (card != null) {
				PublisherDatabase database = new PublisherDatabase(card.context, false);
				try {
					database.open(5002);
					// Locking moves the month's adjusted balance forward: each adjusted total is
					// stored negated on this month and positive on the next month with a note. An
					// adjusted total1 of 5 gives -5 now and +5 next month.
					if (locked) {
						database.lockMonth(card.accumulator.date);
						PublisherDatabase.ReportTotals totals = new PublisherDatabase.ReportTotals(card.context, card.accumulator.date);
						if (totals.valid) {
							database.saveReportTotals(card.accumulator.date,
									-totals.adjusted.total1,
									-totals.adjusted.total2,
									-totals.adjusted.total3,
									-totals.adjusted.total4,
									-totals.adjusted.total5,
									-totals.adjusted.total6,
									-totals.adjusted.total7,
									-totals.adjusted.total8,
									-totals.adjusted.total9,
									-totals.adjusted.total10,
									-totals.adjusted.total11,
									-totals.adjusted.total12,
									-totals.adjusted.total13,
									-totals.adjusted.total14,
									-totals.adjusted.total15,
									-totals.adjusted.total16,
									-totals.adjusted.total17,
									-totals.adjusted.total18,
									-totals.adjusted.total19,
									null, card.report);
							card.setHasAdjustments(card.report.hasAdjustments);
							CalendarDate newDate = card.accumulator.date.copy();
							newDate.addMonths(1);
							PublisherDatabase.ReportTotals adjusted = totals.adjusted;
							database.saveReportTotals(newDate,
									adjusted.total1, adjusted.total2, adjusted.total3, adjusted.total4,
									adjusted.total5, adjusted.total6, adjusted.total7, adjusted.total8,
									adjusted.total9, adjusted.total10, adjusted.total11, adjusted.total12,
									adjusted.total13, adjusted.total14, adjusted.total15, adjusted.total16,
									adjusted.total17, adjusted.total18, adjusted.total19,
									card.context.getString(R.string.sqlNotesOnlineAdjustment), null);
						}
						app.share.AppUtils.showShortToastResource(card.context, R.string.labelLockManually);
					} else {
						// Unlocking removes the month's row from months_locked, matched on year
						// and month.
						database.deleteRows("months_locked", "Year=? AND Month=?",
								database.getFilterArgs(new app.dialogs.TimeValuePair(card.accumulator.date, 1)));
						app.share.AppUtils.showShortToastResource(card.context, R.string.labelUnlockManually);
					}
					// The card's lock flag and icon change only after the database step worked; on
					// an exception the error is shown and the database is still closed.
					card.report.locked = locked;
					card.updateLockIcon();
				} catch (Exception e) {
					app.share.AppUtils.showError(e, card.context);
				} finally {
					database.closeHelper();
				}
			}
		}
		// The drawer model and the drawer are updated even when no totals card is attached.
		menuData.setCheckedState(locked);
		drawerFragment.refreshDrawerItems();
	}

	/**
	 * Called when a previously created loader has finished its load.
	 *
	 * @param loader The Loader that has finished.
	 * @param data   The data generated by the Loader.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onLoadFinished(Loader loader, Object data) {
		List list = (List) data;
		// Only loader 0 is handled here. The stored id for the current tab restores the spinner
		// selection, and the subtitle shows the period.
		if (loader.getId() == 0) {
			try {
				groups = list;
				ActionBarSpinnerAdapter adapter = listAdapter;
				CharSequence subtitle = currentDate.formatPeriod(this, 1);
				TabPagerAdapter pager = adapter.pagerAdapter;
				adapter.updateItems(list, adapter.getStoredId(pager != null ? pager.currentTabId() : 0));
				adapter.titleSet = false;
				adapter.subtitleText = subtitle;
				adapter.subtitleSet = true;
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				app.share.AppUtils.showExceptionToast(e, this);
			}
		}
	}

	/**
	 * Called when a previously created loader is being reset, making its data unavailable.
	 *
	 * @param loader The Loader that is being reset.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		// Clears the spinner when the groups loader is reset, so no stale groups stay selectable.
		listAdapter.clear();
	}

	public final void saveLastTab() {
		try {
			// Saves the current tab under "LastTab"; a failure only shows a toast.
			PreferenceManager.getDefaultSharedPreferences(this)
					.edit().putInt("LastTab", sectionsAdapter.currentTabId()).apply();
		} catch (Exception e) {
			app.share.AppUtils.showExceptionToast(e, this);
		}
	}

	/**
	 * Loads the groups of publishers shown in the spinner.
	 */
	public static final class GroupsLoader extends AsyncTaskLoader {
		/**
		 * Context used to open the database off the main thread.
		 */
		public Context context;

		@Override
		public Object loadInBackground() {
			List<AppUtils.GroupItem> result;
			BaseDatabase database = new PublisherDatabase(context, true);
			try {
				database.open(5002);
				// When the list is not empty, the first entry is renamed to the committees label
				// and the last entry is removed. A one-entry list ends empty, and on an error null
				// is returned, which clears groups.
				result = database.getGroupItems("publishers_groups", false, R.string.actionCongregationAdd);
				if (result.size() > 0) {
					result.get(0).displayName = context.getString(R.string.menuPublisherLabelCommittees);
					result.remove(result.size() - 1);
				}
			} catch (Exception e) {
				app.share.AppUtils.showError(e, getContext());
				result = null;
			} finally {
				database.closeHelper();
			}

			return result;
		}

		public GroupsLoader(Context context) {
			super(context);
			this.context = context;
		}
	}

	/**
	 * Loads the items of the navigation drawer for the given month.
	 */
	public static final class MenuLoader extends AsyncTaskLoader {
		/**
		 * Activity used for strings, resources, permissions and the database, and the month the
		 * drawer is built for.
		 */
		public Activity activity;
		public CalendarDate date;

		@Override
		public Object loadInBackground() {
			MenuModel result = new MenuModel();
			result.items = new ArrayList<>();
			PublisherDatabase database = new PublisherDatabase(activity, true);
			Cursor cursor = null;
			try {
				database.open(5002);
				result.items.add(new DrawerAdapter.DrawerItem(activity.getString(R.string.title_attendance_main), true));
				// Index fields remember where the switchable items land. With the header at 0, the
				// update entry is at 1, the date at 2, attendance at 3, unlock at 4, lock at 5 and
				// adjustments at 6.
				result.firstIndex = result.items.size();
				String updateTitle = activity.getString(R.string.label_update_menu);
				Drawable iconDrawable = activity.getResources().getDrawable(R.drawable.com_ic_file_download_red_36dp);
				DrawerAdapter.DrawerItem updateItem = new DrawerAdapter.DrawerItem(-1, updateTitle, "");
				updateItem.iconDrawable = iconDrawable;
				result.items.add(updateItem);
				result.items.add(new DrawerAdapter.DrawerItem(date.toDisplayString(activity)));
				// The publisher count also feeds totalCount, which the lock confirmation of action
				// -5 uses.
				final int count = result.totalCount = database.countPublishers(date);
				String publishers = activity.getString(R.string.menuReportLabelPublishers, String.valueOf(count));
				result.secondIndex = result.items.size();
				DrawerAdapter.DrawerItem attendance = new DrawerAdapter.DrawerItem(-4,
						activity.getString(R.string.menuReportOnlineAttendance), publishers);
				attendance.iconRes = R.drawable.ic_comment_alert_outline_grey600_24dp;
				result.items.add(attendance);
				result.thirdIndex = result.items.size();
				result.items.add(new DrawerAdapter.DrawerItem(-6, activity.getString(R.string.menuReminderLockMonth),
						R.drawable.ic_lock_open_outline_grey600_24dp));
				result.fourthIndex = result.items.size();
				result.items.add(new DrawerAdapter.DrawerItem(-5, activity.getString(R.string.menuReminderLockingMonth),
						R.drawable.ic_lock_outline_grey600_24dp));
				// The month's lock state decides at once which of unlock, lock and attendance are
				// visible.
				result.setCheckedState(database.isMonthLocked(date));
				result.fifthIndex = result.items.size();
				result.items.add(new DrawerAdapter.DrawerItem(-7, activity.getString(R.string.menuReportAdjustmentsList),
						R.drawable.ic_contrast_grey600_24dp));
				result.setItemSubtitle(activity, database.hasAdjustmentData(date));
				// The export entry is the S-1 form (-8) when enabled, otherwise the monthly report
				// (-9); only one of them is added.
				if (ExportPreference.GetS1Enabled(activity)) {
					result.items.add(new DrawerAdapter.DrawerItem(-8, activity.getString(R.string.titleCongregationForm),
							R.drawable.ic_file_move_outline_grey_24dp));
				} else
					result.items.add(new DrawerAdapter.DrawerItem(-9, activity.getString(R.string.titleMonthlyReport),
							R.drawable.ic_file_move_outline_grey_24dp));
				result.items.add(new DrawerAdapter.DrawerItem());
				result.items.add(new DrawerAdapter.DrawerItem(activity.getString(R.string.menuPublisherLabelCommittees)));
				DrawerAdapter.DrawerItem notes = new DrawerAdapter.DrawerItem(-2, activity.getString(R.string.queryNotes),
						activity.getString(R.string.title_month_balance));
				notes.iconRes = R.drawable.ic_note_text_outline_grey_24dp;
				result.items.add(notes);
				DrawerAdapter.DrawerItem missing = new DrawerAdapter.DrawerItem(-3,
						activity.getString(R.string.menuReminderReportMissing), activity.getString(R.string.menuReportMissing));
				missing.iconRes = R.drawable.ic_note_search_outline_gray_24dp;
				result.items.add(missing);
				DrawerAdapter.DrawerItem committee = new DrawerAdapter.DrawerItem(-14,
						activity.getString(R.string.report_adjust_service_committee),
						activity.getString(R.string.menuPublisherLabelCommittees));
				committee.iconRes = R.drawable.ic_briefcase_account_outline;
				result.items.add(committee);
				result.items.add(new DrawerAdapter.DrawerItem(-10, activity.getString(R.string.titleSyncToBackgroundProcess),
						R.drawable.ic_briefcase_clock_outline));
				cursor = database.getAttendanceCursor();
				// Each attendance row becomes an item whose id is the row's _id, so choosing it
				// opens that publisher's details instead of a fixed action.
				if (cursor != null && cursor.moveToFirst()) {
					result.items.add(new DrawerAdapter.DrawerItem());
					result.items.add(new DrawerAdapter.DrawerItem(activity.getString(R.string.title_activity_groups)));
					final int colIdIndex = cursor.getColumnIndex("_id");
					final int colNameIndex = cursor.getColumnIndex("FullName");
					final int colIconIndex = cursor.getColumnIndex("thumbnailUri");
					boolean hasContacts = true;
					boolean processIcon = true;
					do {
						DrawerAdapter.DrawerItem item = new DrawerAdapter.DrawerItem((int) cursor.getLong(colIdIndex),
								cursor.getString(colNameIndex), R.drawable.ic_account_star_grey_24dp);
						if (!cursor.isNull(colIconIndex)) {
							// Contacts permission is checked once, at the first row with a photo.
							// Without it photos are skipped and permission is asked after the
							// loop, and its grant (request 21) reloads the drawer.
							if (processIcon) {
								hasContacts = AppUtils.hasPermission(activity, "android.permission.READ_CONTACTS");
								processIcon = false;
							}
							if (hasContacts) {
								item.icon = ButtonContact.loadCircularBitmap(activity, Uri.parse(cursor.getString(colIconIndex)));
							}
						}
						result.items.add(item);
					} while (cursor.moveToNext());
					if (!hasContacts) AppUtils.requestPermissions(activity, 21, "android.permission.READ_CONTACTS");
				}
				result.items.add(new DrawerAdapter.DrawerItem());
				result.items.add(new DrawerAdapter.DrawerItem(-12, activity.getString(R.string.menuActionCloudBackup),
						R.drawable.ic_account_supervisor_circle_grey_24dp));
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				// The drive item is shown only when both the default online account and the
				// restore menu preferences are on.
				boolean showDriveItem = prefs.getBoolean("prefDBOnlineAccountDefault", false)
						&& prefs.getBoolean("prefDBOnlineRestoreMenu", false);
				if (showDriveItem) {
					result.items.add(new DrawerAdapter.DrawerItem(-11, activity.getString(R.string.dbTitleSendToDrive),
							R.drawable.ic_system_update_alt_grey_24px));
				}
				result.items.add(new DrawerAdapter.DrawerItem(-13, activity.getString(R.string.title_activity_configuration),
						R.drawable.ic_settings_grey_24px));
			} catch (Exception e) {
				app.share.AppUtils.showExceptionToast(e, activity);
			} finally {
				if (cursor != null) cursor.close();
				database.closeHelper();
			}

			return result;
		}

		public MenuLoader(Activity activity, CalendarDate date) {
			super(activity);
			this.activity = activity;
			this.date = date;
		}
	}

	/**
	 * Drawer items plus the positions of the items that later calls change in place, the publisher
	 * count and the lock state.
	 */
	public static class MenuModel {
		public List<DrawerAdapter.DrawerItem> items;
		public int totalCount;
		public int firstIndex, secondIndex, fourthIndex, thirdIndex, fifthIndex;
		public boolean allChecked;

		/**
		 * Changes the subtitle of the adjustments item only.
		 */
		public void setItemSubtitle(Context context, boolean hasData) {
			if (hasData) {
				items.get(fifthIndex).subtitle = context.getString(R.string.hintDialogAdjustments);
			} else {
				items.get(fifthIndex).subtitle = "";
			}
		}

		/**
		 * A locked month shows only the unlock item, while an unlocked month shows lock and
		 * attendance instead. allChecked then lets handleAction export without asking.
		 */
		public void setCheckedState(boolean state) {
			items.get(thirdIndex).visible = state;
			items.get(fourthIndex).visible = !state;
			items.get(secondIndex).visible = !state;
			allChecked = state;
		}
	}

	/**
	 * Reloads the groups after they may have changed.
	 */
	@Override
	public void perform() {
		reloadMenu(true, false);
	}

	/**
	 * Pager adapter with the congregation totals tab and the congregation detail tab.
	 */
	public static class SectionsPagerAdapter extends TabPagerAdapter {
		public long idGroup;
		public CalendarDate date;
		public TotalFragment congregationFragment = null;
		public CongregationDetailFragment secondFragment = null;
		/**
		 * Set when a tab must load its data once it is attached.
		 */
		public boolean firstPending = false, secondPending = false;

		/**
		 * Creates the fragment of the given page.
		 *
		 * @param i The position of the page.
		 * @return The fragment of the page.
		 */
		@Override
		public Fragment createFragment(int i) {
			// Each fragment gets a copy of the date, since currentDate is changed in place by the
			// next and previous menu items. Any other position gets an empty Fragment.
			switch (i) {
				case 0:
					congregationFragment = new TotalFragment();
					congregationFragment.option = congregationFragment.option;
					congregationFragment.day = date.copy();
					congregationFragment.groupId = idGroup;
					return congregationFragment;
				case 1:
					secondFragment = new CongregationDetailFragment();
					secondFragment.option = secondFragment.option;
					secondFragment.period = date.copy();
					secondFragment.groupId = idGroup;
					return secondFragment;
			}
			return new Fragment();
		}

		/**
		 * A tab whose fragment does not exist yet is marked pending, and setTabId loads it once it
		 * is attached.
		 */
		public void refreshFragments() {
			if (congregationFragment != null) {
				congregationFragment.restartLoader(congregationFragment.createState());
			} else firstPending = true;
			if (secondFragment != null) {
				secondFragment.restartLoader(secondFragment.createState());
			} else secondPending = true;
		}

		/** Shows the options menu items of the current tab's fragment only. */
		public void updateMenu() {
			final int tabId = currentTabId();
			if (congregationFragment != null) congregationFragment.setMenuVisibility(tabId == 0);
			if (secondFragment != null) secondFragment.setMenuVisibility(tabId == 1);
		}

		public SectionsPagerAdapter(AppCompatActivity activity, ViewPager pager) {
			super(activity, pager);
		}

		/**
		 * Keeps the fragment attached at the given page and loads its pending data.
		 *
		 * @param f The attached fragment.
		 * @param i The position of the page.
		 */
		@Override
		public void setTabId(Fragment f, int i) {
			switch (i) {
				case 0:
					congregationFragment = (TotalFragment) f;
					if (firstPending) {
						congregationFragment.setGroup(idGroup, date);
						firstPending = false;
					}
					break;
				case 1:
					secondFragment = (CongregationDetailFragment) f;
					if (secondPending) {
						secondFragment.updateGroup(idGroup, date);
						secondPending = false;
					}
					break;
			}
		}

		/**
		 * Applies the current idGroup with the new date to each fragment, or marks the missing one
		 * pending for setTabId.
		 */
		public final void setDate(CalendarDate changed) {
			if (congregationFragment != null) {
				congregationFragment.setGroup(idGroup, changed);
			} else firstPending = true;

			if (secondFragment != null) {
				secondFragment.updateGroup(idGroup, changed);
			} else secondPending = true;
		}
	}
}
