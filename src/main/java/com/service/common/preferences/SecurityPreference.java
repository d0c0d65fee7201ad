/*
 * Binds the security settings screen to PIN, fingerprint, lock-timeout and data-reset settings.
 * The constructors look up the widgets and attach listeners. Turning the PIN on or off, or turning
 * fingerprint or the reset PIN on, starts AuthenticationActivity with an operation code. Those
 * listeners return false, so the checkbox keeps its old state until onActivityResult sees
 * RESULT_OK and sets it. Whether a PIN is set decides whether the other security options are
 * enabled and whether the data-reset category is shown.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.share.AppUtils;
import app.fingerprint.FingerprintHandler;

import com.service.common.security.AuthenticationActivity;
import com.service.secretary.R;

public class SecurityPreference extends PreferenceBase {
	public final static String Key_prefSecurityPin="prefSecurityPin";
	private final static String Key_prefSecurityFingerprint="prefSecurityFingerprint";
	private final static String Key_prefSecurityTimeout="prefSecurityTimeout";
	public final static String Key_prefSecurityTimeoutIndex="prefSecurityTimeoutIndex";
	
	/**
	 * Reads the fingerprint checkbox's stored value from the default shared preferences, giving
	 * false when it has never been saved.
	 */
	public static boolean GetFingerprintEnabled(Context context){

		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(Key_prefSecurityFingerprint, false);
	}
	
	public final static String Key_prefDataReset="prefDataReset";
	public final static String Key_prefDataResetPin="prefDataResetPin";
	
	/**
	 * Request codes sent with startActivityForResult and matched again in onActivityResult.
	 */
	private final static int DEFINE_PIN=2;
	private final static int REMOVE_PIN=3;
	private final static int ENABLED_FINGERPRINT=4;
	private final static int DEFINE_RESETPIN=5;
	
	public SecurityPreference(	PreferenceFragment prefFragment) {
		super(prefFragment);

		// Widgets are looked up only after the base constructor has run, because LoadPreferences
		// relies on the inherited findPreference and mContext.
		LoadPreferences();
	}
	public SecurityPreference(	 PreferenceActivity prefActivity) {
		super(prefActivity);

		LoadPreferences();
	}
	private CheckBoxPreference prefSecurityPin;
	private CheckBoxPreference prefSecurityFingerprint;
	private ListPreference prefSecurityTimeout;

	private CheckBoxPreference prefDataResetPin;
	private PreferenceCategory prefDataReset;
	
	
	/**
	 * FingerprintManager exists only from API 23, so older devices report false. Otherwise a
	 * FingerprintHandler built from the manager alone is asked whether it is ready. Any exception
	 * is shown as a toast and counts as unavailable.
	 */
	private boolean IsFingerPrintAvailable(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return false;
		}
		try{
			FingerprintManager fingerprintManager = mContext.getSystemService(FingerprintManager.class);
			FingerprintHandler handler = new FingerprintHandler(fingerprintManager,null,null,null);
			return handler.isFingerprintReady();
		}catch(Exception ex){
			AppUtils.showExceptionToast(ex,mActivity);
		}
		return false;
	}


	private void LoadPreferences(){

		prefSecurityPin =  (CheckBoxPreference)findPreference(Key_prefSecurityPin);
		prefSecurityFingerprint =  (CheckBoxPreference)findPreference(Key_prefSecurityFingerprint);
		prefSecurityTimeout =  (ListPreference)findPreference(Key_prefSecurityTimeout);
		
		prefDataResetPin =  (CheckBoxPreference)findPreference(Key_prefDataResetPin);
		prefDataReset =  (PreferenceCategory)findPreference(Key_prefDataReset);
		
		// These labels pair by position with the list's entry values, so all eleven must keep that
		// order.
		CharSequence sequences[] = new CharSequence[] {
				mContext.getResources().getString(R.string.action_seconds,1),
				mContext.getResources().getString(R.string.action_seconds,15),
				mContext.getResources().getString(R.string.action_seconds,30),
				mContext.getResources().getString(R.string.action_seconds,60),
				mContext.getResources().getString(R.string.action_minutes,2),
				mContext.getResources().getString(R.string.action_minutes,3),
				mContext.getResources().getString(R.string.action_minutes,5),
				mContext.getResources().getString(R.string.action_minutes,10),
				mContext.getResources().getString(R.string.action_minutes,15),
				mContext.getResources().getString(R.string.action_minutes,30),
				mContext.getResources().getString(R.string.action_minutes,60)
		};
		prefSecurityTimeout.setEntries(sequences);

		setSummarySecurityTimeout();
		
		prefSecurityTimeout
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// newValue is the chosen entry value as a String. Returning true lets the
						// list save it.
						setSummarySecurityTimeout((String) newValue);
						return true;
					}

				});
		// The checkbox follows whether AuthenticationActivity reports a stored PIN, not its own
		// saved value.
		if(AuthenticationActivity.isPinSet(mContext)){
			prefSecurityPin.setChecked(true);
			setEnabledPreferenceSecurity(true);
		}else{
			prefSecurityPin.setChecked(false);
			setEnabledPreferenceSecurity(false);
		}
		// The reset PIN counts as defined when a reset password is stored
		boolean resetPinDefined=false;
		try{
			// A missing "password" key yields null and so counts as not defined. If the read
			// fails, the error is shown and the flag stays false.
			resetPinDefined=!AppUtils.isNullOrEmpty(mContext.getSharedPreferences("PREF_DATARESET", Context.MODE_PRIVATE).getString("password", null));
		}catch(Exception ex){
			AppUtils.showError(ex,mContext);
		}
		prefDataResetPin.setChecked(resetPinDefined);
		prefSecurityPin
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Intent intent;
						// Operation 1 defines a PIN and 3 removes it. Returning false keeps the
						// box unchanged, so a cancelled authentication leaves the old state.
						if (newValue.equals(true)) {
							intent=new Intent(mActivity, AuthenticationActivity.class);
							intent.putExtra("operation", 1);
							startActivityForResult(intent,DEFINE_PIN);
						} else {
							intent=new Intent(mActivity, AuthenticationActivity.class);
							intent.putExtra("operation", 3);
							startActivityForResult(intent,REMOVE_PIN);
						}
						return false;
					}

				});
		// Without fingerprint support, the checkbox is detached from the "prefSecurity" category.
		// The field still refers to it, so later enable and check calls act on the detached
		// widget.
		if(IsFingerPrintAvailable())
			prefSecurityFingerprint
					.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							if (newValue.equals(true)) {
								Intent intent=new Intent(mActivity, AuthenticationActivity.class);
								intent.putExtra("operation", 4);
								startActivityForResult(intent,ENABLED_FINGERPRINT);
								return false;
							}
							// Turning fingerprint off needs no authentication and is saved at
							// once.
							return true;
						}

					});
		else{
			Preference es=(Preference) findPreference(SecurityPreference.Key_prefSecurityFingerprint);  
			PreferenceCategory mCategory =  (PreferenceCategory)findPreference("prefSecurity");
			mCategory.removePreference(es);
			
		}
		prefDataResetPin
		.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				if (newValue.equals(true)) {
					// Turning the reset PIN on first asks for confirmation. Only the positive
					// button starts operation 5, and Cancel leaves the box unchecked.
					new AlertDialog.Builder(mContext).setTitle(R.string.app_name).setMessage(AppUtils.concatResourceStringLines(mContext,R.string.message_finalresetpin,R.string.message_defineresetpin))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {

									Intent intent=new Intent(mActivity, AuthenticationActivity.class);
									intent.putExtra("operation", 5);
									startActivityForResult(intent,DEFINE_RESETPIN);
								}
							}).setNegativeButton(android.R.string.cancel, null)
							.show();
					return false;
				}
				else{
					// Turning the reset PIN off clears the stored reset data at once and lets the
					// box uncheck.
					AuthenticationActivity.clearResetData(mContext);
				}
				return true;
			}

		});
	}

	/**
	 * Fingerprint, timeout and reset PIN depend on a PIN. Without one they are disabled and the
	 * whole reset category is taken off the screen.
	 */
	private void setEnabledPreferenceSecurity(boolean enabled){
		prefSecurityFingerprint.setEnabled(enabled);
		prefSecurityTimeout.setEnabled(enabled);
		
		prefDataResetPin.setEnabled(enabled);
		if(enabled)
			addPreference(prefDataReset);
		else
			removePreference(prefDataReset);
	}
	private void setSummarySecurityTimeout(){
		String val=prefSecurityTimeout.getValue();
		setSummarySecurityTimeout(val);
		
	}
	/**
	 * findIndexOfValue gives -1 for a null or unknown value, such as when nothing is stored yet.
	 * That case falls back to index 2, the 30-second entry. A value matching the fourth entry
	 * gives index 3, which is saved and shown as the 60-second label.
	 */
	private void setSummarySecurityTimeout(String val){

		int index=prefSecurityTimeout.findIndexOfValue(val);
		if(index==-1)index=2;

		saveSettings(Key_prefSecurityTimeoutIndex, index);
		prefSecurityTimeout.setSummary(prefSecurityTimeout.getEntries()[index]);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes state, which matches the listeners returning false until
		// authentication succeeds.
		if (resultCode == Activity.RESULT_OK) {
			try{
				switch(requestCode){
				case REMOVE_PIN:
					prefSecurityPin.setChecked(false);
					setEnabledPreferenceSecurity(false);
					break;
				case DEFINE_PIN:
					prefSecurityPin.setChecked(true);
					setEnabledPreferenceSecurity(true);
					break;
				case ENABLED_FINGERPRINT:
					prefSecurityFingerprint.setChecked(true);
					break;
				case DEFINE_RESETPIN:
					prefDataResetPin.setChecked(true);
					break;
				}
			}catch(Exception ex){
				AppUtils.showExceptionToast(ex,mActivity);
			}
		}
	}

}
