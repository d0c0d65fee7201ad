package com.service.common.preferences;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

/**
 * The root list of the settings; each entry opens its screen in a new MainPreferencesBase.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesBaseFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(PreferenceBase.buildPreferenceScreen(
                getPreferenceManager().createPreferenceScreen(getActivity()), getActivity(),
                MainPreferencesBase.class));
    }
}
