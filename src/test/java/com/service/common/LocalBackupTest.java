package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import app.image.BaseDatabase;
import app.report.PublisherDatabase;

import com.service.common.preferences.MainPreferencesBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Local backup (C8) and the file browser (C10). */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File folder;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        folder = app.getExternalFilesDir("backups");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefDBLocalFolder", folder.getPath()).commit();
    }

    private PublisherDatabase database() {
        PublisherDatabase db = new PublisherDatabase(app, false);
        db.open(5002);
        return db;
    }

    private MainPreferencesBase localBD() {
        return Robolectric.buildActivity(MainPreferencesBase.class,
                new Intent(app, MainPreferencesBase.class).setAction("PREFS_LOCALBD")).setup().get();
    }

    private static void click(PreferenceFragment screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backUpDeleteAndRestoreBringsThePublisherBack() {
        PublisherDatabase db = database();
        long id = db.insertPublisher("Cid Moe");
        db.closeHelper();
        MainPreferencesBase screen = localBD();
        click(screen.mPreference, "prefDBLocalBackup");
        assertTrue(BaseDatabase.getBackupFile(app, false).length() > 0);
        db = database();
        db.deletePublisher(id);
        assertEquals(-1, db.findPublisherId("Cid Moe"));
        db.closeHelper();
        click(screen.mPreference, "prefDBLocalRestore");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        db = database();
        assertTrue(db.findPublisherId("Cid Moe") != -1);
        db.closeHelper();
    }
    @Test
    public void sendMailsAFreshBackupToTheStoredAddress() {
        PublisherDatabase db = database();
        db.insertPublisher("Cid Moe");
        db.closeHelper();
        // An empty address makes the search field filter with null, which only Robolectric's filter throws on
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefDBLocalSendEmail", "old@example.org").commit();
        MainPreferencesBase screen = localBD();
        click(screen.mPreference, "prefDBLocalSendEmail");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(android.R.id.content).findFocus()).setText("sec@example.org");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(screen.mPreference, "prefDBLocalSend");
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sec@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("ServiceSecretary.bss"));
    }

    @Test
    public void autoBackupCopiesTheDatabaseAfterAChange() {
        MainPreferencesBase screen = localBD();
        click(screen.mPreference, "prefDBLocalBackupAuto");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefDBLocalBackupAuto", false));
        PublisherDatabase db = database();
        db.insertPublisher("Cid Moe");
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(BaseDatabase.getBackupFile(app, false).length() > 0);
        db.closeHelper();
    }

    @Test
    public void folderChosenInTheBrowserBecomesTheBackupFolder() {
        MainPreferencesBase screen = localBD();
        click(screen.mPreference, "prefDBLocalFolder");
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(-1, picker.intent.getIntExtra("FilterTypeFile", 0));
        File chosen = new File(folder, "chosen");
        chosen.mkdirs();
        shadowOf(screen).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("FileName", chosen.getPath()));
        assertEquals(chosen.getPath(), screen.mPreference.findPreference("prefDBLocalFolder").getSummary());
        assertEquals(chosen, BaseDatabase.getBackupFile(app, false).getParentFile());
    }
    @Test
    public void browserListsFoldersAndFilesOfTheTypeAndReturnsThePickedFile() throws Exception {
        File sub = new File(folder, "imports");
        sub.mkdirs();
        new File(sub, "Publishers.xlsx").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        new File(folder, "old.xls").createNewFile();
        FileListActivity browser = Robolectric.buildActivity(FileListActivity.class, new Intent(app, FileListActivity.class)
                .putExtra("FilterTypeFile", 72).putExtra("DefaultFolder", folder.getPath())).setup().get();
        System.out.println("CUR " + browser.mainFragment.currentDir.file + " sel " + browser.accountAdapter.suppressSelect+ " " + browser.accounts.get(0).name);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        java.util.List<FileListFragment.FileEntry> entries = browser.mainFragment.entries;
        System.out.println("ENTRIES " + entries);
        assertEquals(2, entries.size());
        browser.mainFragment.listView.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        System.out.println("ENTRIES " + entries);
        browser.mainFragment.listView.performItemClick(null, 1, 1);
        assertEquals(new File(sub, "Publishers.xlsx").getCanonicalPath(), shadowOf(browser).getResultIntent().getStringExtra("FileName"));
    }
}
