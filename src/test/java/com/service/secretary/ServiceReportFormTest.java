/*
 * Exercises the monthly report form ServiceDetailSave as Robolectric activities, opened either as
 * a new report from a publisher and service year or from a stored report's bundle. Each test works
 * on the publisher Ana inserted in the constructor, with reports in the service year before
 * today's. Saves, deletes and cancels go through the options menu and the latest alert dialog.
 * Outcomes are checked by counting Ana's report rows.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.dialogs.CalendarDate;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs R1-R6: the monthly service report form (ServiceDetailSave) of a publisher. */
@RunWith(RobolectricTestRunner.class)
public class ServiceReportFormTest {
    /**
     * JUnit builds a fresh instance for each test, so the constructor inserts Ana again each time;
     * close releases this handle after every test.
     */
    private final PublisherDatabase db = TestData.database(RuntimeEnvironment.getApplication());
    /** The service year before today's, so its months are all past. */
    private final int year = CalendarDate.getToday().getServiceYear() - 1;
    private final long ana;

    public ServiceReportFormTest() {
        ContentValues values = new ContentValues();
        values.put("FirstName", "Ana");
        ana = db.insertPublisher(values);
    }

    @After
    public void close() {
        db.closeHelper();
    }

    /**
     * Months 8 to 11 belong to the service year's first calendar year and months 0 to 7 to the
     * next, so month 9 is stored under year and month 1 under year + 1. The report is dated the
     * first of its month with the given hours and placements, and its row id is returned.
     */
    private long report(int month, int hours, int placements) {
        return db.insertReport(db.buildReportValues(new CalendarDate(month < 8 ? year + 1 : year, month, 1),
                hours, 0, 0, placements, 0, 2, 1, 0, 0, 0, 0, null), ana);
    }

    /** A new report as the publisher screen opens it: publisher and service year. */
    private ServiceDetailSave newReport() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailSave.class)
                .putExtra("idPublisher", ana).putExtra("Year", year);
        return Robolectric.buildActivity(ServiceDetailSave.class, intent).setup().get();
    }

    /** A stored report as a tap on its row opens it. */
    private ServiceDetailSave openReport(int month) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailSave.class)
                .putExtras(PublisherLauncher.loadPublisherBundleByDate(ana, new CalendarDate(month < 8 ? year + 1 : year, month, 1),
                        RuntimeEnvironment.getApplication()));
        return Robolectric.buildActivity(ServiceDetailSave.class, intent).setup().get();
    }

    private static void click(int button) {
        TestData.press(ShadowAlertDialog.getLatestAlertDialog(), button);
    }

    /**
     * Counts Ana's report rows that also match the given SQL condition, which is pasted into the
     * where clause.
     */
    private int count(String where) {
        return (int) db.getLongWhere("reports", "Count(*)", "idPublisher=? AND " + where, new String[]{"" + ana}, -1);
    }

    @Test
    public void newReportTakesTheMonthAfterTheLastReportAndShowsThePreviousValues() {
        // With the last report in month 9, a new form takes month 10 of the same year and shows
        // that report's placements (7) and hours (10) as previous values.
        report(9, 10, 7);
        ServiceDetailSave form = newReport();
        assertEquals(10, form.date.month);
        assertEquals(year, form.date.year);
        assertEquals(Integer.valueOf(7), form.placementsField.previousValue);
        assertEquals(Integer.valueOf(10), form.hoursField.previousValue);

        // a new report for a given past month (the monthly reports list) stays in that month
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailSave.class)
                .putExtra("idPublisher", ana).putExtra("Year", year).putExtra("Month", 9);
        // With a Month extra, the form stays on that month and is dated its last day, 31 for month
        // 9.
        form = Robolectric.buildActivity(ServiceDetailSave.class, intent).setup().get();
        assertEquals(9, form.date.month);
        assertEquals(31, form.date.day);
    }

    @Test
    public void countersStepAndTheMonthSpinnerMovesTheReport() {
        ServiceDetailSave form = newReport();
        EditPlacement placements = form.placementsField;
        // A plus click, a plus long press and a minus click leave placements at 10, and a minus
        // long press brings them back to 0.
        placements.plusButton.performClick();
        placements.plusButton.performLongClick();
        placements.minusButton.performClick();
        assertEquals(10, placements.getValue());
        placements.minusButton.performLongClick();
        assertEquals(0, placements.getValue());
        // Minutes move in steps of 15: two plus clicks give 30 and one minus click gives 15.
        form.minutesField.plusButton.performClick();
        form.minutesField.plusButton.performClick();
        assertEquals(30, form.minutesField.getValue());
        form.minutesField.minusButton.performClick();
        assertEquals(15, form.minutesField.getValue());
        // Marking a regular pioneer shows hoursLdcField, and four clicks on its plus button show
        // as a credit of 4.
        form.regPioneerButton.setChecked(true);
        assertEquals(View.VISIBLE, form.hoursLdcField.getVisibility());
        for (int i = 0; i < 4; i++) form.hoursLdcField.plusButton.performClick();
        assertEquals("Credit: 4", form.creditText.getText().toString());

        // The spinner lists the service year starting at month 8, so index 5 is 8 + 5 = 13, which
        // wraps to month 1 of year + 1.
        form.monthPicker.spinner.setSelection(5); // the second month of the next calendar year
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, form.date.month);
        assertEquals(year + 1, form.date.year);
    }

    @Test
    public void moreStudiesThanReturnVisitsAreRefusedAndAValidReportIsSaved() {
        ServiceDetailSave form = newReport();
        form.publisherButton.setChecked(true);
        form.bibleStudiesField.setValue(2);
        form.returnVisitsField.setValue(1);
        // Two Bible studies against one return visit are refused: the error is set on the return
        // visits plus button and the form stays open.
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertNotNull(form.returnVisitsField.plusButton.getError());
        assertFalse(form.isFinishing());

        form.returnVisitsField.setValue(3);
        form.hoursField.setValue(12);
        // Irregular combined with 12 hours puts the error on serviceCaption. After switching back
        // to publisher, the save finishes with RESULT_OK and stores one matching row.
        form.irregularButton.setChecked(true); // "did not share" with hours is refused, and its error stays shown
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertNotNull(form.serviceCaption.getError());
        form.publisherButton.setChecked(true);
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals(1, count("Month=" + form.date.month + " AND Hours=12 AND ReturnVisits=3 AND BibleStudies=2"));
    }

    @Test
    public void fiftyHoursAskFirstAndASecondReportOfTheMonthIsRefused() {
        report(9, 5, 0);
        ServiceDetailSave form = newReport();
        form.publisherButton.setChecked(true);
        form.hoursField.setValue(50);
        // Fifty hours first asks for confirmation, and nothing is stored until that dialog's
        // positive button.
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertEquals(0, count("Hours=50"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("Hours=50"));

        form = newReport();
        // Assigning date directly puts the second form in month 9, which already holds a report,
        // so the save is refused and the month still has one row.
        form.date = new CalendarDate(year, 9, 31);
        form.publisherButton.setChecked(true);
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertFalse(form.isFinishing());
        assertEquals(1, count("Month=9"));
    }

    @Test
    public void deletingAReportOfALockedMonthGoesThroughTheAdjustments() {
        long id = report(9, 10, 3);
        db.lockMonth(new CalendarDate(year, 9, 1));
        ServiceDetailSave form = openReport(9);
        // Deleting needs two confirmations, the second because month 9 is locked. Instead of
        // deleting, the form starts AdjustmentsDetailSave with the report's totals negated:
        // placements -3 and one report fewer.
        shadowOf(form).clickMenuItem(R.id.com_menu_delete);
        click(DialogInterface.BUTTON_POSITIVE); // delete the report?
        click(DialogInterface.BUTTON_POSITIVE); // the month is locked: adjust its totals?
        Intent adjust = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(AdjustmentsDetailSave.class.getName(), adjust.getComponent().getClassName());
        assertEquals(-3, adjust.getIntExtra("Placements", 0));
        assertEquals(-1, adjust.getIntExtra("ReportCount", 0));
        assertEquals(1, count("_id=" + id));
        // The report row is deleted only after the adjustments screen returns RESULT_OK, and the
        // form then finishes.
        shadowOf(form).receiveResult(adjust, Activity.RESULT_OK, new Intent());
        assertEquals(0, count("_id=" + id));
        assertTrue(form.isFinishing());
    }

    @Test
    public void cancelAsksOnlyAfterAChange() {
        ServiceDetailSave form = newReport();
        // Back on an untouched new form finishes at once, with no dialog.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(form.isFinishing());

        form = newReport();
        form.placementsField.setValue(4);
        // After a change, cancel shows a dialog and leaves the form open; its positive button
        // finishes with RESULT_CANCELED.
        shadowOf(form).clickMenuItem(R.id.com_menu_cancel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(form.isFinishing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());

        // a stored report whose service type alone changed asks too
        report(9, 10, 3);
        form = openReport(9);
        form.auxPioneerButton.performClick();
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(form.isFinishing());
    }
}
