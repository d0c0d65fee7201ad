/*
 * Drives the local backup settings screen and the file browser under Robolectric, using a real
 * publisher database and files in the app's external "backups" folder. Before each test, setUp
 * grants storage permissions and hands that folder to TestData as the starting backup folder.
 * Tests then open the PREFS_LOCALBD screen and click preferences by key. Robolectric does not
 * deliver activity results, so the tests pass the browser's result back to the screen with
 * receiveResult. Browser listings and the automatic backup run as delayed main-looper work, so
 * tests advance the looper clock before asserting. The Drive case uses a local DriveServer whose
 * root URL goes through a system property, which is cleared in finally.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.image.BaseDatabase;
import app.report.PublisherDatabase;

import com.service.common.preferences.MainPreferencesBase;
import com.service.secretary.R;
import com.service.secretary.TestData;

import drive.DriveServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** Local backup (C8) and the file browser (C10). */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Backup folder for this run. setUp fills it, and the browser tests add subfolders and files
     * to it.
     */
    private File folder;

    @Before
    public void setUp() {
        // Granted before anything touches the external folder, because both the backup and the
        // browser work there.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        folder = app.getExternalFilesDir("backups");
        // Hands the folder to TestData under the local folder key, so it is the folder the screen
        // starts from.
        TestData.exportTo(app, folder, "prefDBLocalFolder");
    }

    private MainPreferencesBase localBD() {
        // Opens the settings host on the PREFS_LOCALBD action.
        return TestData.settings(app, "PREFS_LOCALBD");
    }

    private static void click(PreferenceFragment screen, String key) {
        TestData.click(screen, key);
    }

    @Test
    public void backUpDeleteAndRestoreBringsThePublisherBack() {
        // Inserts through a helper that opens and closes the database. It returns the new row id,
        // which the delete below needs.
        long id = TestData.withDatabase(app, db -> db.insertPublisher("Cid Moe"));
        MainPreferencesBase screen = localBD();
        click(screen.mPreference, "prefDBLocalBackup");
        // A non-empty file straight after the click shows the backup was written before the click
        // returned.
        assertTrue(BaseDatabase.getBackupFile(app, false).length() > 0);
        PublisherDatabase db = TestData.database(app);
        db.deletePublisher(id);
        // findPublisherId returns -1 when no publisher matches, so this proves the delete took
        // effect.
        assertEquals(-1, db.findPublisherId("Cid Moe"));
        // Closed before the restore. The check below opens the database again through
        // withDatabase, so it reads the restored file.
        db.closeHelper();
        click(screen.mPreference, "prefDBLocalRestore");
        // The restore asks for confirmation first; the positive button performs it.
        TestData.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestData.withDatabase(app, d -> d.findPublisherId("Cid Moe")) != -1);
    }

    @Test
    public void sendMailsAFreshBackupToTheStoredAddress() {
        TestData.withDatabase(app, db -> db.insertPublisher("Cid Moe"));
        // An empty address makes the search field filter with null, which only Robolectric's filter throws on
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefDBLocalSendEmail", "old@example.org").commit();
        MainPreferencesBase screen = localBD();
        // Opens the address dialog. Its text field is reached as the focused view inside the
        // dialog content.
        click(screen.mPreference, "prefDBLocalSendEmail");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.content).findFocus()).setText("sec@example.org");
        // The positive button saves the typed address in place of the stored one.
        TestData.press(dialog, DialogInterface.BUTTON_POSITIVE);
        click(screen.mPreference, "prefDBLocalSend");
        // The send click starts a chooser that wraps the mail intent in EXTRA_INTENT, so the
        // address and attachment are read from the inner intent.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sec@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment is the freshly written backup, whose name ends in ServiceSecretary.bss.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("ServiceSecretary.bss"));
    }

    @Test
    public void autoBackupCopiesTheDatabaseAfterAChange() {
        MainPreferencesBase screen = localBD();
        // Clicking the checkbox turns it on and stores true under the same key, as the next line
        // checks.
        click(screen.mPreference, "prefDBLocalBackupAuto");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefDBLocalBackupAuto", false));
        PublisherDatabase db = TestData.database(app);
        db.insertPublisher("Cid Moe");
        // The copy after a database change is delayed. Advancing the main looper 3 seconds lets it
        // run before the file is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(BaseDatabase.getBackupFile(app, false).length() > 0);
        db.closeHelper();
    }

    /** Lets the browser list its folder, as it does 200 ms after a change. */
    private static void listed() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void folderChosenInTheBrowserBecomesTheBackupFolder() throws Exception {
        File chosen = new File(folder, "chosen");
        chosen.mkdirs();
        MainPreferencesBase screen = localBD();
        click(screen.mPreference, "prefDBLocalFolder");
        // The folder preference starts the browser for a result. The test builds that browser from
        // the same intent.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        FileListActivity browser = Robolectric.buildActivity(FileListActivity.class, picker.intent).setup().get();
        listed(); // opens in the current folder
        // The parent link ".." always comes first; the only other entry is the one subfolder the
        // test made.
        assertEquals("[.., chosen]", browser.mainFragment.entries.toString());
        // Position 1 is "chosen". Clicking a folder enters it and posts a new listing, hence the
        // second wait.
        browser.mainFragment.listView.performItemClick(null, 1, 1);
        listed();
        // fabCheck confirms the folder currently open as the result.
        browser.findViewById(R.id.fabCheck).performClick();
        // The result goes back under the same intent, so the screen can match it to its pending
        // request.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(browser).getResultIntent());
        // Both the summary and the backup location switch to the canonical path of the chosen
        // folder.
        assertEquals(chosen.getCanonicalPath(), screen.mPreference.findPreference("prefDBLocalFolder").getSummary());
        assertEquals(chosen.getCanonicalFile(), BaseDatabase.getBackupFile(app, false).getParentFile());
    }

    @Test
    public void browserListsFoldersAndFilesOfTheTypeAndReturnsThePickedFile() throws Exception {
        File sub = new File(folder, "imports");
        sub.mkdirs();
        new File(sub, "Publishers.xlsx").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        new File(folder, "old.xls").createNewFile();
        // DefaultFolder opens the browser directly on the test folder, without going through the
        // settings screen.
        FileListActivity browser = Robolectric.buildActivity(FileListActivity.class, new Intent(app, FileListActivity.class)
                .putExtra("FilterTypeFile", 72).putExtra("DefaultFolder", folder.getPath())).setup().get();
        listed();
        // With filter value 72, the top level shows only the subfolder: notes.txt and old.xls are
        // both left out.
        assertEquals("[.., imports]", browser.mainFragment.entries.toString());
        browser.mainFragment.listView.performItemClick(null, 1, 1);
        listed();
        assertEquals("[.., Publishers.xlsx]", browser.mainFragment.entries.toString());
        // Clicking a file, unlike a folder, sets the result at once, with its canonical path under
        // FileName.
        browser.mainFragment.listView.performItemClick(null, 1, 1);
        assertEquals(new File(sub, "Publishers.xlsx").getCanonicalPath(), shadowOf(browser).getResultIntent().getStringExtra("FileName"));
    }

    /**
     * Adds an entry to the server's map keyed by id. parent is the id of the folder holding it, or
     * "root" for the top level.
     */
    private static void driveFile(DriveServer server, String id, String name, String mimeType, String parent) {
        DriveServer.Entry entry = new DriveServer.Entry();
        entry.id = id;
        entry.name = name;
        entry.mimeType = mimeType;
        entry.owner = "standin-user@gmail.com";
        entry.parents.add(parent);
        server.files.put(id, entry);
    }

    /**
     * Polls up to 500 rounds, each 10 ms of looper time plus 10 ms of real sleep, since Drive
     * replies come from the server on another thread. The final assert prints the entries if the
     * count never matched.
     */
    private static void awaitEntries(FileListFragment list, int count) throws InterruptedException {
        for (int i = 0; i < 500 && list.entries.size() != count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals(list.entries.toString(), count, list.entries.size());
    }

    @Test
    public void browserListsTheDriveFoldersOfTheAccountAndReturnsThePickedFile() throws Exception {
        DriveServer server = new DriveServer(0);
        // Set before the browser starts and cleared in finally, so no later test sees the
        // property.
        System.setProperty("drive.rootUrl", server.rootUrl());
        try {
            // Registers the Google account on the device as well as in the stored account list
            // below.
            shadowOf(AccountManager.get(app)).addAccount(new Account("user@gmail.com", "com.google"));
            driveFile(server, "f1", "Imports", "application/vnd.google-apps.folder", "root");
            driveFile(server, "x1", "Publishers.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "f1");
            driveFile(server, "t1", "notes.txt", "text/plain", "f1");
            // The files2x64 preferences list exactly one account and select it.
            app.getSharedPreferences("files2x64", 0).edit().putInt("AccountsNumber", 1)
                    .putString("AccountName1", "user@gmail.com").putString("Account", "user@gmail.com").commit();
            FileListActivity browser = Robolectric.buildActivity(FileListActivity.class, new Intent(app, FileListActivity.class)
                    .putExtra("FilterTypeFile", 64).putExtra("usingDrive", true)).setup().get();
            // The root listing holds only the Imports folder, at position 0, because the top level
            // has no ".." entry.
            awaitEntries(browser.mainFragment, 1);
            browser.mainFragment.listView.performItemClick(null, 0, 0);
            awaitEntries(browser.mainFragment, 2); // "..", and the workbook but not the text file
            browser.mainFragment.listView.performItemClick(null, 1, 1);
            // A Drive pick returns the file id and the account instead of a path.
            assertEquals("x1", shadowOf(browser).getResultIntent().getStringExtra("DriveId"));
            assertEquals("user@gmail.com", shadowOf(browser).getResultIntent().getStringExtra("Account"));
        } finally {
            server.stop();
            System.clearProperty("drive.rootUrl");
        }
    }

    /** The system backup (Robolectric runs none) is handed the database file that the app keeps. */
    @Test
    public void androidBackupAgentIsDeclaredAndTakesTheDatabaseFile() {
        // Checks that the manifest declares this agent.
        assertEquals(MyBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        // The agent must see the same database file the app uses: its files dir plus "datas".
        assertEquals(BaseDatabase.getDatabaseFile(app), new File(agent.getFilesDir(), "datas"));
    }
}
