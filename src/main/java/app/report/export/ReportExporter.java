/*
 * Fills PDF form templates held in memory with per-publisher card data, congregation summary data
 * or meeting attendance, and writes the result into export folders taken from preferences. For
 * publisher and summary cards, an export method copies the caller's date and calls a fill method.
 * The fill method reads rows from PublisherDatabase, writes month columns and totals through
 * FileChecker, and moves the copied date to the month after the last row it wrote. When the form
 * has no card left for a new service year, the fill method returns with hasMore set. For report
 * type 10 the export method then calls it again with the same date object, and at the end writes
 * the single part or merges several. The attendance export groups rows by service year and month
 * into a twelve-slot chart before writing monthly and yearly figures, and helpers build remark
 * text, file names, titles and an ongoing notification with a cancel action.
 */
package app.report.export;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.dialogs.CalendarDate;
import app.dialogs.Duration;
import app.dialogs.GeocodeUtils;
import app.export.FileExporter;
import app.image.DrawerAdapter;
import app.notify.CompatNotificationBuilder;
import app.report.AttendanceFileShareTask;
import app.report.ColumnTotals;
import app.report.ExportOptions;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;
import app.report.PublisherListFragment;
import app.report.S21ExportTask;
import app.report.S21FormFields;
import app.report.ReportLanguage;
import app.report.ServiceYearColumns;
import app.settings.FileChecker;
import app.share.AppUtils;

import com.itextpdf.text.DocumentException;
import com.service.secretary.AlarmReceiver;
import com.service.secretary.R;
import com.service.secretary.ServiceDetailSave;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.GeneralPreference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds no instance state; every method is static and takes its Activity or Context as a
 * parameter.
 */
public final class ReportExporter {
    public static boolean cancelled;

    /**
     * Returns the written PDF, or null in four cases: nothing was filled, the merge or write
     * failed, or an exception was shown as a toast. Besides turning off the empty-result toast,
     * silent also drops the year suffix that buildFileName would add.
     */
    public static File exportS21Pdf(Activity activity, long publisherId, String title, CalendarDate date, int reportType,
                                    Cursor cursor, File template, boolean silent) {
        File outputFile;
        ExportOptions part;
        try {
            // A copy is used because fillS21Form moves this date forward. The caller's date stays
            // untouched, while each pass of the loop below starts where the previous pass stopped.
            CalendarDate startDate = date.copy();
            boolean firstPage = true;
            String fileName = buildFileName(title, startDate, reportType, silent);
            File folder = ExportPreference.GetExportS21Folder(activity);
            outputFile = new File(folder, FileExporter.sanitizeFileName(fileName).concat(".pdf"));
            // A type 10 export may span several pages. Each fillS21Form call fills one template
            // until it runs out of cards, and every call after the first passes firstPage as
            // false.
            if (reportType == 10) {
                // one form per card, merged into a single file
                ArrayList<FileChecker> parts = new ArrayList<>();
                while (true) {
                    ExportOptions next = fillS21Form(activity, publisherId, startDate, reportType, cursor, template, firstPage);
                    FileChecker filler = next.filler;
                    // A null filler means the template was not recognized, no rows came back or an
                    // exception occurred. Parts already collected are still written.
                    if (filler == null) {
                        break;
                    }
                    parts.add(filler);
                    // hasMore is true only when a later service year did not fit on the page just
                    // filled, so the next call resumes from startDate as that call left it.
                    if (!next.hasMore) {
                        break;
                    }
                    firstPage = false;
                }
                if (parts.size() > 0) {
                    // A single part is copied out and closed here. Two or more parts go to
                    // mergeDocuments, and a failed merge makes the method return null.
                    if (parts.size() == 1) {
                        parts.get(0).writeBufferTo(outputFile);
                        parts.get(0).closeStreams();
                    } else if (!FileChecker.mergeDocuments(activity, outputFile, parts)) {
                        return null;
                    }
                    return outputFile;
                }
                // Reached when the very first call returned a null filler. Silent callers get null
                // without a toast.
                if (silent) {
                    return null;
                }
                AppUtils.showToast(activity, activity.getString(2131624070), Toast.LENGTH_SHORT);
                return null;
            }
            // Outside type 10 only one page is filled, always starting as the first page.
            part = fillS21Form(activity, publisherId, startDate, reportType, cursor, template, true);
            FileChecker filler = part.filler;
            if (filler == null) {
                if (silent) {
                    return null;
                }
                AppUtils.showToast(activity, activity.getString(2131624070), Toast.LENGTH_SHORT);
                return null;
            }
            // writeBufferTo reports success as a boolean. On false the method returns null, but
            // the filler is still closed below.
            outputFile = filler.writeBufferTo(outputFile) ? outputFile : null;
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);
            return null;
        }
        // Closing sits in its own try, so a failure while closing shows a toast but still returns
        // the file that was already written.
        try {
            part.filler.closeStreams();
            return outputFile;
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);
        }
        return outputFile;
    }

    /**
     * Uses the same page loop as exportS21Pdf, but each page is filled by runSummaryReport. A
     * non-silent name puts a resource prefix and " - " before the title. Every failure ends with
     * null, and only an exception shows a toast; there is no empty-result message.
     */
    public static File exportSummaryS21Pdf(Activity activity, String title, CalendarDate date, int reportType, int option,
                                           File template, boolean silent) {
        File outputFile = null;
        try {
            CalendarDate startDate = date.copy();
            String fileName = silent ? title : activity.getString(2131624657).concat(" - ").concat(title);
            File folder = ExportPreference.GetExportS21Folder(activity);
            File target = new File(folder, FileExporter.sanitizeFileName(fileName).concat(".pdf"));
            if (reportType == 10) {
                ArrayList<FileChecker> parts = new ArrayList<>();
                ExportOptions part;
                // runSummaryReport keeps its filler whenever the template is recognized, even if
                // no rows came back. A recognized template therefore yields a part, and the loop
                // ends when hasMore is false or a null filler appears.
                do {
                    part = runSummaryReport(activity, title, startDate, reportType, option, template);
                    FileChecker filler = part.filler;
                    if (filler == null) {
                        break;
                    }
                    parts.add(filler);
                } while (part.hasMore);
                if (parts.size() > 0) {
                    if (parts.size() == 1) {
                        parts.get(0).writeBufferTo(target);
                        parts.get(0).closeStreams();
                    } else if (!FileChecker.mergeDocuments(activity, target, parts)) {
                        return outputFile;
                    }
                    outputFile = target;
                }
                return outputFile;
            }
            // Outside type 10 a single page is filled. A failed write leaves outputFile null, but
            // the filler is still closed.
            ExportOptions part = runSummaryReport(activity, title, startDate, reportType, option, template);
            FileChecker filler = part.filler;
            if (filler != null) {
                if (filler.writeBufferTo(target)) {
                    outputFile = target;
                }
                part.filler.closeStreams();
            }
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);
        }
        return outputFile;
    }

    /**
     * Collects optional pieces, each prefixed by ", ", and cuts the first two characters at the
     * end, so no leading separator remains. Example: with credit and notes set, the buffer holds
     * ", <credit part>, notes" and the result is "<credit part>, notes". Returns null when no
     * piece applies.
     */
    public static String buildRemarks(Context context, String notes, int pioneerReport, int hours, int minutes,
                                      int minutesCredit, int distance) {
        StringBuilder builder = new StringBuilder();
        // minutesCredit fills the first Duration argument. A zero duration adds no credit piece.
        Duration duration = new Duration(minutesCredit, 0, 0, 0);
        if (!duration.isZero()) {
            builder.append(", ");
            builder.append(AppUtils.joinStrings(context, context.getString(2131624453), duration.formatWithUnits(context, true)));
        }
        if (distance > 0) {
            builder.append(", ");
            int distanceTitle = GeneralPreference.getPrefDistanceTitle(context);
            builder.append(AppUtils.joinStrings(context, context.getString(distanceTitle), String.valueOf(distance)));
        }
        // A pioneerReport of 1 adds one fixed label. Any value other than 1 or -1 adds a different
        // label, and only when hours and minutes sum to zero; -1 adds neither label.
        if (pioneerReport == 1) {
            builder.append(", ");
            builder.append(context.getString(2131624642));
        } else if (pioneerReport != -1 && hours * 60 + minutes == 0) {
            builder.append(", ");
            builder.append(context.getString(2131624423));
        }
        if (!AppUtils.isNullOrEmpty(notes)) {
            builder.append(", ");
            builder.append(notes);
        }
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString().substring(2);
    }

    /**
     * Fills one page of the per-publisher template: header fields from cursor, one month row per
     * report row, and totals per card. The cursor must already sit on the publisher's row, since
     * it is read without being moved. The filler comes back null when the template is not
     * recognized, the report query gives no rows, or an exception was shown. The date argument is
     * moved to the month after the last row written.
     */
    public static ExportOptions fillS21Form(Activity activity, long publisherId, CalendarDate date, int reportType,
                                            Cursor cursor, File template, boolean firstPage) {
        Cursor reports = null;
        ExportOptions result = new ExportOptions(null);
        FileChecker filler = new FileChecker(activity);
        result.filler = filler;
        result.hasMore = false;
        PublisherDatabase database = new PublisherDatabase(activity, true);
        try {
            // The database is closed in finally on every path, including the early hasMore return
            // from inside the row loop.
            database.open(5002);
            // fillToMemory loads the template into an in-memory copy. If it returns false, or the
            // field scheme is not recognized, the method falls through to close the filler and
            // return a null one.
            if (filler.fillToMemory(template, true)) {
                S21FormFields fields = new S21FormFields(activity, filler);
                if (!fields.isNotRecognized()) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    // The three sizes come from string preferences with resource defaults, are
                    // parsed with parseFloatSafe and doubled before use. The header size applies
                    // to the name, birth and baptism fields.
                    float headerSize = app.dialogs.AppUtils.parseFloatSafe(sharedPreferences.getString("prefExportS21ConfSizeHeader",
                            activity.getString(2131623941)));
                    float reportsSize = app.dialogs.AppUtils.parseFloatSafe(sharedPreferences.getString("prefExportS21ConfSizeReports",
                            activity.getString(2131623943)));
                    float remarksSize = app.dialogs.AppUtils.parseFloatSafe(sharedPreferences.getString("prefExportS21ConfSizeRemarks",
                            activity.getString(2131623942)));
                    float nameSize = headerSize * 2.0F;
                    float textSize = reportsSize * 2.0F;
                    float remarksTextSize = remarksSize * 2.0F;

                    // Forms come in two layouts: separate female and male fields, or a single
                    // field named by getMaleField that has appearance states. In the first layout,
                    // SexMF 1 clears the female field and marks the male one, and any other value
                    // does the reverse. A mark that setCheckBox cannot place as a check box is
                    // written as the text "x".
                    if (!AppUtils.isNullOrEmpty(fields.getFemaleField())) {
                        if (cursor.getInt(cursor.getColumnIndex("SexMF")) == 1) {
                            filler.acroFields.setField(fields.getFemaleField(), "");
                            if (!filler.setCheckBox(fields.getMaleField(), true)) {
                                filler.setTextField(fields.getMaleField(), "x", null);
                            }
                        } else {
                            filler.acroFields.setField(fields.getMaleField(), "");
                            if (!filler.setCheckBox(fields.getFemaleField(), true)) {
                                filler.setTextField(fields.getFemaleField(), "x", null);
                            }
                        }
                    } else {
                        // a single field with one state per option
                        String[] states = filler.getAppearanceStates(fields.getMaleField());
                        // SexMF 1 selects appearance state 2 and any other value selects state 4.
                        // The chosen state name is written as the field's value.
                        if (states != null && states.length > 0) {
                            int index = cursor.getInt(cursor.getColumnIndex("SexMF")) == 1 ? 2 : 4;
                            filler.setTextField(fields.getMaleField(), states[index], null);
                        }
                    }

                    filler.setTextField(fields.getNameField(), cursor.getString(cursor.getColumnIndex("FullName")), nameSize);
                    filler.setTextField(fields.getBirthField(), new CalendarDate(cursor, "Birth").toDisplayString(activity), nameSize);
                    filler.setTextField(fields.getBaptismField(), new CalendarDate(cursor, "Bapt").toDisplayString(activity), nameSize);
                    // When Anointed is 0, a different check box is set instead. Its name is a
                    // resource string chosen by whether the scheme's ordinal is 6.
                    if (cursor.getInt(cursor.getColumnIndex("Anointed")) != 0) {
                        filler.setCheckBox(fields.getAnointedField(), true);
                    } else {
                        int labelId;
                        if (fields.scheme.ordinal() != 6) {
                            labelId = 2131624735;
                        } else {
                            labelId = 2131624004;
                        }
                        filler.setCheckBox(fields.context.getString(labelId), true);
                    }
                    filler.setCheckBoxFromCursor(fields.getElderField(), cursor, "Elder");
                    filler.setCheckBoxFromCursor(fields.getServantField(), cursor, "Servant");
                    // Only a Pioneer value of 2 passes true; every other value passes false.
                    filler.setCheckBox(fields.getPioneerField(), cursor.getInt(cursor.getColumnIndex("Pioneer")) == 2);

                    // firstPage is forwarded to the query together with date. On later pages, date
                    // already holds the month where the previous page stopped.
                    reports = database.getPublisherReports(publisherId, date, reportType, true, true, firstPage);

                    // A null or empty result skips all filling and ends with a null filler, so
                    // exportS21Pdf treats the publisher as having nothing to export.
                    if (reports != null && reports.moveToFirst()) {
                        int monthColumn = reports.getColumnIndex("Month");
                        int yearColumn = reports.getColumnIndex("Year");
                        int placementsColumn = reports.getColumnIndex("Placements");
                        int videoColumn = reports.getColumnIndex("Video");
                        int hoursColumn = reports.getColumnIndex("Hours");
                        int minutesColumn = reports.getColumnIndex("Minutes");
                        int returnVisitsColumn = reports.getColumnIndex("ReturnVisits");
                        int studiesColumn = reports.getColumnIndex("BibleStudies");
                        int notesColumn = reports.getColumnIndex("Notes");
                        int pioneerReportColumn = reports.getColumnIndex("PioneerReport");
                        int creditColumn = reports.getColumnIndex("HoursLDC");
                        int milesColumn = reports.getColumnIndex("Miles");

                        CalendarDate yearStart = new CalendarDate();
                        int count = 0;
                        int placements = 0;
                        int videos = 0;
                        int hours = 0;
                        int minutes = 0;
                        int returnVisits = 0;
                        int studies = 0;
                        int credit = 0;

                        do {
                            int month = reports.getInt(monthColumn);
                            int year = reports.getInt(yearColumn);
                            // The first row fixes the card's service year, and the year field
                            // shows getServiceYear() + 1. Each later row works out its own service
                            // year, with months 8 and above counting toward their calendar year,
                            // so a row from month 8 of a new year opens a new card.
                            if (yearStart.isEmpty()) {
                                yearStart = new CalendarDate(year, month, 1);
                                filler.setIntField(fields.getServiceYearField(), yearStart.getServiceYear() + 1, textSize);
                            } else if (yearStart.getServiceYear() != (month >= 8 ? year : year - 1)) {
                                // a new service year starts on the next card
                                yearStart = new CalendarDate(year, month, 1);
                                fillPublisherTotals(filler, fields, textSize, count, placements, videos, hours, minutes,
                                        returnVisits, studies, remarksTextSize, credit);
                                // When the form has no card left, the current row is left
                                // unwritten and hasMore is set. date still points to the month
                                // after the previous row, so the next call starts from there.
                                if (!fields.hasNextCard()) {
                                    result.hasMore = true;
                                    return result;
                                }
                                // Moving to the next card resets every running total, so each
                                // card's totals cover only its own service year.
                                fields.cardIndex++;
                                filler.setIntField(fields.getServiceYearField(), yearStart.getServiceYear() + 1, textSize);
                                count = 0;
                                placements = 0;
                                videos = 0;
                                hours = 0;
                                minutes = 0;
                                returnVisits = 0;
                                studies = 0;
                                credit = 0;
                            }

                            // date is updated before this row's values are written. This keeps the
                            // resume point right if a later row triggers the hasMore return.
                            date.month = month;
                            date.year = year;
                            date.addMonths(1);

                            int monthPlacements = reports.getInt(placementsColumn);
                            int monthVideos = reports.getInt(videoColumn);
                            int monthHours = reports.getInt(hoursColumn);
                            int monthMinutes = reports.getInt(minutesColumn);
                            int monthReturnVisits = reports.getInt(returnVisitsColumn);
                            int monthStudies = reports.getInt(studiesColumn);
                            int monthCredit = reports.getInt(creditColumn);
                            placements += monthPlacements;
                            videos += monthVideos;
                            hours += monthHours;
                            minutes += monthMinutes;
                            returnVisits += monthReturnVisits;
                            studies += monthStudies;
                            // date already points to the month after this row, so the credit limit
                            // is taken from the row's own month.
                            credit += ServiceDetailSave.computeCredit(new CalendarDate(year, month, 1), monthHours, monthMinutes, monthCredit);
                            count++;

                            // getMonthField columns 0 to 5 receive placements, videos, hours,
                            // return visits, studies and remarks, the same column order
                            // fillMonthlyAverages uses for totals.
                            filler.setIntFieldIfNonZero(fields.getMonthField(month, 0), monthPlacements, textSize);
                            filler.setIntFieldIfNonZero(fields.getMonthField(month, 1), monthVideos, textSize);

                            // Minutes are folded into hours. For example, 2 hours and 90 minutes
                            // give 210 minutes in total: 3 whole hours and 30 left over.
                            int totalMinutes = monthHours * 60 + monthMinutes;
                            int wholeHours = totalMinutes / 60;
                            int restMinutes = totalMinutes % 60;
                            boolean noTime = wholeHours == 0 && restMinutes == 0;
                            // When there is no time and PioneerReport is not -1, the hours field
                            // stays empty and only a log line is written. With -1, a zero is
                            // written as an integer in the branch below.
                            if (noTime && reports.getInt(pioneerReportColumn) != -1) {
                                Log.i("!TAG", "GetPdfOutputS21: ");
                            } else if (restMinutes == 0) {
                                filler.setIntField(fields.getMonthField(month, 2), wholeHours, textSize);
                            } else {
                                // Leftover minutes become a fraction of an hour: restMinutes * 100
                                // / 6000 equals restMinutes / 60. For example, 1 hour 20 minutes
                                // gives about 1.333 before roundFloat with 2. The text size is set
                                // on the field first, and then the value is written directly
                                // through acroFields.
                                String hoursField = fields.getMonthField(month, 2);
                                float value = wholeHours;
                                if (restMinutes != 0) {
                                    if (restMinutes != 0) {
                                        value += restMinutes * 100.0F / 6000.0F;
                                    }
                                    value = app.dialogs.AppUtils.roundFloat(value, 2);
                                }
                                Float size = textSize;
                                if (!AppUtils.isNullOrEmpty(hoursField)) {
                                    if (size != null) {
                                        filler.acroFields.setFieldProperty(hoursField, "textsize", size, null);
                                    }
                                    filler.acroFields.setField(hoursField, String.valueOf(value));
                                }
                            }

                            filler.setIntFieldIfNonZero(fields.getMonthField(month, 3), monthReturnVisits, textSize);
                            filler.setIntFieldIfNonZero(fields.getMonthField(month, 4), monthStudies, textSize);

                            // Remarks are built from the raw Hours and Minutes columns, so the
                            // zero-time test inside buildRemarks matches the noTime check above.
                            String remarks = buildRemarks(activity, reports.getString(notesColumn),
                                    reports.getInt(pioneerReportColumn), reports.getInt(hoursColumn),
                                    reports.getInt(minutesColumn), reports.getInt(creditColumn),
                                    reports.getInt(milesColumn));
                            filler.setTextField(fields.getMonthField(month, 5), remarks, remarksTextSize);
                        } while (reports.moveToNext());

                        // Totals for the last card are written here, because the call inside the
                        // loop runs only when a later service year appears.
                        fillPublisherTotals(filler, fields, textSize, count, placements, videos, hours, minutes,
                                returnVisits, studies, remarksTextSize, credit);
                        // This return and the one for hasMore bypass the filler.closeStreams() below, so
                        // the caller owns the open filler. Only the paths that filled nothing
                        // close it and return a null filler.
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);
        } finally {
            if (reports != null) {
                reports.close();
            }
            database.close();
        }
        filler.closeStreams();
        result.filler = null;
        return result;
    }

    /**
     * Fills one page of the summary template with congregation totals from getSummaryReports, and
     * writes the title into the name field. Unlike fillS21Form, a recognized template returns its
     * open filler even when the query gives no rows. The filler is closed and nulled only when the
     * template is not recognized or an exception occurred. date is advanced the same way, to the
     * month after the last row written.
     */
    public static ExportOptions runSummaryReport(Activity activity, String title, CalendarDate date, int reportType,
                                                 int option, File template) {
        ExportOptions result = new ExportOptions(null);
        FileChecker filler = new FileChecker(activity);
        result.filler = filler;
        result.hasMore = false;
        PublisherDatabase database = new PublisherDatabase(activity, true);
        Cursor reports = null;
        try {
            database.open(5002);
            if (filler.fillToMemory(template, true)) {
                S21FormFields fields = new S21FormFields(activity, filler);
                if (!fields.isNotRecognized()) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    float headerSize = app.dialogs.AppUtils.parseFloatSafe(sharedPreferences.getString("prefExportS21ConfSizeHeader",
                            activity.getString(2131623941)));
                    float reportsSize = app.dialogs.AppUtils.parseFloatSafe(sharedPreferences.getString("prefExportS21ConfSizeReports",
                            activity.getString(2131623943)));
                    float remarksSize = app.dialogs.AppUtils.parseFloatSafe(sharedPreferences.getString("prefExportS21ConfSizeRemarks",
                            activity.getString(2131623942)));
                    float textSize = reportsSize * 2.0F;
                    float remarksTextSize = remarksSize * 2.0F;
                    filler.setTextField(fields.getNameField(), title, headerSize * 2.0F);

                    // months lists the month indexes treated as covered. These are months from the
                    // service-year start up to the period start, months that have a row, and,
                    // after the loop, months from today to the end of the service year.
                    // fillSummaryTotals marks every other month as having zero reports.
                    ArrayList<Integer> months = new ArrayList<>();
                    reports = database.getSummaryReports(date, reportType, option);

                    if (reports != null && reports.moveToFirst()) {
                        int monthColumn = reports.getColumnIndex("Month");
                        int yearColumn = reports.getColumnIndex("Year");
                        int placementsColumn = reports.getColumnIndex("Placements");
                        int videoColumn = reports.getColumnIndex("Video");
                        int hoursColumn = reports.getColumnIndex("Hours");
                        int minutesColumn = reports.getColumnIndex("Minutes");
                        int returnVisitsColumn = reports.getColumnIndex("ReturnVisits");
                        int studiesColumn = reports.getColumnIndex("BibleStudies");
                        int reportCountColumn = reports.getColumnIndex("ReportCount");
                        CalendarDate yearStart = new CalendarDate();

                        // first month of the exported period
                        CalendarDate periodStart;
                        // periodStart is the first month of the exported period, worked back from
                        // date according to report type. For example, type 3 with date 2024 month
                        // 2 steps five months back to 2023 month 9. An empty date leaves
                        // periodStart as a fresh CalendarDate.
                        if (date.isEmpty()) {
                            periodStart = new CalendarDate();
                        } else {
                            int year = date.year;
                            int month = date.month;
                            CalendarDate start = new CalendarDate(year, month, 1);
                            switch (reportType) {
                                case 0:
                                case 6:
                                case 101:
                                case 102:
                                    periodStart = date.copy();
                                    break;
                                case 2:
                                    start.addMonths(-2);
                                    periodStart = start;
                                    break;
                                case 3:
                                    start.addMonths(-5);
                                    periodStart = start;
                                    break;
                                case 4:
                                    periodStart = new CalendarDate(year, 0, 1);
                                    break;
                                case 5:
                                    periodStart = new CalendarDate(date.getServiceYear(), 8, 1);
                                    break;
                                case 8:
                                    start.addMonths(-1);
                                    periodStart = start;
                                    break;
                                case 9:
                                    periodStart = new CalendarDate(date.getServiceYear() - 1, 8, 1);
                                    break;
                                default:
                                    periodStart = start;
                                    break;
                            }
                        }
                        // Months from month 8 of periodStart's service year up to periodStart are
                        // added, so the form does not report them as missing. A periodStart in
                        // month 8 adds just that month.
                        collectMonths(months, new CalendarDate(periodStart.getServiceYear(), 8, 1), periodStart.year,
                                periodStart.month);

                        int count = 0;
                        int placements = 0;
                        int videos = 0;
                        int hours = 0;
                        int minutes = 0;
                        int returnVisits = 0;
                        int studies = 0;
                        int reportCount = 0;

                        do {
                            int month = reports.getInt(monthColumn);
                            int year = reports.getInt(yearColumn);
                            // Service years are split the same way as in fillS21Form. Here months
                            // is also cleared, so the next card's missing-month marks start fresh,
                            // and yearStart is replaced only after the hasMore check.
                            if (yearStart.isEmpty()) {
                                yearStart = new CalendarDate(year, month, 1);
                                filler.setIntField(fields.getServiceYearField(), yearStart.getServiceYear() + 1, textSize);
                            } else if (yearStart.getServiceYear() != (month >= 8 ? year : year - 1)) {
                                // a new service year starts on the next card
                                CalendarDate nextYear = new CalendarDate(year, month, 1);
                                fillSummaryTotals(filler, fields, textSize, remarksTextSize, months, count, placements,
                                        videos, hours, minutes, returnVisits, studies, reportCount);
                                if (!fields.hasNextCard()) {
                                    result.hasMore = true;
                                    return result;
                                }
                                months.clear();
                                fields.cardIndex++;
                                filler.setIntField(fields.getServiceYearField(), nextYear.getServiceYear() + 1, textSize);
                                yearStart = nextYear;
                                count = 0;
                                placements = 0;
                                videos = 0;
                                hours = 0;
                                minutes = 0;
                                returnVisits = 0;
                                studies = 0;
                                reportCount = 0;
                            }

                            date.month = month;
                            date.year = year;
                            date.addMonths(1);

                            int monthPlacements = reports.getInt(placementsColumn);
                            int monthVideos = reports.getInt(videoColumn);
                            int monthHours = reports.getInt(hoursColumn);
                            int monthMinutes = reports.getInt(minutesColumn);
                            int monthReturnVisits = reports.getInt(returnVisitsColumn);
                            int monthStudies = reports.getInt(studiesColumn);
                            int monthReports = reports.getInt(reportCountColumn);
                            months.add(month);
                            placements += monthPlacements;
                            videos += monthVideos;
                            hours += monthHours;
                            minutes += monthMinutes;
                            returnVisits += monthReturnVisits;
                            studies += monthStudies;
                            reportCount += monthReports;
                            count++;

                            filler.setIntFieldIfNonZero(fields.getMonthField(month, 0), monthPlacements, textSize);
                            filler.setIntFieldIfNonZero(fields.getMonthField(month, 1), monthVideos, textSize);

                            int totalMinutes = monthHours * 60 + monthMinutes;
                            int wholeHours = totalMinutes / 60;
                            int restMinutes = totalMinutes % 60;
                            // Hours with leftover minutes are written as decimal text, and whole
                            // hours as an integer. Either one is skipped when it is zero.
                            if (restMinutes != 0) {
                                String hoursField = fields.getMonthField(month, 2);
                                float value;
                                if (restMinutes == 0) {
                                    value = wholeHours;
                                } else {
                                    value = app.dialogs.AppUtils.roundFloat(restMinutes == 0 ? wholeHours
                                            : restMinutes * 100.0F / 6000.0F + wholeHours, 2);
                                }
                                if (value != 0.0F) {
                                    filler.setTextField(hoursField, String.valueOf(value), textSize);
                                }
                            } else {
                                filler.setIntFieldIfNonZero(fields.getMonthField(month, 2), wholeHours, textSize);
                            }

                            filler.setIntFieldIfNonZero(fields.getMonthField(month, 3), monthReturnVisits, textSize);
                            filler.setIntFieldIfNonZero(fields.getMonthField(month, 4), monthStudies, textSize);

                            // Each month's remarks show the report count and, when that count is
                            // above zero, the average time per report using integer division. For
                            // example, 50 hours 30 minutes over 5 reports gives 3030 / 5 = 606
                            // minutes.
                            StringBuilder builder = new StringBuilder();
                            builder.append(AppUtils.joinStrings(activity, activity.getString(2131624584),
                                    String.valueOf(monthReports)));
                            if (monthReports > 0) {
                                int averageMinutes = (monthHours * 60 + monthMinutes) / monthReports;
                                Duration duration = new Duration(0, averageMinutes, 0, 0);
                                builder.append(";  ");
                                builder.append(AppUtils.joinStrings(activity, activity.getString(2131624659),
                                        duration.formatWithUnits(activity, true)));
                            }
                            filler.setTextField(fields.getMonthField(month, 5), builder.toString(), remarksTextSize);
                        } while (reports.moveToNext());

                        // After the last row, months from the current month through month 7 of
                        // getServiceYear() + 1 are marked covered, so months not yet reached are
                        // not labelled as having no reports. The today object is changed by
                        // collectMonths but is not used again.
                        CalendarDate today = CalendarDate.getToday();
                        collectMonths(months, today, today.getServiceYear() + 1, 7);
                        fillSummaryTotals(filler, fields, textSize, remarksTextSize, months, count, placements, videos,
                                hours, minutes, returnVisits, studies, reportCount);
                    }
                    return result;
                }
            }
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);
        } finally {
            if (reports != null) {
                reports.close();
            }
            database.close();
        }
        filler.closeStreams();
        result.filler = null;
        return result;
    }

    /**
     * Starts a new thread running S21ExportTask, which receives the callback and all arguments,
     * and returns at once.
     */
    public static void runExportAsync(FileExporter.ExportCallback callback, Activity activity, long publisherId,
                                      String title, CalendarDate date, int reportType, String... args) {
        new Thread(new S21ExportTask(activity, callback, publisherId, title, date, reportType, args)).start();
    }

    /**
     * Uses request code 8661 for the Share callback and 8660 for any other. The share task starts
     * only when requestPermissions returns true.
     */
    public static void shareExport(FileExporter.ExportCallback callback, Activity activity, DrawerAdapter.DrawerItem item,
                                   CalendarDate date) {
        if (app.dialogs.AppUtils.requestPermissions(activity, callback == FileExporter.ExportCallback.Share ? 8661 : 8660,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
            new Thread(new AttendanceFileShareTask(activity, item, date, callback)).start();
        }
    }

    public static void addAttachment(Activity activity, String title, CalendarDate date, int reportType, int option,
                                     File template, String selection, ArrayList attachments, boolean fromTemplate) {
        // selection is searched as a substring for option - 100. For example, option 103 looks for
        // "3" anywhere in selection.
        if (selection.contains(String.valueOf(option - 100))) {
            File file;
            // When fromTemplate is set, the filled S21 summary PDF is used; otherwise
            // PublisherListFragment produces the file. A null result adds no attachment.
            if (fromTemplate) {
                file = exportSummaryS21Pdf(activity, title, date, reportType, option, template, false);
            } else {
                file = PublisherListFragment.exportReport(activity, title, date, reportType, option, false);
            }
            if (file != null) {
                attachments.add(FileExporter.getFileUri(activity, file));
            }
        }
    }

    // adds every month from the given date up to, but not including, the given year and month
    public static void collectMonths(ArrayList<Integer> months, CalendarDate from, int toYear, int toMonth) {
        // from is changed in place: its day is set to 1, then it moves one month forward per pass.
        // The loop stops once from's year passes toYear, or, within toYear, once its month passes
        // toMonth. Because day is 1, the day clause never stops the loop on toMonth itself, so
        // that month is added. Example: from 2023 month 6 to 2023 month 8 adds 6, 7 and 8; a from
        // later than the target adds nothing.
        from.day = 1;
        while (true) {
            int year = from.year;
            if (toYear <= year && (toYear != year || toMonth <= from.month)
                    && (toYear != year || toMonth != from.month || 1 < from.day)) {
                return;
            }
            months.add(from.month);
            from.addMonths(1);
        }
    }

    /**
     * Each month index 0 to 11 that is absent from months gets a zero-reports label in its remarks
     * and is added to count. Averages therefore divide over the rows plus the missing months. For
     * example, 8 rows with 2 absent months give a count of 10.
     */
    public static void fillSummaryTotals(FileChecker filler, S21FormFields fields, float textSize, float remarksSize,
                                         ArrayList<Integer> months, int count, int placements, int videos, int hours,
                                         int minutes, int returnVisits, int studies, int reportCount)
            throws DocumentException, IOException {
        String noReports = AppUtils.concatResourceString(filler.activity, 2131624584, String.valueOf(0));
        for (int month = 0; month < 12; month++) {
            if (!months.contains(month)) {
                filler.setTextField(fields.getMonthField(month, 5), noReports, remarksSize);
                count++;
            }
        }
        fillMonthlyAverages(filler, fields, textSize, count, placements, videos, hours, minutes, returnVisits, studies);
        // The report total and the average reports per month are written only when count is above
        // 1. Average time per report uses integer minutes; for example, 600 minutes over 40
        // reports gives 15. The monthly report average is reportCount / count passed to roundFloat
        // with 1.
        if (count > 1) {
            StringBuilder builder = new StringBuilder();
            builder.append(AppUtils.concatResourceString(filler.activity, 2131624584, String.valueOf(reportCount)));
            if (reportCount > 0) {
                Duration duration = new Duration(0, (hours * 60 + minutes) / reportCount, 0, 0);
                builder.append(";  ");
                Activity activity = filler.activity;
                builder.append(AppUtils.concatResourceString(activity, 2131624659, duration.format(activity)));
            }
            filler.setTextField(fields.getTotalField(5), builder.toString(), remarksSize);
            String average = AppUtils.concatResourceString(filler.activity, 2131624581,
                    String.valueOf(app.dialogs.AppUtils.roundFloat((float) reportCount / count, 1)));
            filler.setTextField(fields.getAverageField(5), "" + average, remarksSize);
        }
    }

    /**
     * Writes totals and per-month averages for columns 0 to 4 only when count is above 1, so a
     * card with a single month gets no totals row.
     */
    public static void fillMonthlyAverages(FileChecker filler, S21FormFields fields, float textSize, int count,
                                           int placements, int videos, int hours, int minutes,
                                           int returnVisits, int studies) throws DocumentException, IOException {
        if (count > 1) {
            filler.setIntField(fields.getTotalField(0), placements, textSize);
            filler.setIntField(fields.getTotalField(1), videos, textSize);
            // Time is normalized like the month rows. For example, 10 hours 90 minutes give 690
            // minutes: 11 whole hours and 30 left, so the total is 11.5 before roundFloat. A zero
            // total is not written.
            int totalMinutes = hours * 60 + minutes;
            int wholeHours = totalMinutes / 60;
            int restMinutes = totalMinutes % 60;
            if (restMinutes == 0) {
                filler.setIntFieldIfNonZero(fields.getTotalField(2), wholeHours, textSize);
            } else {
                String hoursField = fields.getTotalField(2);
                float value = wholeHours;
                if (restMinutes != 0) {
                    if (restMinutes != 0) {
                        value += restMinutes * 100.0F / 6000.0F;
                    }
                    value = app.dialogs.AppUtils.roundFloat(value, 2);
                }
                if (value != 0.0F) {
                    filler.setTextField(hoursField, String.valueOf(value), textSize);
                }
            }
            filler.setIntField(fields.getTotalField(3), returnVisits, textSize);
            filler.setIntField(fields.getTotalField(4), studies, textSize);

            // divisor is a float so averages keep their fractions. For example, 10 placements over
            // 4 months gives 2.5, passed to setFloatField with 2.
            float divisor = count;
            filler.setFloatField(fields.getAverageField(0), placements / divisor, 2, textSize);
            filler.setFloatField(fields.getAverageField(1), videos / divisor, 2, textSize);
            String averageHoursField = fields.getAverageField(2);
            float average;
            // The hours average divides the decimal hours by count. For example, 11.5 over 3
            // months gives about 3.83. A zero average is left unwritten.
            if (restMinutes == 0) {
                average = wholeHours / divisor;
                if (average != 0.0F) {
                    filler.setFloatField(averageHoursField, average, 2, textSize);
                }
            } else {
                float hoursValue = wholeHours;
                average = (restMinutes != 0 ? hoursValue + restMinutes * 100.0F / 6000.0F : hoursValue) / divisor;
                if (average != 0.0F) {
                    filler.setFloatField(averageHoursField, average, 2, textSize);
                }
            }
            filler.setFloatField(fields.getAverageField(3), returnVisits / divisor, 2, textSize);
            filler.setFloatField(fields.getAverageField(4), studies / divisor, 2, textSize);
        }
    }

    /**
     * Fills the attendance template for the service years that contain date. Returns the written
     * file, or null when the template cannot be loaded or recognized, the write fails, or an
     * exception was shown. totals receives the chosen start and end years as a side effect. The
     * finally block closes the cursor, the database and the filler on every path.
     */
    public static File exportS88Pdf(Activity activity, DrawerAdapter.DrawerItem item, CalendarDate date, boolean silent,
                                    ColumnTotals totals) {
        FileChecker filler = new FileChecker(activity);
        PublisherDatabase database = new PublisherDatabase(activity, true);
        Cursor attendance = null;
        try {
            if (!filler.fillToMemory(ExportPreference.GetS88File(activity), false)) {
                return null;
            }
            ServiceYearColumns columns = new ServiceYearColumns(activity, filler);
            if (columns.scheme == ReportLanguage.notRecognized) {
                return null;
            }
            // A single-year form covers the date's own service year: 2023 gives start 2023 and end
            // 2024. A three-year form aligns to blocks: 2024 gives 2024 - (2023 % 3) = 2022 with
            // end 2024, while 2023 gives start 2023 and end 2025.
            if (columns.isSingleYear()) {
                columns.startYear = (columns.endYear = date.getServiceYear() + 1) - 1;
            } else {
                // the form covers three service years
                columns.endYear = (columns.startYear = date.getServiceYear() - (date.getServiceYear() - 1) % 3) + 2;
            }
            int startYear = totals.startYear = columns.startYear;
            totals.endYear = columns.endYear;
            // Silent exports use the fixed name "S88". Otherwise the year range is appended, for
            // example "S88_2022-2024".
            String name = silent ? "S88"
                    : "S88_".concat(String.valueOf(startYear).concat("-").concat(String.valueOf(columns.endYear)));
            String folder = ExportPreference.GetExportS88Folder(activity);
            String fileName = FileExporter.sanitizeFileName(name).concat(".pdf");
            File file = new File(folder, fileName);
            float textSize = app.dialogs.AppUtils.parseFloatSafe(PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString("prefExportS88ConfSizeReports", activity.getString(2131623944)));
            // Only the single-year layout doubles the text size. It repeats the start and end
            // years across four year fields, while the three-year layout writes each of its three
            // years twice.
            if (columns.isSingleYear()) {
                textSize *= 2.0F;
                filler.setIntField(columns.getYearField(1), columns.startYear, textSize);
                filler.setIntField(columns.getYearField(2), columns.endYear, textSize);
                filler.setIntField(columns.getYearField(3), columns.startYear, textSize);
                filler.setIntField(columns.getYearField(4), columns.endYear, textSize);
            } else {
                filler.setIntField(columns.getYearField(1), columns.startYear, textSize);
                filler.setIntField(columns.getYearField(2), columns.startYear + 1, textSize);
                filler.setIntField(columns.getYearField(3), columns.endYear, textSize);
                filler.setIntField(columns.getYearField(4), columns.startYear, textSize);
                filler.setIntField(columns.getYearField(5), columns.startYear + 1, textSize);
                filler.setIntField(columns.getYearField(6), columns.endYear, textSize);
            }
            database.open(5002);
            // the query ends in the August of its last year: the three-year form's last service year ends a year after endYear
            attendance = database.getAttendance(item, columns.startYear, columns.isSingleYear() ? columns.endYear : columns.endYear + 1);

            if (attendance != null && attendance.moveToFirst()) {
                int meetingColumn = attendance.getColumnIndex("Meeting");
                int yearColumn = attendance.getColumnIndex("Year");
                int monthColumn = attendance.getColumnIndex("Month");
                int dayColumn = attendance.getColumnIndex("Day");
                int attendanceColumn = attendance.getColumnIndex("Attendance");
                // Rows are grouped by service year. When a row's service year differs from the
                // current one, both meetings' figures for the finished year are written and a
                // fresh chart indexed by month is started. Rows of one service year must therefore
                // arrive together, or that year would be written twice.
                int currentServiceYear = serviceYear(attendance.getInt(yearColumn), attendance.getInt(monthColumn));
                PublisherDatabase.ChartData[] chart = new PublisherDatabase.ChartData[12];
                do {
                    if (currentServiceYear != serviceYear(attendance.getInt(yearColumn),
                            attendance.getInt(monthColumn))) {
                        fillPeriodTotals(filler, chart, 0, columns, textSize);
                        fillPeriodTotals(filler, chart, 1, columns, textSize);
                        currentServiceYear = serviceYear(attendance.getInt(yearColumn), attendance.getInt(monthColumn));
                        chart = new PublisherDatabase.ChartData[12];
                    }
                    int month = attendance.getInt(monthColumn);
                    PublisherDatabase.ChartData data;
                    // data.date comes from the first row seen for that month. count is set to 1
                    // and not changed here.
                    if (chart[month] == null) {
                        data = new PublisherDatabase.ChartData();
                        data.date = new CalendarDate(attendance.getInt(yearColumn), month, 1);
                        data.count = 1;
                        chart[month] = data;
                    } else {
                        data = chart[month];
                    }
                    PublisherDatabase.Totals meeting;
                    // Meeting 0 adds to firstMeeting; any other value adds to secondMeeting.
                    if (attendance.getInt(meetingColumn) == 0) {
                        meeting = data.firstMeeting;
                    } else {
                        meeting = data.secondMeeting;
                    }
                    // countWeeksInMonth picks the week slot. The first row for a slot sets it to 0
                    // and counts one meeting. Later rows for the same week add their attendance to
                    // that slot without raising meetingCount.
                    int week = app.dialogs.AppUtils.countWeeksInMonth(attendance.getInt(yearColumn), attendance.getInt(monthColumn),
                            attendance.getInt(dayColumn));
                    if (meeting.values[week] == null) {
                        meeting.values[week] = 0;
                        meeting.meetingCount++;
                    }
                    meeting.values[week] = meeting.values[week].intValue() + attendance.getInt(attendanceColumn);
                } while (attendance.moveToNext());
                // The last service year is written here, since the flush inside the loop runs only
                // on a change of year.
                fillPeriodTotals(filler, chart, 0, columns, textSize);
                fillPeriodTotals(filler, chart, 1, columns, textSize);
            }
            // The file is written even when no attendance rows came back; in that case only the
            // year fields are filled.
            return filler.writeBufferTo(file) ? file : null;
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, activity);
            return null;
        } finally {
            if (attendance != null) {
                attendance.close();
            }
            database.close();
            filler.closeStreams();
        }
    }

    /**
     * Builds an ongoing, maximum-priority notification with a progress bar and a cancel action,
     * and returns the builder without posting it. Each setting goes to the platform builder when
     * CompatNotificationBuilder holds one, and otherwise to its legacy compat builder.
     */
    public static CompatNotificationBuilder buildExportNotification(Context context, String intentAction) {
        CompatNotificationBuilder builder = new CompatNotificationBuilder(context,
                GeocodeUtils.createNotificationChannel(context, "S21", 2131624442));
        builder.setContentTitle(context.getString(2131624442));
        builder.setContentText(context.getString(2131624275));
        builder.setSmallIcon(R.drawable.com_ic_file_download_white_36dp);
        builder.setColor(app.dialogs.AppUtils.getAccentColor(context));
        Notification.Builder platformBuilder = builder.builder;
        if (platformBuilder != null) {
            platformBuilder.setCategory("service");
        } else {
            builder.legacy.setCategory("service");
        }
        platformBuilder = builder.builder;
        if (platformBuilder != null) {
            platformBuilder.setOngoing(true);
        } else {
            builder.legacy.setOngoing(true);
        }
        builder.setWhen(System.currentTimeMillis());
        platformBuilder = builder.builder;
        if (platformBuilder != null) {
            platformBuilder.setGroup("");
        } else {
            builder.legacy.setGroup("");
        }
        platformBuilder = builder.builder;
        if (platformBuilder != null) {
            platformBuilder.setPriority(Notification.PRIORITY_MAX);
        } else {
            builder.legacy.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        // Sets a determinate progress bar at 0 of 1.
        builder.setProgress(1, 0, false);

        // cancel action
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Tapping cancel sends intentAction as a broadcast to AlarmReceiver under the fixed
        // request code 380000. FLAG_IMMUTABLE stops the sender from changing the intent's
        // contents.
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setAction(intentAction);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, (int) 0L + 380000, intent, PendingIntent.FLAG_IMMUTABLE);
        String cancelTitle = context.getString(2131624519);
        NotificationCompat.Action legacyAction = null;
        Notification.Action action;
        // Below Android O a compat action is built, and otherwise a platform action; the other
        // variable stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            legacyAction = new NotificationCompat.Action(R.drawable.ic_clear_white_24dp, cancelTitle, broadcast);
            action = null;
        } else {
            action = new Notification.Action(R.drawable.ic_clear_white_24dp, cancelTitle, broadcast);
        }
        platformBuilder = builder.builder;
        if (platformBuilder != null) {
            platformBuilder.addAction(action);
        } else {
            builder.legacy.addAction(legacyAction);
        }
        return builder;
    }

    /**
     * Non-silent exports of any type except 10 get the form year appended. For example, title
     * "Card" in service year 2023 gives "Card_2024". In every other case the title comes back
     * unchanged.
     */
    public static String buildFileName(String title, CalendarDate date, int reportType, boolean silent) {
        return !silent && reportType != 10 ? title.concat("_").concat(String.valueOf(date.getServiceYear() + 1)) : title;
    }

    /**
     * Writes the column totals and averages first. When count is above 1 and the summed credit is
     * positive, it also writes the credit total into remarks column 5.
     */
    public static void fillPublisherTotals(FileChecker filler, S21FormFields fields, float textSize, int count,
                                           int placements, int videos, int hours, int minutes, int returnVisits,
                                           int studies, float remarksSize, int credit)
            throws DocumentException, IOException {
        fillMonthlyAverages(filler, fields, textSize, count, placements, videos, hours, minutes, returnVisits, studies);
        if (count > 1 && credit > 0) {
            filler.setTextField(fields.getTotalField(5),
                    AppUtils.concatResourceString(filler.activity, 2131624488, String.valueOf(credit)), remarksSize);
        }
    }

    // service years start in September (month index 8)
    public static int serviceYear(int year, int month) {
        // For example, (2024, 2) gives 2023 and (2024, 8) gives 2024. exportS88Pdf uses this to
        // split attendance rows by service year.
        return month < 8 ? year - 1 : year;
    }

    /**
     * For type 10, detectShiftType results 6, 24 and 36 each return a fixed resource string, and
     * any other result falls back to formatPeriod. Type 5 returns the same as the default branch.
     */
    public static String getReportTitle(Activity activity, CalendarDate date, int reportType) {
        switch (reportType) {
            case 5:
                return date.formatPeriod(activity, reportType);
            case 10:
                switch (PublisherLauncher.detectShiftType(date)) {
                    case 6:
                        return activity.getString(2131624545);
                    case 24:
                        return activity.getString(2131624543);
                    case 36:
                        return activity.getString(2131624544);
                    default:
                        return date.formatPeriod(activity, reportType);
                }
            default:
                return date.formatPeriod(activity, reportType);
        }
    }

    /**
     * Writes one meeting's chart: meeting 0 reads firstMeeting and any other value reads
     * secondMeeting. For each month with at least one counted meeting, it fills the meeting count,
     * the attendance sum and the divideAndRound of the two. firstServiceYear comes from the first
     * such month and stays 0 when no month has meetings, in which case no year totals are written.
     */
    public static void fillPeriodTotals(FileChecker filler, PublisherDatabase.ChartData[] chart, int meeting,
                                        ServiceYearColumns columns, float textSize) throws DocumentException, IOException {
        int firstServiceYear = 0;
        int meetingsTotal = 0;
        int attendanceTotal = 0;
        for (PublisherDatabase.ChartData data : chart) {
            if (data != null) {
                PublisherDatabase.Totals totals;
                if (meeting == 0) {
                    totals = data.firstMeeting;
                } else {
                    totals = data.secondMeeting;
                }
                if (totals.meetingCount > 0) {
                    if (firstServiceYear == 0) {
                        firstServiceYear = data.date.getServiceYear();
                    }
                    int attendance = totals.getTotal();
                    CalendarDate date = data.date;
                    filler.setIntField(columns.getMeetingCountField(meeting, date.year, date.month), totals.meetingCount,
                            textSize);
                    filler.setIntField(columns.getAttendanceField(meeting, date.year, date.month), attendance, textSize);
                    if (totals.meetingCount > 0) {
                        filler.setIntField(columns.getAverageField(meeting, date.year, date.month),
                                app.dialogs.AppUtils.divideAndRound(attendance, totals.meetingCount), textSize);
                    }
                    meetingsTotal += totals.meetingCount;
                    attendanceTotal += attendance;
                }
            }
        }
        // Year totals go to the column for firstServiceYear + 1, matching the numbering in the
        // form's year fields. The count and attendance totals are written only on the three-year
        // form; the yearly average is written on both forms.
        if (firstServiceYear > 0) {
            if (!columns.isSingleYear()) {
                int year = firstServiceYear + 1;
                filler.setIntField(columns.getMeetingCountField(meeting, year, -1), meetingsTotal, textSize);
                filler.setIntField(columns.getAttendanceField(meeting, year, -1), attendanceTotal, textSize);
            }
            if (meetingsTotal > 0) {
                firstServiceYear++;
                filler.setIntField(columns.getAverageField(meeting, firstServiceYear, -1),
                        app.dialogs.AppUtils.divideAndRound(attendanceTotal, meetingsTotal), textSize);
            }
        }
    }
}
