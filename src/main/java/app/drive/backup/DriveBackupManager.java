/*
 * Backs the app's database up to, and restores it from, the hidden appDataFolder space of a Google
 * Drive account. Callers build it from an Activity, which dialogs and auth resolution need, or
 * from a bare Context. startBackup shows a progress dialog and runs ListRecentBackupsTask, while
 * scheduleBackup uploads now or queues a worker when offline. Network work runs as Tasks on one
 * single-thread executor, and the listener classes reach the results through this manager's public
 * fields. initDriveService must succeed first, since the Drive calls here read driveService.
 */
package app.drive.backup;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import app.dialogs.DatabaseApplication;
import app.export.FileExporter;
import app.image.BaseDatabase;
import app.share.AppUtils;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.FileListFragment;
import com.service.common.drive.UploadWorker;
import com.service.secretary.R;

import drive.SignInStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {
    /**
     * A single thread, so submitted tasks run one at a time in submission order; the trim queued
     * after a successful upload cannot overlap another task here.
     */
    public final Executor executor = Executors.newSingleThreadExecutor();
    public String accountName;
    /**
     * Null when built from a bare Context; startResolution and restoreDatabase dereference it, and
     * dismissProgress then skips its finishing check.
     */
    public Activity activity = null;
    /**
     * Never assigned in this class; restoreDatabase hands it to BaseDatabase.restoreAndNotify, so
     * callers set it before a restore runs.
     */
    public BaseDatabase.Callback dbInfo;
    /**
     * Set by startBackup together with timeFormat; formatModifiedTime, and so every
     * FileListAdapter row, throws a NullPointerException if it runs before that.
     */
    public DateFormat dateFormat;
    public Drive driveService;
    public Context context;
    public List<String> scopeList;
    public ProgressDialog progressDialog;
    /**
     * Set by scheduleBackup; when true the success toast is skipped and a recoverable auth failure
     * turns the auto-backup preference off instead of prompting.
     */
    public boolean silent;
    public DateFormat timeFormat;

    public class FileListHolder {
        public List<FileListFragment.FileEntry> items;
        public String label;
    }

    public class TransferStats {
        public int first;
        public int second;
        public int third;

        public TransferStats() {
        }
    }

    /**
     * Returns the saved account name only while prefDBOnlineAccountDefault is true; otherwise, or
     * when no name is saved, an empty string, which the one-argument constructors store as
     * accountName.
     */
    public static String getDefaultAccount(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean("prefDBOnlineAccountDefault", false)) {
            return pref.getString("prefAccounDefault", "");
        }
        return "";
    }

    /**
     * The Activity constructors fill both activity and context, so dialogs and auth resolution
     * work; the Context constructors leave activity null.
     */
    public DriveBackupManager(Activity activity) {
        this(activity, getDefaultAccount(activity));
    }

    public DriveBackupManager(Activity activity, String accountName) {
        this.activity = activity;
        this.context = activity;
        this.accountName = accountName;
    }

    public DriveBackupManager(Context context) {
        this(context, getDefaultAccount(context));
    }

    public DriveBackupManager(Context context, String accountName) {
        this.context = context;
        this.accountName = accountName;
    }

    /**
     * Builds sign-in options for the given scope, signs the client out and
     * returns the intent that lets the user pick an account again.
     */
    public static Intent createSignInIntent(Context context, String scope) {
        // When SignInStandIn.isUsed is true the Google client is bypassed, so no sign-out happens
        // and no email is requested.
        if (SignInStandIn.isUsed(context)) {
            return SignInStandIn.signInIntent(context, scope);
        }
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(scope)).requestEmail().build();
        GoogleSignInClient client = GoogleSignIn.getClient(context, options);
        client.signOut();
        return client.getSignInIntent();
    }

    public final void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            // Dismisses when no activity is held or it is not finishing; a dialog tied to a
            // finishing activity is left alone.
            if ((this.activity == null ? 1 : !this.activity.isFinishing() ? 1 : 0) != 0) {
                this.progressDialog.dismiss();
            }
        }
    }

    public final void showProgressDialog() {
        // Any earlier dialog is closed first, because the field is overwritten here and the old
        // dialog could not be reached afterwards.
        dismissProgress();
        this.progressDialog = new ProgressDialog(this.context);
        // Back presses do not close it; the negative button does, through DismissClickListener.
        this.progressDialog.setCancelable(false);
        this.progressDialog.setIcon(app.dialogs.AppUtils.resolveThemeResourceId(this.context, R.attr.com_ic_file_download));
        this.progressDialog.setTitle(R.string.title_backup);
        this.progressDialog.setMessage(this.context.getString(R.string.prompt_backup_loading_file));
        // The horizontal bar, driven as a percentage from 0 to 100.
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setProgress(0);
        this.progressDialog.setMax(100);
        // The positive button gets no listener and is hidden after show(), so only Cancel is
        // visible.
        this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getString(android.R.string.cancel), new DismissClickListener(this));
        this.progressDialog.show();
        // The button only exists once the dialog is shown, so this must follow show().
        this.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    /**
     * Builds driveService with a credential for the given account and scope, named after the app's
     * label; any exception is shown and false returned, and callers then send no request.
     */
    public final boolean initDriveService(Account account, String scope) {
        try {
            Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), createCredential(account, scope)).setApplicationName(context.getString(context.getApplicationInfo().labelRes));
            // The system property drive.rootUrl points the client at a local stand-in (README).
            if (System.getProperty("drive.rootUrl") != null) {
                builder.setRootUrl(System.getProperty("drive.rootUrl"));
            }
            this.driveService = builder.build();
            return true;
        } catch (Exception e) {
            AppUtils.showError(e, this.context);
            return false;
        }
    }

    /**
     * Uses SignInStandIn when SignInStandIn.isUsed is true, otherwise an OAuth2 credential for
     * just this one scope; either way the given account is selected on it.
     */
    public final GoogleAccountCredential createCredential(Account account, String scope) {
        GoogleAccountCredential credential = SignInStandIn.isUsed(this.context) ? new SignInStandIn(this.context, scope)
                : GoogleAccountCredential.usingOAuth2(this.context, Collections.singleton(scope));
        return credential.setSelectedAccount(account);
    }

    public final boolean isPlayServicesReady() {
        return checkPlayServices(this.context, this.activity);
    }

    /**
     * Returns true for result code 0, or where the sign-in stand-in serves; every other code returns
     * false, with a dialog shown when an activity is given and accepts the code, otherwise a toast.
     */
    public static boolean checkPlayServices(Context context, Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS || SignInStandIn.isUsed(context)) {
            return true;
        }
        try {
            if (activity != null && availability.isUserResolvableError(resultCode)) {
                availability.getErrorDialog(activity, resultCode, 1010).show();
                return false;
            }
        } catch (Exception e) {
            // fall through to the toast below
        }
        AppUtils.showLongToast(context, "Latest version of Google Play Service not found!");
        return false;
    }

    public static String getAccountEmail(Context context, Intent intent) {
        // An intent without a sign-in result is reported as an error.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("ContentValues", "Unable to sign in.", e);
                AppUtils.showError(e, context);
            }
        });
        // The task is read at once: a failed or unfinished task yields null rather than being
        // waited on, while the failure listener logs and shows the error.
        GoogleSignInAccount account = task.isSuccessful() ? task.getResult() : null;
        if (account == null) {
            return null;
        }
        return account.getEmail();
    }

    public GoogleSignInAccount getSignedInAccount() {
        return GoogleSignIn.getLastSignedInAccount(this.context);
    }

    public boolean hasPermission(GoogleSignInAccount account, String scope) {
        // A null account counts as lacking the scope, so no Google call is made.
        return account != null && GoogleSignIn.hasPermissions(account, new Scope(scope));
    }

    public final Account getAccount() {
        // Wraps accountName as an account of type com.google, even when it is the empty string
        // from getDefaultAccount.
        return new Account(this.accountName, "com.google");
    }

    public final void startResolution(UserRecoverableAuthIOException e, int requestCode) {
        // Needs a non-null activity; the consent result returns to that activity's
        // onActivityResult under requestCode.
        this.activity.startActivityForResult(e.getIntent(), requestCode);
    }

    public void handleAuthError(Exception e, int requestCode) {
        // Recoverable auth errors open the consent screen; every other exception is only shown to
        // the user.
        if (e instanceof UserRecoverableAuthIOException) {
            startResolution((UserRecoverableAuthIOException) e, requestCode);
        } else {
            AppUtils.showError(e, this.context);
        }
    }

    /**
     * Writes the downloaded bytes over the database file named by BaseDatabase.getDatabaseName,
     * and only when writeBytes reports success calls restoreAndNotify with dbInfo.
     */
    public static void restoreDatabase(DriveBackupManager instance, ByteArrayOutputStream out) {
        try {
            Activity activity = instance.activity;
            BaseDatabase.Callback dbInfo = instance.dbInfo;
            try {
                if (FileExporter.writeBytes(out, activity.getDatabasePath(BaseDatabase.getDatabaseName(activity)), activity, true)) {
                    BaseDatabase.restoreAndNotify(activity, dbInfo);
                }
            } catch (Exception ex) {
                // A write failure becomes a toast and does not leave the method, so the stream is
                // still closed below.
                AppUtils.showExceptionToast(ex, activity);
            }
            FileExporter.closeQuietly(out);
        } catch (Exception ex2) {
            // Anything thrown by the toast or the close step is shown through context instead.
            AppUtils.showError(ex2, instance.context);
        }
    }

    public static FileList listBackupFiles(DriveBackupManager instance) throws IOException {
        // Asks only for ids, oldest modifiedTime first, and returns just the first page the server
        // sends.
        return instance.driveService.files().list().setSpaces("appDataFolder").setFields("files(id)").setOrderBy("modifiedTime").execute();
    }

    public static void downloadBackup(DriveBackupManager instance, File file) {
        DriveFileHolder contextHelper;
        // Progress goes to a DriveFileHolder only while a progress dialog exists; otherwise the
        // downloader gets a null listener.
        if (instance.progressDialog != null) {
            contextHelper = new DriveFileHolder(instance, file);
        } else {
            contextHelper = null;
        }
        try {
            // When the network check fails nothing is requested and no task is queued.
            if (app.dialogs.AppUtils.isNetworkAvailable(instance.context, true)) {
                Drive.Files.Get request = instance.driveService.files().get(file.getId());
                MediaHttpDownloader downloader = request.getMediaHttpDownloader();
                long size = file.getSize();
                double exactSize = (double) size;
                // chunk size grows with the file size, capped at 32 MiB
                int chunkSize = 33554432;
                // Worked sizes: a 50,000-byte file keeps 33554432; 400,000 bytes gives 200000 + 1
                // = 200001; 1,000,000 bytes gives 333333 + 2 = 333335; files of 33554432 bytes or
                // more keep 33554432, the largest any branch gives.
                if (exactSize <= 104857.6d) {
                    chunkSize = 33554432;
                } else if (exactSize <= 5.24288E5d) {
                    chunkSize = ((int) (size / 2)) + 1;
                } else if (size <= 2097152) {
                    chunkSize = ((int) (size / 3)) + 2;
                } else if (size <= 5242880) {
                    chunkSize = ((int) (size / 4)) + 3;
                } else if (size <= 10485760) {
                    chunkSize = ((int) (size / 5)) + 4;
                } else if (size <= 11534336) {
                    chunkSize = ((int) (size / 6)) + 5;
                } else if (size < 33554432) {
                    chunkSize = ((int) (size / 7)) + 6;
                }
                downloader.setChunkSize(chunkSize);
                downloader.setProgressListener(contextHelper);
                // The download runs on the executor; with no executor passed,
                // DownloadDialogCallback and ErrorCallback receive the outcome on the main thread.
                Task call = Tasks.call(instance.executor, new DownloadToStreamTask(instance, request));
                call.addOnSuccessListener(new DownloadDialogCallback(instance));
                call.addOnFailureListener(new ErrorCallback(instance));
            }
        } catch (Exception ex) {
            // Failures while building the request close the progress dialog before the error is
            // shown.
            instance.dismissProgress();
            AppUtils.showError(ex, instance.context);
        }
    }

    public static String formatModifiedTime(DriveBackupManager instance, DateTime time, boolean bullet) {
        Date date = new Date(time.getValue());
        // Date, separator, then time: with bullet true the separator is two spaces, a bullet and
        // two spaces, otherwise a comma and two spaces.
        return instance.dateFormat.format(date).concat(bullet ? "  \u2022  " : ",  ").concat(instance.timeFormat.format(date));
    }

    public java.io.File getBackupFile() {
        // Named backup@ plus the account name up to its first @, so name@host gives backup@name
        // and a name without @ is used whole; it sits in internal file storage.
        return new java.io.File(this.context.getFilesDir(), "backup@".concat(accountName.split("@")[0]));
    }

    public void startBackup() {
        try {
            // If Play services or the network is unavailable, nothing further runs and no dialog
            // opens.
            if (isPlayServicesReady() && app.dialogs.AppUtils.isNetworkAvailable(this.context, true)) {
                showProgressDialog();
                // The drive.appdata scope limits the client to the app's hidden folder; if setup
                // fails the dialog shown above stays open.
                if (initDriveService(getAccount(), "https://www.googleapis.com/auth/drive.appdata")) {
                    // Both formats are set before listing starts, so rows later formatted by
                    // formatModifiedTime can use them.
                    this.dateFormat = app.dialogs.CalendarDate.getDateFormat(this.context);
                    this.timeFormat = android.text.format.DateFormat.getTimeFormat(this.context);
                    // Listing runs on the executor; ListResultHandler and ListFailureHandler
                    // receive its outcome.
                    Task queryTask = Tasks.call(this.executor, new ListRecentBackupsTask(this));
                    queryTask.addOnSuccessListener(new ListResultHandler(this));
                    queryTask.addOnFailureListener(new ListFailureHandler(this));
                }
            }
        } catch (Exception e) {
            AppUtils.showError(e, this.context);
        }
    }

    public void scheduleBackup(boolean isSilent) {
        // Without Play services the call does nothing, not even recording isSilent.
        if (isPlayServicesReady()) {
            this.silent = isSilent;
            if (!app.dialogs.AppUtils.isNetworkAvailable(this.context, false)) {
                // Offline path: the database is first copied to getBackupFile in internal storage,
                // then the upload is handed to WorkManager.
                BaseDatabase.backupDatabase(this.context, true, false, getBackupFile());
                // upload later through a worker that waits for a network connection
                Constraints myConstraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
                OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                        .setConstraints(myConstraints).build();
                WorkManager.getInstance(this.context).enqueue(uploadWorkRequest);
                return;
            } else if (initDriveService(getAccount(), "https://www.googleapis.com/auth/drive.appdata")) {
                // Online path: BackupFileCallable runs uploadBackupFile on the executor with the
                // live database file.
                Task uploadTask = Tasks.call(this.executor, new BackupFileCallable(this));
                uploadTask.addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.i("ContentValues", "Backup drive Success!");
                        // Success deletes the file from getBackupFile, which only the offline path
                        // writes.
                        FileExporter.deleteFile(DriveBackupManager.this.context, DriveBackupManager.this.getBackupFile());
                        if (!DriveBackupManager.this.silent) {
                            AppUtils.showShortToast(DriveBackupManager.this.context, AppUtils.concatStringsWithNewline(DriveBackupManager.this.context.getString(R.string.title_saved), "My App Drive (".concat(DriveBackupManager.this.accountName).concat(")")));
                        }
                        // Trimming is queued on the same single-thread executor after the upload
                        // has finished; its result is never observed.
                        Tasks.call(DriveBackupManager.this.executor, new TrimOldBackupsTask(DriveBackupManager.this));
                    }
                });
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    private String getExceptionMessage(Exception e) {
                        String str = null;
                        // Only Drive JSON error responses carry details; any other exception
                        // yields null, and the caller falls back to getMessage.
                        if (!(e instanceof GoogleJsonResponseException)) {
                            return null;
                        }
                        GoogleJsonError err = ((GoogleJsonResponseException) e).getDetails();
                        if (err == null) {
                            return null;
                        }
                        List<GoogleJsonError.ErrorInfo> errors = err.getErrors();
                        // A first error whose reason is storageQuotaExceeded gets the quota and
                        // other-account prompts; otherwise the top-level message field is used
                        // when it is a string.
                        if (errors.size() > 0 && errors.get(0).get("reason").equals("storageQuotaExceeded")) {
                            return AppUtils.concatResourceStringLines(DriveBackupManager.this.context, R.string.prompt_403_storage_quota_exceeded, R.string.prompt_403_login_other_account);
                        }
                        Object error = err.get("message");
                        if (error instanceof String) {
                            str = (String) error;
                        }
                        return str;
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof UserRecoverableAuthIOException) {
                            // A silent run cannot prompt, so it shows a toast and commits
                            // prefDBOnlineBackupAuto as false, written synchronously, before
                            // returning.
                            if (DriveBackupManager.this.silent) {
                                AppUtils.showShortToast(DriveBackupManager.this.context, AppUtils.concatStringsWithNewline(DriveBackupManager.this.context.getString(R.string.prompt_drive_sync_failed), e.getMessage()));
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(DriveBackupManager.this.context).edit();
                                editor.putBoolean("prefDBOnlineBackupAuto", false);
                                editor.commit();
                                return;
                            }
                            // An interactive run opens the consent screen with request code 1006,
                            // which needs a non-null activity.
                            DriveBackupManager.this.startResolution((UserRecoverableAuthIOException) e, 1006);
                            return;
                        }
                        e.printStackTrace();
                        AppUtils.logError(e.getMessage());
                        String errorMsg = getExceptionMessage(e);
                        // A missing or empty parsed message falls back to the exception's own
                        // message.
                        if (AppUtils.isNullOrEmpty(errorMsg)) {
                            errorMsg = e.getMessage();
                        }
                        AppUtils.showLongToast(DriveBackupManager.this.context, AppUtils.concatStringsWithNewline(DriveBackupManager.this.context.getString(R.string.prompt_drive_upload_failed).concat(DriveBackupManager.this.context.getString(R.string.prompt_network_error)), errorMsg));
                    }
                });
            }
        }
    }

    /**
     * Runs on the executor and blocks on two requests. It looks for the newest appDataFolder file
     * modified since the current window began and overwrites it, or creates a new file when there
     * is none. The window start rounds now down to a multiple of 10800000 ms (three hours) since
     * the epoch: now = 25,000,000 gives 21,600,000. Repeated uploads within one window therefore
     * update a single file.
     */
    public File uploadBackupFile(java.io.File localFile) throws IOException {
        long now = System.currentTimeMillis();
        DateTime minModifiedTime = new DateTime(now - (now % 10800000));
        FileList fileList = this.driveService.files().list().setSpaces("appDataFolder").setFields("files(id, description,size,modifiedTime)").setPageSize(1).setQ("modifiedTime >= '" + minModifiedTime.toStringRfc3339() + "'").setOrderBy("modifiedTime desc").execute();
        // The MIME type is application/ plus the app's preference name; the cast requires the
        // application object to be a DatabaseApplication.
        FileContent fileContent = new FileContent("application/" + ((DatabaseApplication) this.context.getApplicationContext()).getPreferenceName(), localFile);
        AbstractGoogleClientRequest<File> store;
        if (fileList.getFiles().size() == 0) {
            File fileMetadata = new File();
            // New backups get appDataFolder as parent, the local file's name, and the device brand
            // and model as description, which FileListAdapter shows as each row's title.
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            fileMetadata.setName(localFile.getName());
            fileMetadata.setDescription(Build.BRAND + " - " + Build.MODEL);
            store = this.driveService.files().create(fileMetadata, fileContent);
        } else {
            File file = fileList.getFiles().get(0);
            File updateFile = new File();
            // The update sends only a fresh modifiedTime with the new content, so the existing
            // name and description stay as they were.
            updateFile.setModifiedTime(new DateTime(System.currentTimeMillis()));
            store = this.driveService.files().update(file.getId(), updateFile, fileContent);
        }
        return store.execute();
    }

    public void handleAuthErrorOrShow(Exception e, int requestCode) {
        handleAuthError(e, requestCode);
    }
}
