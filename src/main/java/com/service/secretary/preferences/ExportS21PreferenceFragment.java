/*
 * Hosts the S21 export settings as a preference fragment: preferences_export_s21 is inflated
 * first, because the ExportS21Preference constructor looks those entries up at once, and the
 * object is then registered with the base fragment.
 */
package com.service.secretary.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportS21PreferenceFragment extends PreferenceFragmentBase{	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_export_s21);
        // Set PreferenceBase instance
        setPreferenceBase( new ExportS21Preference(this) );
    }
}
