/*
 * Settings activity that shows one preference fragment, chosen by the intent action. onCreate
 * reuses a PreferenceFragmentBase already held by the fragment manager after recreation; otherwise
 * it creates one and places it in the content view. Permission results, instance state and most
 * activity results are passed to that fragment. Request code 96 with the RESTART_ACTIVITY extra
 * instead relaunches the activity.
 */
package com.service.common.preferences;

import androidx.appcompat.app.AppCompatActivity;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import app.dialogs.AppUtils;
import app.dialogs.DatabaseApplication;

import com.service.secretary.R;

import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainPreferencesBase extends AppCompatActivity {
	public PreferenceFragmentBase mPreference;

	/**
	 * A null action selects the main list, and the five known actions map to their fragments. Any
	 * other action is handed to the application's createFragment.
	 */
	private PreferenceFragmentBase getFragment(String action) {
		if (action == null)
			return new MainPreferencesBaseFragment();
		if (action.equals("PREFS_LANGUAGES"))
			return new LanguagePreferenceFragment();
		if (action.equals("PREFS_ONLINEBD"))
			return new OnlineBDPreferenceFragment();
		if (action.equals("PREFS_LOCALBD"))
			return new LocalBDPreferenceFragment();
		if (action.equals("PREFS_SECURITY"))
			return new SecurityPreferenceFragment();
		if (action.equals("PREFS_ABOUT"))
			return new AboutPreferenceFragment();
		DatabaseApplication application = (DatabaseApplication) getApplicationContext();
		return application.createFragment(action);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 96 is handled here and never forwarded. The activity returns the result, finishes
		// and starts again with its own intent, so the same fragment is rebuilt.
		if (requestCode == 96) {
			if (data != null) {
				if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
					Intent intent = getIntent();
					setResult(resultCode, data);
					finish();
					startActivity(intent);
				}
			}
		} else {
			if (mPreference != null)
				mPreference.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyLanguagePreference(this);
		setTitle(R.string.menu_Settings);
		// on recreation the fragment manager already holds the preference fragment
		if (savedInstanceState != null) {
			// getFragments exists only from API level O. Below that level mPreference stays null,
			// and a new fragment replaces the restored one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				List<Fragment> fragments = getFragmentManager().getFragments();
				if (fragments != null) {
					for (Fragment fragment : fragments) {
						if (fragment instanceof PreferenceFragmentBase) {
							mPreference = (PreferenceFragmentBase) fragment;
							break;
						}
					}
				}
			}
		}
		if (mPreference == null) {
			mPreference = getFragment(getIntent().getAction());
			// replace leaves only this fragment in the content view.
			getFragmentManager().beginTransaction().replace(android.R.id.content, mPreference)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mPreference != null)
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (mPreference != null)
			mPreference.onRestoreInstanceStateBase(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mPreference != null)
			mPreference.onSaveInstanceStateBase(savedInstanceState);
	}

}
