/*
 * Wires up the About section of the settings: it looks up entries by key in an already loaded
 * preference hierarchy and attaches a click handler to each. These show a licence dialog, launch
 * the contribution app or its store page, compose an email, open store and rate prompts, and open
 * a policy page. Resource flags decide which entries appear, which title the policy entry shows
 * and which address it opens. Both constructors do the wiring immediately, so the preference XML
 * must be loaded before an instance is created.
 */
package com.service.common.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;

import app.dialogs.DatabaseApplication;
import app.share.AppUtils;

import com.service.secretary.R;

@SuppressWarnings("deprecation")
public class AboutPreference extends PreferenceBase {

    public AboutPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    /**
     * AboutPreferenceFragment creates this after addPreferencesFromResource, so the keys below can
     * be found.
     */
    public AboutPreference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    /**
     * Each key looked up here must exist in the loaded XML; otherwise the following call on the
     * null result throws.
     */
    private void LoadPreferences() {
        final PreferenceScreen prefAboutLicense = (PreferenceScreen) findPreference("PrefAboutLicense");
        // If the licence flag is set, a click shows the licence text in a dialog; if not, the
        // entry is removed from the PrefAbout category.
        if (mContext.getResources().getBoolean(R.bool.com_showLicenceApache))
            prefAboutLicense
                    .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            View v = null;
                            LayoutInflater mLayoutInflater = mActivity
                                    .getLayoutInflater();
                            // Inflated without a parent because the view becomes the dialog's
                            // content.
                            v = mLayoutInflater.inflate(
                                    R.layout.com_textview_licence,
                                    null);
                            new AlertDialog.Builder(mContext)
                                    .setTitle(preference.getTitle())
                                    .setView(v)
                                    .setNegativeButton(android.R.string.ok, null)
                                    .show();
                            return true;
                        }
                    });
        else {
            PreferenceCategory pc = (PreferenceCategory) findPreference("PrefAbout");
            pc.removePreference(prefAboutLicense);
        }

        PreferenceScreen prefAppDonation = (PreferenceScreen) findPreference("PrefAppDonation");
        prefAppDonation.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Launches the contribution app if it is installed; otherwise opens its store
                // page.
                String packageName = "com.service.contribution";
                Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    app.dialogs.AppUtils.openPlayStorePage(mActivity, packageName);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mActivity.startActivity(intent);
                }
                return true;
            }
        });

        PreferenceScreen prefAboutDeveloper = (PreferenceScreen) findPreference("PrefAboutDeveloper");
        prefAboutDeveloper
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Context context = mContext;
                        // Subject has the form "Name (version)".
                        String subject = getAppNameVersion();
                        String forEmailBody = null;
                        try {
                            // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
                            // The recipients go in EXTRA_EMAIL as an array, built by splitting on
                            // ';'.
                            Intent email = new Intent(
                                    Intent.ACTION_SENDTO, Uri
                                    .fromParts("mailto", "", null));
                            email.putExtra(
                                    Intent.EXTRA_EMAIL,
                                    "developer@mail.example"
                                            .split(";"));
                            email.putExtra(Intent.EXTRA_SUBJECT,
                                    subject);
                            // The body is null, so no text is filled in.
                            email.putExtra(Intent.EXTRA_TEXT,
                                    forEmailBody);

                            context.startActivity(email);

                        } catch (Exception e) {
                            // Any failure, such as no app handling the intent, is shown through
                            // AppUtils.showError.
                            AppUtils.showError(e, context);
                        }
                        return true;
                    }
                });

        PreferenceScreen prefAboutRate = (PreferenceScreen) findPreference("PrefAboutRate");
        prefAboutRate.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens this app's own store page.
                app.dialogs.AppUtils.openOwnPlayStorePage(mActivity);
                return true;
            }
        });
        PreferenceScreen prefAboutRecommend = (PreferenceScreen) findPreference("PrefAboutRecommend");
        // Reuses the application's rate dialog for the recommend entry.
        prefAboutRecommend
                .setOnPreferenceClickListener(new OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        ((DatabaseApplication) mContext.getApplicationContext()).showRateAppDialog(
                                mContext);
                        return true;
                    }
                });
        PreferenceScreen versionPref = (PreferenceScreen) findPreference("PrefAboutVersion");
        versionPref.setSummary(getVersionName());
        PreferenceScreen privacyPolicyPreference = (PreferenceScreen) findPreference("PrefAboutPrivacyPolicy");

        // When the places flag is set, the policy entry is retitled as terms of service.
        if (mContext.getResources().getBoolean(R.bool.com_hasPlaces))
            privacyPolicyPreference.setTitle(R.string.PrefAboutTermsOfService_Title);

        privacyPolicyPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    String privacyPolicyUrl;
                    // The ads flag is checked first, so when both flags are true the ads policy
                    // page is opened.
                    if (mContext.getResources().getBoolean(R.bool.com_hasAds)) {
                        privacyPolicyUrl = "https://policies.example/privacy/ads";
                    } else if (mContext.getResources().getBoolean(R.bool.com_hasPlaces))
                        privacyPolicyUrl =  "https://policies.example/terms";
                    else
                        privacyPolicyUrl = "https://policies.example/privacy";

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(privacyPolicyUrl));
                    // FLAG_ACTIVITY_NO_HISTORY keeps the opened page out of the back stack once
                    // the user leaves it.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mActivity.startActivity(browserIntent);
                } catch (Exception ex) {
                    // Failures, such as no browser being available, are shown as a toast.
                    AppUtils.showExceptionToast(ex, mActivity);
                }
                return true;
            }

        });
        // When the ads flag is set, the application's onInit runs as this screen is built.
        if (mContext.getResources().getBoolean(R.bool.com_hasAds)) {
            PreferenceCategory pc = (PreferenceCategory) findPreference("PrefAbout");
            ((DatabaseApplication) mContext.getApplicationContext()).onInit();
        }
    }

    private String getAppName() {
        return getAppName(mContext);
    }

    /**
     * Reads the app label through the manifest's application label resource id.
     */
    private static String getAppName(Context context) {
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    private String getAppNameVersion() {
        return getAppName().concat(" (").concat(getVersionName()).concat(")");
    }

    /**
     * For example, label "Notes" and version "1.2" give "Notes (1.2)".
     */
    public static String getAppNameVersion(Context context) {
        return getAppName(context).concat(" (").concat(AppUtils.getAppVersionName(context)).concat(")");
    }

    private String getVersionName() {
        return AppUtils.getAppVersionName(mActivity);
    }
}
