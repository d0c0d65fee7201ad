/*
 * Maps service years and months onto the field names of a fillable form read through FileChecker.
 * The constructor picks a layout by probing for known field names and loads matching base numbers
 * from resources; if neither name exists the scheme stays notRecognized and the checker's streams
 * are closed. The getters then build either "N-Name_M" labels for the 2019 layout or "Text" plus a
 * computed cell number for the other. startYear is not assigned here, yet every produced name is
 * offset from it.
 */
package app.report;

import android.app.Activity;

import com.service.secretary.R;

import app.report.export.ReportExporter;
import app.settings.FileChecker;

public class ServiceYearColumns
{
    public ReportLanguage scheme;

    public ServiceYearColumns(Activity context,
                              FileChecker prefs)
    {
        // When neither probe matches, midWeekBase and weekEndBase keep their default of 0.
        scheme = ReportLanguage.notRecognized;


        // Determine the form layout from its field names
        if (prefs.acroFields.getFields().containsKey("Service Year_4")) {
            scheme = ReportLanguage.normal2019;
            this.midWeekBase = context.getResources().getInteger(R.integer.s88_BaseMidWeek_2019);
            this.weekEndBase = context.getResources().getInteger(R.integer.s88_BaseWeekEnd_2019);

        } else if (prefs.acroFields.getFields().containsKey("Year6")) {
            scheme = ReportLanguage.normal;
            this.midWeekBase = context.getResources().getInteger(R.integer.s88_BaseMidWeek);
            this.weekEndBase = context.getResources().getInteger(R.integer.s88_BaseWeekEnd);
        }

        if (this.scheme == ReportLanguage.notRecognized) {
            // the form layout is unknown
            prefs.closeStreams();
        }
    }

    public boolean isSingleYear()
    {
        return (scheme == ReportLanguage.normal2019 || scheme == ReportLanguage.normal2019Al);
    }

    public String getYearField(int index)
    {
        final String fieldName;

        if (scheme == ReportLanguage.normal2019) {
            fieldName = "Service Year_";

        } else {
            fieldName = "Year";
        }

        // Index 4 gives "Service Year_4" under normal2019 and "Year4" under every other scheme.
        return fieldName.concat(String.valueOf(index));
    }

    /**
     * meetingType 1 uses the weekend base and 0 the midweek base; any other value returns null.
     * The getAttendanceField and getAverageField methods below follow the same rule.
     */
    public String getMeetingCountField(int meetingType, int year, int month)
    {
        final String text;

        switch (meetingType) {
            case 1:
                if (scheme == ReportLanguage.normal2019) {

                    text = formatRangeLabel(year, month, "Meeting", weekEndBase);

                } else {

                    // The third argument picks the weekend base (1) or midweek base (0); the
                    // fourth is the column offset: 0 for count, 1 for attendance, 2 for average.
                    text = "Text".concat(formatCellNumber(year, month, 1, 0));
                }

                break;

            case 0:
                if (scheme == ReportLanguage.normal2019) {

                    text = formatRangeLabel(year, month, "Meeting", midWeekBase);

                } else {

                    text = "Text".concat(formatCellNumber(year, month, 0, 0));
                }

                break;

            default:
                text = null;
                break;
        }

        return text;
    }

    public String getAttendanceField(int meetingType, int year, int month)
    {
        final String text;

        switch (meetingType) {
            case 1:
                if (scheme == ReportLanguage.normal2019) {

                    text = formatRangeLabel(year, month, "Attendance", weekEndBase);

                } else {

                    text = "Text".concat(formatCellNumber(year, month, 1, 1));
                }

                break;

            case 0:
                if (scheme == ReportLanguage.normal2019) {

                    text = formatRangeLabel(year, month, "Attendance", midWeekBase);

                } else {

                    text = "Text".concat(formatCellNumber(year, month, 0, 1));
                }

                break;

            default:
                text = null;
                break;
        }

        return text;
    }

    public String getAverageField(int meetingType, int year, int month)
    {
        final String text;

        switch (meetingType) {
            case 1:
                if (scheme == ReportLanguage.normal2019) {

                    text = formatRangeLabel(year, month, "Average", weekEndBase);

                } else {

                    text = "Text".concat(formatCellNumber(year, month, 1, 2));
                }

                break;

            case 0:
                if (scheme == ReportLanguage.normal2019) {

                    text = formatRangeLabel(year, month, "Average", midWeekBase);

                } else {

                    text = "Text".concat(formatCellNumber(year, month, 0, 2));
                }

                break;

            default:
                text = null;
                break;
        }

        return text;
    }

    /**
     * Month -1 yields "Total"; otherwise 8 maps to 1, 11 to 4, 0 to 5 and 7 to 12. With the
     * service year equal to startYear and a base of 10, month 8 gives "11-Meeting_1".
     */
    public final String formatRangeLabel(int year, int month, String fieldName, int baseNumber)
    {
        final String monthLabel;

        if (month == -1) {
            monthLabel = "Total";

        } else {
            final int serviceMonth;

            if (month >= 8) {
                serviceMonth = month - 7;

            } else {
                serviceMonth = month + 5;
            }

            monthLabel = String.valueOf(serviceMonth);
        }

        final int serviceYear = ReportExporter.serviceYear(year, month);

        return String.valueOf(serviceYear - startYear + 1 + baseNumber)
                .concat("-").concat(fieldName).concat("_").concat(monthLabel);
    }

    public int startYear;
    public int endYear;

    public int midWeekBase;
    public int weekEndBase;

    /**
     * Each year block holds 13 slots of 3 cells (39), with the total in slot 12. Example: base 0,
     * service year equal to startYear, month 8, offset 1 gives 1 + 39 + 0 + 1 = 41; month -1 with
     * offset 2 gives 1 + 39 + 36 + 2 = 78.
     */
    public final String formatCellNumber(int year, int month, int field, int offset)
    {
        final int base;

        // set base number
        if (field == 0) {
            // Field 0 selects the midweek base; any other value falls to the weekend base.
            base = midWeekBase;

        } else {
            base = weekEndBase;
        }

        int cellNumber = 1 + base;

        final int serviceYear = ReportExporter.serviceYear(year, month);
        cellNumber = cellNumber + (serviceYear - startYear + 1) * 13 * 3;

        if (month == -1) {
            cellNumber = cellNumber + 12 * 3;

        } else {

            int serviceMonth;

            if (month >= 8) {
                serviceMonth = month - 8;

            } else {
                serviceMonth = month + 4;
            }

            cellNumber = cellNumber + serviceMonth * 3;
        }
        return String.valueOf(cellNumber + offset);
    }
}
