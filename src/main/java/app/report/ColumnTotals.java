/*
 * A plain holder for a running total, a count and a start and end year.
 */
package app.report;

public class ColumnTotals {
    public int total;
    public int count;
    public int startYear;
    public int endYear;
}
