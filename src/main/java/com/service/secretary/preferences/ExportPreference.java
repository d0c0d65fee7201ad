/*
 * Drives the export settings screen for three report types, S21, S1 and S88, plus a general export
 * folder. LoadPreferences looks up each entry, fills its summary from shared preferences and
 * attaches listeners that open FileListActivity to pick a file or folder, each with its own
 * request code. The chosen path comes back through onActivityResult, which saves it under the
 * matching key and refreshes that summary. For file picks it also ticks the checkbox. Static
 * getters read the same keys, so export code can query these settings without this screen. Both
 * constructors run LoadPreferences, so the preference hierarchy must already be loaded when an
 * instance is built.
 */
package com.service.secretary.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.export.FileExporter;
import app.share.AppUtils;

import com.service.common.FileListActivity;
import com.service.common.preferences.PreferenceBase;

import java.io.File;

public class ExportPreference extends PreferenceBase {
	/**
	 * Loading runs right after the base is set up, so every entry looked up by findPreference must
	 * already exist in the added XML.
	 */
	public ExportPreference(PreferenceActivity preferenceActivity) {
		super(preferenceActivity);
		LoadPreferences();

	}

	public ExportPreference(PreferenceFragment preferenceFragment) {
		super(preferenceFragment);
		LoadPreferences();
	}


	/**
	 * Its summary doubles as the starting folder handed to the picker, so it is filled before the
	 * click listener is attached.
	 */
	private PreferenceScreen prefExportXlsFolder;

	/**
	 * Each report type has three keys: a checkbox key that enables it, a file key holding the
	 * chosen file path, and a folder key holding its export folder. The checkbox only becomes true
	 * once a file has been picked.
	 */
	public static final String KEY_prefExportS21 = "prefExportS21";
	private CheckBoxPreference prefConfS21;
	public static final String KEY_prefExportS21File = "prefExportS21File";
	public static final String KEY_prefExportS21Folder = "prefExportS21Folder";
	private PreferenceScreen prefExportS21Folder;
	/**
	 * Passes the stored folder string, or an empty string when unset, to
	 * FileExporter.resolveFolder. Returns a File, whereas the S1 and S88 folder getters return the
	 * absolute path as a string.
	 */
	public static File GetExportS21Folder(Context context) {
		return FileExporter.resolveFolder(context,
				PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefExportS21Folder,""));
	}

	public static final String KEY_prefExportS1 = "prefExportS1";
	private CheckBoxPreference prefConfS1;
	public static final String KEY_prefExportS1File = "prefExportS1File";
	public static final String KEY_prefExportS1Folder = "prefExportS1Folder";
	private PreferenceScreen prefExportS1Folder;

	public static final String KEY_prefExportS88 = "prefExportS88";
	private CheckBoxPreference prefConfS88;
	public static final String KEY_prefExportS88File = "prefExportS88File";
	public static final String KEY_prefExportS88Folder = "prefExportS88Folder";
	private PreferenceScreen prefExportS88Folder;

	/**
	 * With no file picked, the stored value is the default empty string, so this returns null
	 * instead of a File and callers must check for it.
	 */
	public static File GetS21File(Context context) {
		String fileName = GetS21FileName(context);
		if (AppUtils.isNullOrEmpty(fileName))
			return null;
		return new File(fileName);
	}

	public static String GetS21FileName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefExportS21File, "");
	}

	public static boolean GetS21Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefExportS21, false);
	}

	public static boolean GetS1Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefExportS1, false);
	}
	/**
	 * Unlike GetS21File and GetS88File, this returns the raw stored path string, which is empty
	 * when unset, not a File.
	 */
	public static String GetS1File(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefExportS1File, "");
	}
	public static String GetExportS1Folder(Context context) {
		return FileExporter.resolveFolder(context,
				PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefExportS1Folder,"")).getAbsolutePath();
	}

	public static boolean GetS88Enabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefExportS88, false);
	}
	public static File GetS88File(Context context) {
		String fileName = GetS88FileName(context);
		if (AppUtils.isNullOrEmpty(fileName))
			return null;
		return new File(fileName);
	}

	public static String GetS88FileName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefExportS88File, "");
	}
	public static String GetExportS88Folder(Context context) {
		return FileExporter.resolveFolder(context,
				PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefExportS88Folder,"")).getAbsolutePath();
	}
	/**
	 * The request codes are distinct so that onActivityResult can tell which picker returned; a
	 * repeated value would save the result under the wrong key.
	 */
	private final static int GET_XLS_FOLDER = 10;
	private final static int GET_S21_FILE = 30;
	private final static int GET_S21_FOLDER = 31;
	private final static int GET_S1_FILE = 32;
	private final static int GET_S1_FOLDER = 33;
	private final static int GET_S88_FILE = 35;
	private final static int GET_S88_FOLDER = 36;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled picks are ignored, leaving the stored settings and checkboxes unchanged.
		if (resultCode == Activity.RESULT_OK) {
			// Any exception while reading the FileName extra or saving it, such as a result
			// without extras, is shown as a toast instead of escaping.
			try {
				switch (requestCode) {
					case GET_XLS_FOLDER:
						// The general folder is saved under a literal key, and its summary is then
						// re-derived through FileExporter.getExportFolder rather than shown as
						// picked.
						saveSettings("prefExportXlsFolder",
								data.getExtras().getString("FileName"));
						SetSummaryExportXlsFolder();
						break;
					case GET_S1_FILE:
						saveSettings(KEY_prefExportS1File,
								data.getExtras().getString("FileName"));
						SetSummarySendS1();
						// The checkbox is ticked only here, after a file was chosen. setChecked
						// does not call the change listener, so this does not reopen the picker.
						prefConfS1.setChecked(true);
						break;
					case GET_S1_FOLDER:
						saveSettings(KEY_prefExportS1Folder,
								data.getExtras().getString("FileName"));
						SetSummaryExportS1Folder();
						break;
					case GET_S21_FILE:
						saveSettings(KEY_prefExportS21File,
								data.getExtras().getString("FileName"));
						SetSummarySendS21();
						prefConfS21.setChecked(true);
						break;
					case GET_S21_FOLDER:
						saveSettings(KEY_prefExportS21Folder,
								data.getExtras().getString("FileName"));
						SetSummaryExportS21Folder();
						break;
					case GET_S88_FILE:
						saveSettings(KEY_prefExportS88File,
								data.getExtras().getString("FileName"));
						SetSummarySendS88();
						prefConfS88.setChecked(true);
						break;
					case GET_S88_FOLDER:
						saveSettings(KEY_prefExportS88Folder,
								data.getExtras().getString("FileName"));
						SetSummaryExportS88Folder();
						break;
				}
			} catch (Exception e) {
				AppUtils.showExceptionToast(e, mActivity);
			}
		}
	}

	private void LoadPreferences() {
		// Default Folder for export
		prefExportXlsFolder = (PreferenceScreen) findPreference("prefExportXlsFolder");
		SetSummaryExportXlsFolder();
		prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(mContext, FileListActivity.class);
				intent.putExtra("DefaultFolder",
						prefExportXlsFolder.getSummary().toString());
				intent.putExtra("FilterTypeFile", -1);
				startActivityForResult(intent, GET_XLS_FOLDER);
				return true;
			}
		});
		// S-21
		prefConfS21 = (CheckBoxPreference) findPreference(KEY_prefExportS21);
		// The off summary is a formatted resource string that takes the report's own name string
		// as its argument.
		prefConfS21.setSummaryOff(mContext.getString(2131624608,
				mContext.getString(2131624442)));
		SetSummarySendS21();

		prefConfS21.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning the checkbox on starts the file picker and returns false, so the box
				// stays off until onActivityResult ticks it; a cancelled pick leaves it off.
				// Turning it off deletes the stored file path and returns true to accept the
				// change.
				if (newValue.equals(Boolean.TRUE)) {
					Intent intent = new Intent(mContext, FileListActivity.class);
					// Seeds the picker with the current file path, which is empty when none was
					// chosen yet.
					intent.putExtra("DefaultFolder", GetS21FileName(mContext));
					intent.putExtra("FilterTypeFile", 8);
					startActivityForResult(intent, GET_S21_FILE);
					return false;
				} else {
					deleteSettings(KEY_prefExportS21File);
				}
				return true;
			}
		});

		prefExportS21Folder = (PreferenceScreen) findPreference(KEY_prefExportS21Folder);
		SetSummaryExportS21Folder();
		prefExportS21Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(mContext, FileListActivity.class);
				intent.putExtra("DefaultFolder",
						prefExportS21Folder.getSummary().toString());
				intent.putExtra("FilterTypeFile", -1);
				startActivityForResult(intent, GET_S21_FOLDER);
				return true;
			}
		});

		((PreferenceScreen) findPreference("prefExportS21Conf"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Delegates to the base class to open the nested S21 settings under this
						// key.
						return openPreference("PREFS_EXPORT_S21");
					}
				});

		prefConfS1 = (CheckBoxPreference) findPreference(KEY_prefExportS1);
		prefConfS1.setSummaryOff(mContext.getString(
				2131624608, mContext.getString(2131624437)));
		SetSummarySendS1();
		prefConfS1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue.equals(Boolean.TRUE)) {
					Intent intent = new Intent(mContext, FileListActivity.class);
					// This is the same flow as S21, but the starting path comes from GetS1File,
					// which already returns the string.
					intent.putExtra("DefaultFolder", GetS1File(mContext));
					intent.putExtra("FilterTypeFile", 8);
					startActivityForResult(intent, GET_S1_FILE);
					return false;
				} else {
					deleteSettings(KEY_prefExportS1File);
				}
				return true;
			}
		});

		prefExportS1Folder = (PreferenceScreen) findPreference(KEY_prefExportS1Folder);
		SetSummaryExportS1Folder();
		prefExportS1Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(mContext, FileListActivity.class);
				intent.putExtra("DefaultFolder",
						prefExportS1Folder.getSummary().toString());
				intent.putExtra("FilterTypeFile", -1);
				startActivityForResult(intent, GET_S1_FOLDER);
				return true;
			}
		});

		((PreferenceScreen) findPreference("prefExportS1Conf"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens the nested S1 settings through the base class.
						return openPreference("PREFS_EXPORT_S1");
					}
				});

		prefConfS88 = (CheckBoxPreference) findPreference(KEY_prefExportS88);
		prefConfS88.setSummaryOff(mContext.getString(2131624608,
				mContext.getString(2131624447)));
		SetSummarySendS88();
		prefConfS88.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// This follows the same veto-until-picked flow as the S21 and S1 checkboxes.
				if (newValue.equals(Boolean.TRUE)) {
					Intent intent = new Intent(mContext, FileListActivity.class);
					intent.putExtra("DefaultFolder", GetS88FileName(mContext));
					intent.putExtra("FilterTypeFile", 8);
					startActivityForResult(intent, GET_S88_FILE);
					return false;
				} else {
					deleteSettings(KEY_prefExportS88File);
				}
				return true;
			}
		});

		prefExportS88Folder = (PreferenceScreen) findPreference(KEY_prefExportS88Folder);
		SetSummaryExportS88Folder();
		prefExportS88Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(mContext, FileListActivity.class);
				intent.putExtra("DefaultFolder",
						prefExportS88Folder.getSummary().toString());
				intent.putExtra("FilterTypeFile", -1);
				startActivityForResult(intent, GET_S88_FOLDER);
				return true;
			}
		});

		((PreferenceScreen) findPreference("prefExportS88Conf"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens the nested S88 settings through the base class.
						return openPreference("PREFS_EXPORT_S88");
					}
				});
	}

	/**
	 * Shows the absolute path of the folder FileExporter reports, not the raw stored value.
	 */
	private void SetSummaryExportXlsFolder() {
		prefExportXlsFolder.setSummary(FileExporter.getExportFolder(mContext).getAbsolutePath());
	}

	private void SetSummaryExportS1Folder() {
		prefExportS1Folder.setSummary(GetExportS1Folder(mContext));
	}

	private void SetSummaryExportS88Folder() {
		prefExportS88Folder.setSummary(GetExportS88Folder(mContext));
	}


	private void SetSummaryExportS21Folder() {
		prefExportS21Folder.setSummary(GetExportS21Folder(mContext).getAbsolutePath());
	}

	/**
	 * Sets the on-summary only for a non-empty path. With no file chosen, the checkbox keeps
	 * whatever summary it already had.
	 */
	private void SetSummarySendS1() {
		String fileName = GetS1File(mContext);
		if (!AppUtils.isNullOrEmpty(fileName))
			prefConfS1.setSummaryOn(fileName);
	}

	private void SetSummarySendS88() {
		String fileName = GetS88FileName(mContext);
		if (!AppUtils.isNullOrEmpty(fileName))
			prefConfS88.setSummaryOn(fileName);
	}

	private void SetSummarySendS21() {
		String fileName = GetS21FileName(mContext);
		if (!AppUtils.isNullOrEmpty(fileName))
			prefConfS21.setSummaryOn(fileName);
	}
}
