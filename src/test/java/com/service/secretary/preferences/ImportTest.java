/*
 * Drives the Import settings screen under Robolectric and checks the rows each import leaves in
 * the database, or the help text the screen shows. Before each test the screen is opened afresh
 * with contacts and storage permissions granted. A test hands the import a file through the file
 * browser's result, then answers the dialogs that follow by clicking list rows and positive
 * buttons. The SQL row counts run afterwards. The workbook imports end with a toast that the test
 * waits for. The PDF-form and companion-app tests instead step through their dialogs, the report
 * form and the permission callback one call at a time.
 */
package com.service.secretary.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;

import app.data.Workbook;
import app.export.FileExporter;
import app.report.PublisherDatabase;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.itextpdf.text.pdf.TextField;
import com.service.common.preferences.MainPreferencesBase;
import com.service.secretary.R;
import com.service.secretary.ServiceDetailSave;
import com.service.secretary.TestData;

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
import java.io.FileOutputStream;

/** Imports (I1 to I4) from the Import settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The settings activity opened for the Import action; its mPreference fragment holds the
     * import entries the tests click.
     */
    private MainPreferencesBase screen;

    @Before
    public void openImportScreen() {
        // Granted before the screen opens so the imports run without stopping at a permission
        // prompt; the companion-app test later denies storage reading on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = TestData.settings(app, "PREFS_IMPORT");
    }

    private static AlertDialog latestDialog() {
        // The dialog shown most recently; each step reads it afresh because a click may have put
        // the next dialog on top.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Picks the file in the browser the Import Tables entry opens, and the table in the dialog that follows. */
    private void importFile(File file, int table) {
        Preference tables = screen.mPreference.findPreference("prefImportTables");
        tables.performClick(screen.mPreference.getPreferenceScreen());
        // The Import Tables entry starts a file browser for a result; answering it with the file's
        // path in the FileName extra acts as the user's pick.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("FileName", file.getPath()));
        // Lets the screen handle the result and show what follows: the table choice for workbooks,
        // a publisher list for filled PDF forms.
        shadowOf(Looper.getMainLooper()).idle();
        // The PDF tests pass a negative table to skip this choice, as those files lead to their
        // own dialogs.
        if (table >= 0) {
            AlertDialog choice = latestDialog();
            // Selects the list row at position table, then confirms so the import of that table
            // runs.
            choice.getListView().performItemClick(null, table, table);
            choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Counts the rows the query returns, not a Count(*) value, so the SQL selects _id rows; the
     * database is opened and closed per call so each count sees what the import wrote.
     */
    private int count(String sql) {
        PublisherDatabase db = TestData.database(app);
        Cursor cursor = db.rawQuery(sql, null);
        int n = cursor.getCount();
        cursor.close();
        db.closeHelper();
        return n;
    }

    /**
     * One sheet with one row per array; a null cell stays empty but keeps later cells in their
     * columns, so index 12 is column M.
     */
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
        // Clears earlier toasts so an imported toast of a previous import cannot end the wait at
        // once; String.valueOf turns a missing toast into the text null, which never matches.
        ShadowToast.reset();
        importFile(file, table);
        TestData.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("imported"));
    }

    @Test
    public void workbooksImportPublishersReportsAndAttendance() throws Exception {
        // The columns of the how-to: A number, B first name, C last name, D group ... I disfellowshipped, J disabled ... M gender ...
        // Q e-mail, R street, S city, T notes.
        importAndWait(workbook("Publishers.xlsx", new String[]{null, "Ann", "Lee", "North", null, null, null, null, null, null,
                null, null, "F", null, null, null, "ann@example.org", "1 Main St", "Springfield", "new"},
                new String[]{null, "Bob", "Ray", null, null, null, null, null, "1", "1", null, null, "M"}), ImportPreference.ItemPublishers);
        assertEquals(2, count("SELECT _id FROM publishers"));
        // Column M holding F gives SexMF=0, and columns Q to T land in Email, Street, City and
        // Notes.
        assertEquals(1, count("SELECT _id FROM publishers WHERE FirstName='Ann' AND LastName='Lee' AND Email='ann@example.org'"
                + " AND Street='1 Main St' AND City='Springfield' AND Notes='new' AND SexMF=0"));
        assertEquals(1, count("SELECT _id FROM publishers WHERE FirstName='Bob' AND SexMF=1 AND disfellowshipped=1 AND Disabled=1"));
        // The group name in column D becomes a row of publishers_groups.
        assertEquals(1, count("SELECT _id FROM publishers_groups WHERE Name='North'"));

        // The columns of the import template; the month and year carry over to the next row; a new
        // name becomes a publisher.
        importAndWait(workbook("Reports.xlsx", new String[]{"Cid Moe", "2024", "3", "1", "0", "12", "30", "2", "3", "1", "1"},
                new String[]{"Dan Fox", null, null, "0", "0", "5"}), ImportPreference.ItemReports);
        // The sheet's month 3 is stored as Month=2, since months count from zero: March 2024 gives
        // Year=2024, Month=2. Columns F to K give 12 hours, 30 minutes, 2 LDC hours, 3 return
        // visits, 1 study and the pioneer flag; no miles were given, so Miles is empty or 0.
        assertEquals(1, count("SELECT _id FROM reports WHERE Year=2024 AND Month=2 AND Hours=12 AND Minutes=30"
                + " AND HoursLDC=2 AND ReturnVisits=3 AND BibleStudies=1 AND PioneerReport=1 AND IfNull(Miles, 0)=0"));
        // The second row has no year or month, yet lands in March 2024 because the first row's
        // values carry over.
        assertEquals(1, count("SELECT _id FROM reports WHERE Year=2024 AND Month=2 AND Hours=5"));
        // The two publishers of the first workbook plus the two names the report rows brought in.
        assertEquals(4, count("SELECT _id FROM publishers"));

        importAndWait(workbook("Attendance.xlsx", new String[]{"20240315", "", "48", "40"}), ImportPreference.ItemAttendance);
        // The date 20240315 in column A is split into Year 2024, Month 2 (March, zero-based) and
        // Day 15.
        assertEquals(1, count("SELECT _id FROM attendance WHERE Year=2024 AND Month=2 AND Day=15"));
    }

    /** The text How to import shows for the table. */
    private String howTo(int table) {
        // Opens How to import, picks the table from its list and confirms; the dialog shown next
        // holds the help text.
        TestData.click(screen.mPreference, "prefImportHowTo");
        AlertDialog choice = latestDialog();
        choice.getListView().performItemClick(null, table, table);
        TestData.press(choice, DialogInterface.BUTTON_POSITIVE);
        return shadowOf(latestDialog()).getMessage().toString();
    }

    @Test
    public void howToNamesTheColumnsTheImportReads() {
        // A, the number, may be empty; the first name in B is what a row needs.
        assertTrue(howTo(ImportPreference.ItemPublishers).contains(" Number (optional)\n"));
        // D is the second count; the meeting comes from the date's weekday.
        assertTrue(howTo(ImportPreference.ItemAttendance).contains(" Second attendance (optional)\n"));
    }

    /** A filled form: a text field for each "name=value"; a name starting with "+" is a checked box. */
    private File pdf(String... fields) throws Exception {
        // Every call overwrites form.pdf in the files folder, and all fields are placed in the
        // same rectangle.
        File file = new File(app.getFilesDir(), "form.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (String field : fields) {
            // A value must not contain an equals sign; for a name starting with + only
            // nameValue[0] is read.
            String[] nameValue = field.split("=");
            Rectangle box = new Rectangle(36, 36, 200, 50);
            if (field.startsWith("+")) {
                // The leading + is dropped from the field name, and the box is checked with the
                // export value Yes.
                RadioCheckField check = new RadioCheckField(writer, box, nameValue[0].substring(1), "Yes");
                check.setChecked(true);
                writer.addAnnotation(check.getCheckField());
            } else {
                TextField text = new TextField(writer, box, nameValue[0]);
                text.setText(nameValue[1]);
                writer.addAnnotation(text.getTextField());
            }
        }
        // iText will not close a document with no pages, so one blank paragraph gives the form a
        // page to carry its fields.
        document.add(new Paragraph(" "));
        document.close();
        return file;
    }

    /**
     * Accepts whatever dialog is on top and runs what the click posts.
     */
    private static void confirm() {
        TestData.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks the row of the dialog's list that shows text. */
    private static void pick(String text) {
        // Rows are DrawerAdapter.DrawerItem objects matched by their title; a name not offered
        // fails the test instead of clicking another row.
        android.widget.ListView list = latestDialog().getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (((app.image.DrawerAdapter.DrawerItem) list.getItemAtPosition(i)).title.equals(text)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError(text + " not offered");
    }

    @Test
    public void filledS21AddsItsMonthsToTheChosenPublisher() throws Exception {
        // The publisher exists before the import so the form's name is offered in the publisher
        // list.
        long ann = TestData.withDatabase(app, db -> db.insertPublisher("Ann Lee"));
        // Field names come from the app's own form strings: service year 2024 and the months 1, 2,
        // 3 and 12, with 5,50 and 2.5 as decimal hours; -1 skips the table choice.
        importFile(pdf(app.getString(R.string.s21f_name) + "=Ann Lee", "+" + app.getString(R.string.s21f_female),
                app.getString(R.string.s21f_service_year, 1) + "=2024",
                app.getString(R.string.s21f_month, 1, 1, 3) + "=10",
                app.getString(R.string.s21f_month, 1, 2, 3) + "=5,50",
                app.getString(R.string.s21f_month, 1, 3, 3) + "=2.5",
                app.getString(R.string.s21f_month, 1, 12, 3) + "=7"), -1);
        pick("Ann Lee");
        confirm(); // the months the publisher already reported are replaced
        confirm(); // the list of the imported months
        // Month 1 of service year 2024 is September 2023, stored zero-based as Year=2023, Month=8,
        // with 10 hours.
        assertEquals(1, count("SELECT _id FROM reports WHERE idPublisher=" + ann + " AND Year=2023 AND Month=8 AND Hours=10"));
        // 5,50 takes the comma as decimal point: 5.5 hours become 5 hours and 30 minutes, in
        // October 2023 (Month=9).
        assertEquals(1, count("SELECT _id FROM reports WHERE idPublisher=" + ann + " AND Year=2023 AND Month=9 AND Hours=5 AND Minutes=30"));
        // 2.5 with a dot splits the same way, 2 hours and 30 minutes, in November 2023.
        assertEquals(1, count("SELECT _id FROM reports WHERE idPublisher=" + ann + " AND Year=2023 AND Month=10 AND Hours=2 AND Minutes=30"));
        // Month 12 ends the service year: August 2024, stored as Month=7.
        assertEquals(1, count("SELECT _id FROM reports WHERE idPublisher=" + ann + " AND Year=2024 AND Month=7 AND Hours=7"));
    }

    @Test
    public void filledS4OpensTheReportOfTheChosenPublisher() throws Exception {
        long ann = TestData.withDatabase(app, db -> db.insertPublisher("Ann Lee"));
        importFile(pdf(app.getString(R.string.s4f_name) + "=Ann Lee", app.getString(R.string.s4f_month) + "=March 2024",
                app.getString(R.string.s4f_hours) + "=12", app.getString(R.string.s4f_bible_studies) + "=1",
                app.getString(R.string.s4f_return_visits) + "=2", app.getString(R.string.s4f_placements) + "=3",
                app.getString(R.string.s4f_video) + "=0", app.getString(R.string.s4f_remarks) + "=ok"), -1);
        // Choosing the publisher opens the report form for a result instead of writing the
        // database at once.
        pick("Ann Lee");
        Intent report = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ServiceDetailSave.class.getName(), report.getComponent().getClassName());
        assertEquals(2024, report.getIntExtra("Year", 0));
        // March from the form's month field is passed as 2, the zero-based month.
        assertEquals(2, report.getIntExtra("Month", 0));
        // Added only after the intent is taken; the two asserts after saving show the form
        // replaced this 5-hour report for March instead of adding a second one.
        TestData.withDatabase(app, db -> db.insertReport(db.buildReportValues(new app.dialogs.CalendarDate(2024, 2, 1),
                5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null), ann)); // the month's report the form replaces
        // Opens the report form with the intent and saves it through its menu, as a user would.
        ServiceDetailSave form = Robolectric.buildActivity(ServiceDetailSave.class, report).setup().get();
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("SELECT _id FROM reports WHERE idPublisher=" + ann + " AND Hours=12 AND BibleStudies=1"));
        assertEquals(1, count("SELECT _id FROM reports WHERE idPublisher=" + ann + " AND Year=2024 AND Month=2"));
    }

    @Test
    public void companionAppDataIsReadInOnceStorageMayBeRead() throws Exception {
        // Registering a launcher activity under this package makes the companion app appear
        // installed.
        ComponentName companion = new ComponentName("com.service.reports", "com.service.reports.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(companion);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(companion, launcher);
        // The companion app answers with its data file in the download folder (Robolectric hands the
        // broadcast to the receivers registered here, whatever package it names).
        File data = new File(FileExporter.getDownloadDir(app), "ImportData.imp");
        // The data file holds the publisher while the app's own database no longer does, so that
        // publisher can only arrive through the import.
        TestData.copyWithPublisher(app, "Cid Moe", data);
        // Answers the ordered broadcast with the file's path in the result extras, as the
        // companion app would.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle answer = new Bundle();
                answer.putString("data", data.getPath());
                setResultExtras(answer);
            }
        }, new IntentFilter("com.service.import"));
        // With storage reading denied, the import has to wait for the permission answer.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Preference report = screen.mPreference.findPreference("prefImportReport");
        report.performClick(screen.mPreference.getPreferenceScreen());
        // Confirms the prompt the Report entry shows; the request then goes out as a broadcast to
        // the companion's AlarmReceiver.
        confirm();
        assertEquals(new ComponentName("com.service.reports", "com.service.reports.AlarmReceiver"),
                shadowOf(app).getBroadcastIntents().get(0).getComponent());
        // Nothing has been read yet while the permission is denied.
        assertEquals(0, count("SELECT _id FROM publishers"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivers the grant as the system answers a permission request; only then is the data
        // file read in.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, count("SELECT _id FROM publishers WHERE FirstName='Cid'"));
    }
}
