/*
 * Hosts the general settings as a preference fragment: preferences_general is inflated before
 * GeneralPreference is created, because its constructor at once looks up and casts the distance,
 * groups, reminder and attendance entries.
 */
package com.service.secretary.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GeneralPreferenceFragment extends PreferenceFragmentBase{	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_general);
        // Set PreferenceBase instance
        setPreferenceBase( new GeneralPreference(this) );
    }
}
