/*
 * Writes publishers, reports and attendance into a fresh database and reads them back through the
 * queries the screens use, then checks the monthly totals before and after the month is locked and
 * adjusted. All reports fall on March 15, 2024 (month index 2) and carry the note "note"; the
 * helpers fix the fields the tests don't vary.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.image.DrawerAdapter.DrawerItem;

import com.service.secretary.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The database the app opens at its start, as the list, report and attendance screens read it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MyApplication is in the build
public class PublisherDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final CalendarDate march = new CalendarDate(2024, 2, 15);

    private PublisherDatabase open() {
        return TestData.database(context);
    }

    private long publisher(PublisherDatabase db, String first) {
        return TestData.silva(db, first, true, "", "", "7");
    }

    private long report(PublisherDatabase db, long id, int hours, int minutes, int placements, int type, int otherCongregation) {
        return db.insertReport(db.buildReportValues(march, hours, minutes, 0, placements, 0, 0, 0, 0, type, 0,
                otherCongregation, "note"), id);
    }

    @Test
    public void publisherReportAndAttendanceComeBackThroughTheScreensQueries() {
        PublisherDatabase db = open();
        long id = publisher(db, "Ana");
        long reportId = report(db, id, 10, 30, 4, 0, 0);
        // March 16, 2024 is a Saturday, so this meeting counts as a weekend meeting and the
        // midweek count below stays 0.
        ContentValues meeting = db.createValues(new CalendarDate(2024, 2, 16), 80, null, "");
        meeting.put("idGroup", 0L);
        db.insertRow("attendance", meeting);

        // Searching "an" finds Ana; ReportLast is her last report's time in minutes: 10 h 30 min =
        // 630.
        Cursor list = db.queryGroupedPublishers(null, "an", new AppUtils.GroupItem(-3), 0, march, false,
                PublisherListFragment.ListMode.Normal);
        assertTrue(list.moveToFirst());
        assertEquals(1, list.getCount());
        assertTrue(list.getString(list.getColumnIndex("FullName")).contains("Ana"));
        assertEquals(630, list.getInt(list.getColumnIndex("ReportLast")));
        assertEquals(reportId, list.getLong(list.getColumnIndex("idService")));

        // the month's reports list (item 10) heads each group with a row whose _id is 0
        Cursor reports = db.buildReportsQuery(null, "", new AppUtils.GroupItem(-3), 10, march, false, false, false,
                db.publisherWhereClause("", new AppUtils.GroupItem(-3), 10), db.buildQueryArgs("", new AppUtils.GroupItem(-3), 10));
        // Two rows: the group's header row with _id 0, then Ana's report row.
        assertEquals(2, reports.getCount());
        reports.moveToPosition(1);
        assertEquals(id, reports.getLong(reports.getColumnIndex("_id")));
        assertEquals("note", reports.getString(reports.getColumnIndex("Notes")));

        Cursor saved = db.queryPublisherReport(id, march);
        // The cursor is read without moveToFirst, so the query returns it already on its row;
        // April (month 3) has none.
        assertEquals(4, saved.getInt(saved.getColumnIndex("Placements")));
        assertFalse(db.queryPublisherReport(id, new CalendarDate(2024, 3, 1)).moveToFirst());

        PublisherDatabase.ChartData attendance = db.buildPeriodSummary(new DrawerItem(0, "", ""), march, 1);
        assertEquals(1, attendance.weekendMeetings.count);
        assertEquals(Integer.valueOf(80), attendance.weekendMeetings.averageFirst());
        assertEquals(0, attendance.midweekMeetings.count);
        Cursor records = db.queryAttendanceBreakdown(new DrawerItem(0, "", ""), march, 1, true, true);
        assertEquals(2, records.getCount());
    }

    @Test
    public void monthlyTotalsCountTheCongregationsReportsAndAddTheAdjustments() {
        PublisherDatabase db = open();
        report(db, publisher(db, "Ana"), 10, 40, 4, 0, 0);
        report(db, publisher(db, "Bia"), 5, 30, 1, 0, 0);
        report(db, publisher(db, "Caio"), 30, 0, 2, 1, 0);
        // Davi's report is the one flagged with other congregation 1.
        report(db, publisher(db, "Davi"), 50, 0, 9, 2, 1);

        PublisherDatabase.ReportTotals totals = new PublisherDatabase.ReportTotals(context, march);
        // The expectations fit Ana's and Bia's type-0 reports: two reports, 4 + 1 = 5 placements,
        // and 10:40 + 5:30 = 16:10 split as 16 hours and 10 minutes; Caio's type-1 report gives
        // total8 1 and total11 30.
        assertEquals(2, totals.total1);
        assertEquals(5, totals.total2);
        assertEquals(16, totals.total4);
        assertEquals(10, totals.total5);
        assertEquals(1, totals.total8);
        assertEquals(30, totals.total11);
        assertEquals(0, totals.total14);
        // Until the month is locked and its totals saved, valid stays false.
        assertFalse(totals.valid);

        PublisherDatabase.ChartData2 month = db.buildReport(march, 1, 0);
        // Three reports are counted, Davi's left out, while all four publishers count.
        assertEquals(3, month.totals.total.count);
        assertEquals(4, month.publisherCount.intValue());

        db.lockMonth(march);
        // The saved adjustment adds 1 to total1 and 50 minutes to the time: 16:10 + 0:50 = 17:00,
        // so total4 rises to 17 and total5 falls to 0, with the 50 kept apart in adjusted.total5.
        db.saveReportTotals(march, 1, 0, 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "late", null);
        totals = new PublisherDatabase.ReportTotals(context, march);
        assertTrue(db.isMonthLocked(march));
        assertTrue(totals.valid);
        assertEquals(3, totals.total1);
        assertEquals(17, totals.total4);
        assertEquals(0, totals.total5);
        assertEquals(50, totals.adjusted.total5);
    }
}
