/*
 * Hosts the import settings as a preference fragment: preferences_import is inflated first, and
 * then an ImportPreference built on this fragment is registered with the base fragment.
 */
package com.service.secretary.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImportPreferenceFragment extends PreferenceFragmentBase{	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_import);
        // Set PreferenceBase instance
        setPreferenceBase( new ImportPreference(this) );
    }
}
