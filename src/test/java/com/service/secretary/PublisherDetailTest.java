/*
 * Exercises PublisherDetailActivity and its info, reports and totals tabs under Robolectric
 * through one database helper. JUnit builds a new instance for each test, so the constructor
 * inserts one publisher each time, with a place, a group, contact fields and three reports. open()
 * starts the screen as the publisher list would, selects a tab and drains the main looper. Tests
 * then click views, menu items and dialogs, and check started intents, shown text and database
 * rows. The @After method clears the spinner property and closes the helper.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.report.PublisherDatabase;
import app.report.PublisherTotalFragment;
import app.report.ServiceReportFragment;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Jobs D1-D12: a publisher's screen (PublisherDetailActivity) with its info, reports and totals tabs. */
@RunWith(RobolectricTestRunner.class)
public class PublisherDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one helper for this test instance; it stays open until close(), so inserts and checks
     * share it.
     */
    private final PublisherDatabase db = TestData.database(app);
    /** The last whole service year; the screen opens on its March, as the list passes its date. */
    private final int year = CalendarDate.getToday().getServiceYear() - 1;
    private final long ana;
    /**
     * October's report id, the row that the reports tab opens and deletes.
     */
    private final long october;

    public PublisherDetailTest() {
        // Spinners report a selection after layout, as on a device, not at once as Robolectric does by default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // place builds the location columns from an address and a bounding box, whose centre
        // (38.7105, -9.1366) is what the share text links to.
        ContentValues values = TestData.place("Rua Augusta 100", null, 38.7100, -9.1370, 38.7110, -9.1362);
        values.put("FirstName", "Ana");
        values.put("LastName", "Lima");
        values.put("idGroup", db.insertGroup("North"));
        // SexMF 1 and Pioneer 2 appear on the info tab as the male and regular-pioneer labels.
        values.put("SexMF", 1);
        values.put("Pioneer", 2);
        values.put("PhoneMobile", "555 0101");
        values.put("Email", "ana@example.org");
        ana = db.insertPublisher(values);
        // With months counted from zero, 9 and 10 are October and November; their 10 and 20 hours
        // add up to the 30 on the totals tab, while the 5 hours of year - 1 fall in the service
        // year before.
        october = report(year, 9, 10);
        report(year, 10, 20);
        report(year - 1, 9, 5);
    }

    @After
    public void close() {
        // Clearing the property gives later test classes Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        db.closeHelper();
    }

    private long report(int year, int month, int hours) {
        // Only the date and hours vary; every other count is the same for each report.
        return db.insertReport(db.buildReportValues(new CalendarDate(year, month, 1), hours, 0, 0, 3, 0, 2, 1, 0, 2, 0, 0, null), ana);
    }

    /** Opens the screen as a tap in the publisher list does, on the given tab. */
    private PublisherDetailActivity open(int tab) {
        Intent intent = new Intent(app, PublisherDetailActivity.class).putExtra("_id", ana)
                .putExtra("FullName", "Ana Lima").putExtra("Favorite", 0).putExtra("LastTab", false);
        new CalendarDate(year + 1, 2, 15).addToIntent(intent);
        PublisherDetailActivity detail = Robolectric.buildActivity(PublisherDetailActivity.class, intent).setup().get();
        // Selecting the tab and then idling lets its fragment attach and start loading.
        detail.tabController.selectTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /** The report rows (not the service-year headers) of the reports tab, once loaded. */
    private static int reportRows(PublisherDetailActivity detail) {
        ServiceReportFragment reports = detail.tabController.periodFragment;
        // Waits until the list exists, holds a cursor and has no loader running, so the count is
        // never taken from the previous period's cursor.
        TestData.await(() -> reports.listView != null && reports.adapter.getCursor() != null
                && !androidx.loader.app.LoaderManager.getInstance(reports).hasRunningLoaders());
        int rows = 0;
        for (int i = 0; i < reports.adapter.getCount(); i++) {
            // Header rows carry id 0, so only rows with a real report id are counted.
            if (reports.adapter.getItemId(i) != 0) rows++;
        }
        return rows;
    }

    @Test
    public void theInfoTabShowsThePublisherAndDialsMailsAndMaps() {
        PublisherDetailActivity detail = open(0);
        app.report.PublisherDetailFragment info = detail.tabController.infoFragment;
        assertEquals("Ana", info.firstNameView.getText().toString());
        assertEquals("North", info.groupView.getText().toString());
        assertEquals(detail.getString(R.string.label_male), info.genderView.getText().toString());
        assertEquals(detail.getString(R.string.label_regular_pioneer), info.pioneerView.getText().toString());

        info.mobileView.performClick();
        // The mobile field dials through a tel: URI; the e-mail field builds a mailto: URI with
        // the @ percent-encoded.
        assertEquals("tel:555 0101", shadowOf(app).getNextStartedActivity().getDataString());
        info.emailView.performClick();
        assertEquals("mailto:ana%40example.org", shadowOf(app).getNextStartedActivity().getDataString());
        info.placeView.streetView.performClick();
        String geo = shadowOf(app).getNextStartedActivity().getDataString();
        // The street opens a geo: URI at the place's centre, labelled with the address and its
        // spaces encoded as %20.
        assertTrue(geo, geo.startsWith("geo:38.71") && geo.contains(",-9.13") && geo.endsWith("(Rua%20Augusta%20100)"));
    }

    @Test
    public void aPlaceAcrossThe180thMeridianIsMappedAtItsCentre() {
        // The box runs from longitude 179.5 east to -179.5 and so crosses the meridian: the centre
        // latitude is (-16.75 + -16.25) / 2 = -16.5 and the longitude 180.0, not the 0.0 a plain
        // average would give.
        db.updateById("publishers", TestData.place("Taveuni", null, -16.75, 179.5, -16.25, -179.5), ana);
        open(0).tabController.infoFragment.placeView.streetView.performClick();
        String geo = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(geo, geo.startsWith("geo:-16.5,180.0?"));
    }

    @Test
    public void theReportsTabListsTheChosenPeriodAndMovesThroughServiceYears() {
        PublisherDetailActivity detail = open(1);
        assertEquals(View.VISIBLE, detail.periodAdapter.spinner.getVisibility());
        reportRows(detail); // the last two service years, under a header each
        // Tapping the first row picks the latest service year and sets period 5.
        detail.tabController.periodFragment.listView.getChildAt(0).performClick(); // the latest one
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, detail.selectedPeriod);
        assertEquals(2, reportRows(detail));
        // Menu items 3 and 4 step back and forward a service year: the year before holds only its
        // October, the later year both reports.
        shadowOf(detail).clickMenuItem(3); // previous service year
        assertEquals(1, reportRows(detail));
        shadowOf(detail).clickMenuItem(4); // next
        assertEquals(2, reportRows(detail));
    }

    @Test
    public void theTotalsTabAddsUpTheServiceYearWithItsGoalAndGraph() {
        PublisherDetailActivity detail = open(2);
        PublisherTotalFragment totals = detail.tabController.summaryFragment;
        // The time text fills in once the totals loader finishes, with 10 + 20 = 30 hours.
        TestData.await(() -> totals.mTotalCard.timeText.length() > 0);
        assertTrue(totals.mTotalCard.timeText.getText().toString().contains("30"));
        assertEquals(View.VISIBLE, totals.mGraphCard.getVisibility());
        assertEquals(View.VISIBLE, totals.mGoalCard.getVisibility());
        assertTrue(totals.mGoalCard.goalText.getText().toString().contains("600"));

        // a tap on the November bar (the chart reports the tapped entry) opens that month's report
        totals.mGraphCard.chart.selectionListener.onValueSelected(new BarEntry(1, 20), new Highlight(1, 0, 0));
        Intent open = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ServiceDetailSave.class.getName(), open.getComponent().getClassName());
        assertEquals(10, open.getIntExtra("Month", -1));
        assertEquals(20, open.getIntExtra("Hours", -1));
    }

    @Test
    public void favouriteEditAddAndDeleteFromTheInfoTab() {
        PublisherDetailActivity detail = open(0);
        // Menu item 2 stores Favorite 1 and returns Favorite true in the result intent.
        shadowOf(detail).clickMenuItem(2);
        assertEquals(1, db.getLongWhere("publishers", "Favorite", "_id=?", new String[]{"" + ana}, -1));
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("Favorite", false));

        detail.fab.performClick();
        Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals("Ana", edit.getStringExtra("FirstName"));
        ContentValues renamed = new ContentValues();
        renamed.put("FirstName", "Anna");
        // The row is renamed before the result arrives, so the info tab has a new first name to
        // show once it reloads.
        db.updateById("publishers", renamed, ana);
        shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("_id", ana).putExtra("FullName", "Anna Lima"));
        assertEquals("Anna", detail.tabController.infoFragment.firstNameView.getText().toString());

        shadowOf(detail).clickMenuItem(R.id.com_menu_add);
        Intent add = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(PublisherSaveActivity.class.getName(), add.getComponent().getClassName());
        // An add intent carries no _id, unlike the edit intent.
        assertFalse(add.hasExtra("_id"));

        shadowOf(detail).clickMenuItem(R.id.com_menu_delete);
        // Confirming removes the row, finishes the screen and returns RESULT_OK.
        TestData.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getLongWhere("publishers", "Count(*)", "_id=?", new String[]{"" + ana}, -1));
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void aPublisherAddedFromTheInfoTabIsThenShownOnEveryTab() {
        PublisherDetailActivity detail = open(0);
        shadowOf(detail).clickMenuItem(R.id.com_menu_add);
        Intent add = shadowOf(detail).getNextStartedActivityForResult().intent;
        long rui = TestData.silva(db, "Rui", true, "", "", "");
        // Returning the new publisher's id from the add screen switches the activity to that
        // publisher, as the subtitle and the empty tabs show.
        shadowOf(detail).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("_id", rui).putExtra("FullName", "Rui Silva"));
        assertEquals("Rui Silva", detail.getSupportActionBar().getSubtitle().toString());

        detail.tabController.selectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, reportRows(detail)); // none of Ana's
        detail.fab.performClick();
        // The button on the reports tab starts the report screen for the publisher now shown.
        assertEquals(rui, shadowOf(app).getNextStartedActivity().getLongExtra("idPublisher", -1));
        detail.tabController.selectTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        PublisherTotalFragment totals = detail.tabController.summaryFragment;
        TestData.await(() -> totals.mTotalCard.timeText.length() > 0);
        // The new publisher has no reports, so the totals read 0:00.
        assertEquals("0:00", totals.mTotalCard.timeText.getText().toString()); // not Ana's 30:00
    }

    @Test
    public void reportsAreAddedOpenedAndDeletedFromTheReportsTab() {
        PublisherDetailActivity detail = open(1);
        // Period 5 lists the service year that holds both October and November.
        detail.periodAdapter.selectById(5, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reportRows(detail));
        detail.fab.performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceDetailSave.class.getName(), add.getComponent().getClassName());
        // The new report is started in year.
        assertEquals(year, add.getIntExtra("Year", -1));

        ListView list = detail.tabController.periodFragment.listView;
        // Rows run newest first, so position 1 is October.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1)); // the older row: October
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(october, open.getLongExtra("_id", -1));

        // The long click opens the row's context menu; item 12 then asks to delete, and confirming
        // leaves one row.
        assertTrue(list.getChildAt(1).performLongClick());
        detail.onContextItemSelected(new RoboMenuItem(12));
        TestData.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, reportRows(detail));
        assertEquals(0, db.getLongWhere("reports", "Count(*)", "_id=?", new String[]{"" + october}, -1));
    }

    @Test
    public void shareMailsTheInfoAndExportWritesTheReportsSheet() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PublisherDetailActivity detail = open(0);
        // Share sends the publisher by a mail intent: the full name as subject, and the group and
        // a map link to the place's centre in the body.
        shadowOf(detail).clickMenuItem(R.id.com_menu_share);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Ana Lima", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("North") && body.contains("https://maps.google.com/maps?q=38.7105,-9.1366"));

        detail.tabController.selectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Export works on the reports tab once its rows are loaded, and it writes the workbook
        // asynchronously, hence the wait on the folder.
        reportRows(detail);
        shadowOf(detail).clickMenuItem(R.id.com_menu_export);
        File folder = FileExporter.getExportFolder(app);
        TestData.await(() -> folder.list() != null && folder.list().length > 0);
        assertTrue(folder.list()[0].endsWith(".xlsx"));
    }
}
