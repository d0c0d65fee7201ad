/*
 * Hosts the export settings screen. It loads preferences_export first so that ExportPreference,
 * whose constructor looks entries up, finds them, and then registers that helper with the base
 * fragment.
 */
package com.service.secretary.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportPreferenceFragment extends PreferenceFragmentBase {
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_export);
		setPreferenceBase(new ExportPreference(this));
	}

}
