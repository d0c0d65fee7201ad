/*
 * Shows the security settings screen. It inflates the security XML, then builds a
 * SecurityPreference on this fragment and passes it to the base class.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.secretary.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SecurityPreferenceFragment extends PreferenceFragmentBase {

	public SecurityPreferenceFragment() {
		super();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.com_preferences_security);
		
		// The XML must be added before this line, because the constructor looks up its widgets.
		SecurityPreference preference=new SecurityPreference(this);
		setPreferenceBase(preference);

	}

}
