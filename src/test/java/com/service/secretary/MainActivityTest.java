/*
 * Exercises MainActivity under Robolectric with a real database. Before each test, two publishers
 * get reports for the month the screen opens on, and the export folders point into the app's own
 * external files area. Tests start the activity and wait until its drawer menu and totals card
 * have loaded. They then act through intents, cards, the chart, the drawer, the bottom bar or
 * handleAction codes, and check started intents, database state, notifications or exported files.
 * Background work is followed by polling: the notification title for workbooks and appFileStatus
 * for the S21 archive.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.report.ExportDialogFragment;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;
import app.ui.search.BottomNavigationView;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.Entry;
import com.service.secretary.preferences.ExportPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The main screen's jobs (M2 to M11) through the real activity and database. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The month the screen opens on, where two publishers reported. */
    private final CalendarDate month = PublisherLauncher.defaultServiceDate();

    @Before
    public void addReports() throws Exception {
        // Both storage permissions are granted so that restoring from a backup file and writing
        // exports can reach their folders.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric's public Downloads folder lies outside the roots FileProvider shares.
        TestData.exportTo(app, app.getExternalFilesDir(null), "prefExportXlsFolder", "prefExportS21Folder");
        PublisherDatabase db = database();
        // The first three counts add up in the checks below: 2 + 4 = 6 and 10 + 5 = 15 in the
        // monthly workbook, and 1 + 2 = 3 in the videos total.
        db.saveReport(db.insertPublisher("Ann Lee"), month, 2, 1, 10, 30, 3, 1, 0, 0, 0, null);
        db.saveReport(db.insertPublisher("Bob Ray"), month, 4, 2, 5, 0, 1, 0, 0, 0, 0, null);
        db.closeHelper();
    }

    private PublisherDatabase database() {
        return TestData.database(app);
    }

    private static void waitFor(BooleanSupplier done) {
        TestData.await(3000, done);
    }

    /** Starts the screen and waits for its drawer and totals card. */
    private MainActivity start(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup() returns before the loaders finish; menuData and the totals card's report are
        // only set once they do.
        waitFor(() -> activity.menuData != null && activity.sectionsAdapter.congregationFragment.reportCongregationTotal.report != null);
        return activity;
    }

    private static void confirm() {
        // Presses the positive button of the latest dialog, which the start-up, restore and export
        // flows raise before acting.
        TestData.press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** The first sheet of the workbook in the export folder, once the export announced it under subject. */
    private String exportedSheet(int subject) throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An export ends by posting a notification titled with the subject string; only then is
        // the workbook complete in the folder.
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> app.getString(subject).equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // Only .xlsx files count and the first one is read, so each test here exports a single
        // workbook.
        File[] files = FileExporter.getExportFolder(app).listFiles((dir, name) -> name.endsWith(".xlsx"));
        return TestData.sheet(files[0]);
    }

    @Test
    public void backupFileOfTheLaunchIntentIsRestored() throws Exception {
        File backup = new File(app.getCacheDir(), "backup.bss");
        // Writes a backup that holds an extra publisher, so a successful restore shows up in the
        // database.
        TestData.copyWithPublisher(app, "Cid Moe", backup);

        // Launching with ACTION_VIEW on the file asks to restore; after confirming,
        // findPublisherId returns a real id instead of -1.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup))).setup();
        confirm();
        assertTrue(TestData.withDatabase(app, db -> db.findPublisherId("Cid Moe")) != -1);
        // a backup opened from another app (a file manager or a mail attachment) reaches this screen
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(backup), "application/octet-stream");
        // Resolving a generic octet-stream view intent checks that the manifest's filter sends
        // such files to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    @Test
    public void reportOfTheNotificationIntentOpensTheReportsToImport() {
        Bundle args = new Bundle();
        // Stores the month under an empty key prefix, the same form that CalendarDate(Bundle, "")
        // reads back elsewhere.
        month.saveToBundle(args, "");
        args.putLong("idPublisher", 42);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("Report", true).putExtra("ReportArgs", args)).setup().get();
        // The notification's arguments are passed on unchanged to the list it starts in ListMode
        // 1.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("ListMode", -1));
        assertTrue(next.getBooleanExtra("Report", false));
        assertEquals(42, next.getBundleExtra("ReportArgs").getLong("idPublisher"));
    }

    @Test
    public void startUpAsksToTurnOnTheOnlineBackupUntilToldNotTo() {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(app);
        // With FirstInstall at 0, the online backup prompt appears at start-up, and confirming it
        // starts the PREFS_ONLINEBD action.
        prefs.edit().putLong("FirstInstall", 0).commit(); // installed long ago
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        confirm();
        assertEquals("PREFS_ONLINEBD", shadowOf(activity).getNextStartedActivity().getAction());
        // Removing LastDayNews lets the prompt show again on the next start; its negative button
        // stores DontAskToEnabled once the looper has run.
        prefs.edit().remove("LastDayNews").commit(); // the next day
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("DontAskToEnabled", false));
    }

    @Test
    public void cardsShowTheSumsOfTheMonthGroupAndMonthChosen() throws Exception {
        PublisherDatabase db = database();
        ContentValues cid = new ContentValues();
        cid.put("FirstName", "Cid");
        // The third publisher sits in a new group, so the group's card differs from the whole
        // month's.
        cid.put("idGroup", db.insertGroup("North"));
        db.saveReport(db.insertPublisher(cid), month, 1, 0, 1, 0, 0, 0, 0, 0, 0, null);
        db.closeHelper();
        MainActivity activity = start(null);
        // The card first shows the group alone, so placements end in 1; spinner position 0 then
        // counts all three reports: 2 + 4 + 1 = 7 placements and 1 + 2 + 0 = 3 videos.
        CardReportCongregationTotal total = activity.sectionsAdapter.congregationFragment.reportCongregationTotal;
        // The screen opens on the first group.
        assertTrue(total.placementsText.getText().toString().endsWith(" 1"));

        waitFor(() -> activity.groups != null);
        activity.listAdapter.spinner.setSelection(0);
        waitFor(() -> total.report.total.count == 3);
        assertTrue(total.placementsText.getText().toString().endsWith(" 7"));
        CardReportCongregationDetail publishers = activity.sectionsAdapter.secondFragment.publishersCard;
        waitFor(() -> publishers.accumulator != null && publishers.accumulator.videos == 3);

        // The next month holds no reports, so the count falls to 0.
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        waitFor(() -> total.report.total.count == 0);
    }

    @Test
    public void tappingTheTotalsCardOpensTheReportsOfTheMonth() throws Exception {
        MainActivity activity = start(null);
        // Option 10 with the month's date asks the publisher list for that month's reports.
        activity.sectionsAdapter.congregationFragment.reportCongregationTotal.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublisherListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, next.getIntExtra("Option", 0));
        assertEquals(month.month, new CalendarDate(next.getExtras(), "").month);
    }

    @Test
    public void tappingAGraphBarOpensItsMonth() throws Exception {
        // A report three months earlier adds a second month with one publisher, so the bar with 2
        // belongs only to the opening month.
        CalendarDate earlier = month.copy();
        earlier.addMonths(-3);
        TestData.withDatabase(app, db -> db.saveReport(db.findPublisherId("Ann Lee"), earlier, 1, 0, 2, 0, 0, 0, 0, 0, 0, null) ? 1 : 0);
        MainActivity activity = start(null);
        CombinedChart chart = activity.sectionsAdapter.congregationFragment.reportGraph.chart;
        // Layout and a draw set the content area and axis range; x scales the entry linearly
        // across the content width, and the tap lands at the content area's vertical centre.
        chart.layout(0, 0, 600, 400);
        chart.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        // the publishers' bar of the month's two reports, tapped where it is drawn
        Entry bar = chart.mData.barData.sets.get(0).values.stream().filter(e -> e.getY() == 2).findFirst().get();
        RectF area = chart.viewPortHandler.contentRect;
        float x = area.left + (bar.getX() - chart.getXAxis().mAxisMinimum) / (chart.getXAxis().mAxisMaximum - chart.getXAxis().mAxisMinimum) * area.width();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, area.centerY(), 0));
        // The tap starts an activity that carries the tapped month's date.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(month.month, new CalendarDate(next.getExtras(), "").month);
    }

    @Test
    public void drawerAndBottomBarOpenTheirLists() throws Exception {
        MainActivity activity = start(null);
        // Drawer rows are found by item id through getPositionForId and clicked with that position
        // as their id; -2 opens the list in ListMode 4.
        int notes = activity.drawerFragment.getPositionForId(-2);
        activity.drawerFragment.mDrawerListView.performItemClick(null, notes, notes);
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("ListMode", -1));
        int[] ids = {-4, -7, -14}; // reminders, adjustments, S-10 service list
        String[] opened = new String[ids.length];
        // Each click's started intent is reduced to its short class name and ListMode (-1 when
        // absent), so one string comparison checks all three.
        for (int i = 0; i < ids.length; i++) {
            int position = activity.drawerFragment.getPositionForId(ids[i]);
            activity.drawerFragment.mDrawerListView.performItemClick(null, position, position);
            Intent next = shadowOf(activity).getNextStartedActivity();
            opened[i] = next.getComponent().getShortClassName() + " " + next.getIntExtra("ListMode", -1);
        }
        assertEquals("[.PublisherListActivity 2, .AdjustmentsDetailSave -1, .PublisherListActivity 7]", java.util.Arrays.toString(opened));

        // The bottom bar is the first child of the viewBotton container; its items are keyed by
        // id, and the intent each click starts is asserted right after it.
        BottomNavigationView bar = (BottomNavigationView) ((android.view.ViewGroup) activity.findViewById(R.id.viewBotton)).getChildAt(0);
        bar.items.get(10).view.performClick();
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("ListMode", -1));
        bar.items.get(9).view.performClick();
        assertEquals(10, shadowOf(activity).getNextStartedActivity().getIntExtra("Option", -1));
        bar.items.get(11).view.performClick();
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("ListMode", -1));
        bar.items.get(20).view.performClick();
        assertEquals(AttendanceListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockingAndUnlockingTheMonth() throws Exception {
        MainActivity activity = start(null);
        // Action -5 asks for confirmation, then locks the month in the database, sets
        // menuData.allChecked and shows the lock icon on the totals card.
        activity.handleAction(-5);
        confirm();
        PublisherDatabase db = database();
        assertTrue(db.isMonthLocked(month));
        assertTrue(activity.menuData.allChecked);
        assertEquals(View.VISIBLE, activity.sectionsAdapter.congregationFragment.reportCongregationTotal.lockIcon.getVisibility());

        // Action -6 unlocks at once, with no dialog to confirm.
        activity.handleAction(-6);
        assertFalse(db.isMonthLocked(month));
        assertFalse(activity.menuData.allChecked);
        db.closeHelper();
    }

    @Test
    public void monthlyWorkbookHoldsTheTotals() throws Exception {
        MainActivity activity = start(null);
        // Action -9 asks before writing the monthly workbook, whose sheet holds the totals 2 + 4 =
        // 6 and 10 + 5 = 15.
        activity.handleAction(-9);
        confirm();
        String sheet = exportedSheet(R.string.titleMonthlyReport);
        assertTrue(sheet.contains(">6<"));
        assertTrue(sheet.contains(">15<"));
    }

    @Test
    public void s21ArchiveZipsThePublishersAndCanBeStoppedFromItsNotification() throws Exception {
        MainActivity activity = start(null);
        activity.handleAction(-10);
        // Idling lets the archive dialog appear so it can be confirmed; appFileStatus goes back to
        // 0 when the run ends.
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        waitFor(() -> activity.appFileStatus == 0);
        File zip = new File(ExportPreference.GetExportS21Folder(activity), "S21.zip");
        String names = "";
        // Collects every entry name in S21.zip, so a failed check prints what was written.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
                names += entry.getName() + "\n";
        }
        assertTrue(names, names.contains("Ann") && names.contains("Bob"));

        // Status 1 is set by hand before showing the progress dialog; its positive button moves
        // the status to 2.
        activity.appFileStatus = 1;
        activity.showProgressDialog();
        activity.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.appFileStatus);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The action of notification -13, once sent and handled on the main looper, sets
        // ExportDialogFragment.cancelled.
        shadowOf(notifications).getNotification(-13).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ExportDialogFragment.cancelled);
    }

    @Test
    public void s21ArchiveWithoutATemplateEndsItsRun() throws Exception {
        // With the S21 export preference on, an archive started from the drawer must still end its
        // run: status back to 0 and no progress dialog left.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ExportPreference.KEY_prefExportS21, true).commit();
        MainActivity activity = start(null);
        int archive = activity.drawerFragment.getPositionForId(-10);
        activity.drawerFragment.mDrawerListView.performItemClick(null, archive, archive);
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        waitFor(() -> activity.appFileStatus == 0 && activity.progressDialog == null);
    }

    @Test
    public void hoursSheetListsThePublishers() throws Exception {
        MainActivity activity = start(null);
        // Action -3 writes the hours sheet with no dialog; the notification titled with
        // report_label shows it is done.
        activity.handleAction(-3);
        String sheet = exportedSheet(R.string.report_label);
        assertTrue(sheet.contains("Ann"));
        assertTrue(sheet.contains("Bob"));
    }
}
