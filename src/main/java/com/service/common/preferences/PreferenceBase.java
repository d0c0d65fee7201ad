package com.service.common.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.share.AppUtils;
import app.dialogs.DatabaseApplication;

import com.service.secretary.R;

/**
 * Base preferences class to be extended by the preferences types.
 */
public abstract class PreferenceBase {


    /**
     * Action to display languages preferences.
     */
    public static final String ACTION_PREFS_LANGUAGES = "PREFS_LANGUAGES";
    /**
     * Action to display security preferences.
     */
    public static final String ACTION_PREFS_SECURITY = "PREFS_SECURITY";
    /**
     * Action to display local database preferences.
     */
    public static final String ACTION_PREFS_LOCALBD = "PREFS_LOCALBD";
    /**
     * Action to display online database preferences.
     */
    public static final String ACTION_PREFS_ONLINEBD = "PREFS_ONLINEBD";
    /**
     * Action to display about preferences.
     */
    public static final String ACTION_PREFS_ABOUT = "PREFS_ABOUT";
    /**
     * Result intent of edit preference activity.
     */
    public static final int RESULT_INTENT_PREFERENCE = 0x60;
    /**
     * Key to intent to force to restart the activity.
     */
    public static final String KEY_RESTART_ACTIVITY = "RESTART_ACTIVITY";

    /**
     * Gets preference activity intent.
     *
     * @param action       intent parameter.
     * @param mContext     calling context.
     * @param classPreview preferences class to use.
     * @return preference activity intent.
     */
    public static Intent getIntentPreference(String action, Context mContext, Class<?> classPreview) {
        // getPreference uses the same string as both this action and the preference key.
        Intent mIntent = new Intent(mContext, classPreview);
        mIntent.setAction(action);
        return mIntent;
    }

    /**
     * Gets a preference.
     *
     * @param title           preference title resource id.
     * @param action          intent action and key of this preference.
     * @param mActivity       calling activity.
     * @param classPreview    class file preview.
     * @param clickListenerPf custom preference click listener.
     * @return A preference related to this one.
     */
    public static Preference getPreference(int title, String action, Activity mActivity, Class<?> classPreview, Preference.OnPreferenceClickListener clickListenerPf) {
        return getPreference(mActivity.getString(title), action, mActivity, classPreview, clickListenerPf);
    }

    /**
     * Gets a preference.
     *
     * @param title           preference title.
     * @param action          intent action and key of this preference.
     * @param mActivity       calling activity.
     * @param classPreview    class file preview.
     * @param clickListenerPf custom preference click listener.
     * @return A preference related to this one.
     */
    public static Preference getPreference(String title, String action, Activity mActivity, Class<?> classPreview, Preference.OnPreferenceClickListener clickListenerPf) {
        Preference preference = new Preference(mActivity);
        preference.setKey(action);
        preference.setTitle(title);
        preference.setIntent(getIntentPreference(action, mActivity, classPreview));
        preference.setOnPreferenceClickListener(clickListenerPf);
        return preference;
    }

    /**
     * Sets the activity result asking to restart it and finishes the activity.
     *
     * @param mActivity activity to restart.
     */
    public static void setActivityRestart(Activity mActivity) {
        // Reuses the launching intent when there is one, so its extras go back with the result
        // along with the restart flag.
        Intent intent = mActivity.getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra(KEY_RESTART_ACTIVITY, true);
        mActivity.setResult(Activity.RESULT_OK, intent);
        // finish() only schedules closing, so callers can still run code afterwards.
        mActivity.finish();
    }

    /**
     * The constructors set exactly one of aPreference and fPreference. Methods below dispatch to
     * whichever is non-null; both are null after dispose.
     */
    private PreferenceActivity aPreference = null;

    /**
     * Current activity.
     */
    public Activity mActivity;

    /**
     * Current context.
     */
    public Context mContext;

    /**
     * Current fragment, if it is the case.
     */
    public PreferenceFragment fPreference = null;

    /**
     * Gets a preference with warning text and tip text.
     *
     * @param idWarning     text warning resource id.
     * @param idTip         text tip resource id.
     * @param titleResource title resource id of text.
     * @return A formated text summary..
     */
    private String getTipSummary(int idWarning, int idTip, int titleResource) {
        return getTipSummary(mContext.getString(idWarning), mContext.getString(idTip), titleResource);
    }

    /**
     * Gets a preference with warning text and tip text.
     *
     * @param warning       text to display warning.
     * @param tip           text to display tips.
     * @param titleResource title resource id of text.
     * @return A formated text summary..
     */
    private String getTipSummary(String warning, String tip, int titleResource) {
        String title;
        title = AppUtils.appendSeparator(mContext, mContext.getString(titleResource));
        // The nested joins give the order warning, then title with its separator, then tip.
        return AppUtils.concatStringsWithNewline(warning, AppUtils.concatStringsWithNewline(title, tip));
    }

    /**
     * Gets a preference with warning text and tip text.
     *
     * @param warning text to display warning.
     * @param tip     text to display tips.
     * @return A formated text summary..
     */
    public String getSummaryTip(String warning, String tip) {
        return getTipSummary(warning, tip, R.string.com_tip);
    }

    /**
     * Gets a preference with warning text and tip text.
     *
     * @param warning text to display warning.
     * @param tip     text to display tips.
     * @return A formated text summary..
     */
    public String getSummaryWarning(String warning, String tip) {
        return getTipSummary(warning, tip, R.string.com_warning);
    }

    /**
     * Gets a preference with warning text and tip text.
     *
     * @param idWarning text resource id to display warning.
     * @param idTip     text resource id to display tips.
     * @return A formated text summary..
     */
    private String getSummaryTip(int idWarning, int idTip) {
        return getTipSummary(idWarning, idTip, R.string.com_tip);
    }

    /**
     * Gets a preference with warning text and tip text.
     *
     * @param idWarning text resource id to display warning.
     * @param idTip     text resource id to display tips.
     * @return A formated text summary..
     */
    private String getSummaryWarning(int idWarning, int idTip) {
        return getTipSummary(idWarning, idTip, R.string.com_warning);
    }

    /**
     * Construct given a PreferenceActivity.
     *
     * @param aPreference activity to use.
     */
    public PreferenceBase(PreferenceActivity aPreference) {
        this.aPreference = aPreference;
        this.mActivity = this.aPreference;
        this.mContext = this.aPreference;
    }

    /**
     * Constructor given a PreferenceFragment.
     *
     * @param fPreference fragment to use.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PreferenceBase(PreferenceFragment fPreference) {
        this.fPreference = fPreference;
        // getActivity() is null for a detached fragment, so this must be constructed while the
        // fragment is attached, as from onCreate.
        this.mActivity = fPreference.getActivity();
        this.mContext = this.mActivity;
    }

    /**
     * Adds a preference category.
     *
     * @param preferenceCategory preference category to use.
     */
    public void addPreference(PreferenceCategory preferenceCategory) {
        PreferenceScreen preferenceScreen = null;
        // With neither activity nor fragment, as after dispose, the category is not added and no
        // error is raised.
        if (aPreference != null) {
            preferenceScreen = aPreference.getPreferenceScreen();
        } else if (fPreference != null) {
            preferenceScreen = fPreference.getPreferenceScreen();
        } else {
            return;
        }
        preferenceScreen.addPreference(preferenceCategory);
    }

    /**
     * Closes current activity without saving.
     */
    public void close() {
        // Only releases references; it does not finish the activity or save anything.
        dispose();
    }

    /**
     * Delete a preference from shared preferences.
     *
     * @param key the preference key to delete.
     */
    public void deleteSettings(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        // apply() updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Releases all resources used on this activity.
     */
    public void dispose() {
        // After this, methods that use mContext or mActivity must not be called. findPreference
        // returns null, and adding, removing or starting does nothing.
        mActivity = null;
        mContext = null;
        aPreference = null;
        fPreference = null;
    }

    /**
     * @param key Key to the preference to be found.
     * @return A preference related to the key, or null if there is no activity or fragment.
     */
    public Preference findPreference(CharSequence key) {
        if (aPreference != null) {
            return aPreference.findPreference(key);
        } else if (fPreference != null) {
            return fPreference.findPreference(key);
        }
        return null;
    }

    /**
     * Handle the preference's results.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @param requestCode  The request code passed when requesting the permissions.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
    }

    /**
     * Restore last saved state.
     *
     * @param savedInstanceState saved state.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Save current state. Avoids to lose user's preferences.
     *
     * @param outState preferences.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Opens another activity displaying this preference.
     *
     * @param action source action option.
     * @return true if the preference is opened in other activity and not maintained in the same.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean openPreference(String action) {
        // On small screens the action opens in its own MainPreferencesBase activity and true is
        // returned; otherwise the caller keeps it in the current screen. The result returns under
        // RESULT_INTENT_PREFERENCE, 0x60 = 96.
        if (app.dialogs.AppUtils.isSmallScreen(mContext)) {
            Intent intent = getIntentPreference(action, mContext, MainPreferencesBase.class);
            mActivity.startActivityForResult(intent, RESULT_INTENT_PREFERENCE);
            return true;
        }
        return false;
    }

    /**
     * Removes a preference category.
     *
     * @param preference preference category to remove.
     */
    public void removePreference(PreferenceCategory preference) {
        PreferenceScreen preferenceScreen = null;
        if (aPreference != null) {
            preferenceScreen = aPreference.getPreferenceScreen();
        } else if (fPreference != null) {
            preferenceScreen = fPreference.getPreferenceScreen();
        } else {
            return;
        }
        preferenceScreen.removePreference(preference);
    }

    /**
     * Restart current activity.
     */
    public void restartActivity() {
        // Reads the launching intent before finishing, then starts it again. The new instance gets
        // the same intent and the caller also receives the restart flag.
        Intent intent = mActivity.getIntent();
        setActivityRestart(mActivity);
        startActivity(intent);
    }

    /**
     * Save an integer preference.
     *
     * @param key   preference key to save.
     * @param value integer value of the preference.
     */
    public void saveSettings(String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Save a string preference.
     *
     * @param key   preference key to be saved.
     * @param value text value of the preference.
     */
    public void saveSettings(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Save the preference's summary value.
     *
     * @param prefs         Objet used to read the preferences.
     * @param preferenceKey Key to the preference to be updated.
     */
    public void setSummaryValue(SharedPreferences prefs, String preferenceKey) {
        Preference preference = findPreference(preferenceKey);
        // Checkbox values are stored as booleans, and getString on a boolean key throws
        // ClassCastException. A missing key shows an empty summary.
        if (preference != null && !(preference instanceof CheckBoxPreference)) {
            preference.setSummary(prefs.getString(preferenceKey, ""));
        }
    }

    /**
     * Start preference brand new activity.
     *
     * @param preferenceIntent intent to start.
     */
    public void startActivity(Intent preferenceIntent) {
        if (aPreference != null) {
            aPreference.startActivity(preferenceIntent);
        } else if (fPreference != null) {
            // With neither activity nor fragment set, the intent is dropped silently.
            fPreference.startActivity(preferenceIntent);
        }
    }

    /**
     * Start preference activity.
     *
     * @param preferenceIntent The intent to start.
     * @param resultCode       If >= 0, this code will be returned in onActivityResult() when the activity exits.
     */
    public void startActivityForResult(Intent preferenceIntent, int resultCode) {
        // Launch errors, such as no activity handling the intent, are shown as a toast instead of
        // propagating. The second argument is used as the request code; with a fragment the result
        // goes to the fragment.
        try {
            if (aPreference != null) {
                aPreference.startActivityForResult(preferenceIntent, resultCode);
            } else if (fPreference != null) {
                fPreference.startActivityForResult(preferenceIntent, resultCode);
            }
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, mActivity);
        }
    }

    /**
     * Builds the main preference screen; each entry starts its own activity.
     *
     * @param paramPreferenceScreen The PreferenceScreen for attaching a sub-screen.
     * @param activity              Calling activity.
     * @param classPreview          activity class to preview.
     */
    public static PreferenceScreen buildPreferenceScreen(final PreferenceScreen paramPreferenceScreen, final Activity activity, Class<?> classPreview) {
        // Returning true marks the click handled, so the framework does not also launch the
        // preference's own intent. The launch here uses RESULT_INTENT_PREFERENCE so the result
        // returns to the calling activity.
        final Preference.OnPreferenceClickListener clickListenerPf = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                activity.startActivityForResult(preference.getIntent(), RESULT_INTENT_PREFERENCE);
                return true;
            }
        };

        // Entries show in insertion order: language, the application's second entries, online
        // database, local database, the application's first entries, security, about.
        Preference preference = PreferenceBase.getPreference(R.string.com_action_language,
                ACTION_PREFS_LANGUAGES, activity, classPreview, clickListenerPf);
        paramPreferenceScreen.addPreference(preference);

        // Requires the application object to be a DatabaseApplication.
        DatabaseApplication application = (DatabaseApplication) activity.getApplicationContext();
        application.addSecondPreferences(paramPreferenceScreen, activity, classPreview, clickListenerPf);

        paramPreferenceScreen.addPreference(PreferenceBase.getPreference(
                R.string.com_action_onlineBD, ACTION_PREFS_ONLINEBD, activity, classPreview, clickListenerPf));

        preference = PreferenceBase.getPreference(R.string.com_action_localBD,
                ACTION_PREFS_LOCALBD, activity, classPreview, clickListenerPf);
        paramPreferenceScreen.addPreference(preference);

        application.addFirstPreferences(paramPreferenceScreen, activity, classPreview, clickListenerPf);
        paramPreferenceScreen.addPreference(PreferenceBase.getPreference(
                R.string.com_action_security, ACTION_PREFS_SECURITY, activity, classPreview, clickListenerPf));
        preference = PreferenceBase.getPreference(R.string.com_action_about,
                ACTION_PREFS_ABOUT, activity, classPreview, clickListenerPf);
        paramPreferenceScreen.addPreference(preference);
        return paramPreferenceScreen;
    }
}
