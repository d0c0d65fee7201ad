/*
 * Header-style settings activity. onBuildHeaders mixes fixed headers with headers that the
 * application adds, and each header names its fragment through getPreferenceFragmentName.
 * isValidFragment accepts a fragment only if it appears in that same list. The older screen path,
 * addPreferences7, loads the XML for an action directly and builds the matching PreferenceBase in
 * mPreference. That object receives forwarded activity results, permission results and instance
 * state, and is closed in onDestroy.
 */
package com.service.common.preferences;

import androidx.appcompat.app.ActionBar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import app.dialogs.AppUtils;
import app.dialogs.DatabaseApplication;

import com.service.secretary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings activity that lists the preference headers.
 */
@SuppressLint("NewApi")
public class MainPreferencesBaseHeader extends AppCompatPreferenceActivity {
	/**
	 * Set only by addPreferences7, and null for the main screen. Every forwarder checks it for
	 * null first.
	 */
	public PreferenceBase mPreference;

	/**
	 * Accepts the fragments of the preference headers.
	 */
	@Override
	public boolean isValidFragment(String preferenceFragment) {
		// Null is rejected. Because the headers are rebuilt on each call, fragments named by the
		// application's headers are accepted too.
		if (preferenceFragment == null)
			return false;
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		onBuildHeaders(headers);
		for (PreferenceActivity.Header header : headers) {
			if (preferenceFragment.equals(header.fragment))
				return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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
			if (mPreference != null) {
				mPreference.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<PreferenceActivity.Header> preferenceHeaders) {
		// The list order is languages, application items, online, local, application headers,
		// security, then about.
		Context context = getApplicationContext();
		DatabaseApplication application = (DatabaseApplication) context;
		preferenceHeaders.add(getHeader(R.string.menu_Languages_Title, "PREFS_LANGUAGES", context));
		application.addHeaderItems(preferenceHeaders);
		preferenceHeaders.add(getHeader(R.string.menu_Onlinebd_Title, "PREFS_ONLINEBD", context));
		preferenceHeaders.add(getHeader(R.string.menu_Localbd_Title, "PREFS_LOCALBD", context));
		application.addHeaders(preferenceHeaders, this);
		preferenceHeaders.add(getHeader(R.string.menu_Security_Title, "PREFS_SECURITY", context));
		preferenceHeaders.add(getHeader(R.string.menu_About_Title, "PREFS_ABOUT", context));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyLanguagePreference(this);
		setTitle(R.string.menu_Settings);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onDestroy() {
		// Closed before super.onDestroy.
		if (mPreference != null)
			mPreference.close();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mPreference != null)
			mPreference.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Unlike the fragment activity, this calls onRestoreInstanceState and onSaveInstanceState
		// directly, not the Base variants.
		if (mPreference != null)
			mPreference.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (mPreference != null)
			mPreference.onSaveInstanceState(savedInstanceState);
	}

	private void addMainPreferencesMain7() {
		// The main screen starts as an empty screen from the preference manager and is filled by
		// buildPreferenceScreen with this class.
		setPreferenceScreen(PreferenceBase.buildPreferenceScreen(
				getPreferenceManager().createPreferenceScreen(this), this,
				MainPreferencesBaseHeader.class));
	}

	/**
	 * For each known action the XML is loaded before its handler is built, because the
	 * constructors look up preferences from it. Unknown actions are left to the application's
	 * createPreference.
	 */
	private void addPreferences7(String intentAction) {
		PreferenceBase base;
		if (intentAction == null) {
			addMainPreferencesMain7();
			base = null;
		} else if (intentAction.equals("PREFS_LANGUAGES")) {
			addPreferencesFromResource(R.xml.com_preferences_language);
			base = new LanguagePreference(this);
		} else if (intentAction.equals("PREFS_ONLINEBD")) {
			addPreferencesFromResource(R.xml.com_preferences_onlinebd);
			base = new OnlineBDPreference(this);
		} else if (intentAction.equals("PREFS_LOCALBD")) {
			addPreferencesFromResource(R.xml.com_preferences_localbd);
			base = new LocalBDPreference(this);
		} else if (intentAction.equals("PREFS_SECURITY")) {
			addPreferencesFromResource(R.xml.com_preferences_security);
			base = new SecurityPreference(this);
		} else if (intentAction.equals("PREFS_ABOUT")) {
			addPreferencesFromResource(R.xml.com_preferences_about);
			base = new AboutPreference(this);
		} else {
			base = ((DatabaseApplication) getApplicationContext()).createPreference(this,
					intentAction);
		}
		mPreference = base;
	}

	/**
	 * The header carries only a fragment name and a title resource.
	 */
	static public PreferenceActivity.Header getHeader(int titleId, String intentAction, Context context) {
		PreferenceActivity.Header header = new PreferenceActivity.Header();
		header.fragment = getPreferenceFragmentName(intentAction, context);
		header.titleRes = titleId;
		return header;
	}

	/**
	 * intentAction must not be null, since equals is called on it. Unknown actions get their name
	 * from the application's getPreferenceKey.
	 */
	static public String getPreferenceFragmentName(String intentAction, Context context) {
		String fragmentName;
		if (intentAction.equals("PREFS_LANGUAGES"))
			fragmentName = LanguagePreferenceFragment.class.getName();
		else if (intentAction.equals("PREFS_ONLINEBD"))
			fragmentName = OnlineBDPreferenceFragment.class.getName();
		else if (intentAction.equals("PREFS_LOCALBD"))
			fragmentName = LocalBDPreferenceFragment.class.getName();
		else if (intentAction.equals("PREFS_SECURITY"))
			fragmentName = SecurityPreferenceFragment.class.getName();
		else if (intentAction.equals("PREFS_ABOUT"))
			fragmentName = AboutPreferenceFragment.class.getName();
		else {
			DatabaseApplication application = (DatabaseApplication) context.getApplicationContext();
			fragmentName = application.getPreferenceKey(intentAction);
		}
		return fragmentName;
	}
}
