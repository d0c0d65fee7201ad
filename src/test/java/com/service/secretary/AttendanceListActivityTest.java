/*
 * Drives the attendance screens end to end under Robolectric against the real database. Rows are
 * inserted through TestData, then AttendanceListActivity is opened on the date in `march`. Each
 * test waits for the list loader and the summary card, then clicks menus, dialogs, chart bars or
 * rows and checks stored rows or shown text. The test runner only records the activities a screen
 * starts, so detail and adjustment screens are built by hand from the recorded intents.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;

import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.report.AttendanceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Jobs A1-A6: the attendance list with its summary, groups, records, exports and adjustments. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * CalendarDate counts months from zero, so 2 is March, as the meeting helper's comment shows;
     * the stored Month column keeps the same 2.
     */
    private final CalendarDate march = new CalendarDate(2024, 2, 15);

    /** A meeting in March 2024: the 5th and 13th are midweek days, the 16th a Saturday. */
    private long meeting(long group, int day, int count) {
        // Writes directly into the attendance table inside a TestData database callback and
        // returns the new row id, so a test can later target that one row.
        return TestData.withDatabase(app, db -> {
            // createValues takes no group, so idGroup is added to the values afterwards.
            ContentValues values = db.createValues(new CalendarDate(2024, 2, day), count, null, "");
            values.put("idGroup", group);
            return db.insertRow("attendance", values);
        });
    }

    private long count(String where) {
        return TestData.count(app, where);
    }

    /** Runs the main looper while loaders and export threads work, up to half a minute. */
    private static void waitUntil(BooleanSupplier done) {
        TestData.await(3000, done);
    }

    private AttendanceListActivity open() {
        Intent intent = new Intent(app, AttendanceListActivity.class);
        march.addToIntent(intent);
        AttendanceListActivity activity = Robolectric.buildActivity(AttendanceListActivity.class, intent).setup().get();
        // setup() returns before the list cursor and drawer selection exist, because loaders
        // finish on later looper turns; waiting for both keeps later counts and clicks off an
        // empty screen.
        waitUntil(() -> activity.pagerAdapter.listFragment.adapter.getCursor() != null
                && activity.navigationDrawer.getSelectedItem() != null);
        return activity;
    }

    private static int listCount(AttendanceListActivity activity) {
        ListView list = activity.pagerAdapter.listFragment.getListView();
        // Footer views count as adapter items, so they are subtracted; a list with no adapter yet
        // counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String midweekAverage(AttendanceListActivity activity) {
        AttendanceFragment summary = activity.pagerAdapter.detailFragment;
        // Tests poll this text with contains(), since the loader may still show the previous
        // selection's figures.
        return summary.reportCard.averageMidWeekText.getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void browsesMonthAndYearWithSummaryAndChart() {
        meeting(0, 5, 40);
        meeting(0, 13, 50);
        meeting(0, 16, 70);
        AttendanceListActivity activity = open();
        // The midweek meetings on the 5th and 13th average (40 + 50) / 2 = 45; the 70 on Saturday
        // the 16th goes to the weekend figure instead.
        waitUntil(() -> midweekAverage(activity).contains("45"));
        assertEquals(5, listCount(activity)); // two headers, three meetings
        // The chart's data is read through its mData field; set 0 holds the midweek bars and set 1
        // the weekend bars, as the two checks show.
        BarData bars = activity.pagerAdapter.detailFragment.graphCard.chart.mData;
        assertEquals(45f, bars.sets.get(0).values.get(0).getY(), 0); // a bar a month and meeting
        assertEquals(70f, bars.sets.get(1).values.get(0).getY(), 0);

        // Going forward a month must drop the 45, and going back must bring it again, so both menu
        // items reload the summary.
        shadowOf(activity).clickMenuItem(R.id.menu_next);
        waitUntil(() -> !midweekAverage(activity).contains("45"));
        shadowOf(activity).clickMenuItem(R.id.menu_previous);
        waitUntil(() -> midweekAverage(activity).contains("45"));

        // Period id 5 switches to the service-year view, where meetings are summed per month:
        // March's midweek row holds 40 + 50 = 90 and its weekend row 70.
        activity.actionBarHelper.selectById(5L, false);
        waitUntil(() -> listCount(activity) == 1); // one row a month of the service year
        Cursor month = activity.pagerAdapter.listFragment.getCursorAt(0);
        assertEquals(90, month.getInt(month.getColumnIndex("AttendanceMidWeek")));
        assertEquals(70, month.getInt(month.getColumnIndex("AttendanceWeekEnd")));
    }

    @Test
    public void aChartBarOfTheYearOpensItsMonth() {
        // Two March meetings plus a January one put bars in more than one month, so the tap must
        // find March's bar by its drawn position.
        meeting(0, 13, 50);
        meeting(0, 16, 70);
        // a midweek meeting in January, none in February
        TestData.withDatabase(app, db -> db.insertRow("attendance", db.createValues(new CalendarDate(2024, 0, 10), 30, null, "")));
        AttendanceListActivity activity = open();
        activity.actionBarHelper.selectById(5L, false);
        BarChart chart = activity.pagerAdapter.detailFragment.graphCard.chart;
        // January's 30 only appears in year data, so this wait proves the chart has switched from
        // the month before tapping.
        waitUntil(() -> chart.mData != null && chart.mData.sets.get(0).values.stream().anyMatch(e -> e.getY() == 30));
        // Laying out and drawing onto an offscreen bitmap give the chart its content rectangle and
        // axis range, which the tap position is computed from.
        chart.layout(0, 0, 600, 400);
        chart.draw(new Canvas(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        // March's weekend bar, tapped where it is drawn
        Entry bar = chart.mData.sets.get(1).values.stream().filter(e -> e.getY() == 70).findFirst().get();
        RectF area = chart.viewPortHandler.contentRect;
        // Maps the entry's x value linearly into the content area: for example, with an axis from
        // 0 to 10, an entry at 5 and a 500-pixel width starting at 50, x = 50 + 5 / 10 × 500 =
        // 300.
        float x = area.left + (bar.getX() - chart.getXAxis().mAxisMinimum) / (chart.getXAxis().mAxisMaximum - chart.getXAxis().mAxisMinimum) * area.width();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, area.bottom - 1, 0));
        // Month 2 is March, so the tap moved the screen from the year back to that month.
        assertEquals(2, activity.monthDate.month);
    }

    @Test
    public void filtersByGroupThenRenamesAndDeletesIt() {
        // The new group's id both tags one meeting and selects the group's drawer entry.
        long north = TestData.withDatabase(app, db -> db.insertGroup("North"));
        meeting(0, 5, 40);
        meeting(north, 13, 30);
        AttendanceListActivity activity = open();
        // With both groups counted the average is (40 + 30) / 2 = 35; selecting the group leaves
        // only its 30, in a list of one header and one meeting.
        waitUntil(() -> midweekAverage(activity).contains("35"));

        activity.navigationDrawer.selectItem(activity.navigationDrawer.getPositionForId(north));
        waitUntil(() -> midweekAverage(activity).contains("30") && listCount(activity) == 2);

        // Clicking the card opens the group dialog, whose positive button saves the typed name.
        activity.onCardClick();
        AlertDialog rename = latestDialog();
        ((TextView) rename.findViewById(R.id.txtInput)).setText("South");
        TestData.press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("publishers_groups WHERE Name='South'"));
        // The new name is stored at once, but the drawer reloads the selected group's title
        // asynchronously, hence the wait.
        waitUntil(() -> "South".equals(activity.selectedGroup.title)); // the drawer reloads

        activity.onCardClick();
        // The neutral button asks to delete the group, and the next dialog's positive button
        // confirms it.
        TestData.press(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        TestData.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("publishers_groups"));
        // After the delete the screen returns RESULT_OK, moves back to drawer position 2 and
        // resets the stored _id in the "attendance" preferences to 0.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        waitUntil(() -> activity.selectedGroup.groupId != north); // back on "All publishers"
        assertEquals(2, activity.navigationDrawer.mCurrentSelectedPosition);
        assertEquals(0, app.getSharedPreferences("attendance", 0).getLong("_id", -1));
    }

    @Test
    public void addsAndEditsARecord() {
        AttendanceListActivity activity = open();
        // The floating button only starts the detail screen; building it from the recorded intent
        // runs it for real.
        activity.findViewById(R.id.fab).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        AttendanceDetailSave detail = Robolectric.buildActivity(AttendanceDetailSave.class, add).setup().get();
        detail.attendance.setText("40");
        shadowOf(detail).clickMenuItem(R.id.com_menu_save);
        assertTrue(detail.isFinishing());
        // The saved row takes the date the list was opened on, 15 March.
        assertEquals(1, count("attendance WHERE Year=2024 AND Month=2 AND Day=15 AND Attendance=40 AND Meeting=0"));

        // Passing the save result back makes the list reload; position 1, the first row under the
        // header, then opens that record for editing.
        shadowOf(activity).receiveResult(add, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        waitUntil(() -> midweekAverage(activity).contains("40"));
        ListView list = activity.pagerAdapter.listFragment.getListView();
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        detail = Robolectric.buildActivity(AttendanceDetailSave.class, edit).setup().get();
        assertEquals("40", detail.attendance.getText().toString());
        detail.attendance.setText("55");
        shadowOf(detail).clickMenuItem(R.id.com_menu_save);
        assertEquals(1, count("attendance WHERE Day=15 AND Attendance=55"));
        // Editing updated the single row in place rather than adding a second.
        assertEquals(1, count("attendance"));
    }

    @Test
    public void deletesRecordsFromTheListAndFromTheEditScreen() {
        long first = meeting(0, 5, 40);
        meeting(0, 13, 50);
        AttendanceListActivity activity = open(); // header, the 13th, the 5th
        ListView list = activity.pagerAdapter.listFragment.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Position 2 with the first meeting's id is the 5th, below the header and the 13th; the
        // confirmation and count check then show that item 12 deletes that row.
        activity.onRowContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 2, first));
        activity.onContextItemSelected(menu.findItem(12));
        TestData.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("attendance WHERE _id=" + first));

        // After the delete only the header and the 13th remain, so position 1 opens the last
        // record.
        waitUntil(() -> listCount(activity) == 2);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        AttendanceDetailSave detail = Robolectric.buildActivity(AttendanceDetailSave.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Deleting from the edit screen also asks for confirmation, and the screen finishes once
        // the row is gone.
        shadowOf(detail).clickMenuItem(R.id.com_menu_delete);
        TestData.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("attendance"));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void exportsTheGridAndTheSortedListAsXlsx() throws Exception {
        meeting(0, 5, 40);
        meeting(0, 13, 50);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host's Downloads folder lies outside the roots FileProvider shares.
        TestData.exportTo(app, app.getExternalFilesDir(null), "prefExportXlsFolder");
        AttendanceListActivity activity = open();
        File folder = FileExporter.getExportFolder(app);

        shadowOf(activity).clickMenuItem(R.id.menu_export_S3);
        // The export runs off the main thread; the viewer intent it starts shows that the workbook
        // was written.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // The grid file's name comes from the report title and the month formatted with "-", so it
        // can be found without listing the folder.
        File grid = FileExporter.getExportFile(app, app.getString(R.string.attendanceReport), march.format("-"));
        String sheet = TestData.sheet(grid);
        assertTrue(sheet.contains(">40<") && sheet.contains(">50<"));

        shadowOf(activity).clickMenuItem(R.id.menu_export_excel);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Deleting the grid leaves the sorted export as the folder's only file, so listFiles()[0]
        // picks it.
        assertTrue(grid.delete());
        String sorted = TestData.sheet(folder.listFiles()[0]);
        int newest = sorted.indexOf(">50<");
        // Newest first: the 13th's 50 must be found and come before the 5th's 40.
        assertTrue(newest > 0 && newest < sorted.indexOf(">40<"));
    }

    @Test
    public void savesAndDeletesTheAdjustmentsOfALockedMonth() {
        Intent intent = new Intent(app, AdjustmentsDetailSave.class);
        march.addToIntent(intent);
        // The extras preset the screen's values; saving writes them as March's adjustments and
        // returns HasData true.
        intent.putExtra("HasData", true).putExtra("Hours", -5).putExtra("ReportCountPA", 1);
        AdjustmentsDetailSave screen = Robolectric.buildActivity(AdjustmentsDetailSave.class, intent).setup().get();
        shadowOf(screen).clickMenuItem(R.id.com_menu_save);
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("HasData", false));
        assertEquals(1, count("adjustments WHERE Year=2024 AND Month=2 AND Hours=-5 AND ReportCountPA=1"));

        intent = new Intent(app, AdjustmentsDetailSave.class);
        march.addToIntent(intent);
        // A second screen opened with only the date loads the saved -5 hours from the database.
        screen = Robolectric.buildActivity(AdjustmentsDetailSave.class, intent).setup().get();
        assertEquals(-5, screen.hours.getValue());
        shadowOf(screen).clickMenuItem(R.id.com_menu_delete);
        TestData.press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("adjustments"));
        // After the delete the result reports HasData false.
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("HasData", true));
    }
}
