/*
 * Hosts the S88 export settings as a preference fragment: preferences_export_s88 is inflated
 * before ExportS88Preference is created, since that constructor looks its entries up right away,
 * and the object is then handed to the base fragment.
 */
package com.service.secretary.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExportS88PreferenceFragment extends PreferenceFragmentBase{	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_export_s88);
        // Set PreferenceBase instance
        setPreferenceBase( new ExportS88Preference(this) );
    }
}
