/*
 * Shows a list of publishers from PublisherDatabase and binds each row according to a list mode,
 * an item code, a date and a group-by flag. The fragment keeps that state in its fields and passes
 * it in a bundle to PublisherCursorLoader, which picks one of three queries on a background
 * thread. createAdapter builds a matching adapter whose ViewBinder formats each column.
 * isHoursReport and showGroupHeader are used by both the loader and the adapter, so the cursor
 * shape and the row layout agree. updateState and updateQuery change the state later and rebuild
 * the adapter when the layout must change, while static helpers export a period report to a
 * spreadsheet and start per-row exports.
 */
package app.report;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import app.dialogs.CalendarDate;
import app.dialogs.CursorListFragment;
import app.dialogs.Duration;
import app.export.FileExporter;
import app.image.BaseCursorAdapter;
import app.image.HeaderCursorAdapter;
import app.image.ImageLoader;
import app.image.IndexedCursorAdapter;
import app.report.export.ReportExporter;
import app.data.CursorRowBuilder;
import app.share.AppUtils;

import com.service.secretary.R;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.GeneralPreference;

import java.io.File;
import java.util.ArrayList;

/**
 * Fields m_item, m_groupBy, m_date and m_listMode hold the current list state. readArguments fills
 * them, saveExtras writes them back and updateState changes them.
 */
public class PublisherListFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    public static final int         DEFAULT_ITEM            = 0;

    /**
     * Each mode carries an int value, and that value is what gets stored under the "ListMode"
     * bundle key; fromValue maps it back.
     */
    public enum ListMode
    {
        Normal(0),
        ForReports(1),
        ForSendingRemind(2),
        SelectToShareS21(3),
        SelectAuxiliaryPioneer(4),
        SelectOnlyPublisher(5),
        Inatives(6),
        S10(7);

        ListMode(int value)
        {
            this.value = value;
        }

        /**
         * Searches the constants by their value field rather than by ordinal. An unknown number
         * falls back to Normal, and so does a bundle without the key, since getInt then reads 0.
         */
        public static ListMode fromValue(int valueRef)
        {
            ListMode[] values = ListMode.values();
            int len = values.length;
            for (int i = 0; i < len; i++)
            {
                ListMode value = values[i];
                if (value.value == valueRef)
                {
                    return value;
                }
            }
            return ListMode.Normal;
        }

        public final int value;
    }

    /**
     * Loads contact badges into the IdContact view. It is created in onCreate and cleared on
     * destroy and before every adapter rebuild.
     */
    public ImageLoader              m_imageLoader;
    public boolean                  m_groupBy;
    public int                      m_item;
    public CalendarDate             m_date;
    public ListMode                 m_listMode;

    /**
     * Adapter now attached to the list. onListReady and rebuildAdapter replace it, and updateQuery
     * tells it about a new index key.
     */
    public BaseCursorAdapter        m_adapter;

    /**
     * Runs the publisher query off the UI thread. Its state is copied from the bundle once, in the
     * constructor, so later changes to the fragment's fields do not reach an existing loader.
     */
    public static final class PublisherCursorLoader extends AsyncTaskLoader
    {
        public Context         m_context;
        public String          m_sort;
        public String          m_search;
        public long            m_groupId;
        public int             m_item;
        public CalendarDate    m_date;
        public boolean         m_groupBy;
        public ListMode        m_listMode;

        /**
         * Reads the same keys as readArguments, plus "Sort", "Search" and "idGroup". A missing
         * numeric key reads as 0 and a missing string as null.
         */
        public PublisherCursorLoader(Context context, Bundle args)
        {
            super(context);

            m_context = context;
            m_sort = args.getString("Sort");
            m_search = args.getString("Search");
            m_groupId = args.getLong("idGroup");
            m_item = args.getInt("Item");
            m_date = new CalendarDate(args, "");
            m_groupBy = args.getBoolean("GroupBy");
            m_listMode = ListMode.fromValue(args.getInt("ListMode"));
        }

        @Override
        public Object loadInBackground()
        {
            PublisherDatabase database = new PublisherDatabase(m_context, true);
            try
            {
                database.open(5002);
                app.dialogs.AppUtils.GroupItem group = new app.dialogs.AppUtils.GroupItem(m_groupId);
                boolean useDivisionCursor = false;
                // Item codes 60, 61 and 63 to 66 use the division query. Every other code goes on
                // to the hours-report test below.
                switch (m_item)
                {
                    case 60:
                    case 61:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                        useDivisionCursor = true;
                        break;

                    default:
                    {
                        break;
                    }
                }

                Cursor cursor;
                if (useDivisionCursor)
                {
                    cursor = database.queryDivisionPublishers(m_sort, m_search, group, m_item, m_date, m_groupBy, false);
                }
                else
                {
                    // For hours reports, the where clause and its argument list are built from the
                    // same search, group and item values that are passed to the query itself.
                    if (isHoursReport(m_item, m_date))
                    {
                        cursor = database.buildReportsQuery(m_sort, m_search, group, m_item,
                                m_date, m_groupBy,false, false,
                                database.publisherWhereClause(m_search, group, m_item),
                                database.buildQueryArgs(m_search, group, m_item));
                    }
                    else
                    {
                        cursor = database.queryGroupedPublishers(m_sort, m_search, group, m_item,
                                m_date, m_groupBy, m_listMode);
                    }
                }
                // If the chosen query returns null, the loader delivers null as its result.
                if (cursor == null)
                {
                    return null;
                }

                // createAdapter uses the same test to pick HeaderCursorAdapter, so the wrapped
                // cursor is returned exactly when the header layout is in use.
                if (showGroupHeader(m_item, m_groupBy, m_listMode))
                {
                    return new CursorWrapper(cursor);
                }
                else
                {
                    // For a lazily filled cursor such as SQLite's, getCount runs the query now, on
                    // this background thread, instead of later on the UI thread.
                    cursor.getCount();
                }
                return cursor;
            }
            finally
            {
                // Runs on every path, including after a cursor is returned or after a query
                // throws.
                database.close();
            }
        }
    }

    /**
     * Builds a spreadsheet of one period's report totals. It returns the file from
     * FileExporter.exportToFile, or returns null after showing a toast when any step throws.
     */
    public static File exportReport(Activity context, String copyrightName,
                                    CalendarDate date, int month, int sortIndex, boolean isS21)
    {
        PublisherDatabase database = new PublisherDatabase(context, true);
        try
        {
            File file;
            database.open(5002);
            Cursor cursor = database.queryPublishers(date, month, sortIndex);
            CursorRowBuilder builder = new CursorRowBuilder(context, cursor);

            // Each addColumn binds a cursor column name to a header label and a float factor. The
            // order of these calls is the column order given to the builder.
            builder.addColumn("Month", context.getString(R.string.label_month),1.7f);
            builder.addColumn("Placements", builder.context.getString(R.string.label_placements),1.2f);
            builder.addColumn("Video", builder.context.getString(R.string.label_video),1.2f);
            builder.addColumn("Hours", builder.context.getString(R.string.label_time),1.1f);
            builder.addColumn("ReturnVisits", builder.context.getString(R.string.label_returnVisits),1.2f);
            builder.addColumn("BibleStudies", builder.context.getString(R.string.label_bibleStudies),1.2f);
            builder.addColumn("ReportCount", builder.context.getString(R.string.label_servicePreaching),1.2f);
            builder.addColumn("Minutes", builder.context.getString(R.string.label_average), 1.1f);

            // The sheet label is the period built from the date and month arguments.
            builder.label = date.formatPeriod(context, month);
            if (isS21)
            {
                file = FileExporter.getXlsxFile(context, copyrightName);
            }
            else
            {
                file = FileExporter.getXlsxFile(context, app.share.AppUtils.concatStringsWithoutSeparator(context.getString(2131624657), "_", copyrightName));
            }
            return FileExporter.exportToFile(context, null, copyrightName, context.getString(R.string.label_service), file, cursor, builder, new ReportTableFormatter(context, builder));
        }
        catch (Exception error)
        {
            app.share.AppUtils.showExceptionToast(error, context);
            return null;
        }
        finally
        {
            // The database is closed only after exportToFile has returned, because the cursor it
            // reads comes from this database.
            database.close();
        }
    }

    /**
     * Decides whether the list shows monthly service reports instead of the publisher overview.
     * This choice drives the query, the row layout, the binder and the empty text.
     */
    public static boolean isHoursReport(int item, CalendarDate date)
    {
        boolean useHoursQuery;
        switch (item)
        {
            case 10:
            case 12:
            case 18:
            case 19:
            {
                useHoursQuery = true;
                break;
            }

            // Codes 13 to 16 count only when date lies in a month before today's. If today is in
            // month 5 of some year, month 4 of that year gives true, month 5 gives false, and any
            // month of an earlier year gives true.
            case 13:
            case 14:
            case 15:
            case 16:
            {
                // only months before the current one
                CalendarDate current = CalendarDate.getToday();
                useHoursQuery = date.year < current.year ||
                        date.year == current.year && date.month < current.month;
                break;
            }

           default:
           {
               useHoursQuery = false;
               break;
           }
        }
        return useHoursQuery;
    }

    /**
     * Always returns true, so SimpleCursorAdapter skips its own text binding for the view.
     */
    public static boolean bindLabeled(PublisherListFragment fragment, View view, Cursor cursor, int columnIndex, int labelResId)
    {
        ServiceReportFragment.bindLabeledCell(fragment.context, view, cursor, columnIndex, labelResId);
        return true;
    }

    /**
     * Turns a stored date into an age text counted from today. When the month or day has not yet
     * come round this year, one year is borrowed into months. Example: today is month 3 day 10 and
     * the date is month 5 day 20, thirty years back. That gives countYear 30 and countMonth -2,
     * then 29 and 10 after the borrow, then 9 because day 10 is before day 20. The year plural is
     * then formatted with 29 + 9/12 = 29.75.
     */
    private static String getMonthStr(PublisherListFragment fragment, String prefix2, Cursor cursor, int year, int month, String retorno, int labelResId)
    {
        Context context = fragment.context;
        Resources resources = context.getResources();
        CalendarDate today = CalendarDate.getToday();
        int countYear = (today.year - year);
        int countMonth = (today.month - month);
        // When the month and day are still ahead this year, a full year has not passed, so one
        // year is moved into twelve months.
        if ((today.month < month) || (today.month == month && today.day < cursor.getInt(cursor.getColumnIndex("Day"+prefix2))))
        {
            countYear--;
            countMonth = 12 + countMonth;
        }

        // An unreached day of the month takes off one more month, even after the borrow above. For
        // example, the same month with day 10 today and day 20 stored gives 12 months, then 11.
        if (today.day < cursor.getInt(cursor.getColumnIndex("Day" + prefix2)))
        {
            countMonth--;
        }

        // Under one year, only months are shown. From one year on, the months become a fraction
        // added to the formatted number, while the plural form follows the whole years.
        if (countYear == 0)
        {
            retorno = resources.getQuantityString(R.plurals.plurals_ageMonth, countMonth, countMonth);
        }
        else
        {
            final float f = countMonth / 12.f;
            retorno = resources.getQuantityString(R.plurals.plurals_ageYear, countYear, countYear + f);
        }

        // Puts the label resource, such as age or baptized, in front of the computed text.
        retorno = app.share.AppUtils.joinStrings(context, context.getString(labelResId), retorno);
        return retorno;
    }

    /**
     * Fills an age text view from the Year, Month and Day columns named with the given suffix, and
     * hides the view when no usable date exists. It returns true so the default binding is
     * skipped.
     */
    public static boolean bindAgeCell(PublisherListFragment fragment, View view, Cursor cursor, int labelResId, String prefix)
    {
        TextView age = (TextView) view;
        String retorno = "";
        int yearValue = cursor.getColumnIndex("Year" + prefix);
        int monthValue = cursor.getColumnIndex("Month" + prefix);
        int dayValue = cursor.getColumnIndex("Day" + prefix);

        int year = cursor.getInt(yearValue);
        int month = cursor.getInt(monthValue);
        int day = cursor.getInt(dayValue);

        // A day of 0 on a real year is read as the first of the month.
        if (day == 0 && year > 1870) day = 1;
        // dates in 1870 or earlier are treated as unset
        boolean isPublisherVisible = day == 1 && month == 0 && year == 1870;

        // With no text, the view is hidden further down.
        if ((isPublisherVisible) || year <= 1870)
        {
            retorno = null;
        }
        else
        {
            retorno = getMonthStr(fragment, prefix, cursor, year, month, retorno, labelResId);
        }

        // The text is cleared as well as hidden, so a reused row view shows no earlier age.
        if (app.share.AppUtils.isNullOrEmpty(retorno))
        {
            age.setVisibility(View.GONE);
            age.setText(null);
        }
        else
        {
            age.setVisibility(View.VISIBLE);
            age.setText(retorno);
        }

        return true;
    }

    /**
     * Colours the row by its PioneerApp code. Any code other than 1 to 3 leaves it transparent.
     */
    public static boolean bindBackground(PublisherListFragment fragment, View view, Cursor cursor, int columnIndex)
    {
        int pioneerApp = cursor.getInt(columnIndex);
        int colorsId = fragment.getPioneerColor(pioneerApp, android.R.color.transparent);
        view.setBackgroundColor(fragment.context.getResources().getColor(colorsId));
        return true;
    }

    @Override
    public void onActivityCreated(Bundle args)
    {
        super.onActivityCreated(args);
        // Only hours reports get the replacement empty-list text; other modes keep the layout's
        // own text.
        if (isHoursReport(m_item, m_date))
        {
            TextView empty = (TextView) getView().findViewById(android.R.id.empty);
            empty.setText(R.string.dialog_privacySettings);
        }
    }

    /**
     * Restores the list state from the fragment arguments, using the same keys the loader reads.
     */
    @Override
    public void readArguments(Bundle args)
    {
        m_groupBy = args.getBoolean("GroupBy");
        m_item = args.getInt("Item");
        m_date = new CalendarDate(args, "");
        m_listMode = ListMode.fromValue(args.getInt("ListMode"));
    }

    /**
     * Writes the state under the keys that readArguments reads back, so the fields survive a
     * restore.
     */
    @Override
    public void saveExtras(Bundle args)
    {
        args.putBoolean("GroupBy", m_groupBy);
        args.putInt("Item", m_item);
        args.putInt("Item", m_item);
        m_date.saveToBundle(args, "");
        args.putInt("ListMode", m_listMode.value);
    }

    /**
     * Builds the adapter for the current mode. columns and viewIds are parallel lists: the column
     * at each index binds to the view id at the same index, so entries must always be added to
     * both together.
     */
    public final BaseCursorAdapter createAdapter()
    {
        ArrayList<String> columns = new ArrayList<String>();
        ArrayList<Integer> viewIds = new ArrayList<Integer>();
        int defaultLayout = R.layout.publisher_row;
        // Every layout starts with the contact badge column.
        columns.add("IdContact");
        viewIds.add(R.id.quickContactBg);

        // Branch order matters. The two sharing modes win even when the item would count as an
        // hours report.
        if (m_listMode == ListMode.ForSendingRemind)
        {
            columns.add("FullName");
            viewIds.add(R.id.txtFullName);

            columns.add("PhoneMobile");
            viewIds.add(R.id.txtPhoneMobile);

            columns.add("Email");
            viewIds.add(R.id.txtEmail);

            defaultLayout = R.layout.publisher_row_share;
        }

        else if (m_listMode == ListMode.SelectToShareS21)
        {
            columns.add("FullName");
            viewIds.add(R.id.txtFullName);

            columns.add("Email");
            viewIds.add(R.id.txtEmail);

            defaultLayout = R.layout.publisher_row_share_export;
        }

        else if (isHoursReport(m_item, m_date))
        {
            // Hours-report rows carry the monthly report figures and use the service row layout.
            columns.add("FullName");
            viewIds.add(R.id.txtFullName);

            columns.add("Hours");
            viewIds.add(R.id.txtTime);

            columns.add("HoursLDC");
            viewIds.add(R.id.txtTheocraticProjects);

            columns.add("Miles");
            viewIds.add(R.id.txtMiles);

            columns.add("Placements");
            viewIds.add(R.id.txtPlacements);

            columns.add("Video");
            viewIds.add(R.id.txtVideo);

            columns.add("ReturnVisits");
            viewIds.add(R.id.txtReturnVisits);

            columns.add("BibleStudies");
            viewIds.add(R.id.txtBibleStudies);

            columns.add("PioneerReport");
            viewIds.add(R.id.txtPioneer);

            columns.add("PioneerApp");
            viewIds.add(R.id.viewPioneer);

            columns.add("OtherCongregation");
            viewIds.add(R.id.txtOtherCongregation);

            columns.add("Notes");
            viewIds.add(R.id.txtNotes);

            defaultLayout = R.layout.publisher_row_service;
        }
        else
        {
            columns.add("FullName");
            viewIds.add(R.id.txtFullName);

            // On large screens, this second binding to txtFullName reads its text from FullName3.
            String longNameColumn = "FullName";
            if (context.getResources().getBoolean(R.bool.com_isLarge))
            {
                longNameColumn = "FullName3";
            }


            columns.add(longNameColumn);
            viewIds.add(R.id.txtFullName);
            columns.add("Favorite");
            viewIds.add(R.id.ImageFavorite);

            columns.add("ReportAvg");
            viewIds.add(R.id.txtHoursAverage);

            // Birth and baptism use column-name constants from PublisherDatabase, and the binder
            // looks them up through the same constants.
            columns.add(PublisherDatabase.birthYearColumn);
            viewIds.add(R.id.txtBirthday);

            columns.add("ReportLast");
            viewIds.add(R.id.txtHoursLast);

            columns.add(PublisherDatabase.baptismYearColumn);
            viewIds.add(R.id.txtBaptism);

            columns.add("PioneerApp");
            viewIds.add(R.id.viewPioneer);
        }

        BaseCursorAdapter adapter;
        // This is the same header test the loader uses. The header text comes from GroupDesc and
        // is shown in a separate clickable header layout.
        if (showGroupHeader(m_item, m_groupBy, m_listMode))
        {
            columns.add("GroupDesc");
            viewIds.add(R.id.txtHeader);
            adapter = new HeaderCursorAdapter(context, defaultLayout, R.layout.com_row_header_clickable,null,
                    columns.toArray(new String[0]), BaseCursorAdapter.toIntArray(viewIds));
        }
        else
        {
            // Without headers, the adapter is indexed by indexKey, which updateQuery replaces when
            // the sort changes.
            adapter = new IndexedCursorAdapter(context, defaultLayout, null,
                    columns, viewIds, 0, indexKey);
        }

        // Checked once per adapter, so a permission granted later takes effect only after
        // rebuildAdapter.
        boolean hasPermission = app.dialogs.AppUtils.hasPermission(context, "android.permission.READ_CONTACTS");
        SimpleCursorAdapter.ViewBinder binding;
        // Each binder returns true when it has set the view itself, and false to let
        // SimpleCursorAdapter put the column's text into the view.
        if (m_listMode == ListMode.ForSendingRemind || m_listMode == ListMode.SelectToShareS21)
        {
            binding = new SimpleCursorAdapter.ViewBinder()
            {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int column)
                {
                    // Without the contacts permission the badge view is left untouched but still
                    // reported as handled.
                    if (column == cursor.getColumnIndex("IdContact"))
                    {
                        if (hasPermission)
                        {
                            String contactId = cursor.getString(column);
                            String thumbnailUri = cursor.getString(cursor.getColumnIndex("thumbnailUri"));
                            m_imageLoader.displayContactBadge(view, contactId, thumbnailUri);
                        }
                        return true;
                    }
                    // The other share columns keep the default text binding but are hidden when
                    // empty.
                    if (app.share.AppUtils.isNullOrEmpty(cursor.getString(column)))
                    {
                        view.setVisibility(View.GONE);
                    }
                    else
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    return false;
                }
            };
        }
        else
        {
            if (isHoursReport(m_item, m_date))
            {
                // The distance preference is read once, here. A value of 1 gives the Miles column
                // the kilometers label.
                boolean metric_system = GeneralPreference.getPrefDistance(context) == 1;
                binding = new SimpleCursorAdapter.ViewBinder()
                {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int column)
                    {
                        if (column == cursor.getColumnIndex("IdContact"))
                        {
                            if (hasPermission)
                            {
                                String contactId = cursor.getString(column);
                                String thumbnailUri = cursor.getString(cursor.getColumnIndex("thumbnailUri"));
                                m_imageLoader.displayContactBadge(view, contactId, thumbnailUri);
                            }
                            return true;
                        }

                        else if (column == cursor.getColumnIndex("Hours"))
                        {
                            ServiceReportFragment.bindHoursCell(context, view, cursor, column, "Minutes", context.getString(R.string.label_time));
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("HoursLDC"))
                        {
                            ServiceReportFragment.bindHoursLdcCell(context, view, cursor, column);
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("Miles"))
                        {
                            int labelRes = metric_system ? R.string.label_kilometers : R.string.label_miles;
                            bindLabeled(PublisherListFragment.this, view, cursor, column, labelRes);
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("Placements"))
                        {
                            bindLabeled(PublisherListFragment.this, view, cursor, column, R.string.abbr_placements);
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("Video"))
                        {
                            bindLabeled(PublisherListFragment.this, view, cursor, column, 2131623955);
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("ReturnVisits"))
                        {
                            bindLabeled(PublisherListFragment.this, view, cursor, column, R.string.label_revisits);
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("BibleStudies"))
                        {
                            bindLabeled(PublisherListFragment.this, view, cursor, column, R.string.dbInitializer_description_bibleStudies);
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("Notes"))
                        {
                            // Notes are hidden when empty. Returning false lets the default
                            // binding fill in the text.
                            view.setVisibility(app.share.AppUtils.isNullOrEmpty(cursor.getString(column)) ? View.GONE : View.VISIBLE);
                            return false;
                        }
                        else if (column == cursor.getColumnIndex("OtherCongregation"))
                        {
                            // OtherCongregation acts as a flag: a non-zero value shows the view,
                            // and no text is set here.
                            view.setVisibility(cursor.getInt(column) != 0 ? View.VISIBLE : View.GONE);
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("PioneerReport"))
                        {
                            ServiceReportFragment.bindPioneerCell(context, view, cursor, column);
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("PioneerApp"))
                        {
                            return bindBackground(PublisherListFragment.this, view, cursor, column);
                        }

                        return false;
                    }
                };
            }
            else
            {
                binding = new SimpleCursorAdapter.ViewBinder()
                {
                    @Override
                    public boolean setViewValue(View view, Cursor cursor, int column)
                    {
                        if (column == cursor.getColumnIndex("IdContact"))
                        {
                            if (hasPermission)
                            {
                                String contactId = cursor.getString(column);
                                String thumbnailUri = cursor.getString(cursor.getColumnIndex("thumbnailUri"));
                                m_imageLoader.displayContactBadge(view, contactId, thumbnailUri);
                            }
                            return true;
                        }

                        else if (column == cursor.getColumnIndex("Favorite"))
                        {
                            ((ImageView) view).setImageResource(cursor.getInt(column) == 0 ?
                                    R.drawable.com_ic_star_border_24px : R.drawable.com_ic_star_24px);
                            return true;
                        }
                        else if (column == cursor.getColumnIndex(PublisherDatabase.birthYearColumn))
                        {
                            return bindAgeCell(PublisherListFragment.this, view, cursor, R.string.label_age, "Birth");
                        }
                        else if (column == cursor.getColumnIndex(PublisherDatabase.baptismYearColumn))
                        {
                            return bindAgeCell(PublisherListFragment.this, view, cursor, R.string.label_baptized, "Bapt");
                        }
                        else if (column == cursor.getColumnIndex("ReportLast"))
                        {
                            // The last-report cell starts in the secondary text colour. A missing
                            // report or a pioneer code changes that colour below.
                            int colors = R.color.com_secundary_text_dark;
                            int irregular = cursor.getInt(cursor.getColumnIndex("Irregular"));

                            String retorno = "";

                            // Publishers with Irregular under 6 who are not marked
                            // disfellowshipped show this period's report. All others show the date
                            // of their last report instead.
                            if (irregular < 6 && cursor.getInt(cursor.getColumnIndex("disfellowshipped")) != 1)
                            {
                                long ReportCount = cursor.getInt(cursor.getColumnIndex("ReportCount"));
                                // When ReportCount is 0 the text stays empty, so the view is
                                // hidden below.
                                if (ReportCount > 0)
                                {
                                    // A null ReportLast means no report for the period. For items
                                    // 50 and 51, a publisher with Pioneer 1 shows the pioneer
                                    // label instead of the missing status.
                                    if (cursor.isNull(column))
                                    {
                                        if (m_item == 50 || m_item == 51)
                                        {
                                            int pioneer = cursor.getInt(cursor.getColumnIndex("Pioneer"));
                                            if (pioneer == 1)
                                            {
                                                colors = R.color.loc_pioneerAux;
                                                retorno = context.getString(R.string.label_pioneers);
                                            }
                                            else
                                            {
                                                colors = R.color.com_tertiary_text_dark;
                                                retorno = context.getString(R.string.report_statusMissing);
                                            }
                                        }
                                        else
                                        {
                                            colors = R.color.com_vermelho;
                                            retorno = context.getString(R.string.report_statusMissing);
                                        }
                                    }
                                    else
                                    {
                                        int pioneerApp = cursor.getInt(cursor.getColumnIndex("PioneerApp"));
                                        colors = getPioneerColor(pioneerApp, colors);
                                        // The column value goes in as the second Duration field.
                                        // It is shown after the month name of the list's date, not
                                        // a month taken from the row.
                                        final Duration hours = new Duration(0,
                                                cursor.getInt(column),
                                                0, 0);
                                        Context context = PublisherListFragment.this.context;
                                        String report = AppUtils.getMonthName(context, m_date.month);
                                        report = app.share.AppUtils.joinStrings(context, report, hours.format(context));
                                        retorno = report;
                                    }
                                }
                            }
                            else
                            {
                                int year = cursor.getInt(cursor.getColumnIndex("Year" + "Last"));
                                int month = cursor.getInt(cursor.getColumnIndex("Month" + "Last"));
                                int day = cursor.getInt(cursor.getColumnIndex("Day" + "Last"));

                                // Uses the same unset-date rule as bindAgeCell: a year of 1870 or
                                // earlier shows nothing.
                                if (day == 0 && year > 1870) day = 1;
                                boolean isPublisherVisible = day == 1 && month == 0 && year == 1870;

                                if ((isPublisherVisible) || year <= 1870)
                                {
                                    retorno = "";
                                }
                                else
                                {
                                    // Shows the month name, a space and the year number.
                                    String reportDate = AppUtils.getMonthName(context, month);
                                    reportDate = reportDate + " " + String.valueOf(year);
                                    retorno = reportDate;
                                }
                            }
                            // The colour is applied only when there is text to show.
                            if (app.share.AppUtils.isNullOrEmpty(retorno))
                            {
                                view.setVisibility(View.GONE);
                            }
                            else
                            {
                                view.setVisibility(View.VISIBLE);
                                TextView age = (TextView) view;
                                age.setTextColor(context.getResources().getColor(colors));
                                age.setText(retorno);
                            }
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("ReportAvg"))
                        {
                            int reportCount = cursor.getInt(cursor.getColumnIndex("ReportCount"));
                            if (reportCount > 0)
                            {
                                // Integer division drops the remainder, so a column value of 1250
                                // over 4 reports gives 312. The reportCount > 0 test above rules
                                // out a zero divisor.
                                int minutoAverage = cursor.getInt(column) / reportCount;
                                final Duration hours = new Duration(0, minutoAverage, 0, 0);
                                String avg = app.share.AppUtils.concatResourceString(context, R.string.label_average, hours.format(context));
                                TextView txtHoursAverage = (TextView) view;
                                txtHoursAverage.setText(avg);
                                view.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                view.setVisibility(View.GONE);
                            }
                            return true;
                        }
                        else if (column == cursor.getColumnIndex("PioneerApp"))
                        {
                            return bindBackground(PublisherListFragment.this, view, cursor, column);
                        }

                        return false;
                    }
                };
            }
        }
        adapter.setViewBinder(binding);
        return adapter;
    }

    /**
     * Headers appear when grouping is on, for item codes 10 and 60, or in SelectToShareS21 mode.
     * The loader and createAdapter must agree on this.
     */
    public static boolean showGroupHeader(int item, boolean groupBy, ListMode listMode)
    {
        boolean showHeader = groupBy ||
                item == 10 ||
                item == 60 ||
                listMode == ListMode.SelectToShareS21;
        return showHeader;
    }

    /**
     * Exports the report of the row that holds anchor. It takes the S21 route when that export
     * preference is enabled.
     */
    public final void exportRow(FileExporter.ExportCallback callback, View anchor, CalendarDate date, int month)
    {
        try
        {
            // Called before the listView field is read on the next line.
            getListView();
            Cursor c = getCursorAt(listView.getPositionForView(anchor));
            String mails = c.getString(c.getColumnIndex("Email"));
            long idPublisher = c.getLong(c.getColumnIndex("_id"));
            String name = c.getString(c.getColumnIndex("FullName"));

            Activity activity = getActivity();
            // Negative ids lead to a congregation-level export. The id is shifted by 100, so an
            // _id of -107 is passed on as -7.
            if (idPublisher < 0)
            {
                // negative ids are stored offset by -100
                idPublisher += 100;
                int congregationId = (int) idPublisher;
                if (ExportPreference.GetS21Enabled(activity))
                {
                    // Congregation exports run on a new thread, and the callback receives their
                    // result.
                    new Thread(new StorageExportTask(activity, callback, name, date, month, congregationId)).start();
                }
                else
                {
                    new Thread(new ExportReportTask(activity, name, date, month, congregationId, callback)).start();
                }
            }
            else
            {
                // Non-negative ids are single publishers, exported along with their Email column
                // value.
                if (ExportPreference.GetS21Enabled(activity))
                {
                    ReportExporter.runExportAsync(callback, activity, idPublisher, name, date, month, mails);
                }
                else
                {
                    ServiceReportFragment.startExport(callback, name, activity, idPublisher, date, month, mails);
                }
            }
        }
        catch (Error e)
        {
            // Only Error throwables are caught here, and they are shown as a toast.
            app.share.AppUtils.showErrorToast(e, getActivity());
        }
    }

    /**
     * Applies a new item, group flag and date. hideList is computed from the old fields before
     * they are overwritten. It is set when the hours-report or header decision changes, because
     * either change alters the layout, the columns and the cursor type.
     */
    public final void updateState(int item, boolean groupBy, CalendarDate date)
    {
        int hideList = isHoursReport(m_item, m_date) != isHoursReport(item, date) ||
                showGroupHeader(m_item, m_groupBy, m_listMode) !=
                        showGroupHeader(item, groupBy, m_listMode) ? 1 : 0;

        m_item = item;
        m_groupBy = groupBy;
        // Copied so that later changes to the caller's date do not alter this state.
        m_date = date.copy();

        if (hideList != 0)
        {
            // The old cursor is dropped and the list hidden before the new adapter is built, so no
            // row is bound by a binder meant for the other layout.
            clearCursor();
            getListView();
            listView.setVisibility(View.GONE);
        }
        if (hideList != 0)
        {
            rebuildAdapter();
        }
        // Runs in every case, with a bundle built from the updated fields.
        applyLoadResult(false, false, createStateBundle());
    }

    /**
     * groupId is always taken. The sort order and index key are replaced only when the sort name
     * differs, and then the adapter is told the new key before updateState applies the rest.
     * sortOrder must be non-null for the comparison.
     */
    public void updateQuery(String sortName, String key, long groupId, int item, boolean groupBy, CalendarDate date)
    {
        this.groupId = groupId;
        if (!sortOrder.equals(sortName))
        {
            sortOrder = sortName;
            indexKey = key;
            if (m_adapter != null)
            {
                m_adapter.onResult(key);
            }
        }
        updateState(item, groupBy, date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        fastScroll = true;
        // Created here because every binder uses it for the contact badge.
        m_imageLoader = new ImageLoader(context);
    }

    @Override
    public void onListReady()
    {
        // The adapter is built and set before the loader is started with the current state bundle.
        m_adapter = createAdapter();
        setAdapter(m_adapter);
        initLoader(createStateBundle());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared after the base class has run its own teardown.
        m_imageLoader.clear();
    }

    public void rebuildAdapter()
    {
        // Cleared before a new adapter replaces the old one.
        m_imageLoader.clear();
        m_adapter = createAdapter();
        setAdapter(m_adapter);
    }

    /**
     * Maps PioneerApp codes 1, 2 and 3 to their colours and returns the given default for any
     * other code, so getPioneerColor(5, c) returns c.
     */
    public final int getPioneerColor(int pioneerApp, int colors)
    {
        switch (pioneerApp)
        {
            case 1:
                colors = R.color.loc_pioneerAux;
                break;
            case 2:
                colors = R.color.loc_pioneerReg;
                break;
            case 3:
                colors = R.color.loc_pioneerSpe;
                break;
            default:
                break;
        }
        return colors;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Each loader reads its whole state from args, so the bundle must carry every key
        // PublisherCursorLoader reads.
        return new PublisherCursorLoader(context, args);
    }
}
