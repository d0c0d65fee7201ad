package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.service.common.preferences.LanguagePreference;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A day of the calendar. The month is zero-based: 0 is January and 8 is September, the first
 * month of the service year. Year 0 is the empty date. Bundles, intents and cursors hold it as
 * "Year", "Month" and "Day" followed by a suffix, e.g. "YearBirth".
 */
public class CalendarDate {
    public int year;
    public int month;
    public int day;

    /** The empty date. */
    public CalendarDate() {
    }

    public CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public CalendarDate(Calendar calendar) {
        set(calendar);
    }

    public CalendarDate(Date date) {
        this(Long.valueOf(date.getTime()));
    }

    /** Milliseconds since 1970; null gives the empty date. */
    public CalendarDate(Long millis) {
        if (millis != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis);
            set(calendar);
        }
    }

    /** A missing or zero year gives the empty date; a missing day is the first. */
    public CalendarDate(Bundle bundle, String suffix) {
        year = bundle.getInt("Year" + suffix);
        if (year != 0) {
            month = bundle.getInt("Month" + suffix);
            day = bundle.getInt("Day" + suffix, 1);
        }
    }

    public CalendarDate(Cursor cursor, String suffix) {
        year = getInt(cursor, "Year" + suffix, 0);
        if (year != 0) {
            month = getInt(cursor, "Month" + suffix, 0);
            day = getInt(cursor, "Day" + suffix, 1);
        }
    }

    /**
     * Reads text in the user's date format, as ISO "2024-03-15" (contacts, files), or in the
     * medium or long format of the language, e.g. "20 aprile 2013". Other text gives the empty
     * date.
     */
    public CalendarDate(String text, Context context) {
        text = text == null ? "" : text.trim();
        DateFormat[] formats = {getDateFormat(context), new SimpleDateFormat("yyyy-MM-dd", Locale.US),
                DateFormat.getDateInstance(DateFormat.MEDIUM), DateFormat.getDateInstance(DateFormat.LONG)};
        for (DateFormat format : formats) {
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                format.getCalendar().setTime(date);
                set(format.getCalendar());
                return;
            }
        }
    }

    private static int getInt(Cursor cursor, String column, int missing) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? missing : cursor.getInt(index);
    }

    private void set(Calendar calendar) {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static CalendarDate getToday() {
        return new CalendarDate(Calendar.getInstance());
    }

    /**
     * The date format chosen in the language settings, else the system's.
     */
    public static DateFormat getDateFormat(Context context) {
        String pattern = LanguagePreference.getDateFormatPattern(context);
        return pattern != null ? new SimpleDateFormat(pattern, Locale.getDefault())
                : android.text.format.DateFormat.getDateFormat(context);
    }

    public CalendarDate copy() {
        return new CalendarDate(year, month, day);
    }

    public boolean isEmpty() {
        return year == 0;
    }

    public boolean isSameAs(CalendarDate other) {
        return compareTo(other) == 0;
    }

    public boolean isBefore(CalendarDate other) {
        return compareTo(other) < 0;
    }

    public boolean isAfter(CalendarDate other) {
        return compareTo(other) > 0;
    }

    private int compareTo(CalendarDate other) {
        return Integer.compare((year * 12 + month) * 32 + day, (other.year * 12 + other.month) * 32 + other.day);
    }

    /** The calendar year in which this date's service year starts in September. */
    public int getServiceYear() {
        return month >= 8 ? year : year - 1;
    }

    public void addDays(int days) {
        add(Calendar.DAY_OF_MONTH, days);
    }

    /** A day past the end of the new month moves back to its last day: Jan 31 + 1 is Feb 28. */
    public void addMonths(int months) {
        add(Calendar.MONTH, months);
    }

    public void addYears(int years) {
        add(Calendar.YEAR, years);
    }

    private void add(int field, int amount) {
        Calendar calendar = toCalendar();
        calendar.add(field, amount);
        set(calendar);
    }

    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * Steps by whole periods of a list mode: mode 0 by days, 4 (year) and 5 (service year) by
     * years, any other (1, month) by months.
     */
    public void addPeriods(int mode, int count) {
        if (mode == 0)
            addDays(count);
        else if (mode == 4 || mode == 5)
            addYears(count);
        else
            addMonths(count);
    }

    public void saveToBundle(Bundle bundle, String suffix) {
        bundle.putInt("Year" + suffix, year);
        bundle.putInt("Month" + suffix, month);
        bundle.putInt("Day" + suffix, day);
    }

    public void addToIntent(Intent intent) {
        intent.putExtra("Year", year);
        intent.putExtra("Month", month);
        intent.putExtra("Day", day);
    }

    /** Midnight of this day, in the default time zone. */
    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /** The short form in the user's date format, which the String constructor reads back; "" when empty. */
    public String toDisplayString(Context context) {
        return isEmpty() ? "" : getDateFormat(context).format(toCalendar().getTime());
    }

    /** The long form, e.g. "March 15, 2024"; "" when empty. */
    public String formatDate(Context context) {
        return isEmpty() ? "" : DateFormat.getDateInstance(DateFormat.LONG).format(toCalendar().getTime());
    }

    /** Year and month for file names, e.g. "2024-03" with "-". */
    public String format(String separator) {
        return String.format(Locale.US, "%d%s%02d", year, separator, month + 1);
    }

    /** The weekday's entry of a Sunday-first array of seven names. */
    public String getDayOfWeekLabel(Context context, int arrayRes) {
        return context.getResources().getStringArray(arrayRes)[toCalendar().get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Names the period of a report or list mode (the filters of BaseDatabase.buildDateFilter)
     * that this date selects: the day for 0, 6, 10, 11, 101 and 102; the months that end with
     * this one for 2 (three), 3 (six) and 8 (two); the year for 4; the service year for 5, e.g.
     * "2023-2024", and the two that end with it for 9; else (1) the month, e.g. "March 2024".
     */
    public String formatPeriod(Context context, int mode) {
        int serviceYear = getServiceYear();
        switch (mode) {
            case 0:
            case 6:
            case 10:
            case 11:
            case 101:
            case 102:
                return toDisplayString(context);
            case 2:
            case 3:
            case 8:
                CalendarDate start = copy();
                start.addMonths(mode == 2 ? -2 : mode == 3 ? -5 : -1);
                return start.formatMonthYear() + " - " + formatMonthYear();
            case 4:
                return String.valueOf(year);
            case 5:
                return serviceYear + "-" + (serviceYear + 1);
            case 9:
                return (serviceYear - 1) + "-" + (serviceYear + 1);
            default:
                return formatMonthYear();
        }
    }

    public String formatMonthYear() {
        return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(toCalendar().getTime());
    }
}
