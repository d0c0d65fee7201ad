package com.service.common.preferences;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Fragment of one settings screen. It holds the PreferenceBase built for the screen and hands it
 * the results, permission results and state that reach the fragment or its host.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceFragmentBase extends PreferenceFragment {
    private PreferenceBase preferenceBase;

    /**
     * The header host forwards what reaches the activity to the PreferenceBase of the screen it
     * shows, as MainPreferencesBase does through this fragment.
     */
    public void setPreferenceBase(PreferenceBase preferenceBase) {
        this.preferenceBase = preferenceBase;
        if (getActivity() instanceof MainPreferencesBaseHeader)
            ((MainPreferencesBaseHeader) getActivity()).mPreference = preferenceBase;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (preferenceBase != null)
            preferenceBase.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (preferenceBase != null)
            preferenceBase.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onRestoreInstanceStateBase(Bundle savedInstanceState) {
        if (preferenceBase != null)
            preferenceBase.onRestoreInstanceState(savedInstanceState);
    }

    public void onSaveInstanceStateBase(Bundle outState) {
        if (preferenceBase != null)
            preferenceBase.onSaveInstanceState(outState);
    }
}
