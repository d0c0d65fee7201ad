/*
 * Backs the S1 export settings screen: congregation details, text sizes for the header, reports
 * and signature, and a reset of those sizes. LoadPreferences attaches one shared size listener and
 * one shared text-entry listener from the base class to the matching entries, then fills every
 * summary from shared preferences. The reset entry asks for confirmation and, on OK, writes the
 * three default sizes back and refreshes their summaries. getCongregationName lets other code read
 * the stored name without opening this screen.
 */
package com.service.secretary.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.dialogs.AppUtils;
import app.settings.FontPreferences;

import com.service.secretary.R;

public class ExportS1Preference extends FontPreferences {

	/**
	 * Loading runs right after the base is set up, so the preference XML must already be added to
	 * the activity or fragment.
	 */
	public ExportS1Preference(PreferenceActivity preferenceActivity) {
		super(preferenceActivity);
		LoadPreferences();
	}

	public ExportS1Preference(PreferenceFragment preferenceFragment) {
		super(preferenceFragment);
		LoadPreferences();
	}

	public static final String KEY_prefCongregationSecretary = "prefCongregationSecretary";
	public static final String KEY_prefExportS1ConfCongregationName = "prefExportS1ConfCongregationName";
	public static final String KEY_prefExportS1ConfCongregationCity = "prefExportS1ConfCongregationCity";
	public static final String KEY_prefExportS1ConfCongregationProvince = "prefExportS1ConfCongregationProvince";
	public static final String KEY_prefExportS1ConfCongregationNumber = "prefExportS1ConfCongregationNumber";

	public static final String KEY_prefExportS1ConfSizeHeader = "prefExportS1ConfSizeHeader";
	public static final String KEY_prefExportS1ConfSizeReports = "prefExportS1ConfSizeReports";
	public static final String KEY_prefExportS1ConfSizeSignature = "prefExportS1ConfSizeSignature";

	/**
	 * Returns an empty string when no name has been saved.
	 */
	public static String getCongregationName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				KEY_prefExportS1ConfCongregationName, "");
	}

	/**
	 * One listener instance serves all three size entries; setSummarySize then shows their current
	 * values.
	 */
	private void LoadPreferences() {
		// Sizes default settings
		Preference.OnPreferenceClickListener listener = getSizeClickListener();
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfSizeHeader))
				.setOnPreferenceClickListener(listener);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfSizeReports))
				.setOnPreferenceClickListener(listener);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfSizeSignature))
				.setOnPreferenceClickListener(listener);
		setSummarySize();
		((PreferenceScreen) findPreference("prefExportS1Reset"))
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Nothing changes unless the user confirms; cancelling or dismissing the
						// dialog leaves the sizes as they are.
						new AlertDialog.Builder(mContext)
								.setIcon(
										AppUtils.resolveThemeResourceId(mContext,
												R.attr.com_ic_warning))
								.setTitle(2131624610)
								.setMessage(2131624609).setCancelable(true)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences.Editor preference = PreferenceManager
												.getDefaultSharedPreferences(mContext)
												.edit();
										// Each size is reset to the same resource string that
										// setSummarySize passes as the default for that key.
										preference
												.putString(
														KEY_prefExportS1ConfSizeHeader,
														mContext.getString(2131623938));
										preference
												.putString(
														KEY_prefExportS1ConfSizeReports,
														mContext.getString(2131623939));
										preference
												.putString(
														KEY_prefExportS1ConfSizeSignature,
														mContext.getString(2131623940));
										// commit writes synchronously, so the summaries refreshed
										// on the next line read the new values.
										preference.commit();
										setSummarySize();
									}
								}).setNegativeButton(android.R.string.cancel, null).show();
						return true;
					}
				});
		// A single string-editing listener is shared by all five congregation text entries.
		listener = getStringClickListener(2131624484);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationName))
				.setOnPreferenceClickListener(listener);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationCity))
				.setOnPreferenceClickListener(listener);

		PreferenceScreen p = (PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationProvince);
		// The province entry may be absent from the loaded XML, so its listener is attached only
		// when the entry is found.
		if(p != null)
			p.setOnPreferenceClickListener(listener);
		((PreferenceScreen) findPreference(KEY_prefExportS1ConfCongregationNumber))
				.setOnPreferenceClickListener(listener);
		((PreferenceScreen) findPreference(KEY_prefCongregationSecretary))
				.setOnPreferenceClickListener(listener);
		// Summaries are filled from the stored values after the listeners are in place.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		setSummaryValue(sharedPreferences, KEY_prefExportS1ConfCongregationName);
		setSummaryValue(sharedPreferences, KEY_prefExportS1ConfCongregationCity);
		setSummaryValue(sharedPreferences, KEY_prefExportS1ConfCongregationProvince);
		setSummaryValue(sharedPreferences, KEY_prefExportS1ConfCongregationNumber);
		setSummaryValue(sharedPreferences, KEY_prefCongregationSecretary);
	}

	/**
	 * Refreshes the three size summaries, passing each key with the resource string used as its
	 * default.
	 */
	private void setSummarySize() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		setSummarySize(sharedPreferences, KEY_prefExportS1ConfSizeHeader, 2131623938);
		setSummarySize(sharedPreferences, KEY_prefExportS1ConfSizeReports, 2131623939);
		setSummarySize(sharedPreferences, KEY_prefExportS1ConfSizeSignature, 2131623940);
	}
}
