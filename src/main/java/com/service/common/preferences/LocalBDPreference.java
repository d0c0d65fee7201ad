/*
 * Backs up, restores and e-mails the local database from the settings screen, and stores the
 * backup folder and default recipient address. Both constructors call LoadPreferences, which binds
 * each preference to its action and fills in its summary. Every action that needs storage or
 * contacts permission calls requestPermissions with its own request code first. When the user
 * grants the permission, onRequestPermissionsResult re-runs the action by that code. Picker
 * results come back through onActivityResult, and the picked contact URI is kept in the data field
 * across recreation by the save and restore state methods.
 */
package com.service.common.preferences;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.LinearLayout;

import app.share.AppUtils;
import app.image.BaseDatabase;
import app.export.FileExporter;
import app.ui.search.EmailSearchBar;

import com.service.common.FileListActivity;
import com.service.secretary.R;

import java.io.File;
import java.util.Date;

/**
 * Implements OkCallback so that the text typed into the e-mail input dialog comes back through
 * onOkClicked.
 */
public class LocalBDPreference extends PreferenceBase implements app.dialogs.AppUtils.OkCallback {
    public static final String KeyPrefDBLocalBackupAuto = "prefDBLocalBackupAuto";
    /**
     * The stored folder path; an empty value selects the default folder in GetBackupFolder.
     */
    public static final String KeyPrefDBLocalFolder = "prefDBLocalFolder";
    /**
     * Used both as the preference key passed to findPreference and as the settings key that holds
     * the default recipient address.
     */
    private static final String KeyPrefDBLocalSendEmail = "prefDBLocalSendEmail";
    public static final String Key_Data = "data";
    private static final int GET_FOLDER = 2;
    /**
     * The permission request codes are distinct so that onRequestPermissionsResult can tell which
     * action to resume.
     */
    public static final int PERMISSION_BACKUP_REQUEST = 3;
    public static final int PERMISSION_RESTORE_REQUEST = 4;
    public static final int PERMISSION_SEND_REQUEST = 5;
    public static final int PERMISSION_AUTOBACKUP_REQUEST = 6;
    private PreferenceScreen prefDBLocalBackup;
    private PreferenceScreen prefDBLocalRestore;
    /**
     * The contact URI from the last pick result, kept so that SaveSendEmail can re-read it after a
     * permission grant.
     */
    private Uri data;
    private PreferenceScreen prefBackupFolder;
    private CheckBoxPreference prefDBLocalBackupAuto;
    private PreferenceScreen prefDBLocalSendEmail;

    public LocalBDPreference(PreferenceActivity preferenceActivity) {
        super(preferenceActivity);
        LoadPreferences();
    }

    public LocalBDPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    /**
     * An empty setting yields a folder named "backups" under the external storage root; otherwise
     * the stored path is used as is. The directory is ensured in both cases before it is returned.
     */
    static public File GetBackupFolder(Context context) {
        File folder;
        String folderName = PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDBLocalFolder, "");
        if (folderName.length() == 0) {
            folder = new File(Environment.getExternalStorageDirectory(), "backups");
        } else {
            folder = new File(folderName);
        }
        FileExporter.ensureDirectory(folder);
        return folder;
    }

    /**
     * Returns an empty string when no address was ever saved; SetSummarySendEmail shows the
     * default text for that case.
     */
    static public String GetDefaultEmailSending(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDBLocalSendEmail, "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the folder and the address stay unchanged.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case GET_FOLDER:
                try {
                    // The picker returns the chosen path in the "FileName" extra. After it is
                    // saved, the folder, backup and restore summaries are recomputed.
                    Bundle extras = data.getExtras();
                    String fileSelected = extras.getString("FileName");
                    saveSettings(KeyPrefDBLocalFolder, fileSelected);
                    SetSummaryBackupFolder();
                    SetSummaryprefDBLocalBackup();
                    SetSummaryprefDBLocalRestore();
                } catch (Exception e) {
                    AppUtils.showExceptionToast(e, mActivity);
                }
                break;
            case 30003:
                try {
                    // The URI is stored before SaveSendEmail runs. If contacts permission is still
                    // pending, the later grant under the same code reads this stored value.
                    this.data = data.getData();
                    SaveSendEmail();
                } catch (Exception e) {
                    AppUtils.showExceptionToast(e, mActivity);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onOkClicked(int dialogId, String text) {
        // The dialog text is taken directly as the new address, and both the summary and the
        // setting are updated.
        SaveSendEmail(text);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // No action resumes unless every requested permission was granted.
        if (!app.dialogs.AppUtils.isAllPermissionsGranted(mActivity, grantResults)) return;
        switch (requestCode) {
            case PERMISSION_BACKUP_REQUEST:
                BackupFile();
                break;
            case PERMISSION_SEND_REQUEST:
                SendBackupFile();
                break;
            case PERMISSION_RESTORE_REQUEST:
                // After the grant, the restore runs directly on the backup file that getBackupFile
                // returns with true.
                BaseDatabase.restoreDatabase(mActivity, null, BaseDatabase.getBackupFile(mActivity, true));
                break;
            case PERMISSION_AUTOBACKUP_REQUEST:
                // The change listener refused the check while the permission was pending, so the
                // box is checked here once it is granted.
                prefDBLocalBackupAuto.setChecked(true);
                break;
            case 30003:
                SaveSendEmail();
                break;
            case 24219:
                BaseDatabase.checkDatabase(mContext);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Null or empty saved text leaves data as it was.
        String data1 = savedInstanceState.getString(Key_Data);
        if (!AppUtils.isNullOrEmpty(data1))
            data = Uri.parse(data1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (data != null) outState.putString(Key_Data, data.toString());
    }

    /**
     * Works only when storage permission is already held; otherwise the request is made under
     * requestCode, and the grant re-enters through onRequestPermissionsResult. Returns true only
     * after a successful backup and a summary refresh. Exceptions become a toast and return false.
     */
    private boolean BackupFile(int requestCode, boolean closeDB) {
        try {
            if (app.dialogs.AppUtils.requestPermissions(mActivity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                File file = BaseDatabase.getBackupFile(mActivity, false);
                if (BaseDatabase.backupDatabase(mActivity, false, closeDB, file)) {
                    SetSummaryprefDBLocalBackup();
                    SetSummaryprefDBLocalRestore();
                    return true;
                }
            }
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, mActivity);
        }
        return false;
    }

    /**
     * When the auto-backup file exists, the summary is the last-backup label plus that file's
     * modification time on a new line; otherwise it is the plain success text.
     */
    private String GetBackupLocalSummary() {
        File file;
        file = BaseDatabase.getAutoBackupFile(mContext);
        if (file.exists()) {
            String mask = mActivity.getString(R.string.menu_Localbd_LastBackupCopyDate);
            return AppUtils.concatStringsWithNewline(mask, new Date(file.lastModified()).toLocaleString());
        } else {
            String mask = mActivity.getString(R.string.menu_Localbd_Backup_SummarySuccess);
            return mask;
        }
    }

    private boolean BackupFile() {
        // The plain backup closes the database (closeDB true); the send path passes false instead.
        return BackupFile(PERMISSION_BACKUP_REQUEST, true);
    }

    /**
     * The preference XML must already be loaded, because each looked-up preference is cast and
     * used at once.
     */
    private void LoadPreferences() {
        prefDBLocalBackup = (PreferenceScreen) findPreference("prefDBLocalBackup");
        SetSummaryprefDBLocalBackup();
        prefDBLocalBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BackupFile();
                return true;
            }
        });
        prefDBLocalRestore = (PreferenceScreen) findPreference("prefDBLocalRestore");
        SetSummaryprefDBLocalRestore();
        prefDBLocalRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                RestoringFile();
                return true;
            }
        });
        PreferenceScreen prefDBLocalSend = (PreferenceScreen) findPreference("prefDBLocalSend");
        prefDBLocalSend.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SendBackupFile();
                return true;
            }
        });
        prefDBLocalSendEmail = (PreferenceScreen) findPreference(KeyPrefDBLocalSendEmail);
        SetSummarySendEmail();
        prefDBLocalSendEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The dialog is prefilled with the saved address and shows an EmailSearchBar
                // inside com_dialog_view; its OK result goes to onOkClicked.
                String sendTo = GetDefaultEmailSending(mContext);
                LocalBDPreference callback = LocalBDPreference.this;
                Activity activity = callback.mActivity;
                EmailSearchBar contactSearchView = new EmailSearchBar(activity, null);
                contactSearchView.requestOffset = 0;
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout layout = (LinearLayout) app.dialogs.AppUtils.inflateLayout(activity, R.layout.com_dialog_view);
                layout.addView(contactSearchView, lparams);
                app.dialogs.AppUtils.showInputDialog(layout, contactSearchView.getTextView(), sendTo,
                        activity.getString(R.string.menu_Localbd_Title), activity.getString(R.string.menu_Localbd_Backup_SendEmail),
                        activity, 30005, callback);
                return true;
            }
        });
        prefDBLocalBackupAuto = (CheckBoxPreference) findPreference(KeyPrefDBLocalBackupAuto);
        prefDBLocalBackupAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Unchecking is always accepted. Checking is accepted only if the permission is
                // already held; otherwise the request is sent, the change is refused, and the
                // PERMISSION_AUTOBACKUP_REQUEST grant checks the box later.
                return !newValue.equals(true) ||
                        app.dialogs.AppUtils.requestPermissions(mActivity, PERMISSION_AUTOBACKUP_REQUEST, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });
        prefBackupFolder = (PreferenceScreen) findPreference(KeyPrefDBLocalFolder);
        SetSummaryBackupFolder();
        prefBackupFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                Intent intent = new Intent(mContext, FileListActivity.class);
                // The folder summary holds the absolute folder path, so the picker opens at the
                // current folder.
                intent.putExtra("DefaultFolder", prefBackupFolder.getSummary().toString());
                intent.putExtra("FilterTypeFile", -1);
                startActivityForResult(intent, GET_FOLDER);
                return true;
            }
        });
    }

    private void RestoringFile() {
        File file = BaseDatabase.getBackupFile(mActivity, true);
        // Passes PERMISSION_RESTORE_REQUEST, which onRequestPermissionsResult handles by restoring
        // the same backup file.
        BaseDatabase.showRestoreDialog(mActivity, null, PERMISSION_RESTORE_REQUEST, file);
    }

    private void SaveSendEmail() {
        String address = "";
        // Without READ_CONTACTS, this requests it under 30003 and leaves address empty, so nothing
        // is saved until the grant re-runs this method.
        if (app.dialogs.AppUtils.requestPermissions(mActivity, 30003, Manifest.permission.READ_CONTACTS)) {
            Cursor cursor = null;
            try {
                // reads the e-mail address of the picked contact
                cursor = mActivity.getContentResolver().query(data, new String[]{"data1"}, null, null, null);
                if (cursor.moveToFirst())
                    address = cursor.getString(0);
            } catch (Exception e) {
                AppUtils.showExceptionToast(e, mActivity);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (!AppUtils.isNullOrEmpty(address))
            SaveSendEmail(address);
    }

    private void SaveSendEmail(String address) {
        // The summary is updated before the setting is written.
        SetSummarySendEmail(address);
        saveSettings(KeyPrefDBLocalSendEmail, address);
    }

    private void SendBackupFile() {
        // A fresh backup is made first without closing the database. If it fails, or the
        // permission is still pending, nothing is sent, and a grant under PERMISSION_SEND_REQUEST
        // re-runs this whole method.
        if (BackupFile(PERMISSION_SEND_REQUEST, false)) {
            Activity activity = mActivity;
            try {
                if (app.dialogs.AppUtils.requestPermissions(activity, PERMISSION_SEND_REQUEST,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    File file = BaseDatabase.getBackupFile(activity, true);
                    // Shares only when the backup file is readable; the file is passed as a URI
                    // from FileExporter, with the saved address as recipient.
                    if (FileExporter.checkReadable(file, activity, true)) {
                        String sendTo = GetDefaultEmailSending(activity);
                        // The subject is the app's label text from its application info.
                        String subject = activity.getText(activity.getApplicationInfo().labelRes).toString();
                        AppUtils.share(activity, R.string.menu_Localbd_Backup_Send,
                                subject, "", FileExporter.getFileUri(activity, file), sendTo);
                    }
                }
            } catch (Exception e) {
                AppUtils.showExceptionToast(e, activity);
            }
        }
    }

    private void SetSummaryBackupFolder() {
        prefBackupFolder.setSummary(GetBackupFolder(mContext).getAbsolutePath());
    }

    private void SetSummaryprefDBLocalRestore() {
        // The summary shows the absolute path of the backup file plus a tip that names the file.
        File file = BaseDatabase.getBackupFile(mContext, false);
        String path = file.getAbsoluteFile().toString();
        String tip = mContext.getString(R.string.menu_Localbd_DownloadDirectoryTipMask, file.getName());
        prefDBLocalRestore.setSummary(getSummaryTip(path, tip));
    }


    private void SetSummarySendEmail() {
        SetSummarySendEmail(GetDefaultEmailSending(mContext));
    }

    private void SetSummarySendEmail(String sendTo) {
        // An empty address shows the default text resource instead of a blank summary.
        if (sendTo.length() == 0)
            prefDBLocalSendEmail.setSummary(R.string.menu_Localbd_SendEmailDefault);
        else
            prefDBLocalSendEmail.setSummary(sendTo);
    }

    private void SetSummaryprefDBLocalBackup() {
        String warning = mContext.getString(R.string.menu_Localbd_Backup_Warning);
        // The last-backup text is combined with the backup warning text.
        prefDBLocalBackup.setSummary(getSummaryWarning(GetBackupLocalSummary(), warning));
    }
}
