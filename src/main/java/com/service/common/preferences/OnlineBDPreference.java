/*
 * Connects the online-backup preference screen to Google Drive through DriveBackupManager.
 * LoadPreferences attaches listeners that start a backup, a restore, the clearing of remote
 * backups, or a sign-in flow. When no default account is stored, a sign-in intent is launched with
 * a request code, and onActivityResult reads the chosen account into myDriveAccount and resumes
 * the matching action. myDriveAccount is shared state that must be set before saveFileToDrive or
 * restoreFileFromDrive build their manager. The auto-backup checkbox is not checked by its own
 * change listener; connectAutoBackup tests the Drive connection and hands the checkbox to
 * asynchronous task listeners.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.share.AppUtils;
import app.dialogs.DatabaseApplication;
import app.image.BaseDatabase;
import app.drive.backup.DeleteAllFilesTask;
import app.drive.backup.DeleteResultListener;
import app.drive.backup.DriveBackupManager;
import app.drive.backup.DriveErrorListener;
import app.drive.backup.ListAppDataTask;
import app.drive.backup.PreferenceErrorListener;
import app.drive.backup.PreferenceSuccessListener;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.service.secretary.R;

/**
 * Class to manage preferences of online database backup.
 */
public class OnlineBDPreference extends PreferenceBase {

    /**
     * Preference key of auto backup.
     */
    public static final String KeyPrefDBOnlineBackupAuto = "prefDBOnlineBackupAuto";
    /**
     * Preference key of online database restore menu.
     */
    public static final String KeyPrefDBOnlineRestoreMenu = "prefDBOnlineRestoreMenu";

    /**
     * Current Google drive account.
     */
    private String myDriveAccount;

    /**
     * Google drive default account preference.
     */
    private CheckBoxPreference prefDBOnlineAccountDefault;
    /**
     * Auto backup preference.
     */
    private CheckBoxPreference prefDBOnlineBackupAuto;
    /**
     * Online database restore menu preference.
     */
    private CheckBoxPreference prefDBOnlineRestoreMenu;
    /**
     * Online backups clear preference.
     */
    private Preference prefDBOnlineBackupClear;

    /**
     * Choose to set default account.
     */
    private void chooseDefaultAccount() {
        // The sign-in flow starts only when the Play services check passes; otherwise nothing
        // happens, and because the change listeners returned false, the checkbox keeps its old
        // state.
        if (DriveBackupManager.checkPlayServices(mActivity, mActivity)) {
            // Start the sign in flow, requesting the Drive scope.
            Intent intent = DriveBackupManager.createSignInIntent(mContext, "https://www.googleapis.com/auth/drive.appdata");
            // Request code 1005 routes the result to the default-account branch of
            // onActivityResult, which saves the account, checks the box and then runs
            // connectAutoBackup.
            startActivityForResult(intent, 1005);
        }
    }

    /**
     * Tests whether Drive is reachable by listing app data on the manager's executor;
     * PreferenceSuccessListener and PreferenceErrorListener receive the checkbox, so its final
     * checked and enabled state is settled there rather than here.
     */
    private void connectAutoBackup() {
        // Disables while testing the connection.
        prefDBOnlineBackupAuto.setEnabled(false);
        prefDBOnlineBackupAuto.setSummaryOff(R.string.com_drive_loading);
        DriveBackupManager manager = new DriveBackupManager(mActivity);
        // A local reference is handed to the listeners and to the fallback code below.
        CheckBoxPreference preference = this.prefDBOnlineBackupAuto;
        try {
            // The checks short-circuit in order: Play services, network, appdata permission on the
            // signed-in account, then Drive service setup; the first false skips the task.
            if (manager.isPlayServicesReady() && app.dialogs.AppUtils.isNetworkAvailable(manager.context, true)
                    && manager.hasPermission(manager.getSignedInAccount(), "https://www.googleapis.com/auth/drive.appdata")
                    && manager.initDriveService(manager.getAccount(), "https://www.googleapis.com/auth/drive.appdata")) {
                Task task = Tasks.call(manager.executor, new ListAppDataTask(manager));
                task.addOnSuccessListener(new PreferenceSuccessListener(manager, preference));
                task.addOnFailureListener(new PreferenceErrorListener(manager, preference));
                // Returning here leaves the checkbox disabled, and re-enabling it is left to the
                // task listeners.
                return;
            }
        } catch (Exception e) {
            AppUtils.showError(e, manager.context);
        }
        // Reached when any check fails or an exception is thrown; the checkbox is re-enabled and
        // stays unchecked, since its change listener vetoed the change.
        preference.setEnabled(true);
        preference.setSummaryOff(2131624325);
    }

    /**
     * @return true if the default account has already been chosen.
     */
    private boolean readDefaultAccount(int requestCode) {
        // A non-empty stored default account is used at once; otherwise sign-in starts with the
        // caller's request code (1003 for backup, 1004 for restore) and false is returned, so the
        // action resumes in onActivityResult.
        myDriveAccount = GetAccountDefault();
        if (!AppUtils.isNullOrEmpty(myDriveAccount)) {
            return true;
        } else if (DriveBackupManager.checkPlayServices(mActivity, mActivity)) {
            // Start the sign in flow, requesting the Drive scope.
            Intent intent = DriveBackupManager.createSignInIntent(mContext, "https://www.googleapis.com/auth/drive.appdata");
            startActivityForResult(intent, requestCode);
        }
        return false;
    }

    /**
     * Construct given a PreferenceActivity.
     *
     * @param aPreference activity to use.
     */
    public OnlineBDPreference(PreferenceActivity aPreference) {
        super(aPreference);
        // LoadPreferences casts and dereferences every findPreference result without null checks,
        // so the preference XML must already be inflated; the fragment calls
        // addPreferencesFromResource before constructing this object.
        LoadPreferences();
    }

    /**
     * Constructor given a PreferenceFragment.
     *
     * @param fPreference fragment to use.
     */
    public OnlineBDPreference(PreferenceFragment fPreference) {
        super(fPreference);
        LoadPreferences();
    }

    private String GetAccountDefault() {
        return DriveBackupManager.getDefaultAccount(mContext);
    }

    /**
     * Initialize the preferences.
     */
    private void LoadPreferences() {
        Preference preference = findPreference("prefDBOnlineBackup");
        /**
         * Setup a listener to the preference.
         */
        ((PreferenceScreen) preference).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(
                    Preference preference) {
                Context mActivity = OnlineBDPreference.this.mActivity;
                // Backup is refused with a toast when the database has no publishers; otherwise it
                // runs at once with a known account, or after sign-in through request code 1003.
                boolean empty = ((DatabaseApplication) mActivity.getApplicationContext()).isPublishersEmpty(mActivity);
                if (empty) {
                    AppUtils.showShortToastResource(mContext, R.string.databaseEmpty);
                } else if (readDefaultAccount(1003)) {
                    saveFileToDrive();
                }
                return true;
            }
        });

        preference = findPreference("prefDBOnlineRestore");
        /**
         * Setup a listener to the preference.
         */
        ((PreferenceScreen) preference).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(
                    Preference preference) {
                // Restore follows the same path, resuming through request code 1004 when no
                // default account is stored.
                if (readDefaultAccount(1004)) {
                    restoreFileFromDrive();
                }
                return true;
            }
        });

        preference = findPreference("prefDBOnlineAccountDefault");
        prefDBOnlineAccountDefault = (CheckBoxPreference) preference;
        /**
         * Setup a listener to the preference.
         */
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false vetoes the check, so the box is checked only in onActivityResult
                // after a successful 1005 sign-in. Unchecking disables the restore-menu and clear
                // preferences but does not delete the saved account.
                if (newValue.equals(true)) {
                    chooseDefaultAccount();
                    return false;
                }
                // Otherwise, set the summary to match the new value.
                SetAccountDefault(false);
                // Auto backup relies on a default account, so it is unchecked together with it.
                prefDBOnlineBackupAuto.setChecked(false);
                return true;
            }
        });

        prefDBOnlineBackupAuto = (CheckBoxPreference) findPreference(KeyPrefDBOnlineBackupAuto);
        /**
         * Setup a listener to the preference.
         */
        prefDBOnlineBackupAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning auto backup on is always vetoed here: with a default account the
                // connection test decides, and without one the sign-in comes first and its 1005
                // result then calls connectAutoBackup. Turning it off is accepted directly.
                if (newValue.equals(true)) {
                    if (prefDBOnlineAccountDefault.isChecked()) {
                        connectAutoBackup();
                    } else {
                        chooseDefaultAccount();
                    }
                    return false;
                }
                return true;
            }
        });

        prefDBOnlineRestoreMenu = (CheckBoxPreference) findPreference(KeyPrefDBOnlineRestoreMenu);
        /**
         * Setup a listener to the preference.
         */
        prefDBOnlineRestoreMenu.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return true;
            }
        });

        prefDBOnlineBackupClear = findPreference("prefDBOnlineBackupClear");
        /**
         * Setup a listener to the preference.
         */
        prefDBOnlineBackupClear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A confirmation dialog guards deletion; Yes runs the same chain of checks as
                // connectAutoBackup and then DeleteAllFilesTask on the manager's executor, and a
                // failed check simply does nothing.
                new AlertDialog.Builder(mContext)
                        .setIcon(app.dialogs.AppUtils.resolveThemeResourceId(mContext, R.attr.com_ic_warning))
                        .setTitle(R.string.com_warning).setMessage(R.string.com_clear_backups)
                        .setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DriveBackupManager manager = new DriveBackupManager(mActivity);
                                try {
                                    if (manager.isPlayServicesReady() && app.dialogs.AppUtils.isNetworkAvailable(manager.context, true)
                                            && manager.hasPermission(manager.getSignedInAccount(), "https://www.googleapis.com/auth/drive.appdata")
                                            && manager.initDriveService(manager.getAccount(), "https://www.googleapis.com/auth/drive.appdata")) {
                                        AppUtils.showShortToastResource(manager.context, R.string.com_drive_loading);
                                        Task task = Tasks.call(manager.executor, new DeleteAllFilesTask(manager));
                                        task.addOnSuccessListener(new DeleteResultListener(manager));
                                        task.addOnFailureListener(new DriveErrorListener(manager));
                                    }
                                } catch (Exception e) {
                                    AppUtils.showError(e, manager.context);
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                // Returning false leaves the click unmarked as handled, so the framework's default
                // click handling may still run.
                return false;
            }
        });

        // Brings the summary and the dependent enabled states in line with the stored state of the
        // default-account checkbox.
        SetAccountDefault();
    }

    private void SetAccountDefault() {
        SetAccountDefault(prefDBOnlineAccountDefault.isChecked());
    }

    private void SetAccountDefault(boolean enabled) {
        // The "on" summary shows the stored default account, not myDriveAccount; enabled switches
        // the restore-menu and clear preferences together.
        prefDBOnlineAccountDefault.setSummaryOn(GetAccountDefault());
        prefDBOnlineRestoreMenu.setEnabled(enabled);
        prefDBOnlineBackupClear.setEnabled(enabled);
    }

    /**
     * Sets the current Google drive account.
     */
    private boolean readAccount(Intent data) {
        // The account comes from the sign-in result intent; an empty or null value counts as
        // failure.
        myDriveAccount = DriveBackupManager.getAccountEmail(mContext, data);
        return !AppUtils.isNullOrEmpty(myDriveAccount);
    }

    /**
     * Restores database file from Google Drive.
     */
    private void restoreFileFromDrive() {
        // The manager is built with myDriveAccount, so readDefaultAccount or readAccount must have
        // set it first.
        DriveBackupManager manager = new DriveBackupManager(mActivity, myDriveAccount);
        manager.startBackup();
    }

    /**
     * Saves database file to Google Drive.
     */
    private void saveFileToDrive() {
        AppUtils.showShortToastResource(mActivity, R.string.com_wait_backup);
        DriveBackupManager manager = new DriveBackupManager(mActivity, myDriveAccount);
        // The toast is shown before scheduling so the user sees feedback while the backup is
        // queued.
        manager.scheduleBackup(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled sign-in, are ignored and leave every
        // checkbox unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 1009:
                    // A 1009 result checks the auto-backup box directly, without running the
                    // connection test.
                    prefDBOnlineBackupAuto.setChecked(true);
                    break;
                case 1005:
                    // Default account chosen.
                    if (readAccount(data)) {
                        saveDefaultAccount();
                        prefDBOnlineAccountDefault.setChecked(true);
                        connectAutoBackup();
                    }
                    // The no-argument overload reads isChecked, so after a successful sign-in it
                    // enables the restore-menu and clear preferences.
                    SetAccountDefault();
                    break;
                case 1003:
                    // Account chosen for a backup.
                    if (!readAccount(data)) {
                        // A failed account read abandons the backup; myDriveAccount is left null
                        // or empty.
                        return;
                    }
                    saveFileToDrive();
                    break;
                case 1004:
                    // Account chosen for a restore.
                    if (!readAccount(data)) {
                        return;
                    }
                    restoreFileFromDrive();
                    break;

                case 1006:
                    // Codes 1006 and 1007 resume backup or restore without reading the intent,
                    // using whatever myDriveAccount already holds.
                    saveFileToDrive();
                    break;

                case 1007:
                    restoreFileFromDrive();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The database check for request 24219 runs only when every requested permission was
        // granted.
        if (app.dialogs.AppUtils.isAllPermissionsGranted(mActivity, grantResults)) {
            switch (requestCode) {
                case 24219:
                    BaseDatabase.checkDatabase(mContext);
                    break;
            }
        }
    }

    /**
     * Save as default account.
     */
    public void saveDefaultAccount() {
        // Stores myDriveAccount under the key prefAccounDefault in the default shared preferences;
        // saveSettings uses apply, so the write completes asynchronously.
        saveSettings("prefAccounDefault", myDriveAccount);
    }

}
