/*
 * Exercises CalendarDate, whose months are zero-based: service years, month and day arithmetic,
 * Bundle and Intent round trips, and parsing driven by the date format preference. Only the
 * parsing test writes shared state, the preference.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The date rules the report periods, saved screens and date fields rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MyApplication is in the build
public class CalendarDateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void assertDate(int year, int month, int day, CalendarDate date) {
        assertEquals(year + "-" + month + "-" + day, date.year + "-" + date.month + "-" + date.day);
    }

    @Test
    public void serviceYearStartsInSeptember() {
        // Month 7 is August, the last month of service year 2023, and September 1 opens 2024;
        // period kind 5 prints the span as start-end.
        assertEquals(2023, new CalendarDate(2024, 7, 31).getServiceYear());
        assertEquals(2024, new CalendarDate(2024, 8, 1).getServiceYear());
        assertEquals("2024-2025", new CalendarDate(2024, 8, 1).formatPeriod(context, 5));
        assertEquals("2023-2024", new CalendarDate(2024, 0, 15).formatPeriod(context, 5));
    }

    @Test
    public void monthArithmeticCrossesTheYearEnd() {
        // November 30 plus three months lands on February, which has no 30th, so the day drops to
        // 29; going back two months keeps 29 in December.
        CalendarDate date = new CalendarDate(2023, 10, 30);
        date.addMonths(3);
        assertDate(2024, 1, 29, date); // February 2024 has 29 days
        date.addMonths(-2);
        assertDate(2023, 11, 29, date);
        date = new CalendarDate(2024, 0, 1);
        date.addDays(-1);
        assertDate(2023, 11, 31, date);
        // Period kind 5 moves the date by a whole year here, from 2023-12-31 to 2024-12-31.
        date.addPeriods(5, 1);
        assertDate(2024, 11, 31, date);
        assertTrue(new CalendarDate(2023, 11, 31).isBefore(new CalendarDate(2024, 0, 1)));
    }

    @Test
    public void bundleAndIntentRoundTrip() {
        Bundle bundle = new Bundle();
        new CalendarDate(1990, 0, 5).saveToBundle(bundle, "Bapt");
        assertDate(1990, 0, 5, new CalendarDate(bundle, "Bapt"));
        // A prefix that was never saved reads back as an empty date.
        assertTrue(new CalendarDate(bundle, "Birth").isEmpty());
        Intent intent = new Intent();
        new CalendarDate(2024, 8, 30).addToIntent(intent);
        assertTrue(new CalendarDate(intent.getExtras(), "").isSameAs(new CalendarDate(2024, 8, 30)));
    }

    @Test
    public void parsingFollowsTheDateFormatSetting() {
        // commit writes at once, so the constructor below sees the setting; format 1 reads
        // day/month/year, so 05/03 is March 5.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", "1").commit();
        CalendarDate date = new CalendarDate("05/03/2024", context);
        assertDate(2024, 2, 5, date);
        assertEquals("05/03/2024", date.toDisplayString(context));
        // February 31 is rejected and gives an empty date instead of rolling into March.
        assertTrue(new CalendarDate("31/02/2024", context).isEmpty());
        assertDate(1990, 0, 5, new CalendarDate("1990-01-05", context));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prefDateFormat", "3").commit();
        // Format 3 reads the same text month first: May 3.
        assertDate(2024, 4, 3, new CalendarDate("05/03/2024", context));
    }
}
