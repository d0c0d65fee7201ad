/*
 * Wires the S21 export settings screen. The header, reports and remarks font-size entries share
 * one size click listener from the base class, and their summaries are filled from the default
 * shared preferences. A reset entry asks for confirmation before it writes the default size
 * strings back and refreshes those summaries. Both constructors let the superclass bind to the
 * activity or fragment first and then call LoadPreferences, so the preference XML must already be
 * loaded when the object is built.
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

public class ExportS21Preference extends FontPreferences{
	// Preferences Keys
	public static final String KEY_prefExportS21ConfSizeHeader = "prefExportS21ConfSizeHeader";
	/**
	 * These keys must exist in the loaded XML as PreferenceScreen entries, because LoadPreferences
	 * casts each lookup and uses it with no null check.
	 */
	public static final String KEY_prefExportS21ConfSizeReports = "prefExportS21ConfSizeReports";
	public static final String KEY_prefExportS21ConfSizeRemarks= "prefExportS21ConfSizeRemarks";
	
	/**
	 * Create a new PreferenceBase
	 * @param activity
	 */
	public ExportS21Preference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	/**
	 * Constructor for PreferenceFragment implementations
	 * @param prefFragment
	 */
	public ExportS21Preference(PreferenceFragment prefFragment) {
		super(prefFragment);
		LoadPreferences();
	}
	
	private void LoadPreferences(){		
		// Get OnClick Listener
		Preference.OnPreferenceClickListener clickListener = getSizeClickListener();
		PreferenceScreen pref;
			
		// Set Listener for each font setting
		pref = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeHeader);
		pref.setOnPreferenceClickListener(clickListener);
			
		pref = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeReports);
		pref.setOnPreferenceClickListener(clickListener);
			
		pref = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeRemarks);
		pref.setOnPreferenceClickListener(clickListener);			
			
		// Summaries are filled once here, after the listeners are attached; within this class they
		// are refreshed again only after a confirmed reset.
		setSummarySize();	
					
		// The reset entry's key is a literal, so it has to be kept in step with the XML by hand.
		pref = (PreferenceScreen) findPreference("prefExportS21Reset");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The dialog is built on mContext, and its warning icon is looked up through the
				// theme attribute com_ic_warning, so that context must carry the app theme.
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
					// Each key gets its default from the matching string resource, so a reset
					// stores strings under the same default ids that setSummarySize passes when
					// reading them back.
					SharedPreferences.Editor edit = prefs.edit();
											
					// Reset all Settings
					edit.putString(KEY_prefExportS21ConfSizeHeader, mContext.getString(R.string.prefExportS21ConfSizeHeader_default));
					edit.putString(KEY_prefExportS21ConfSizeReports, mContext.getString(R.string.prefExportS21ConfSizeReports_default));
					edit.putString(KEY_prefExportS21ConfSizeRemarks, mContext.getString(R.string.prefExportS21ConfSizeRemarks_default));
							
					// Commit changes
					edit.commit();			
					// commit writes synchronously, so the summaries refreshed here already read
					// the values just stored.
					setSummarySize();
				}
				})
				.setNegativeButton(android.R.string.cancel,null)
				.show();
				// Returning true only marks the click as handled; the reset itself runs later and
				// only on OK, while cancel or back dismisses the dialog without changes.
				return true;
			}});
	}
	
	/**
	 * Reads the default shared preferences through mActivity and passes each key, with its default
	 * string resource id, to the inherited overload of the same name.
	 */
	private void setSummarySize(){
		// Get shared preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);		
				
		// Size
		setSummarySize(prefs, KEY_prefExportS21ConfSizeHeader, R.string.prefExportS21ConfSizeHeader_default);	    
		setSummarySize(prefs, KEY_prefExportS21ConfSizeReports, R.string.prefExportS21ConfSizeReports_default);
		setSummarySize(prefs, KEY_prefExportS21ConfSizeRemarks, R.string.prefExportS21ConfSizeRemarks_default);
	}
}
