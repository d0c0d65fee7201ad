/*
 * Hosts the local database settings by loading their preference XML, then building a
 * LocalBDPreference over it and registering that with the fragment base.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.secretary.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LocalBDPreferenceFragment extends PreferenceFragmentBase {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the LocalBDPreference constructor, whose LoadPreferences looks up these
        // preferences by key.
        addPreferencesFromResource(R.xml.com_preferences_localbd);
        setPreferenceBase(new LocalBDPreference(this));
    }
}
