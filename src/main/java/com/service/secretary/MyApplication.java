/*
 * Application class that supplies app-specific parts to DatabaseApplication. It opens a
 * PublisherDatabase and returns fixed names for the preference store and database file. It maps
 * six preference keys to preference XML and PreferenceBase objects, fragments and fragment class
 * names, and unknown keys give null. The top-level preference screen and the headers show only
 * import, export and general. The three export sub-screens are reached only through the key
 * mappings.
 */
package com.service.secretary;

import androidx.multidex.MultiDex;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.dialogs.DatabaseApplication;
import app.image.BaseDatabase;
import app.report.PublisherDatabase;

import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.ExportPreferenceFragment;
import com.service.secretary.preferences.ExportS1Preference;
import com.service.secretary.preferences.ExportS1PreferenceFragment;
import com.service.secretary.preferences.ExportS21Preference;
import com.service.secretary.preferences.ExportS21PreferenceFragment;
import com.service.secretary.preferences.ExportS88Preference;
import com.service.secretary.preferences.ExportS88PreferenceFragment;
import com.service.secretary.preferences.GeneralPreference;
import com.service.secretary.preferences.GeneralPreferenceFragment;
import com.service.secretary.preferences.ImportPreference;
import com.service.secretary.preferences.ImportPreferenceFragment;

import java.lang.reflect.Field;
import java.util.List;

public class MyApplication extends DatabaseApplication {
    @Override
    public void attachBaseContext(Context base) {
        // super runs first, because MultiDex needs the attached base context.
        super.attachBaseContext(base);
        // Installs the secondary dex files on VMs without native multidex support
        MultiDex.install(this);
    }

    @Override
    public BaseDatabase openDatabase(Context context, boolean migration) {
        // Each call builds a new PublisherDatabase with the migration flag and opens it before
        // returning, so callers receive an already opened instance.
        BaseDatabase database = new PublisherDatabase(context, migration);
        database.open(5002);
        return database;
    }

    @Override
    public void addFirstPreferences(PreferenceScreen root, Activity activity, Class<?> parentFragment, Preference.OnPreferenceClickListener listener) {
        // The keys passed here must match those recognised in createPreference, createFragment and
        // getPreferenceKey, or the entry opens nothing.
        root.addPreference(PreferenceBase.getPreference(2131624222, "PREFS_IMPORT", activity, parentFragment, listener));
        root.addPreference(PreferenceBase.getPreference(2131624195, "PREFS_EXPORT", activity, parentFragment, listener));
    }

    @Override
    public void addSecondPreferences(PreferenceScreen root, Activity activity, Class<?> parentFragment, Preference.OnPreferenceClickListener listener) {
        root.addPreference(PreferenceBase.getPreference(2131624289, "PREFS_GENERAL", activity, parentFragment, listener));
    }

    @Override
    public String getPreferenceName() {
        return "bss";
    }

    @Override
    public String getDatabaseFileName() {
        return "ServiceSecretary";
    }

    @Override
    public PreferenceBase createPreference(PreferenceActivity activity, String key) {
        // Each branch loads its preference XML into the activity before building the matching
        // PreferenceBase. key.equals is called on the argument, so key must be non-null.
        if (key.equals("PREFS_GENERAL")) {
            activity.addPreferencesFromResource(R.xml.preferences_general);
            return new GeneralPreference(activity);
        } else if (key.equals("PREFS_IMPORT")) {
            activity.addPreferencesFromResource(R.xml.preferences_import);
            return new ImportPreference(activity);
        } else if (key.equals("PREFS_EXPORT")) {
            activity.addPreferencesFromResource(R.xml.preferences_export);
            return new ExportPreference(activity);
        } else if (key.equals("PREFS_EXPORT_S21")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s21);
            return new ExportS21Preference(activity);
        } else if (key.equals("PREFS_EXPORT_S1")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s1);
            return new ExportS1Preference(activity);
        } else if (!key.equals("PREFS_EXPORT_S88")) {
            return null;
        } else {
            activity.addPreferencesFromResource(R.xml.preferences_export_s88);
            return new ExportS88Preference(activity);
        }
    }

    @Override
    public PreferenceFragmentBase createFragment(String key) {
        if (key.equals("PREFS_GENERAL")) {
            return new GeneralPreferenceFragment();
        } else if (key.equals("PREFS_IMPORT")) {
            return new ImportPreferenceFragment();
        } else if (key.equals("PREFS_EXPORT")) {
            return new ExportPreferenceFragment();
        } else if (key.equals("PREFS_EXPORT_S21")) {
            return new ExportS21PreferenceFragment();
        } else if (key.equals("PREFS_EXPORT_S1")) {
            return new ExportS1PreferenceFragment();
        } else if (key.equals("PREFS_EXPORT_S88")) {
            return new ExportS88PreferenceFragment();
        } else {
            return null;
        }
    }

    @Override
    public String getPreferenceKey(String key) {
        Class<?> paramFragment;
        if (key.equals("PREFS_GENERAL")) {
            paramFragment = GeneralPreferenceFragment.class;
        } else if (key.equals("PREFS_IMPORT")) {
            paramFragment = ImportPreferenceFragment.class;
        } else if (key.equals("PREFS_EXPORT")) {
            paramFragment = ExportPreferenceFragment.class;
        } else if (key.equals("PREFS_EXPORT_S21")) {
            paramFragment = ExportS21PreferenceFragment.class;
        } else if (key.equals("PREFS_EXPORT_S1")) {
            paramFragment = ExportS1PreferenceFragment.class;
        } else if (!key.equals("PREFS_EXPORT_S88")) {
            return null;
        } else {
            paramFragment = ExportS88PreferenceFragment.class;
        }
        return paramFragment.getName();
    }

    @Override
    public int getVersion() {
        return R.array.LanguagesName;
    }

    @Override
    public int getIconRes() {
        return R.array.LanguagesValues;
    }

    @Override
    public Field[] getFields() {
        // Reflection over the generated R.string class returns a field for each string resource
        // id.
        return R.string.class.getFields();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addHeaders(List<PreferenceActivity.Header> target, Context context) {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        header.fragment = "com.service.secretary.preferences.ImportPreferenceFragment";
        header.titleRes = 2131624222;
        target.add(header);
        PreferenceActivity.Header header2 = new PreferenceActivity.Header();
        header2.fragment = "com.service.secretary.preferences.ExportPreferenceFragment";
        header2.titleRes = 2131624195;
        target.add(header2);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void addHeaderItems(List<PreferenceActivity.Header> target) {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        header.fragment = "com.service.secretary.preferences.GeneralPreferenceFragment";
        header.titleRes = 2131624289;
        target.add(header);
    }
}
