package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.service.secretary.R;

/**
 * Fragment preferences activity, for online database backup preferences.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OnlineBDPreferenceFragment extends PreferenceFragmentBase {
    /**
     * Initializes a new <code>PreferenceFragment</code> instance.
     *
     * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML must be loaded before constructing OnlineBDPreference, whose
        // constructor looks up these preferences.
        addPreferencesFromResource(R.xml.com_preferences_onlinebd);
        setPreferenceBase(new OnlineBDPreference(this));
    }
}
