/*
 * Fragment host for the About settings: it loads the about preference XML, then gives the base
 * class an AboutPreference that attaches click handlers to those entries.
 */
package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.secretary.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutPreferenceFragment extends PreferenceFragmentBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.com_preferences_about);
        setPreferenceBase(new AboutPreference(this));
    }

}
