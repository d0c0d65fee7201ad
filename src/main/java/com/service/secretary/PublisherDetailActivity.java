/*
 * Shows one publisher across three pager tabs: info (0), a service report list for a chosen period
 * (1) and a totals summary (2). The activity owns the period state: `selectedPeriod` is -6, -24 or
 * -36 for spans that are passed negated to `PublisherLauncher.adjustedServiceDate`, or 5 for the
 * explicit service year held in `date`. That state is copied into `DetailPagerAdapter` fields,
 * which new fragments read when created and `refreshTabs` pushes into live ones. The toolbar, menu
 * and floating button change with the current tab through `updateToolbar` and `updateMenu`. Child
 * activities report back through `onActivityResult`, and each change rebuilds the result intent,
 * so the caller receives the id, name, favorite and refresh flags.
 */
package com.service.secretary;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.dialogs.CursorListFragment;
import app.dialogs.HtmlBuilder;
import app.dialogs.LoaderFragmentBase;
import app.dialogs.TimeValuePair;
import app.export.FileExporter;
import app.fingerprint.ReauthActivity;
import app.image.ActionBarSpinnerAdapter;
import app.image.TabPagerAdapter;
import app.report.PublisherDatabase;
import app.report.PublisherDeleteClickListener;
import app.report.PublisherDetailFragment;
import app.report.PublisherLauncher;
import app.report.PublisherSaveListener;
import app.report.PublisherTotalFragment;
import app.report.ServiceReportFragment;
import app.report.export.ReportExporter;
import app.geo.Bounds;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.widgets.ButtonContact;
import com.service.secretary.preferences.ExportPreference;

import java.util.ArrayList;

/**
 * Row clicks and context menus from the report list arrive through `onRowSelected` and
 * `onRowContextMenu`; summary clicks arrive through `onItemClicked`.
 */
public class PublisherDetailActivity extends ReauthActivity implements CursorListFragment.RowCallback, PublisherTotalFragment.OnReportClickListener {
    /**
     * These flags are copied into the result intent only when true, so the caller can tell whether
     * to refresh.
     */
    public boolean actionBarRefresh = false, refreshService = false;
    /**
     * Stays `RESULT_CANCELED` until `finishWithResult` sets `RESULT_OK`; it is saved and restored
     * across recreation under "ResultOk".
     */
    public int resultCode = Activity.RESULT_CANCELED;
    public long publisherId;
    public String fullName;
    public boolean favorite = false;
    /**
     * These items are null until `onCreateOptionsMenu` runs, which is why `updateToolbar` and
     * `updateFavoriteIcon` check for null first.
     */
    public MenuItem previousItem, nextItem, favoriteItem, addItem, deleteItem, shareItem, exportItem, sendItem, shareSubItem, exportSubItem;
    public ActionBarSpinnerAdapter periodAdapter;
    public CalendarDate date;
    public int selectedPeriod;
    /**
     * Read from `ExportPreference` in `onCreate`; `updateMenu` uses it to choose between the plain
     * share/export items and the two submenus.
     */
    public boolean s21Enabled = false;
    /**
     * The report row last clicked or long-pressed; the context menu handlers and `deleteRecord`
     * read it.
     */
    public Bundle lastBundle;
    public DetailPagerAdapter tabController;
    /**
     * Kept so `onRequestPermissionsResult` can replay the same menu action once permissions are
     * granted; saved under "lastIdMenu".
     */
    public int lastMenuId = -1;
    public FloatingActionButton fab;
    public ActionBar actionBar;
    public PublisherDatabase database;

    /**
     * Snapshot taken by `HeaderClickHandler` before it switches to a single service year. While
     * `changed` is true, the back key on tab 1 or 2 restores this snapshot instead of leaving the
     * activity.
     */
    public class DetailState {
        public boolean changed;
        public CalendarDate listDate;
        public CalendarDate totalDate;
        public int optionList;

        private DetailState() {
            changed = false;
        }
    }

    public DetailState state = new DetailState();

    /**
     * Returns null unless `READ_CONTACTS` is granted. Otherwise it reads the `thumbnailUri` column
     * of the publishers row whose `_id` matches, limited to one row, and closes the cursor in the
     * finally block even when the query throws.
     */
    public static Bitmap loadThumbnail(long id, PublisherDatabase db, Activity context) {
        Bitmap thumbnail = null;
        if (AppUtils.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            Cursor cursor = null;
            String
                    thumbUri = null,
                    selection = "_id" + "=?";
            String[] selectionArgs = new String[]{AppUtils.longToString(id)};
            try {
                cursor = db.query(false, "publishers", new String[]{"thumbnailUri"},
                        selection, selectionArgs, null, null, "", "1");
                if (cursor != null && cursor.moveToFirst()) {
                    thumbUri = cursor.getString(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // `thumbUri` is still null here when no row matched.
            thumbnail = ButtonContact.loadCircularBitmapFromString(context, thumbUri);
        }
        return thumbnail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up the layout and toolbar first, so the `findViewById` calls below can find the fab
        // and pager.
        AppUtils.initActivityToolbar(
                this, R.layout.com_activity_toolbar_viewpager_fab, 2131624636, true);

        Bundle extras = getIntent().getExtras();
        // On recreation, `readExtras` works on the saved bundle because `onSaveInstanceState`
        // writes the same "_id", "FullName" and "Favorite" keys as the launch extras.
        if (savedInstanceState != null) {
            actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
            refreshService = savedInstanceState.getBoolean("RefreshService", false);
            lastMenuId = savedInstanceState.getInt("lastIdMenu");
            resultCode = savedInstanceState.getInt("ResultOk");
            readExtras(savedInstanceState);

            // `date` is restored from the keys saved with the "Year" prefix; the two snapshot
            // dates use their own prefixes.
            date = new CalendarDate(savedInstanceState, "Year");
            state.changed = savedInstanceState.getBoolean("lastChanged", false);
            state.optionList = savedInstanceState.getInt("OptionList");
            state.listDate = new CalendarDate(savedInstanceState, "lastDateList");
            state.totalDate = new CalendarDate(savedInstanceState, "lastDateTotal");
        } else {
            // The launching intent must carry extras: they are read here and at the "LastTab"
            // check below with no null check.
            readExtras(extras);
            // A "Year" key in the extras means a date was passed, and it is read with an empty key
            // prefix; otherwise the period starts at today.
            date = extras.containsKey("Year") ? new CalendarDate(extras, "") : CalendarDate.getToday();
        }
        s21Enabled = ExportPreference.GetS21Enabled(this);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        fab = findViewById(R.id.fab);
        // On the info tab `addItem` is visible, so the button edits this publisher (request 0)
        // with its full bundle. On the report tab `addItem` is hidden, so the button goes to
        // `launchEntry`. The button is gone on the summary tab.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addItem.isVisible()) {
                    if (tabController.currentTabId() == 0) {
                        Intent intent = new Intent(PublisherDetailActivity.this, PublisherSaveActivity.class);
                        intent.putExtras(PublisherLauncher.loadPublisherBundleFiltered(publisherId, PublisherDetailActivity.this));
                        startActivityForResult(intent, 0);
                    }
                } else {
                    launchEntry();
                }
            }
        });

        // Ids double as period options. The explicit-year entry (5) is last, and `navigate` and
        // `HeaderClickHandler` select position `getCount() - 1` to reach it, so it must stay last.
        ArrayList<AppUtils.GroupItem> options = new ArrayList<AppUtils.GroupItem>();
        options.add(new AppUtils.GroupItem(-6L, getString(2131624545)));
        options.add(new AppUtils.GroupItem(-24L, getString(2131624543)));
        options.add(new AppUtils.GroupItem(-36L, getString(2131624544)));
        options.add(new AppUtils.GroupItem(5L, getString(2131624344), true));

        // Tabs are added in a fixed order, and `currentTabId` values 0, 1 and 2 are compared
        // throughout the class.
        ViewPager viewPager = findViewById(R.id.container);
        tabController = new DetailPagerAdapter(this, viewPager, extras);
        tabController.addTab(2131624046, 0);
        tabController.addTab(2131624584, 1);
        tabController.addTab(2131624657, 2);

        // -24 is handed to the spinner adapter as its default id; the stored choice under key 1
        // decides the initial selection.
        periodAdapter = new ActionBarSpinnerAdapter(this, tabController, -24L);
        String title = getString(2131624457);
        periodAdapter.updateItems(options, periodAdapter.getStoredId(1));
        periodAdapter.subtitleSet = false;
        periodAdapter.titleText = title;
        periodAdapter.titleSet = true;
        periodAdapter.notifyDataSetChanged();

        // A stored id of 0 means nothing was stored, so the period falls back to -24.
        selectedPeriod = (int) periodAdapter.getStoredId(1);
        if (selectedPeriod == 0)
            selectedPeriod = -24;
        updateActionBar(1);

        // `refreshTabs` runs here only when `fromTouch` is false. The programmatic
        // `selectPosition(..., false)` calls in `navigate` and `HeaderClickHandler` depend on this
        // path.
        periodAdapter.selectListener = new ActionBarSpinnerAdapter.OnSpinnerItemChosenListener() {
            @Override
            public void onItemChosen(int position, long id, boolean fromTouch) {
                selectedPeriod = (int) id;
                if (!fromTouch) {
                    refreshTabs();
                }
            }
        };
        // Seeds the adapter before any tab is selected, so fragments it creates later copy the
        // current period and summary date.
        tabController.periodDate = currentPeriod();
        tabController.summaryDate = date;
        tabController.selectedOption = selectedPeriod;
        tabController.optionType = 5;

        // With the "LastTab" extra, the starting tab comes from the default shared preferences key
        // "LastTab"; otherwise it is tab 0.
        int startTabId = 0;
        if (extras.getBoolean("LastTab")) {
            startTabId = PreferenceManager.getDefaultSharedPreferences(tabController.activity).getInt("LastTab", 0);
            tabController.selectTab(startTabId);
        } else {
            tabController.selectTab(startTabId);
        }

        // The period spinner only applies to the report tab, so it is hidden for any other
        // starting tab.
        if (startTabId != 1) {
            periodAdapter.setSpinnerVisible(false);
        }
        // Sets a result right away, so even a plain back press gives the caller the current id,
        // name and favorite, with the current `resultCode`.
        setResultIntent();

        // Registered after the initial selection. Later tab changes update the menu and title, and
        // show the spinner only on tab 1.
        tabController.tabListener = new TabPagerAdapter.OnTabChangedListener() {
            @Override
            public void onTabSelected(int oldPosition, int position, boolean isSwipe, boolean isSmooth) {
                updateToolbar(position);
                periodAdapter.setSpinnerVisible(position == 1);
            }
        };
    }

    /**
     * Option 5 returns `date` itself, not a copy, so a caller that mutates the result mutates
     * `date`. Other options return `adjustedServiceDate` of the negated value; for example, -24
     * calls `adjustedServiceDate(24)`.
     */
    public final CalendarDate currentPeriod() {
        if (selectedPeriod == 5)
            return date;
        return PublisherLauncher.adjustedServiceDate(-selectedPeriod);
    }

    /**
     * Any option other than the three spans, including 5, is titled with `date`'s display string.
     */
    public final String periodTitle(int option) {
        String title;
        switch (option) {
            case -6:
                title = getString(2131624545);
                break;
            case -24:
                title = getString(2131624543);
                break;
            case -36:
                title = getString(2131624544);
                break;
            default:
                title = date.toDisplayString(this);
        }
        return title;
    }

    /**
     * Missing keys fall back to the `Bundle` defaults 0 and null. Favorite is read as an int,
     * where 1 means true.
     */
    public final void readExtras(Bundle args) {
        publisherId = args.getLong("_id");
        fullName = args.getString("FullName");
        favorite = (args.getInt("Favorite") == 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.com_activity_detail, menu);
        // Caches the inflated items; `updateToolbar` and `updateMenu` toggle their visibility and
        // titles later.
        addItem = menu.findItem(R.id.com_menu_add);
        deleteItem = menu.findItem(R.id.com_menu_delete);
        shareItem = menu.findItem(R.id.com_menu_share);
        exportItem = menu.findItem(R.id.com_menu_export);
        sendItem = menu.findItem(R.id.com_menu_send);

        // Ids 2, 3 and 4 are decoded directly in `onOptionsItemSelected`; 11 to 15 belong to the
        // submenus and go through `handleMenuAction`.
        int id = 3;
        previousItem = menu.add(Menu.NONE, id, Menu.NONE, 2131624250);
        previousItem.setIcon(R.drawable.com_ic_go_previous_white);
        previousItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        id = 4;
        nextItem = menu.add(Menu.NONE, id, Menu.NONE, 2131624248);
        nextItem.setIcon(R.drawable.com_ic_go_next_white);
        nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        id = 2;
        favoriteItem = menu.add(Menu.NONE, id, Menu.NONE, 2131624197);
        favoriteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        updateFavoriteIcon();

        // Both submenu headers use id 11. Their children are 12/13 under share and 14/15 under
        // export; 12 and 14 send the current tab's report, and 13 and 15 export the period
        // summary.
        int groupId = Menu.NONE, actionId = 11;
        SubMenu submenu1 = menu.addSubMenu(groupId, actionId, Menu.NONE, 2131624256);
        submenu1.add(groupId, actionId + 1, 1, 2131624499);
        submenu1.add(groupId, actionId + 2, 2, 2131624442);
        shareSubItem = submenu1.getItem();
        shareSubItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        SubMenu submenu2 = menu.addSubMenu(groupId, actionId, Menu.NONE, 2131624246);
        submenu2.add(groupId, actionId + 3, 1, 2131624499);
        submenu2.add(groupId, actionId + 4, 2, 2131624442);
        exportSubItem = submenu2.getItem();
        exportSubItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Must run after every cached item exists, since `updateToolbar` dereferences all of them.
        updateToolbar(tabController.currentTabId());

        return true;
    }

    /**
     * Opened lazily on first use and closed in `onDestroy`; callers always go through this method
     * rather than the field.
     */
    public final PublisherDatabase getDatabase() {
        if (database == null) {
            database = new PublisherDatabase(this, false);
            database.open(5002);
        }
        return database;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.com_menu_add) {
            launchEntry();
            return true;
        } else if (id == R.id.com_menu_delete) {
            // Delete only applies on the info tab; `PublisherDeleteClickListener` acts on the
            // confirmation.
            if (tabController.currentTabId() == 0) {
                AppUtils.showConfirmDialog(this, fullName, app.share.AppUtils.concatResourceStringLines(this, 2131624130,
                        2131624637, 2131624638, 2131624177), new PublisherDeleteClickListener(this));
            }
            return true;
        } else if (id == 3) {
            navigate(-1);
            return true;
        } else if (id == 4) {
            navigate(1);
            return true;
        } else if (id == 2) {
            updateFavorite();
            return true;
        } else if (handleMenuAction(id)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The icon flips before the write. The result is marked OK only when the database reports
     * success, so the caller refreshes only after a stored change.
     */
    private void updateFavorite() {
        favorite = !favorite;
        updateFavoriteIcon();

        if (getDatabase().setFavorite(publisherId, favorite ? 1 : 0)) {
            finishWithResult();
        }
    }

    /**
     * The id is recorded before anything runs, so a permission request triggered by the export can
     * replay it. Unknown ids return false, leaving the item to the caller.
     */
    public final boolean handleMenuAction(int id) {
        FileExporter.ExportCallback
                exportCallback = FileExporter.ExportCallback.Export,
                shareCallback = FileExporter.ExportCallback.Share;

        lastMenuId = id;
        if (id == R.id.com_menu_export) {
            sendReport(exportCallback);
        } else if (id == R.id.com_menu_send) {
            sendReport(FileExporter.ExportCallback.Send);
        } else if (id == R.id.com_menu_share) {
            sendReport(shareCallback);
        } else if (id == 14) {
            sendReport(exportCallback);
        } else if (id == 15) {
            exportSummary(exportCallback);
        } else if (id == 12) {
            sendReport(shareCallback);
        } else if (id == 13) {
            exportSummary(shareCallback);
        } else {
            return false;
        }
        return true;
    }

    public final void shiftPeriod(int shift) {
        // The shifted date is clamped by service year. A later service year than today's gives
        // month 8 of date.getServiceYear(). An earlier one gives month 7 of getServiceYear() + 1. The
        // same service year replaces date with today. The day is left as it is in the first two
        // cases.
        date.year += shift;
        // The first two branches change `date` in place, so any holder of the same object, such as
        // the adapter's `summaryDate`, sees the new values. The last branch swaps in a new object.
        CalendarDate today = CalendarDate.getToday();
        if (date.getServiceYear() > today.getServiceYear()) {
            date.year = date.getServiceYear();
            date.month = 8;
        } else if (date.getServiceYear() < today.getServiceYear()) {
            date.year = date.getServiceYear() + 1;
            date.month = 7;
        } else {
            date = today;
        }
    }

    /**
     * The summary tab always steps through explicit years (option 5), whatever the spinner shows.
     */
    public final void navigate(int shift) {
        int navigationPeriod;
        navigationPeriod = (tabController.currentTabId() != 2) ? selectedPeriod : 5;
        // For a relative span, the date is shifted and the spinner is moved to its last entry, the
        // explicit year, instead of calling `refreshTabs` here.
        if ((navigationPeriod == -24) || (navigationPeriod == -36)
                || (navigationPeriod == -6)) {
            shiftPeriod(shift);
            periodAdapter.selectPosition(periodAdapter.getCount() - 1, false);
        } else {
            shiftPeriod(shift);
            refreshTabs();
        }
    }

    // Opens the clicked service year in the period tab and remembers the previous selection for the back key.
    public void HeaderClickHandler(View view) {
        // Works only on tab 1 with a live report fragment that returns arguments for the clicked
        // header; otherwise it does nothing.
        DetailPagerAdapter controller = tabController;
        CursorListFragment periodFragment;
        Bundle bundle;
        if (controller.currentTabId() == 1 && (periodFragment = controller.periodFragment) != null) {
            bundle = periodFragment.getItemArguments(view);
        } else {
            bundle = null;
        }
        if (bundle == null) {
            return;
        }
        int year = bundle.getInt(PublisherDatabase.SERVICE_YEAR_COLUMN);
        // Snapshots the current option and dates before overwriting them, so `onKeyUp` can return
        // to them.
        state.changed = true;
        state.listDate = currentPeriod();
        state.totalDate = date;
        state.optionList = selectedPeriod;
        selectedPeriod = 5;
        date = new CalendarDate(year, 7, 31);
        // If the spinner is not already on the explicit-year entry, selecting it triggers the
        // refresh; otherwise `refreshTabs` applies the new date directly.
        int lastPosition = periodAdapter.getCount() - 1;
        if (periodAdapter.getSelectedPosition() != lastPosition && tabController.currentTabId() != 2) {
            periodAdapter.selectPosition(lastPosition, false);
        } else {
            refreshTabs();
        }
    }

    /**
     * Event Handler
     */
    @Override
    public void onRowSelected(Cursor cursor, View view, int position, boolean isLongClick) {
        // Keeps the row as `lastBundle` and opens its detail with request 2, whose OK result
        // reloads the lists in `onActivityResult`.
        lastBundle = AppUtils.cursorToBundle(cursor);
        PublisherLauncher.startDetailWithBundle(this, lastBundle, 2);
    }

    @Override
    public void onRowContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Looks the report up with its own `PublisherDatabase` instance, closed in the finally
        // block, rather than the one from `getDatabase`.
        long id = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).id;
        Bundle bundle = null;

        PublisherDatabase db = new PublisherDatabase(this, true);
        Cursor cursor = null;
        try {
            db.open(5002);
            cursor = db.queryWhereEquals("reports", db.buildServiceReportQuery("reports").toArray(), "_id", String.valueOf(id), null, null);
            bundle = AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            app.share.AppUtils.showError(e, this);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.closeHelper();
        }

        if (bundle != null) {
            CharSequence title;
            int year, month;

            year = bundle.getInt("Year");
            month = bundle.getInt("Month");

            title = app.share.AppUtils.getMonthYearLabel(this, month, year);
            title = title.toString();
            contextMenu.setHeaderTitle(title);

            String lowerCase = getString(2131624305).toLowerCase();
            // Items 11 and 12 of this menu go to `onContextItemSelected`, not to the options-menu
            // handler.
            contextMenu.add(Menu.NONE, 11, Menu.NONE, getString(2131624244, lowerCase));
            contextMenu.add(Menu.NONE, 12, Menu.NONE, getString(2131624242, lowerCase));
        }

        // Assigned even when null, so a failed lookup clears the previously kept row.
        lastBundle = bundle;
    }

    @Override
    public void onItemClicked(TimeValuePair item) {
        // `item.first` is used as the date for the lookup; when no bundle comes back, nothing
        // opens.
        Bundle bundle = PublisherLauncher.loadPublisherBundleByDate(publisherId, item.first, this);
        if (bundle != null)
            PublisherLauncher.startDetailWithBundle(this, bundle, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bundle values = null;
        if (data != null) {
            values = data.getExtras();
            // The action-bar refresh flag is passed on to the caller whatever the result code.
            if (values != null && values.getBoolean("ActionBarRefresh", false)) {
                actionBarRefresh = true;
                setResultIntent();
            }
        }

        if (resultCode == RESULT_OK) {
            // Request 0 comes from the fab edit, 1 from `launchEntry` on the info tab, 2 from
            // report detail screens, and 3 leads to `deleteRecord`.
            switch (requestCode) {
                case 0:
                    // With `RESULT_OK`, requests 0 and 1 expect the returned extras to be present,
                    // since `readExtras` dereferences them.
                    readExtras(values);
                    PublisherDetailFragment fragment = tabController.infoFragment;
                    if (fragment != null) {
                        fragment.itemId = values.getLong("_id");
                        fragment.bindPublisher();
                    }
                    break;
                case 1:
                    readExtras(values);
                    fragment = tabController.infoFragment;
                    if (fragment != null) {
                        fragment.itemId = values.getLong("_id");
                        fragment.bindPublisher();
                    }
                    // The other tabs switch to the new publisher too; tabs not made yet take it
                    // from savedState.
                    tabController.savedState.putAll(values);
                    if (tabController.periodFragment != null) {
                        tabController.periodFragment.publisherId = publisherId;
                        tabController.periodFragment.fullName = fullName;
                    }
                    if (tabController.summaryFragment != null) {
                        tabController.summaryFragment.mPublisherId = publisherId;
                        tabController.summaryFragment.mFullName = fullName;
                    }
                    tabController.refreshFragments();
                    break;
                case 2:
                    // Report changes only reload the lists and mark the result, so the return
                    // skips the header updates below.
                    refreshService = true;
                    tabController.refreshFragments();
                    finishWithResult();
                    return;
                case 3:
                    deleteRecord();
                    return;
                default:
                    return;
            }
            //show changes in previous activity
            updateFavoriteIcon();
            updateActionBar(tabController.currentTabId());
            finishWithResult();
        }
    }

    public final void launchEntry() {
        // On the info tab only the group id is passed, so the save screen starts with the current
        // group, and request 1 repoints every tab at the publisher it returns.
        if (tabController.currentTabId() == 0) {
            Intent intent = new Intent(PublisherDetailActivity.this, PublisherSaveActivity.class);
            Bundle bundle = PublisherLauncher.loadPublisherBundleFiltered(publisherId, this);
            intent.putExtra("idGroup", bundle.getLong("idGroup"));
            startActivityForResult(intent, 1);
        } else {
            int periodCode;
            CalendarDate reportDate;
            // For relative spans the entry month is today's, moved back one month through day 20.
            // On day 15 the previous month's service year is used; on day 21 the current one is
            // used.
            if ((selectedPeriod == -24)
                    || (selectedPeriod == -36)
                    || (selectedPeriod == -6)) {
                reportDate = CalendarDate.getToday();
                if (reportDate.day <= 20) {
                    reportDate.addMonths(-1);
                }
            } else {
                reportDate = date;
            }
            periodCode = reportDate.getServiceYear();

            // Opens the service detail with request 2, so a saved report reloads the lists on
            // return.
            PublisherLauncher.startServiceDetail(this, publisherId, periodCode, null, 2);
        }
    }

    /**
     * Deletes the report kept in `lastBundle`, so the context menu must have set it first. A
     * thrown error only shows a toast.
     */
    public final void deleteRecord() {
        Bundle data = lastBundle;
        boolean done = false;
        try {
            done = getDatabase().deleteReport(data.getLong("_id"), publisherId);
        } catch (Exception e) {
            app.share.AppUtils.showExceptionToast(e, this);
        }
        // Lists reload and the result is marked only when the database reports that the row was
        // removed.
        if (done) {
            refreshService = true;
            tabController.refreshFragments();
            finishWithResult();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both ids act on `lastBundle` from `onRowContextMenu`. 11 opens the detail with request
        // 2, and 12 asks for confirmation through `PublisherSaveListener`.
        if (id == 11) {
            PublisherLauncher.startDetailWithBundle(this, lastBundle, 2);
            return true;
        } else if (id == 12) {
            Bundle bundle = lastBundle;
            int year = bundle.getInt("Year");
            int month = bundle.getInt("Month");
            int day = bundle.getInt("Day");

            String title = app.share.AppUtils.getMonthYearLabel(this, month, year);

            PublisherSaveListener listener = new PublisherSaveListener(this);
            AppUtils.showConfirmDialog(this, title, getString(2131624177), listener);

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Denied requests are ignored. For the three export request codes, the blocked action is
        // repeated once permissions are granted.
        boolean allowed = AppUtils.isAllPermissionsGranted(this, grantResults);
        if (allowed) {
            switch (requestCode) {
                case 8460:
                case 8461:
                case 8462:
                    // On the summary tab, the totals card repeats its own last action; elsewhere
                    // the last menu action id is replayed.
                    if (tabController.currentTabId() == 2) {
                        PublisherTotalFragment summaryFragment = tabController.summaryFragment;
                        if (summaryFragment != null) {
                            CardReportPublisher card = summaryFragment.mTotalCard;
                            card.handleAction(card.lastAction);
                        }
                    } else {
                        handleMenuAction(lastMenuId);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void sendReport(FileExporter.ExportCallback callback) {
        DetailPagerAdapter controller = tabController;
        String title = fullName;
        // Output depends on the tab. The fragment for the current tab must already exist, since it
        // is dereferenced without a check.
        switch (controller.currentTabId()) {
            case 0:
                PublisherDetailFragment fragment = controller.infoFragment;
                // Builds an HTML summary from the fragment's arguments and the text currently
                // shown in its views, so the output matches what is on screen.
                HtmlBuilder htmlBuilder = new HtmlBuilder(fragment.context);
                htmlBuilder.appendHeading(2131624271);
                htmlBuilder.appendItem(fragment.args.getString("FirstName"));
                htmlBuilder.appendItem(fragment.args.getString("MiddleName"));
                htmlBuilder.appendItem(fragment.args.getString("LastName"));

                htmlBuilder.appendSection(2131624450, fragment.args.getString("GroupDesc"), fragment.privilegeView.getText().toString());
                htmlBuilder.appendSection(2131624514, fragment.baptView.getText().toString(),
                        fragment.birthView.getText().toString(), fragment.genderView.getText().toString());

                htmlBuilder.appendSection(2131624160, fragment.mobileView.getText().toString(),
                        fragment.homeView.getText().toString(), fragment.workView.getText().toString(),
                        fragment.emailView.getText().toString());

                TextView street = fragment.placeView.streetView;
                TextView city = fragment.placeView.cityView;
                // The address heading appears only when the street or city view has visible text,
                // and each line is added only when its own view qualifies.
                boolean showAddress = htmlBuilder.hasVisibleText(street) || htmlBuilder.hasVisibleText(city);
                if (showAddress) {
                    htmlBuilder.appendHeading(2131624149);

                    street = fragment.placeView.streetView;
                    city = fragment.placeView.cityView;
                    if (htmlBuilder.hasVisibleText(street))
                        htmlBuilder.appendItem(street.getText().toString());
                    if (htmlBuilder.hasVisibleText(city))
                        htmlBuilder.appendItem(city.getText().toString());
                }
                Bounds place = fragment.placeView.place;
                // When a place is set, it is centered before the maps URL is built and appended.
                if (place != null) {
                    place.center();
                    htmlBuilder.appendItem(fragment.placeView.buildMapsUrl());
                }
                htmlBuilder.appendSection(2131624285, fragment.args.getString("Notes"));

                // Only the `Send` callback passes true here; `Export` and `Share` pass false.
                app.share.AppUtils.sendEmail(htmlBuilder.context, callback == FileExporter.ExportCallback.Send, title,
                        htmlBuilder.toString(), null, new String[0]);
                break;
            case 1:
                ServiceReportFragment periodFragment = controller.periodFragment;
                // The report tab exports using the fragment's own publisher, period and option
                // rather than the activity's fields.
                ServiceReportFragment.startExport(callback, title, periodFragment.getActivity(), periodFragment.publisherId, periodFragment.period, periodFragment.option);
                break;
            case 2:
                // The summary tab ignores the callback and shows the totals card's share dialog.
                controller.summaryFragment.mTotalCard.showShareDialog();
        }
    }

    public final void exportSummary(FileExporter.ExportCallback callback) {
        // Does nothing until the report tab's fragment has been created, since the export reads
        // its period and option.
        ServiceReportFragment fragment = tabController.periodFragment;
        if (fragment != null) {
            ReportExporter.runExportAsync(callback, fragment.getActivity(), fragment.publisherId,
                    fragment.fullName, fragment.period, fragment.option);
        }
    }

    public final void refreshTabs() {
        // The adapter fields are updated first, so fragments created later start from the same
        // period.
        DetailPagerAdapter controller = tabController;
        CalendarDate periodDate = currentPeriod(),
                summaryDate = date;
        int option = selectedPeriod;
        controller.periodDate = periodDate;
        controller.summaryDate = summaryDate;
        controller.selectedOption = option;
        controller.optionType = 5;

        ServiceReportFragment periodFragment = controller.periodFragment;
        if (periodFragment != null) {
            // The three relative spans all map to fragment option 10; `createFragment` uses the
            // same mapping.
            if ((option == -24) || (option == -36) || (option == -6))
                option = 10;

            // Reloads only when the option or period actually differs. For example, moving from
            // -24 to -36 maps both to 10 and reloads only if the period date differs.
            if (periodFragment.option != option || !periodFragment.period.isSameAs(periodDate)) {
                // A new row adapter is built only when the pioneer check or the flag check differs
                // between the old and new option; otherwise the existing adapter is reused with
                // new data.
                boolean pioneerBranch = ServiceReportFragment.isPioneerOption(periodFragment.option) != ServiceReportFragment.isPioneerOption(option),
                        listBranch = PublisherLauncher.isFlagSet(periodFragment.option) != PublisherLauncher.isFlagSet(option);
                periodFragment.period = periodDate.copy();
                periodFragment.option = option;
                if (pioneerBranch || listBranch) {
                    periodFragment.setAdapter(ServiceReportFragment.createReportAdapter(periodFragment.context, option));
                }
                periodFragment.applyLoadResult(false, false, periodFragment.createStateBundle());
            }
        }
        PublisherTotalFragment summaryFragment = controller.summaryFragment;
        if (summaryFragment != null) {
            // The summary always uses option 5 with `date`, and reloads only when either differs
            // from what it holds.
            if (summaryFragment.mOption != 5 || !summaryFragment.mPeriod.isSameAs(summaryDate)) {
                summaryFragment.mPeriod = summaryDate.copy();
                summaryFragment.mOption = 5;
                summaryFragment.restartLoader(summaryFragment.createState());
            }
        }

        updateActionBar(tabController.currentTabId());
    }

    public final void updateFavoriteIcon() {
        if (favoriteItem != null) {
            favoriteItem.setIcon(favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
        }
    }

    /**
     * Builds the result from the current fields each time. The two refresh flags are added only
     * when set, and `resultCode` decides whether the caller treats it as OK.
     */
    public final void setResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("_id", publisherId);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Favorite", favorite);
        if (actionBarRefresh) {
            intent.putExtra("ActionBarRefresh", actionBarRefresh);
        }
        if (refreshService) {
            intent.putExtra("RefreshService", refreshService);
        }
        setResult(resultCode, intent);
    }

    /**
     * Does not finish the activity; it only marks the result as OK and rebuilds the intent, so the
     * caller sees it when this screen closes.
     */
    public final void finishWithResult() {
        resultCode = RESULT_OK;
        setResultIntent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones `onCreate` and `readExtras` read back on recreation.
        outState.putInt("ResultOk", resultCode);
        outState.putBoolean("ActionBarRefresh", actionBarRefresh);
        outState.putBoolean("RefreshService", refreshService);
        outState.putInt("lastIdMenu", lastMenuId);
        outState.putLong("_id", publisherId);
        outState.putString("FullName", fullName);
        outState.putInt("Favorite", favorite ? 1 : 0);

        date.saveToBundle(outState, "Year");
        outState.putInt("OptionList", selectedPeriod);
        outState.putBoolean("lastChanged", state.changed);
        // The snapshot dates stay null until the first header click, so they are written only when
        // present.
        if (state.listDate != null)
            state.listDate.saveToBundle(outState, "lastDateList");
        if (state.totalDate != null)
            state.totalDate.saveToBundle(outState, "lastDateTotal");
        outState.putInt("OptionList", state.optionList);
    }

    @Override
    public void onDestroy() {
        // Closes the lazily opened database and clears the field, so `getDatabase` would reopen it
        // rather than reuse a closed one.
        if (database != null) {
            database.closeHelper();
            database = null;
        }
        tabController.clearTabs();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (tabController.currentTabId()) {
                case 1:
                case 2:
                    // With a pending header snapshot, back restores the earlier option and dates
                    // and consumes the key; `changed` is cleared first, so the next back press
                    // leaves normally.
                    if (state.changed) {
                        selectedPeriod = state.optionList;
                        CalendarDate period = currentPeriod();
                        state.changed = false;
                        periodAdapter.selectById(state.optionList, true);
                        period.year = state.listDate.year;
                        period.month = state.listDate.month;
                        period.day = state.listDate.day;
                        date.year = state.totalDate.year;
                        date.month = state.totalDate.month;
                        date.day = state.totalDate.day;
                        refreshTabs();
                        return true;
                    }
                    break;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Tab 1 shows its period in the spinner's subtitle; tab 2 always titles the explicit year from
     * `date`.
     */
    public final void updateActionBar(int currentTabId) {
        switch (currentTabId) {
            case 0:
                actionBar.setTitle(2131624636);
                actionBar.setSubtitle(fullName);
                break;
            case 1:
                periodAdapter.setSubtitle(periodTitle(selectedPeriod));
                break;
            case 2:
                actionBar.setTitle(2131624457);
                actionBar.setSubtitle(periodTitle(5));
                break;
        }
    }

    /**
     * Does nothing before the menu exists. `updateMenu` sets the add and delete visibility first,
     * and this method then hides add, delete, favorite and send on tabs 1 and 2, which are the
     * only tabs showing previous/next.
     */
    public final void updateToolbar(int position) {
        boolean hide = false, enableNav = false;
        if (addItem != null) {
            switch (position) {
                case 0:
                    updateMenu(2131624636, false);
                    fab.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    updateMenu(2131624636, true);
                    fab.setVisibility(View.VISIBLE);
                    hide = true;
                    enableNav = true;
                    break;
                case 2:
                    updateMenu(2131624636, false);
                    fab.setVisibility(View.GONE);
                    hide = true;
                    enableNav = true;
                    break;
            }
            updateActionBar(position);

            addItem.setVisible(!hide);
            deleteItem.setVisible(!hide);
            favoriteItem.setVisible(!hide);

            previousItem.setVisible(enableNav);
            nextItem.setVisible(enableNav);
            sendItem.setVisible(!hide);
        }
    }

    /**
     * Share/export visibility by case: on the info tab, plain share only. On a report tab without
     * s21, plain share and export. With s21, only the two submenus.
     */
    public final void updateMenu(int rowNameResource, boolean isService) {
        String rowName = getString(rowNameResource);
        addItem.setTitle(getResources().getString(2131624240, rowName));
        deleteItem.setTitle(getResources().getString(2131624242, rowName));

        deleteItem.setVisible(!isService);
        addItem.setVisible(!isService);
        shareItem.setVisible(!isService || !s21Enabled);
        exportItem.setVisible(isService && !s21Enabled);
        shareSubItem.setVisible(isService && s21Enabled);
        exportSubItem.setVisible(isService && s21Enabled);

        // The fab shows a plus icon on the report tab and a pencil icon elsewhere.
        int iconRes = (isService) ? R.drawable.com_ic_plus_white_24dp : R.drawable.com_ic_pencil_white_24dp;
        fab.setIcon(iconRes);
    }

    /**
     * Holds the period settings that newly created fragments copy, plus references to the live
     * fragments that the activity reaches into.
     */
    public static class DetailPagerAdapter extends TabPagerAdapter {

        public CalendarDate periodDate;
        public CalendarDate summaryDate;
        public int selectedOption, optionType;
        public PublisherDetailFragment infoFragment = null;
        public ServiceReportFragment periodFragment = null;
        public PublisherTotalFragment summaryFragment = null;

        public DetailPagerAdapter(AppCompatActivity activity, ViewPager pager, Bundle args) {
            super(activity, pager);

            // `savedState` starts as the launch extras; `onActivityResult` adds returned values to
            // it so later fragments pick up a changed publisher.
            savedState = args;
        }

        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    // The info fragment receives `savedState` itself as its arguments.
                    fragment = infoFragment = new PublisherDetailFragment();
                    infoFragment.setArguments(savedState);
                    break;
                case 1:
                    fragment = periodFragment = new ServiceReportFragment();
                    // Copies the dates so later changes to the activity's `date` reach the
                    // fragments only through `refreshTabs`. Any other position gets an empty
                    // `Fragment`.
                    int option = (selectedOption == -36 || selectedOption == -24 || selectedOption == -6) ? 10 : selectedOption;
                    periodFragment.publisherId = savedState.getLong("_id");
                    periodFragment.fullName = savedState.getString("FullName");
                    periodFragment.period = periodDate.copy();
                    periodFragment.option = option;
                    fragment = periodFragment;
                    break;
                case 2:
                    fragment = summaryFragment = new PublisherTotalFragment();
                    summaryFragment.mPublisherId = savedState.getLong("_id");
                    summaryFragment.mFullName = savedState.getString("FullName");
                    summaryFragment.mPeriod = summaryDate.copy();
                    summaryFragment.mOption = optionType;
                    fragment = summaryFragment;
                    break;
                default:
                    fragment = new Fragment();
                    break;
            }

            return fragment;
        }

        @Override
        public void setTabId(Fragment frag, int position) {
            switch (position) {
                case 0:
                    infoFragment = (PublisherDetailFragment) frag;
                    break;
                case 1:
                    periodFragment = (ServiceReportFragment) frag;
                    break;
                case 2:
                    summaryFragment = (PublisherTotalFragment) frag;
                    break;
            }
        }

        /**
         * Reloads the report list and the summary with fresh state. The summary reloads only once
         * it has a context, and the info tab is not reloaded here.
         */
        public void refreshFragments() {
            CursorListFragment fragment;
            fragment = periodFragment;
            if (fragment != null) {
                fragment.restartLoader(fragment.createStateBundle());
            }
            LoaderFragmentBase fb;
            fb = summaryFragment;
            if (fb != null && fb.context != null) {
                fb.restartLoader(fb.createState());
            }
        }
    }
}
