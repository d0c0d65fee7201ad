/*
 * Runs online backup and restore end to end under Robolectric: a local server answers the Drive
 * calls, a Google account is registered with AccountManager, and each test changes the database
 * and then waits on the backup manager's executor, WorkManager and the main looper in turn until
 * uploads or downloads have landed. The server's file map is what the assertions read. setUp and
 * tearDown set and clear the server's URL property and the WorkManager instance, so each test
 * starts alone.
 */
package app.drive.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.image.BaseDatabase;
import app.report.PublisherDatabase;

import com.service.common.drive.UploadWorker;
import com.service.common.preferences.MainPreferencesBase;
import com.service.secretary.TestData;

import drive.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** Online backup (C9) and restore (M11) with the real Drive client, against the Drive stand-in on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private static final String ACCOUNT = "user@gmail.com";
    private DriveServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new DriveServer(0);
        // The property hands the server's root URL to the code under test; tearDown clears it
        // again.
        System.setProperty("drive.rootUrl", server.rootUrl());
        activity = Robolectric.setupActivity(Activity.class);
        // Registering an account of the Google type gives the sign-in step an account to offer.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("drive.rootUrl");
        // Clears the WorkManager singleton so a later test can initialize it again instead of
        // failing as already initialized.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void autoBackupTickedOnTheScreenKeepsTheNewestEightAndClearAllRemovesThem() throws Exception {
        // Tick automatic backup on the Online DB screen; the sign-in asks for the account first.
        MainPreferencesBase screen = TestData.settings(activity, "PREFS_ONLINEBD");
        CheckBoxPreference auto = (CheckBoxPreference) TestData.click(screen.mPreference, "prefDBOnlineBackupAuto");
        // The screen starts the sign-in for a result; handing the same intent back with RESULT_OK
        // completes it.
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, signIn);
        TestData.await(auto::isChecked);
        PublisherDatabase db = open();
        change(db, "Ann Lee");
        change(db, "Bob Ray");
        // Two changes made close together leave a single backup file, whose bytes match the
        // database file on disk.
        assertEquals(1, server.files.size());
        DriveServer.Entry first = server.files.values().iterator().next();
        assertArrayEquals(Files.readAllBytes(BaseDatabase.getDatabaseFile(activity).toPath()), first.data);
        // Each round ages every stored backup by three hours before the next change, so every
        // change adds a file: nine backups in all, and trimming drops the oldest, the first, to
        // leave eight.
        for (int i = 0; i < 8; i++) {
            for (DriveServer.Entry e : server.files.values()) {
                e.modifiedTime -= 3 * 3600 * 1000L; // the backups so far move to earlier windows
            }
            change(db, "Publisher " + i);
        }
        assertEquals(8, server.files.size());
        assertFalse(server.files.containsKey(first.id));
        // Clear All asks for confirmation; after the positive button the deletion runs in the
        // background, so the test waits for the map to empty.
        TestData.click(screen.mPreference, "prefDBOnlineBackupClear");
        TestData.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        TestData.await(server.files::isEmpty);
    }

    @Test
    public void anOfflineBackupIsUploadedWhenTheNetworkComesBack() throws Exception {
        // A direct executor runs each WorkManager job on the thread that hands it over, so
        // settleWork can see it finish.
        WorkManager.initialize(activity, new Configuration.Builder().setExecutor(Runnable::run).build());
        open().insertPublisher("Ann Lee");
        setNetwork(false);
        new DriveBackupManager(activity, ACCOUNT).scheduleBackup(true);
        // With no network the backup stays in this pending file and nothing reaches the server.
        File pending = new File(activity.getFilesDir(), "backup@user");
        assertTrue(pending.exists());
        settleWork();
        assertTrue(server.files.isEmpty());
        setNetwork(true);
        // Once the network is reported up and validated, the queued upload sends one file and
        // removes the pending copy.
        settleWork();
        assertEquals(1, server.files.size());
        assertFalse(pending.exists());
    }

    @Test
    public void restoreWritesTheBackupOverTheDatabase() throws Exception {
        PublisherDatabase db = open();
        long id = db.insertPublisher("Ann Lee");
        DriveBackupManager manager = new DriveBackupManager(activity, ACCOUNT);
        manager.scheduleBackup(true);
        drain(manager);
        // Deleting the publisher after the backup means finding Ann Lee again can only come from
        // the restored file.
        db.deletePublisher(id);
        db.close();
        manager.startBackup(); // the only backup downloads at once; OK writes it
        drain(manager);
        // The progress dialog's positive button writes the download over the database; reopening
        // then finds the deleted row.
        manager.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotEquals(-1, open().findPublisherId("Ann Lee"));
    }

    private PublisherDatabase open() {
        return TestData.database(activity);
    }

    /** A change, the 2 s the auto backup waits, then the upload and the trim. */
    private static void change(PublisherDatabase db, String name) throws InterruptedException {
        db.insertPublisher(name);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The syncer is drained so the upload and the trim finish before the next change.
        drain(db.onlineSyncer);
    }

    /** Lets the Drive calls and the listeners they post to the main thread run, in turn. */
    private static void drain(DriveBackupManager manager) throws InterruptedException {
        // Each round waits until the executor runs a marker task queued after the pending Drive
        // calls, then idles the main looper so the listeners they posted run; three rounds let a
        // listener that queues a further call have it run too.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            manager.executor.execute(done::countDown);
            done.await();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets WorkManager's background queue and what it posts to the main thread run, in turn. */
    private void settleWork() throws Exception {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Blocking on a tag query's future waits until WorkManager's background queue reaches
            // it, so jobs queued before it have been handled.
            WorkManager.getInstance(activity).getWorkInfosByTag(UploadWorker.class.getName()).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setNetwork(boolean up) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Down means no active network at all; up means a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        if (up) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            // The network is marked validated and every registered network callback is told of it
            // directly, so listeners waiting for a usable network react.
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
            }
        }
    }
}
