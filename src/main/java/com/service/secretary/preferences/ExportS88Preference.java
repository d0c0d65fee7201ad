/*
 * Wires the S88 export settings screen, which has a single reports font-size entry. The entry gets
 * the base class size click listener, and its summary is filled from the default shared
 * preferences. The reset entry shows a confirmation dialog that restores the default size string
 * and refreshes the summary. Both constructors bind the superclass first and then call
 * LoadPreferences, so the XML must be loaded beforehand.
 */
package com.service.secretary.preferences;

import android.app.AlertDialog;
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

public class ExportS88Preference extends FontPreferences{
	// Preferences Keys
	public static final String KEY_prefExportS88ConfSizeReports = "prefExportS88ConfSizeReports";
		
	/**
	 * Create a new PreferenceBase
	 * @param activity
	 */
	public ExportS88Preference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	/**
	 * Constructor for PreferenceFragment implementations
	 * @param prefFragment
	 */
	public ExportS88Preference(PreferenceFragment prefFragment) {
		super(prefFragment);
		LoadPreferences();
	}
		
	private void LoadPreferences(){		
		// Get OnClick Listener
		Preference.OnPreferenceClickListener clickListener = getSizeClickListener();
		PreferenceScreen pref;
				
		// Set Listener for each font setting
		pref = (PreferenceScreen) findPreference(KEY_prefExportS88ConfSizeReports);
		// The key must exist in the loaded XML as a PreferenceScreen, since the lookup is cast and
		// used without a null check.
		pref.setOnPreferenceClickListener(clickListener);
			
		setSummarySize();	
						
		pref = (PreferenceScreen) findPreference("prefExportS88Reset");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new AlertDialog.Builder(mContext)
				.setIcon(AppUtils.resolveThemeResourceId(mContext,R.attr.com_ic_warning))
				.setTitle(R.string.dialogTitleResetPreferences)
				.setMessage(R.string.message_preferences_reset)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
					SharedPreferences.Editor edit = prefs.edit();
											
					// Reset all Settings
					edit.putString(KEY_prefExportS88ConfSizeReports, mContext.getString(R.string.prefExportS88ConfSizeReports_default));
													
					// Commit changes
					edit.apply();			
					// apply updates the in-memory preferences at once and writes to disk later, so
					// this refresh already sees the restored default.
					setSummarySize();
				}
				})
				.setNegativeButton(android.R.string.cancel,null)
				.show();
				// The reset runs only from the OK button; cancelling or dismissing the dialog
				// leaves the stored size unchanged.
				return true;
			}});
	}
	
	private void setSummarySize(){
		// Get shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);		
				
		// Size				    
		setSummarySize(prefs, KEY_prefExportS88ConfSizeReports, R.string.prefExportS88ConfSizeReports_default);
	}
}
