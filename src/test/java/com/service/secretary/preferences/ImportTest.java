package com.service.secretary.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;

import app.data.Workbook;
import app.report.PublisherDatabase;

import com.service.common.preferences.MainPreferencesBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Imports (I1 to I4) from the Import settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainPreferencesBase screen;

    @Before
    public void openImportScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(MainPreferencesBase.class,
                new Intent(app, MainPreferencesBase.class).setAction("PREFS_IMPORT")).setup().get();
    }

    private PublisherDatabase database() {
        PublisherDatabase db = new PublisherDatabase(app, false);
        db.open(5002);
        return db;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks the file in the browser the Import Tables entry opens, and the table in the dialog that follows. */
    private void importFile(File file, int table) {
        Preference tables = screen.mPreference.findPreference("prefImportTables");
        tables.performClick(screen.mPreference.getPreferenceScreen());
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("FileName", file.getPath()));
        shadowOf(Looper.getMainLooper()).idle();
        if (table >= 0) {
            AlertDialog choice = latestDialog();
            choice.getListView().performItemClick(null, table, table);
            choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private int count(String sql) {
        PublisherDatabase db = database();
        Cursor cursor = db.rawQuery(sql, null);
        int n = cursor.getCount();
        cursor.close();
        db.closeHelper();
        return n;
    }

    private File workbook(String name, String[]... rows) throws Exception {
        Workbook book = new Workbook();
        Workbook.Sheet sheet = book.addSheet();
        for (String[] cells : rows) {
            Workbook.Sheet.Row row = sheet.addRowAfterLast();
            for (int i = 0; i < cells.length; i++)
                if (cells[i] != null) row.setCellText(i, cells[i]);
        }
        File file = new File(app.getFilesDir(), name);
        book.write(file);
        return file;
    }

    private void importAndWait(File file, int table) throws InterruptedException {
        ShadowToast.reset();
        importFile(file, table);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void workbooksImportPublishersReportsAndAttendance() throws Exception {
        importAndWait(workbook("Publishers.xlsx", new String[]{null, "Lee", "Ann", "North"},
                new String[]{null, "Ray", "Bob"}), ImportPreference.ItemPublishers);
        assertEquals(2, count("SELECT _id FROM publishers"));
        assertEquals(1, count("SELECT _id FROM publishers_groups WHERE Name='North'"));

        // The month and year carry over to the next row; a new name becomes a publisher.
        importAndWait(workbook("Reports.xlsx", new String[]{"Cid Moe", "2024", "3", "1", "0", "12", "30"},
                new String[]{"Dan Fox", null, null, "0", "0", "5"}), ImportPreference.ItemReports);
        assertEquals(2, count("SELECT _id FROM reports WHERE Year=2024 AND Month=2 AND Hours IN (12, 5)"));
        assertEquals(4, count("SELECT _id FROM publishers"));

        importAndWait(workbook("Attendance.xlsx", new String[]{"20240315", "", "48", "40"}), ImportPreference.ItemAttendance);
        assertEquals(1, count("SELECT _id FROM attendance WHERE Year=2024 AND Month=2 AND Day=15"));
    }
}
