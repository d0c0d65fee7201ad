/*
 * Builds small fillable PDF templates with iText, points the export preferences at them, runs each
 * export task synchronously through run() and reads the filled fields back with PdfReader. Field
 * names come from the app's string resources, so the templates carry the names the exporters look
 * up. setUp grants storage permission, sends every export folder to one directory on external
 * storage and opens a database that each test fills with publishers and reports.
 */
package app.report.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.CalendarDate;
import app.export.FileExporter.ExportCallback;
import app.image.DrawerAdapter.DrawerItem;
import app.report.AttendanceFileShareTask;
import app.report.ExportDialogFragment;
import app.report.ExportS1Task;
import app.report.ExportTask;
import app.report.PublisherDatabase;
import app.report.S21ExportTask;
import app.report.S21ExportTask2;
import app.report.StorageExportTask;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.itextpdf.text.pdf.TextField;
import com.service.secretary.R;
import com.service.secretary.TestData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The PDF forms of Settings > Export (S-21, S-88, S-1), filled with iText into templates made here
 * from the field names the app keeps in its strings.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfFormsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Host activity;
    private File out;
    private PublisherDatabase db;
    private final CalendarDate october = new CalendarDate(2023, 9, 1);

    /** Hosts the S-21 archive dialog, as MainActivity does. */
    public static class Host extends FragmentActivity implements ExportDialogFragment.ExportListener {
        /**
         * The callbacks are left empty; only the written files and started activities are checked.
         */
        public void onStarted() {}
        public void onProgress(int completed, int total) {}
        public void onFinished() {}
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The output folder takes the temp folder's name but lives on external storage, where the
        // exporters write.
        out = new File(Environment.getExternalStorageDirectory(), tmp.getRoot().getName());
        TestData.exportTo(activity, out, "prefExportXlsFolder", "prefExportS21Folder", "prefExportS1Folder", "prefExportS88Folder");
        prefs().edit().putBoolean("prefExportS21", true).apply();
        db = TestData.database(activity);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private String s(int id, Object... args) {
        return activity.getString(id, args);
    }

    /** A fillable PDF with a text field of each name; a name starting with "+" is a check box. */
    private void template(String prefKey, String... names) throws Exception {
        File file = tmp.newFile();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (String name : names) {
            // All fields share one box; only their values are read, so the overlap does not
            // matter.
            Rectangle box = new Rectangle(36, 36, 200, 50);
            // The check box's on value is "Yes", which the S-21 test expects for the ticked
            // gender.
            writer.addAnnotation(name.startsWith("+") ? new RadioCheckField(writer, box, name.substring(1), "Yes").getCheckField()
                    : new TextField(writer, box, name).getTextField());
        }
        // iText will not close a document with no pages, so a blank paragraph gives it one.
        document.add(new Paragraph(" "));
        document.close();
        // The template's path goes into the given preference, from which the exporter loads it.
        prefs().edit().putString(prefKey, file.getPath()).apply();
    }

    private AcroFields fields(String fileName) throws Exception {
        return new PdfReader(new File(out, fileName).getPath()).getAcroFields();
    }

    private long publisher(String first, boolean male, int hours, int minutes) {
        // Each publisher gets an e-mail built from the first name and two reports: 10 h in
        // September 2023, then the given time with a note in October.
        long id = TestData.silva(db, first, male, "", first + "@example.com", "");
        db.insertReport(db.buildReportValues(new CalendarDate(2023, 8, 1), 10, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, null), id);
        db.insertReport(db.buildReportValues(october, hours, minutes, 0, 1, 0, 0, 0, 0, 0, 0, 0, "note"), id);
        return id;
    }

    private String[] s21Fields() {
        // The "+" entries become the two gender check boxes; the rest are text fields for the
        // name, service year, month cells and totals.
        return new String[]{s(R.string.s21f_name), "+" + s(R.string.s21f_male), "+" + s(R.string.s21f_female),
                s(R.string.s21f_service_year, 1), s(R.string.s21f_month, 1, 1, 3), s(R.string.s21f_month, 1, 2, 3),
                s(R.string.s21f_total, 1, 3), s(R.string.s21f_month, 1, 2, 6), s(R.string.s21f_total, 1, 6)};
    }

    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void s21CardOfOnePublisherIsFilledAndOpened() throws Exception {
        template("prefExportS21File", s21Fields());
        long id = publisher("Ana", false, 5, 30);
        // run() is called directly so the export has finished before the assertions.
        new S21ExportTask(activity, ExportCallback.Export, id, "Ana Silva", october, 5, new String[0]).run();

        // The file is named after the service year's end: September 2023 to August 2024 is 2024.
        AcroFields card = fields("Ana Silva_2024.pdf");
        assertTrue(card.getField(s(R.string.s21f_name)).contains("Ana"));
        assertEquals("Yes", card.getField(s(R.string.s21f_female)));
        assertEquals("2024", card.getField(s(R.string.s21f_service_year, 1)));
        assertEquals("10", card.getField(s(R.string.s21f_month, 1, 1, 3)));
        // October's 5 h 30 min is written in decimal hours, 5.5; with September's 10 the total is
        // 15.5.
        assertEquals("5.5", card.getField(s(R.string.s21f_month, 1, 2, 3)));
        assertEquals("15.5", card.getField(s(R.string.s21f_total, 1, 3)));
        assertEquals("note", card.getField(s(R.string.s21f_month, 1, 2, 6)));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        // an August report's credit is capped by its own service year's limit (70 h before 2019)
        db.insertReport(db.buildReportValues(new CalendarDate(2019, 6, 1), 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null), id);
        db.insertReport(db.buildReportValues(new CalendarDate(2019, 7, 1), 65, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, null), id);
        // The expectation fits a capped month: August's 65 h plus 10 of credit would make 75, and
        // the 70 h cap leaves 5 of credit on the card.
        new S21ExportTask(activity, ExportCallback.Export, id, "Ana Silva", new CalendarDate(2019, 7, 1), 5, new String[0]).run();
        assertEquals(app.share.AppUtils.concatResourceString(activity, R.string.label_credit, "5"),
                fields("Ana Silva_2019.pdf").getField(s(R.string.s21f_total, 1, 6)));
    }

    @Test
    public void s21SummaryAddsUpTheCongregationsMonths() throws Exception {
        template("prefExportS21File", s21Fields());
        publisher("Ana", false, 5, 30);
        publisher("Bruno", true, 2, 0);
        // The congregation summary adds every publisher's months: September 10 + 10 = 20, October
        // 5:30 + 2:00 = 7.5.
        new StorageExportTask(activity, ExportCallback.Export, "Congregation", october, 5, 0).run();

        // Only the summary is written, so the first listing entry is it.
        AcroFields card = fields(out.list()[0]);
        assertEquals("Congregation", card.getField(s(R.string.s21f_name)));
        assertEquals("20", card.getField(s(R.string.s21f_month, 1, 1, 3)));
        assertEquals("7.5", card.getField(s(R.string.s21f_month, 1, 2, 3)));
    }

    @Test
    public void s21OfSelectedPublishersIsSharedAsOneFileEach() throws Exception {
        template("prefExportS21File", s21Fields());
        String ids = publisher("Ana", false, 5, 30) + "," + publisher("Bruno", true, 2, 0);
        // The ids go in as a comma-separated list and each gets its own card.
        new S21ExportTask2(activity, ids, "FullName", null, 0, october, 5).run();

        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Both cards travel in one multi-file share wrapped in a chooser.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals(2, out.list().length);
    }

    @Test
    public void s21ArchiveZipsTheCardsInTheirFoldersAndTheSummaries() throws Exception {
        template("prefExportS21File", s21Fields());
        publisher("Ana", false, 5, 30);
        ExportDialogFragment fragment = new ExportDialogFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "export").commitNow();
        ExportDialogFragment.ExportOptions options = new ExportDialogFragment.ExportOptions();
        // Report type 10 with September 2023 as filter and PDF output makes the task zip the S-21
        // cards and summaries.
        options.reportType = 10;
        options.filter = new CalendarDate(2023, 8, 1);
        options.usePdf = true;
        new ExportTask(fragment, options).run();

        List<String> entries = new ArrayList<>();
        for (ZipEntry entry : Collections.list(new ZipFile(new File(out, "S21.zip")).entries())) {
            entries.add(entry.getName());
        }
        // no report in the last six months: the card goes to the inactive folder
        assertTrue(entries.toString(), entries.contains(s(2131624429) + "//Ana Silva.pdf"));
        assertTrue(entries.toString(), entries.contains(s(2131624444) + "//" + s(2131624640) + ".pdf"));
    }

    @Test
    public void s88CarriesTheMeetingsOfItsThreeServiceYears() throws Exception {
        // three-year layout: Text<n> numbers 39 cells a year (13 columns of meetings, attendance, average)
        template("prefExportS88File", "Year1", "Year6", "Text43", "Text44");
        // The expected cells fit both meetings falling in October 2023, the second month of
        // service year 2024, the block's second year: after the first year's 39 cells, 40-42 hold
        // September and 43-45 October, so 43 gets 2 meetings and 44 the attendance 80 + 90 = 170.
        db.saveAttendance(0, new CalendarDate(2023, 9, 3), 80, null, "");
        db.saveAttendance(0, new CalendarDate(2023, 9, 10), 90, null, "");
        // service year 2025 is the last of the block 2023-2025
        new AttendanceFileShareTask(activity, new DrawerItem(0, "", ""), new CalendarDate(2025, 9, 15), ExportCallback.Export).run();

        AcroFields form = fields("S88_2023-2025.pdf");
        assertEquals("2023", form.getField("Year1"));
        assertEquals("2025", form.getField("Year6"));
        assertEquals("2", form.getField("Text43"));
        assertEquals("170", form.getField("Text44"));
    }

    @Test
    public void s1MonthlyReportCarriesTheCongregationTotals() throws Exception {
        template("prefExportS1File", s(R.string.s1_congregation), s(R.string.s1_pub_reports));
        // The congregation name is taken from this preference.
        prefs().edit().putString("prefExportS1ConfCongregationName", "Centro").apply();
        publisher("Ana", false, 5, 30);
        publisher("Bruno", true, 2, 0);
        new ExportS1Task(activity, october, ExportCallback.Export).run();

        AcroFields form = fields(out.list()[0]);
        assertEquals("Centro", form.getField(s(R.string.s1_congregation)));
        // Two publishers reported in October.
        assertEquals("2", form.getField(s(R.string.s1_pub_reports)));
    }

    @Test
    public void anUnknownFormIsSentBackWithItsFieldNames() throws Exception {
        template("prefExportS1File", "Unknown");
        new ExportS1Task(activity, october, ExportCallback.Export).run();

        // The unrecognised field is filled with its own name, so the returned form shows what the
        // template asked for.
        assertEquals("Unknown", fields(out.list()[0]).getField("Unknown"));
        // the bug report offer, shown before the not-recognised notice
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the offer opens a chooser around an e-mail addressed to the support address.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
