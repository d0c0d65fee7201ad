/*
 * Hosts the S1 export settings. It loads preferences_export_s1, then wraps this fragment in
 * ExportS1Preference, which needs those entries present to attach its listeners.
 */
package com.service.secretary.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportS1PreferenceFragment  extends PreferenceFragmentBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_export_s1);
		setPreferenceBase(new ExportS1Preference(this));
	}
}
