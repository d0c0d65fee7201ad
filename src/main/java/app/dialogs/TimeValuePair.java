/*
 * Pairs an int value with a start date, plus a second date created fresh in the constructor.
 */
package app.dialogs;

public class TimeValuePair {
    public int value;
    public CalendarDate first;
    public CalendarDate second;

    public TimeValuePair(CalendarDate start, int value) {
        this.value = value;
        first = start;
        second = new CalendarDate();
    }
}
