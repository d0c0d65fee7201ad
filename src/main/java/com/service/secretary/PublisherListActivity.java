/*
 * Shows the publisher list in a one-tab pager, with a group spinner in the action bar, a drawer of
 * filters, and sort, group-by and period menus. onCreate turns intent extras into mode flags and a
 * CalendarDate period, builds drawer items for the current ListMode, sets up ListController and
 * starts loader 0, which fills the spinner with groups. restartLoader and reloadList copy the
 * chosen sort, group, filter and period into ListController, which passes them to its
 * PublisherListFragment. If that fragment is not attached yet, the change waits in pendingRefresh
 * until setTabId. Actions that need a permission keep pendingView, pendingIds or lastMenuId and
 * run again from onRequestPermissionsResult. finishWithRefresh records RESULT_OK, and
 * onSaveInstanceState keeps it across recreation.
 */
package com.service.secretary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.report.export.ReportExporter;
import app.report.ApplicationDeleteListener;
import app.report.PublishersReportTask;
import app.report.PublisherContactListener;
import app.report.PublisherDatabase;
import app.report.PublisherDeleteListener;
import app.report.PublisherExportTask;
import app.report.PublisherLauncher;
import app.report.PublisherListFragment;
import app.report.PublisherListFragment.ListMode;
import app.report.PublisherMenuItemListener;
import app.report.PublisherPickListener;
import app.report.PublisherRemoveListener;
import app.report.PublisherExportRunnable;
import app.report.PublisherReportTask;
import app.report.PublisherKmlExportRunnable;
import app.report.PublisherActionListener;
import app.report.S21ExportTask2;
import app.share.AppUtils;
import app.dialogs.AppUtils.GroupItem;
import app.dialogs.CalendarDate;
import app.dialogs.CursorListFragment;
import app.dialogs.Duration;
import app.fingerprint.ReauthActivity;
import app.export.FileExporter;
import app.image.ActionBarSpinnerAdapter;
import app.image.BaseDatabase;
import app.image.DrawerAdapter;
import app.image.DrawerAdapter.DrawerItem;
import app.image.TabPagerAdapter;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.NavigationDrawerFragment;
import com.service.secretary.preferences.GeneralPreference;
import com.service.secretary.preferences.ImportPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity handles its own drawer, row, loader (loader id 0, the group list), import-update,
 * Action and StateAware callbacks, so each of those entry points lands in a method below.
 */
public class PublisherListActivity extends ReauthActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, CursorListFragment.RowCallback, LoaderManager.LoaderCallbacks,
        ImportPreference.UpdateCallbacks, app.dialogs.AppUtils.Action, app.dialogs.AppUtils.StateAware {

    public static final int initialPage = 0;
    /**
     * Read from the IdParent extra and returned unchanged as IdParent in the multi-select result
     * built by the fab.
     */
    public long parentId;
    public ListController listController;
    public FloatingActionButton fab;
    /**
     * The reporting period. It comes from the extras, or from PublisherLauncher.defaultServiceDate
     * when those are empty, and is replaced from saved state. Previous and next move it. onCreate
     * and reloadList assign this same object to listController.options.
     */
    public CalendarDate paramsHolder;
    /**
     * The period unit passed to CalendarDate.addPeriods and formatPeriod. onCreate sets it to 1,
     * or to 5 in S10 mode.
     */
    public int startMode;
    /**
     * The row view of a share or export that waited for storage permission; request codes 8264 and
     * 8265 replay it.
     */
    public View pendingView;
    public NavigationDrawerFragment drawerFragment;
    public ActionBarSpinnerAdapter adapter;
    /**
     * Comma-separated ids of the checked rows, set by showActionDialog, exportSelectedPublishers
     * and startGpsAction. It survives recreation under the key listIdsChecked.
     */
    public String pendingIds;
    /**
     * The bundle of the row the user last acted on. Context-menu items, openRecord and the confirm
     * dialogs read it after the menu or dialog has closed.
     */
    public Bundle selectedExtras;
    public LoaderManager.LoaderCallbacks<List<GroupItem>> loaderCallbacks;
    public SearchView searchView;
    public MenuItem sortByFullName;
    public MenuItem sortByLastName;
    public MenuItem sortByBirth;
    public MenuItem sortByBaptism;
    /**
     * Groups loaded by loader 0. While this is null, getSelectedGroup returns a placeholder
     * GroupItem with id -2.
     */
    public List<GroupItem> publishers = null;
    /**
     * Set once a child activity reports RefreshService, and from then on passed to the caller by
     * finishWithRefresh.
     */
    public boolean refreshService = false;
    /**
     * The menu action handleMenuAction last received. Permission results 8460 to 8462 replay it,
     * and it is saved as lastIdMenu.
     */
    public int lastMenuId = -1;
    /**
     * Becomes RESULT_OK in finishWithRefresh. It is saved as ResultOk, so a recreated activity
     * sets the same result again.
     */
    public int resultCode = RESULT_CANCELED;
    public MenuItem searchItem = null;
    public MenuItem sortMenuItem = null;
    public MenuItem sortByNumber = null;
    public MenuItem sortByLastService = null;
    public boolean sortAscending = true;
    /**
     * Id of the checked sort item. The default 6 is the full-name sort, and getSortColumn maps it
     * to FullName. The saved IdMenuSort value replaces it.
     */
    public int sortMenuId = 6;
    /**
     * Id of the checked filter item in SelectToShareS21 mode. showRemindMessageOptions turns it
     * into a range of 6, 24 or 36 months.
     */
    public int filterMenuId = 0;
    public MenuItem groupByItem = null;
    public boolean groupBy = true;
    /**
     * True for ForSelection and also for ForMultiSelection. It adds the cancel item and hides the
     * normal menu items, and a single tap returns the row.
     */
    public boolean selectMode = false;
    public boolean multiSelect = false;
    public boolean selectToShare = false;
    public ListMode listMode = ListMode.Normal;
    /**
     * False for ForSendingRemind, SelectAuxiliaryPioneer and SelectOnlyPublisher. The drawer is
     * then locked and hidden, and the filter item id is neither saved nor restored.
     */
    public boolean drawerEnabled = true;
    public final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        // The loader restarts only when the text really changes, so a repeated callback with the
        // same query does not reload the list.
        public final boolean onQueryTextChange(String query) {
            CursorListFragment fragment = PublisherListActivity.this.listController.fragment;
            if (fragment != null && !fragment.searchQuery.equals(query)) {
                fragment.searchQuery = query;
                fragment.restartLoader(fragment.createStateBundle());
            }
            return true;
        }

        public final boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to the SearchView; filtering happens as the
            // user types.
            return false;
        }
    };
    /**
     * Remembers the group and drawer item in use before a header click moved away, so Back can
     * return to them.
     */
    public NavState navState = new NavState();

    /**
     * Builds the ORDER BY text for the publishers table. Menu ids 12 to 15 add their own terms and
     * then a name sort as a tiebreak. Id 7 calls addDescending and all other ids, 6 included, call
     * addAscending, with no name sort after either. For example, id 14 in ascending order gives
     * the Number term and then the name sort.
     */
    public static String buildSortQuery(Context context, int menuId, boolean ascending, MenuItem lastServiceItem) {
        BaseDatabase.OrderBuilder builder = new BaseDatabase.OrderBuilder("publishers", ascending);
        int res;

        // build sort clause
        if (menuId != 7) {
            switch (menuId) {
                case 12:
                    builder.terms.add(builder.new DateTerm("publishers", "Birth", builder.direction));
                    res = 1;
                    break;
                case 13:
                    // The built expression is Ifnull(publishers.YearBapt, 9999). Rows without a
                    // baptism year count as 9999, so in ascending order they come after the rows
                    // that have one.
                    StringBuilder sb = new StringBuilder("Ifnull(");
                    if (!AppUtils.isNullOrEmpty("publishers")) {
                        sb.append("publishers");
                        sb.append(".");
                    }
                    String expression = sb.append("Year").append("Bapt").append(", 9999)").toString();
                    builder.terms.add(builder.new PlainTerm(expression, builder.direction));
                    builder.terms.add(builder.new DateTerm("publishers", "Bapt", builder.direction));
                    builder.terms.add(builder.new DateTerm("publishers", "Bapt", builder.direction));
                    builder.terms.add(builder.new DateTerm("publishers", "Birth", builder.direction));
                    res = 1;
                    break;
                case 14:
                    builder.terms.add(builder.new Term(null, "Number", builder.direction));
                    res = 1;
                    break;
                case 15:
                    // lastServiceItem is null when the sort menu was built without the
                    // last-service entry, as for hours reports, or before the menu exists. Only
                    // the name sort is added then.
                    if (lastServiceItem != null) {
                        builder.terms.add(builder.new DateTerm("publishers", "Last", builder.direction));
                    }
                    res = 1;
                    break;
                default:
                    builder.addAscending(Boolean.FALSE);
                    res = 0;
                    break;
            }
        } else {
            builder.addDescending(Boolean.FALSE);
            res = 0;
        }
        // final name sort clause
        if (res != 0) {
            builder.addNameSort(context, Boolean.FALSE);
        }
        return builder.toString();
    }

    /**
     * The task starts only if requestPermissions reports the storage permission as granted.
     * Otherwise nothing is queued here, and the action can run again through lastMenuId when the
     * permission result comes back.
     */
    public final void startGroupsExport(FileExporter.ExportCallback action) {
        PublisherListFragment fragment = this.listController.fragment;
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            if (app.dialogs.AppUtils.requestPermissions(activity, FileExporter.getRequestCode(action), "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The task uses the fragment's current sortOrder, so the exported groups follow
                // the order shown on screen.
                PublishersReportTask task = new PublishersReportTask(fragment, activity, fragment.sortOrder, action);
                new Thread(task).start();
            }
        }
    }

    /**
     * Exports reports for the visible list on a background thread. The subtitle is the adapter's
     * explicit subtitle when one is set, otherwise the label of the selected spinner item.
     * groupName is null when the selected group is the none entry.
     */
    public final void startReportsExport(FileExporter.ExportCallback action) {
        ListController ctl = this.listController;
        String title = getCurrentFilterTitle();
        ActionBarSpinnerAdapter spinner = this.adapter;
        CharSequence subtitle = spinner.subtitleSet ? spinner.subtitleText : spinner.getItemLabel(spinner.getSelectedPosition());
        final String groupName = getGroupName(null);
        PublisherListFragment fragment = ctl.fragment;
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            PublisherReportTask task = new PublisherReportTask(
                    fragment,
                    activity,
                    fragment.groupId,
                    null,
                    fragment.sortOrder, fragment.m_item, fragment.m_date, fragment.m_groupBy,
                    groupName,
                    action,
                    title,
                    (String) subtitle);
            new Thread(task).start();
        }
    }

    /**
     * Takes the same inputs as startReportsExport: filter title, subtitle, group name and the
     * fragment's period, group, sort and filter. It hands them to PublisherExportRunnable in that
     * class's argument order.
     */
    public final void startReportsImport(FileExporter.ExportCallback action) {
        ListController ctl = this.listController;
        String title = getCurrentFilterTitle();
        ActionBarSpinnerAdapter spinner = this.adapter;
        CharSequence subtitle = spinner.subtitleSet ? spinner.subtitleText : spinner.getItemLabel(spinner.getSelectedPosition());
        final String groupName = getGroupName(null);
        PublisherListFragment fragment = ctl.fragment;
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            PublisherExportRunnable task = new PublisherExportRunnable(
                    fragment,
                    fragment.m_date,
                    fragment.groupId,
                    fragment.sortOrder,
                    fragment.m_item,
                    fragment.m_groupBy,
                    activity,
                    groupName,
                    action,
                    (String) subtitle, title);
            new Thread(task).start();
        }
    }

    /**
     * Click handler of a row's star icon, so view is that ImageView. The row bundle's Favorite
     * value is flipped: 0 is written as 1 and the filled star shown, any other value is written as
     * 0. Only a successful write refreshes the list and sets RESULT_OK through finishWithRefresh.
     * The database is closed in finally on every path.
     */
    public void ClickFavoriteHandler(View view) {
        int newValue;
        CursorListFragment fragment = this.listController.fragment;
        this.selectedExtras = fragment != null ? fragment.getItemArguments(view) : null;
        if (this.selectedExtras != null) {
            newValue = this.selectedExtras.getInt("Favorite") == 0 ? 1 : 0;
            PublisherDatabase db = new PublisherDatabase(this, false);
            try {
                db.open(5002);
                if (db.setFavorite(selectedExtras.getLong("_id"), newValue)) {
                    ImageView view1 = (ImageView) view;
                    view1.setImageResource(newValue == 0 ? R.drawable.com_ic_star_border_24px : R.drawable.com_ic_star_24px);
                    finishWithRefresh();
                }
            } catch (Exception e) {
                AppUtils.showExceptionToast(e, this);
            } finally {
                db.closeHelper();
            }
        }
    }

    /**
     * Click handler set on a row's export button; the row view identifies the publisher.
     */
    public void ExportClickHandler(View view) {
        startExportFromView(view);
    }

    /**
     * In ForSendingRemind mode a contact dialog is shown for the tapped row. Id 101 is added only
     * if PhoneMobile is set, 102 only if Email is set, 104 only if an app with a given package
     * name is installed, and 103 always. Other modes share the row as a file.
     */
    public void ShareClickHandler(View view) {
        if (this.listMode == ListMode.ForSendingRemind) {
            try {
                CursorListFragment fragment = this.listController.fragment;
                this.selectedExtras = fragment != null ? fragment.getItemArguments(view) : null;
                if (this.selectedExtras != null) {
                    ArrayList<DrawerItem> items = new ArrayList<>();
                    // A one-argument DrawerItem is the dialog's first entry, placed before the
                    // action items.
                    items.add(new DrawerItem(getString(2131624573)));
                    if (!AppUtils.isNullOrEmpty(selectedExtras.getString("PhoneMobile"))) {
                        items.add(new DrawerItem(101, getString(2131624553), ""));
                    }
                    if (!AppUtils.isNullOrEmpty(selectedExtras.getString("Email"))) {
                        items.add(new DrawerItem(102, getString(2131624661), ""));
                    }
                    if (app.dialogs.AppUtils.isAppInstalled(this, "com.whatsapp")) {
                        items.add(new DrawerItem(104, getString(2131623956), ""));
                    }
                    items.add(new DrawerItem(103, getString(2131624452), ""));
                    showListDialog(items, new PublisherActionListener(this, items), selectedExtras.getString("FullName"));
                }
            } catch (Exception e) {
                AppUtils.showExceptionToast(e, this);
            }
        } else {
            startShareFromView(view);
        }
    }

    /**
     * Without the permission the ids are kept in pendingIds, and request 8274 calls this again
     * with them. The cancel flag is cleared before a new task starts.
     */
    public final void exportSelectedPublishers(String ids) {
        if (app.dialogs.AppUtils.requestPermissions(this, 8274, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The date range comes from the filter menu choice: 6, 24 or 36 months.
            CalendarDate date = showRemindMessageOptions();
            String query = getSortQuery();
            GroupItem group = getSelectedGroup();
            int filterId = getCurrentFilterId();
            ReportExporter.cancelled = false;
            // The task receives the checked ids with the current sort, group, filter and date. It
            // runs on its own thread so the UI is not blocked.
            S21ExportTask2 task = new S21ExportTask2(this, ids, query, group, filterId, date, 10);
            new Thread(task).start();
        } else {
            this.pendingIds = ids;
        }
    }

    /**
     * Called after the period changes. The subtitle is refreshed and the controller's options are
     * pointed at paramsHolder. The fragment then reloads with its current filter and group-by.
     * With no fragment yet, pendingRefresh makes setTabId run updateQuery when it attaches.
     */
    public final void reloadList() {
        adapter.setSubtitle(getSubtitle());
        ListController ctl = this.listController;
        CalendarDate options = ctl.options = this.paramsHolder;
        PublisherListFragment fragment = ctl.fragment;
        if (fragment != null) {
            fragment.updateState(fragment.m_item, fragment.m_groupBy, options);
        } else {
            ctl.pendingRefresh = true;
        }
    }

    /**
     * Copies the current menu, spinner and drawer choices into the controller before pushing them
     * to the fragment. A fragment created or attached later then starts from the same values.
     */
    public final void restartLoader() {
        ListController ctl = this.listController;
        ctl.sortQuery = getSortQuery();
        ctl.sortColumn = getSortColumn();
        // Before the groups have loaded, this is the placeholder id -2.
        ctl.groupId = getSelectedGroup().id;
        ctl.filterId = getCurrentFilterId();
        ctl.groupBy = this.groupBy;
        if (ctl.fragment != null) {
            ctl.fragment.updateQuery(ctl.sortQuery, ctl.sortColumn, ctl.groupId, ctl.filterId, ctl.groupBy, ctl.options);
        } else {
            ctl.pendingRefresh = true;
        }
    }

    /**
     * Click handler of a list section header; its row bundle carries idGroup. A value of zero or
     * more names a group: the spinner moves to it, and the previous group and filter are kept in
     * navState for Back. A negative value in S10 mode names a drawer item by its negated id, so
     * idGroup -61 selects drawer item 61.
     */
    public void HeaderClickHandler(View view) {
        CursorListFragment fragment = this.listController.fragment;
        long idGroup = (fragment != null ? fragment.getItemArguments(view) : null).getLong("idGroup");
        if (idGroup >= 0L) {
            long oldId = getSelectedGroup().id;
            if (oldId != idGroup) {
                this.navState.pending = true;
                this.navState.groupId = oldId;
                this.navState.itemId = getCurrentFilterId();
                // Passing false makes the spinner listener in onCreate call restartLoader, so the
                // list reloads for the new group.
                adapter.selectById(idGroup, false);
            }
        } else if (this.listMode == ListMode.S10) {
            this.navState.pending = true;
            this.navState.groupId = getSelectedGroup().id;
            this.navState.itemId = getCurrentFilterId();
            NavigationDrawerFragment drawer = this.drawerFragment;
            int position = drawer.getPositionForId(-idGroup);
            // When selectPosition returns true, the drawer's callbacks are called with the item at
            // that position, so the drawer selection is applied as if the user had picked it.
            if (drawer.selectPosition(position, true)) {
                NavigationDrawerFragment.NavigationDrawerCallbacks callbacks = drawer.callbacks;
                if (callbacks != null) {
                    DrawerAdapter drawerAdapter = drawer.mDrawerAdapter;
                    if (drawerAdapter != null) {
                        callbacks.onNavigationItemSelected(drawerAdapter.getDrawerItem(position));
                    }
                }
            }
        }
    }

    /**
     * Shares a single row. Request code 8264 is used for the storage permission. If it is missing,
     * the view is kept and onRequestPermissionsResult calls this again once it is granted.
     */
    public final void startShareFromView(View view) {
        if (app.dialogs.AppUtils.requestPermissions(this, 8264, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ListController ctl = this.listController;
            CalendarDate date = showRemindMessageOptions();
            if (ctl.fragment != null)
                ctl.fragment.exportRow(FileExporter.ExportCallback.Share, view, date, 10);
        } else {
            this.pendingView = view;
        }
    }

    /**
     * Needs READ_CONTACTS under request code 24219. When it is granted, onRequestPermissionsResult
     * rebuilds the list adapter and calls this again. When it is denied, only the list page is
     * refreshed.
     */
    public final void loadContacts() {
        if (app.dialogs.AppUtils.requestPermissions(this, 24219, "android.permission.READ_CONTACTS")) {
            AppUtils.showToast(this, getString(2131624128), Toast.LENGTH_SHORT);
            app.dialogs.AppUtils.BackgroundCheckTask task = new app.dialogs.AppUtils.BackgroundCheckTask(this);
            task.execute();
        }
    }

    /**
     * Builds the row menu shared by the context menu and the popup: 10 and 11 always, then one
     * delete-type item. That item is 14 in SelectAuxiliaryPioneer mode, 12 when the selected group
     * is the all-items group, and 13 otherwise. onContextItemSelected and
     * PublisherMenuItemListener react to these ids.
     */
    public final void addMenuItems(Menu menu) {
        String text = getString(2131624305).toLowerCase();
        menu.add(0, 10, 0, getString(2131624249, text));
        menu.add(0, 11, 0, getString(2131624244, text));
        if (listMode == ListMode.SelectAuxiliaryPioneer) {
            menu.add(0, 14, 0, getString(2131624242, getString(2131624473)));
        } else {
            int menuItem;
            String menuLabel;
            GroupItem group = getSelectedGroup();
            if (group != null ? group.isAllItems() : false) {
                menuItem = 12;
                menuLabel = getString(2131624242, text);
            } else {
                menuItem = 13;
                menuLabel = getString(2131624243, text);
            }
            menu.add(0, menuItem, 0, menuLabel);
        }
    }

    /**
     * Reads one column for the given ids and joins the values with semicolons. Rows holding 555
     * and 777 give ";555;777", and substring(1) removes the leading separator, leaving "555;777".
     * No rows or a failed query give an empty string. The result is used as the SMS recipient list
     * and as the BCC address list.
     */
    public final String joinColumnValues(String ids, String column) {
        StringBuilder result = new StringBuilder();
        PublisherDatabase db = new PublisherDatabase(this, true);
        Cursor cursor = null;
        try {
            db.open(5002);
            cursor = db.queryPublishersByIds(ids, column);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.append(";").append(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, this);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.closeHelper();
        }
        return result.length() > 0 ? result.substring(1) : "";
    }

    public final String getCurrentFilterTitle() {
        return getFilterTitle(drawerFragment.getSelectedItem());
    }

    /**
     * Drawer ids 0, 10 and 60 are the first selectable entries of the Normal, ForReports and S10
     * drawers, and they get fixed titles. Every other item uses its own title.
     */
    public final String getFilterTitle(DrawerItem selectedItem) {
        int resId;
        switch (selectedItem.groupId) {
            case 0:
                resId = 2131624640;
                break;
            case 10:
                resId = 2131624584;
                break;
            case 60:
                resId = 2131624471;
                break;
            default:
                return selectedItem.title;
        }
        return getString(resId);
    }

    public final int getCurrentFilterId() {
        DrawerItem selectedItem = drawerFragment.getSelectedItem();
        // Returns -1 when nothing is selected in the drawer.
        return (int) (selectedItem != null ? selectedItem.groupId : -1L);
    }

    /**
     * The group name is included only when the whole list of a real group is exported. It is null
     * when specific ids are checked or when the selected group is the none entry.
     */
    public final String getGroupName(String checkedIds) {
        String groupName = null;
        if (checkedIds == null && !getSelectedGroup().isNone()) {
            groupName = getSelectedGroup().displayName;
        }
        return groupName;
    }

    /**
     * Tries three import sources in order and returns true when one was handled. First is an open
     * S21 import dialog, then a Report intent with ReportArgs, then a URI that resolves to a file
     * for the PDF import. It runs from onCreate and again after permission request 46288 is
     * granted.
     */
    public final boolean handleReportIntent() {
        if (ImportPreference.IsServiceS21DialogOpened(this)) {
            ImportPreference.importServiceS21Dialog(this);
            return true;
        }
        boolean result;
        try {
            Intent data = getIntent();
            if (data.getBooleanExtra("Report", false)) {
                Bundle extras = data.getBundleExtra("ReportArgs");
                long serverId = extras.getLong("idPublisher");
                String displayName = extras.getString("Name");
                // Server ids map to local ids in the temp preferences: serverId 42 is looked up as
                // key "P42". A missing key gives 0, and the name then falls back to the Name
                // extra.
                long localId = getSharedPreferences("temp", Context.MODE_PRIVATE).getLong("P" + serverId, 0L);
                Bundle publisher = PublisherLauncher.loadPublisherBundleById(localId, this);
                String name = publisher != null ? publisher.getString("FullName") : null;
                if (AppUtils.isNullOrEmpty(name)) {
                    name = displayName;
                }
                int currentYear = extras.getInt("Year");
                int currentMonth = extras.getInt("Month");
                int currentDay = extras.getInt("Day");
                ImportPreference.importS4(this, name, serverId, currentYear, currentMonth,
                        extras.getInt("PioneerReport"),
                        extras.getInt("Placements"),
                        extras.getInt("Video"),
                        new Duration(extras.getInt("Hours"), extras.getInt("Minutes"), 0, 0),
                        extras.getInt("ReturnVisits"),
                        extras.getInt("BibleStudies"),
                        extras.getInt("HoursLDC"),
                        extras.getInt("Miles"),
                        extras.getString("Notes"));
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            // A malformed Report intent is reported in a toast and counts as not handled, so the
            // URI import is still tried.
            AppUtils.showExceptionToast(e, this);
            result = false;
        }
        if (result) {
            return true;
        }
        FileExporter.UriFileReader reader = new FileExporter.UriFileReader(this);
        if (!reader.hasUri()) {
            return false;
        }
        FileExporter.UriFileReader.ExportSource source = reader.resolveSource();
        if (source != null) {
            ImportPreference.importPdfFile(this, source.file);
        }
        return true;
    }

    public final boolean handleMenuAction(int menuId) {
        // Stored before dispatch, so an action stopped by a permission prompt can be replayed with
        // the same id.
        this.lastMenuId = menuId;
        switch (menuId) {
            case R.id.menu_share_names:
            case R.id.menu_share_complete:
            case R.id.menu_share_contacts:
                startExportTask(FileExporter.ExportCallback.Share, menuId, null);
                return true;
            case R.id.menu_share_gps:
                startGpsAction(FileExporter.ExportCallback.Share, null);
                return true;
            case R.id.menu_export_names:
            case R.id.menu_export_complete:
            case R.id.menu_export_contacts:
                startExportTask(FileExporter.ExportCallback.Export, menuId, null);
                return true;
            case R.id.menu_export_gps:
                startGpsAction(FileExporter.ExportCallback.Export, null);
                return true;
            case R.id.menu_export_groups:
                startGroupsExport(FileExporter.ExportCallback.Export);
                return true;
            case R.id.menu_share_groups:
                startGroupsExport(FileExporter.ExportCallback.Share);
                return true;
            case R.id.menu_export_reports:
                startReportsExport(FileExporter.ExportCallback.Export);
                return true;
            case R.id.menu_share_reports:
                startReportsExport(FileExporter.ExportCallback.Share);
                return true;
            case R.id.menu_export_reports_import:
                startReportsImport(FileExporter.ExportCallback.Export);
                return true;
            case R.id.menu_share_reports_import:
                startReportsImport(FileExporter.ExportCallback.Share);
                return true;
            default:
                return false;
        }
    }

    /**
     * pendingIds is set to the checked ids before the dialog opens, and handleDialogAction later
     * reads it. No checked rows shows a toast instead. The title is the filter title, a label and
     * "checked / total", so 3 of 40 rows gives "... 3 / 40".
     */
    public final void showActionDialog(List<DrawerItem> items, DialogInterface.OnClickListener listener) {
        boolean empty = AppUtils.isNullOrEmpty(pendingIds = ListController.getCheckedIds(listController));
        if (empty) {
            AppUtils.showToast(this, getString(2131624071), Toast.LENGTH_SHORT);
        } else {
            String[] ids = pendingIds.split(",");
            CursorListFragment fragment = listController.fragment;
            int total = fragment != null ? fragment.rowCount : 0;
            showListDialog(items, listener,
                    new StringBuilder(getCurrentFilterTitle()).append(getString(2131624318)).append(" ").append(ids.length).append(" / ")
                    .append(total).toString());
        }
    }

    /**
     * Hours-report lists open the service record for the period; other lists open the publisher
     * detail.
     */
    public final void openRecord() {
        Bundle extras = selectedExtras;
        if (PublisherListFragment.isHoursReport(getCurrentFilterId(), listController.options)) {
            openServiceRecord(extras);
        } else {
            openPublisherEdit(extras);
        }
    }

    /**
     * Started with request code 3. On RESULT_OK, onActivityResult tells the fragment which id to
     * focus and then refreshes.
     */
    public final void openPublisherEdit(Bundle extras) {
        PublisherLauncher.openPublisherDetail(this, extras.getLong("_id"),
                extras.getString("FullName"),
                extras.getInt("Favorite"), listController.options, 3, true);
    }

    /**
     * Runs the choice from the multi-select share dialog against pendingIds. 101 sends an SMS to
     * every mobile number and 102 a BCC email to every address. The export and share ids run the
     * same tasks as the menu, limited to the checked rows.
     */
    public final void handleDialogAction(int menuId) {
        switch (menuId) {
            case 101:
                AppUtils.sendSms(this, joinColumnValues(pendingIds, "PhoneMobile"), null);
                break;
            case 102:
                AppUtils.sendBccEmail(this, joinColumnValues(pendingIds, "Email"), null, null);
                break;
            case R.id.menu_export_complete:
            case R.id.menu_export_contacts:
            case R.id.menu_export_names:
                startExportTask(FileExporter.ExportCallback.Export, menuId, pendingIds);
                break;
            case R.id.menu_export_gps:
                startGpsAction(FileExporter.ExportCallback.Export, pendingIds);
                break;
            case R.id.menu_share_complete:
            case R.id.menu_share_contacts:
            case R.id.menu_share_names:
                startExportTask(FileExporter.ExportCallback.Share, menuId, pendingIds);
                break;
            case R.id.menu_share_gps:
                startGpsAction(FileExporter.ExportCallback.Share, pendingIds);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRowSelected(Cursor cursor, View view, int adapterPos, boolean checked) {
        // In multi-select mode a tap only toggles the check, so nothing else happens.
        if (this.multiSelect) {
            return;
        }
        Bundle bundle = app.dialogs.AppUtils.cursorToBundle(cursor);
        this.selectedExtras = bundle;
        // Selection mode returns the tapped row's columns to the caller as extras and closes.
        if (this.selectMode) {
            Intent result = new Intent();
            result.putExtras(this.selectedExtras);
            setResult(RESULT_OK, result);
            finish();
        } else if (this.listMode == ListMode.SelectAuxiliaryPioneer) {
            // A row with Pioneer equal to 1 opens its record directly; other rows get a popup with
            // the same items as the context menu.
            if (bundle.getInt("Pioneer") == 1) {
                openRecord();
            } else {
                PopupMenu popup = new PopupMenu(this, view, Gravity.NO_GRAVITY);
                addMenuItems(popup.getMenu());
                popup.setOnMenuItemClickListener(new PublisherMenuItemListener(this));
                popup.show();
            }
        } else if (this.listMode == ListMode.ForReports) {
            long serviceId = bundle.getLong("idService");
            Bundle extras = this.selectedExtras;
            // An idService of 0 means there is no service entry for the period yet. A new one is
            // started for the period's year and month with request code 6. Otherwise the existing
            // entry is opened.
            if (serviceId == 0L) {
                long id = extras.getLong("_id");
                CalendarDate date = paramsHolder;
                PublisherLauncher.startServiceDetail(this, id, date.year, date.month, 6);
            } else {
                openServiceRecord(extras);
            }
        } else {
            openRecord();
        }
    }

    /**
     * Does not finish. It reloads the list and records RESULT_OK, which onSaveInstanceState keeps
     * across recreation, and it passes along the RefreshService flag.
     */
    public final void finishWithRefresh() {
        this.listController.refreshPage();
        this.resultCode = RESULT_OK;
        Intent result = new Intent();
        // RefreshService is added only once it is true, so the extra shows up only after a child
        // activity asked for it.
        if (this.refreshService) {
            result.putExtra("RefreshService", this.refreshService);
        }
        setResult(this.resultCode, result);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only loader id 0 exists here. Its data is the group list, which is null when the load
        // failed. The size call inside the try then throws, and the error is shown in a toast.
        List groups = (List) data;
        if (loader.getId() == 0) {
            try {
                this.publishers = groups;
                if (groups.size() > 0) {
                    // The first group entry takes the activity title as its display name.
                    this.publishers.get(0).displayName = (String) getTitle();
                    if (isServiceList()) {
                        // Service lists drop the last group entry before the list reaches the
                        // spinner.
                        this.publishers.remove(this.publishers.size() - 1);
                    }
                }
                // The spinner is told about the controller's groupId, so the group chosen in
                // onCreate or by restartLoader stays selected after a reload.
                this.adapter.updateItems(this.publishers, this.listController.groupId);
                this.adapter.titleSet = false;
                this.adapter.subtitleText = getSubtitle();
                this.adapter.subtitleSet = true;
                this.adapter.notifyDataSetChanged();
            } catch (Exception e) {
                AppUtils.showExceptionToast(e, this);
            }
        }
    }

    /**
     * Rebuilds the list adapter now, or marks it for setTabId when no fragment is attached. Then
     * it reloads the page. It returns false only when onDestroy has already cleared the
     * controller.
     */
    @Override
    public boolean isStateValid() {
        if (this.listController != null) {
            if (this.listController.fragment != null) {
                this.listController.fragment.rebuildAdapter();
            } else {
                this.listController.pendingClear = true;
            }
            this.listController.refreshPage();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result is replaced by an empty Intent, so later extras lookups need no null
        // checks.
        if (data == null) {
            data = new Intent();
        } else {
            if (data.getBooleanExtra("RefreshService", false)) {
                refreshService = true;
            }
            if (data.getBooleanExtra("ActionBarRefresh", false)) {
                restartLoaderAll();
            }
            // A child can ask for a restart. The activity passes the child's result up, finishes,
            // and starts again with its original intent.
            if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
                Intent intent = getIntent();
                setResult(resultCode, data);
                finish();
                startActivity(intent);
                return;
            }
        }
        // Request code 0 reloads both the groups and the list, whatever the result code.
        if (requestCode == 0) {
            restartLoaderAll();
            finishWithRefresh();
            return;
        }
        // Request code 6 refreshes on any result and then continues. The switch has no case 6, so
        // it returns there.
        if (requestCode == 6) {
            finishWithRefresh();
        } else if (requestCode == 14) {
            ImportPreference.importServiceS21Dialog(this);
            return;
        }
        if (resultCode != RESULT_OK) {
            // For the import requests 12, 13, 4010 and 4011, a cancel closes this activity as
            // cancelled. Other non-OK results change nothing.
            if (resultCode == RESULT_CANCELED && (requestCode == 12 || requestCode == 13 || requestCode == 4010 || requestCode == 4011)) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        Bundle extras = data.getExtras();
        // A result without extras reads _id from an empty Bundle, which gives 0.
        long id = (extras == null ? new Bundle() : extras).getLong("_id");
        switch (requestCode) {
            case 1:
                // A publisher added with request 1 while in selection mode is returned to the
                // caller right away.
                if (this.selectMode) {
                    this.selectedExtras = PublisherLauncher.loadPublisherBundleById(id, this);
                    Intent result = new Intent();
                    result.putExtras(this.selectedExtras);
                    setResult(RESULT_OK, result);
                    finish();
                    return;
                }
                // fall through
            case 2:
            case 3:
                if (this.listController.fragment != null) {
                    // The fragment is told which row to focus after it reloads, with scrolling on
                    // load turned off. The break leads to finishWithRefresh.
                    this.listController.fragment.pendingId = id;
                    this.listController.fragment.scrollOnLoad = false;
                }
                break;
            case 7:
                break;
            case 22:
                // Request 22 is the multi-select child started by the fab in
                // SelectAuxiliaryPioneer mode. The returned ListIds are inserted for the current
                // period. An empty list shows the same toast as an empty selection.
                String ids = data.getExtras().getString("ListIds");
                if (AppUtils.isNullOrEmpty(ids)) {
                    AppUtils.showToast(this, getString(2131624071), Toast.LENGTH_SHORT);
                    return;
                }
                PublisherDatabase db = new PublisherDatabase(this, false);
                try {
                    db.open(5002);
                    if (db.insertApplication(this.paramsHolder, ids)) {
                        AppUtils.showToast(this, getString(2131624124), Toast.LENGTH_SHORT);
                        this.listController.refreshPage();
                    }
                } catch (Exception e) {
                    AppUtils.showExceptionToast(e, this);
                } finally {
                    db.closeHelper();
                }
                return;
            case 1016:
                PublisherLauncher.handleListResult(requestCode, data, this);
                break;
            case 13:
                // Request 13 refreshes and then also runs the S21 import of case 12.
                finishWithRefresh();
                // fall through
            case 12:
                ImportPreference.importServiceS21(this, data);
                return;
            case 4011:
                // Request 4011 refreshes and then also runs the S4 import of case 4010.
                finishWithRefresh();
                // fall through
            case 4010:
                ImportPreference.importServiceS4(this, data);
                return;
            default:
                return;
        }
        // Reached only by cases that break: 1 outside selection mode, 2, 3, 7 and 1016.
        finishWithRefresh();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String text;
        switch (item.getItemId()) {
            case 10:
                openRecord();
                return true;
            case 11:
                PublisherLauncher.openPublisherEditor(this, this.selectedExtras.getLong("_id"), 2);
                return true;
            case 12:
                // Removal from the group needs confirmation. The message joins four resource
                // strings line by line, and PublisherRemoveListener acts on yes.
                app.dialogs.AppUtils.showConfirmDialog(this, this.selectedExtras.getString("FullName"),
                        AppUtils.concatResourceStringLines(this, 2131624130, 2131624637, 2131624638, 2131624177),
                        new PublisherRemoveListener(this));
                return true;
            case 13:
                text = this.selectedExtras.getString("FullName");
                PublisherDeleteListener deleteListener = new PublisherDeleteListener(this);
                app.dialogs.AppUtils.showConfirmDialog(this, text, getString(2131624180), deleteListener);
                return true;
            case 14:
                text = this.selectedExtras.getString("FullName");
                text = AppUtils.joinStrings(this, getString(2131624473), text);
                ApplicationDeleteListener applicationDeleteListener = new ApplicationDeleteListener(this);
                app.dialogs.AppUtils.showConfirmDialog(this, text, getString(2131624177), applicationDeleteListener);
                return true;
            case 16:
                openPublisherEdit(this.selectedExtras);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are changed before anything reads them, so the Reports intent action works
        // like a caller passing ListMode 1 and Option 10.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        if ("com.service.intent.action.Reports".equals(getIntent().getAction())) {
            extras.putInt("ListMode", 1);
            extras.putInt("Option", 10);
        }
        // Multi-select implies selection mode, as in the next line.
        this.multiSelect = extras.getBoolean("ForMultiSelection", false);
        this.selectMode = this.multiSelect || extras.getBoolean("ForSelection", false);
        this.selectToShare = extras.getBoolean("SelectToShare", false);
        this.listMode = extras.containsKey("ListMode") ? ListMode.fromValue(extras.getInt("ListMode")) : ListMode.Normal;
        // The period is read from the extras with an empty key prefix. When that gives an empty
        // date, the default service date is used.
        this.paramsHolder = new CalendarDate(extras, "");
        if (this.paramsHolder.isEmpty()) {
            this.paramsHolder = PublisherLauncher.defaultServiceDate();
        }
        this.startMode = 1;
        if (extras.containsKey("IdParent")) {
            this.parentId = extras.getLong("IdParent");
        }
        // Each mode picks a theme, a title and whether the drawer layout is used, all before
        // super.onCreate. Themes set with setTheme must be in place before the views are inflated.
        boolean useNavigationDrawer;
        int titleId;
        if (this.listMode == ListMode.ForReports) {
            setTheme(R.style.loc_ThemeReports_WithoutActionbar);
            useNavigationDrawer = true;
            titleId = 2131624484;
        } else if (this.listMode == ListMode.SelectToShareS21) {
            setTheme(R.style.loc_ThemeS21_WithoutActionbar);
            useNavigationDrawer = false;
            titleId = 2131624484;
        } else if (this.listMode == ListMode.ForSendingRemind) {
            setTheme(R.style.com_AppThemeRed);
            this.drawerEnabled = false;
            useNavigationDrawer = true;
            titleId = 2131624484;
        } else if (this.listMode == ListMode.SelectAuxiliaryPioneer) {
            setTheme(R.style.loc_themeAuxiliary_WithoutActionbar);
            this.drawerEnabled = false;
            useNavigationDrawer = true;
            titleId = 2131624474;
        } else if (this.listMode == ListMode.S10) {
            this.startMode = 5;
            useNavigationDrawer = true;
            titleId = 2131624484;
        } else if (this.listMode == ListMode.SelectOnlyPublisher) {
            setTheme(R.style.com_AppThemeRed);
            this.drawerEnabled = false;
            useNavigationDrawer = true;
            titleId = 2131624474;
        } else {
            if (this.selectMode) {
                setTheme(R.style.com_AppThemeRed);
            }
            useNavigationDrawer = false;
            titleId = 2131624484;
        }
        int option;
        if (extras.containsKey("Option")) {
            option = extras.getInt("Option");
        } else {
            option = 0;
        }
        super.onCreate(savedInstanceState);
        app.dialogs.AppUtils.initActivityToolbar(this, R.layout.com_activity_drawer, titleId, useNavigationDrawer);
        // Saved state takes priority over the extras for the period, the filter (only when the
        // drawer is enabled, matching onSaveInstanceState), the back-navigation state and the
        // result code.
        if (savedInstanceState != null) {
            paramsHolder = new CalendarDate(savedInstanceState, "");
            if (this.drawerEnabled) {
                option = savedInstanceState.getInt("IdItem");
            }
            this.navState.pending = savedInstanceState.getBoolean("lastChanged", false);
            this.navState.groupId = savedInstanceState.getLong("idGroup");
            this.navState.itemId = savedInstanceState.getInt("idItem");
            this.resultCode = savedInstanceState.getInt("ResultOk");
            // A RESULT_OK that was already reported before recreation is set again, so the
            // caller still sees it.
            if (this.resultCode == RESULT_OK) {
                setResult(this.resultCode);
            }
        }

        // crear y asignar el adaptador
        this.adapter = new ActionBarSpinnerAdapter(this);
        // restartLoader runs only when userSelected is false, as for HeaderClickHandler's
        // selectById(..., false) and onKeyUp's selectById(..., true).
        this.adapter.selectListener = new ActionBarSpinnerAdapter.OnSpinnerItemChosenListener() {
            @Override
            public void onItemChosen(int id, long itemId, boolean userSelected) {
                if (!userSelected) {
                    restartLoader();
                }
            }
        };
        // Each ListMode has its own preferences file, so sort and group-by choices in one mode do
        // not carry over to another.
        SharedPreferences preferences = getPreferences();
        this.sortMenuId = preferences.getInt("IdMenuSort", this.sortMenuId);
        this.sortAscending = preferences.getBoolean("sortASC", this.sortAscending);
        this.groupBy = preferences.getBoolean("GroupBy", this.groupBy);

        // Drawer items depend on the mode. Entries with ids are filters whose id becomes filterId.
        // The mode's extraItem is always appended last, after the branch.
        ArrayList<DrawerItem> items = new ArrayList<>();
        DrawerItem extraItem;
        if (this.listMode == ListMode.ForReports) {
            items.add(new DrawerItem(getString(2131624584), true));
            items.add(new DrawerItem(10, getString(2131624150), ""));
            items.add(new DrawerItem(11, getString(2131624587), ""));
            items.add(new DrawerItem(12, getString(2131624516), ""));
            items.add(new DrawerItem());
            items.add(new DrawerItem(13, getString(2131624425), ""));
            items.add(new DrawerItem(14, getString(2131624414), ""));
            items.add(new DrawerItem(15, getString(2131624417), ""));
            items.add(new DrawerItem(16, getString(2131624419), ""));
            items.add(new DrawerItem());
            items.add(new DrawerItem(18, getString(2131624401), ""));
            extraItem = new DrawerItem(19, getString(2131624485), "");
        } else if (this.listMode == ListMode.ForSendingRemind) {
            extraItem = new DrawerItem(11, getString(2131624587), "");
        } else if (this.listMode == ListMode.SelectAuxiliaryPioneer) {
            extraItem = new DrawerItem(50, getString(2131624414), "");
        } else if (this.listMode == ListMode.SelectOnlyPublisher) {
            extraItem = new DrawerItem(51, getString(2131624481), "");
        } else if (this.listMode == ListMode.S10) {
            items.add(new DrawerItem(getString(2131624470), true));
            items.add(new DrawerItem(getString(2131624484)));
            items.add(new DrawerItem(60, getString(2131624150), ""));
            items.add(new DrawerItem(66, getString(2131624426), ""));
            items.add(new DrawerItem(61, getString(2131624429), ""));
            items.add(new DrawerItem(63, getString(2131624431), ""));
            items.add(new DrawerItem(64, getString(2131624428), ""));
            extraItem = new DrawerItem(65, getString(2131624427), "");
        } else {
            items.add(new DrawerItem(getString(2131624640), true));
            items.add(new DrawerItem(0, getString(2131624150), ""));
            items.add(new DrawerItem(1, getString(2131624200), ""));
            items.add(new DrawerItem(2, getString(2131624502), ""));
            items.add(new DrawerItem(3, getString(2131624503), ""));
            items.add(new DrawerItem(40, getString(2131624491), ""));
            items.add(new DrawerItem());
            items.add(new DrawerItem(getString(2131624484)));
            items.add(new DrawerItem(30, getString(2131624424), ""));
            items.add(new DrawerItem(31, getString(2131624547), ""));
            items.add(new DrawerItem(32, getString(2131624481), ""));
            items.add(new DrawerItem(33, getString(2131624479), ""));
            items.add(new DrawerItem(34, getString(2131624449), ""));
            items.add(new DrawerItem(35, getString(2131624403), ""));
            items.add(new DrawerItem(36, getString(2131624404), ""));
            items.add(new DrawerItem(37, getString(2131624413), ""));
            items.add(new DrawerItem(38, getString(2131624415), ""));
            items.add(new DrawerItem(39, getString(2131624401), ""));
            items.add(new DrawerItem());
            items.add(new DrawerItem(41, getString(2131624513), ""));
            extraItem = new DrawerItem(42, getString(2131624494), "");
        }
        items.add(extraItem);

        this.drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer starts with the item whose id is option, taken from the Option extra or from
        // saved state.
        drawerFragment.setUp(R.id.navigation_drawer, layout, items, -1, option);
        if (!this.drawerEnabled) {
            // lock the drawer, drop its indicator and hide it
            NavigationDrawerFragment drawer = this.drawerFragment;
            DrawerLayout drawerLayout = drawer.mDrawerLayout;
            if (drawerLayout != null) {
                // Locked closed, so the drawer cannot be swiped open while it is hidden.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                drawer.mDrawerToggle.setDrawerIndicatorEnabled(false);
            }
            drawer.mDrawerDisabled = true;
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(this.drawerFragment);
            transaction.commit();
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.container);

        // crear fragmentos tabs
        this.listController = new ListController(this, viewPager, selectedExtras);
        this.listController.options = this.paramsHolder;
        // An idGroup extra fixes the starting group; otherwise the spinner adapter's stored id is
        // used.
        if (extras.containsKey("idGroup")) {
            this.listController.groupId = extras.getLong("idGroup");
        } else {
            this.listController.groupId = this.adapter.getStoredId(0);
        }
        this.listController.sortQuery = getSortQuery();
        this.listController.sortColumn = getSortColumn();
        this.listController.filterId = option;
        this.listController.groupBy = this.groupBy;
        this.listController.forMultiSelect = this.multiSelect;
        this.listController.listMode = this.listMode;
        // One tab with id 1. ListController builds the list fragment for it from the values set
        // just above.
        this.listController.addTab(getCurrentFilterTitle(), 1);
        this.listController.setCurrentTab(0, useNavigationDrawer);

        // wire fab
        this.fab = (FloatingActionButton) findViewById(R.id.fab);
        if (this.multiSelect) {
            fab.setIcon(R.drawable.com_ic_check_white_32dp);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The multi-select fab depends on the mode. SelectToShareS21 exports the
                    // checked rows, selectToShare offers SMS, email, share and export choices, and
                    // ForSendingRemind offers SMS and email. Any other mode returns the checked
                    // ids, the parent id and the period to the caller.
                    if (listMode == ListMode.SelectToShareS21) {
                        exportSelectedPublishers(ListController.getCheckedIds(listController));
                    } else if (selectToShare) {
                        ArrayList<DrawerItem> items = new ArrayList<>();
                        items.add(new DrawerItem(getString(2131624591)));
                        items.add(new DrawerItem(101, getString(2131624553), ""));
                        items.add(new DrawerItem(102, getString(2131624661), ""));
                        items.add(new DrawerItem(getString(2131624256)));
                        items.add(new DrawerItem(R.id.menu_share_names, getString(2131624535), ""));
                        items.add(new DrawerItem(R.id.menu_share_contacts, getString(2131624533), ""));
                        items.add(new DrawerItem(R.id.menu_share_complete, getString(2131624532), ""));
                        items.add(new DrawerItem(R.id.menu_share_gps, getString(2131624505), ""));
                        items.add(new DrawerItem(getString(2131624246)));
                        items.add(new DrawerItem(R.id.menu_export_names, getString(2131624535), ""));
                        items.add(new DrawerItem(R.id.menu_export_contacts, getString(2131624533), ""));
                        items.add(new DrawerItem(R.id.menu_export_complete, getString(2131624532), ""));
                        items.add(new DrawerItem(R.id.menu_export_gps, getString(2131624505), ""));
                        showActionDialog(items, new PublisherPickListener(PublisherListActivity.this, items));
                    } else if (listMode == ListMode.ForSendingRemind) {
                        ArrayList<DrawerItem> items = new ArrayList<>();
                        items.add(new DrawerItem(getString(2131624573)));
                        items.add(new DrawerItem(101, getString(2131624553), ""));
                        items.add(new DrawerItem(102, getString(2131624661), ""));
                        showActionDialog(items, new PublisherContactListener(PublisherListActivity.this, items));
                    } else {
                        Intent result = new Intent();
                        result.putExtra("ListIds", ListController.getCheckedIds(listController));
                        result.putExtra("IdParent", parentId);
                        listController.options.addToIntent(result);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                }
            });
        } else if (this.listMode == ListMode.ForReports || this.listMode == ListMode.S10) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // In SelectAuxiliaryPioneer mode, the fab opens this activity for
                    // multi-selection with ListMode 5 and drawer item 51, the SelectOnlyPublisher
                    // entry, for the same period and group. The result comes back as request 22.
                    if (PublisherListActivity.this.listMode == ListMode.SelectAuxiliaryPioneer) {
                        intent = new Intent(PublisherListActivity.this, PublisherListActivity.class);
                        intent.putExtra("ListMode", 5);
                        intent.putExtra("ForMultiSelection", true);
                        intent.putExtra("Option", 51);
                        paramsHolder.addToIntent(intent);
                        intent.putExtra("idGroup", getSelectedGroup().id);
                        startActivityForResult(intent, 22);
                        return;
                    }
                    intent = new Intent(PublisherListActivity.this, PublisherSaveActivity.class);
                    GroupItem selected = getSelectedGroup();
                    // A new publisher is preset to the selected group only when that group is a
                    // real one. The none, add-new and all-items entries give 0.
                    intent.putExtra("idGroup", !selected.isNone() && !selected.isAddNew() && !selected.isAllItems() ? selected.id : 0L);
                    startActivityForResult(intent, 1);
                }
            });
        }
        this.loaderCallbacks = this;
        // forceLoad is needed because GroupListLoader does not start loading by itself when
        // initialised.
        getSupportLoaderManager().initLoader(0, null, this.loaderCallbacks).forceLoad();
        handleReportIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_publisher, menu);
        this.searchItem = menu.findItem(R.id.menu_search);
        this.searchView = (SearchView) this.searchItem.getActionView();
        if (this.searchView != null) {
            this.searchView.setOnQueryTextListener(this.queryListener);
            this.searchView.setIconifiedByDefault(false);
        }
        this.sortMenuItem = menu.findItem(R.id.menu_sort);
        // Sort ids 6, 7, 12, 13, 14 and 15 match the cases in buildSortQuery and
        // onOptionsItemSelected, and they form one exclusive checkable group.
        SubMenu submenu = sortMenuItem.getSubMenu();
        this.sortByFullName = submenu.add(1, 6, 2, 2131624266);
        this.sortByLastName = submenu.add(1, 7, 3, 2131624267);
        this.sortByBirth = submenu.add(1, 12, 4, 2131624396);
        this.sortByBaptism = submenu.add(1, 13, 5, 2131624390);
        this.sortByNumber = submenu.add(1, 14, 6, 2131624286);
        // Hours reports have no last-service sort, which leaves sortByLastService null.
        // buildSortQuery and updateSortIcons both allow for that.
        if (!PublisherListFragment.isHoursReport(getCurrentFilterId(), listController.options)) {
            this.sortByLastService = submenu.add(1, 15, 7, 2131624582);
        }
        submenu.setGroupCheckable(1, true, true);
        // A saved sort id that has no item in this menu falls back to the full-name item.
        MenuItem sortItem = sortMenuItem.getSubMenu().findItem(sortMenuId);
        if (sortItem == null) {
            sortItem = sortMenuItem.getSubMenu().findItem(6);
        }
        updateSortIcons(sortItem);
        this.groupByItem = menu.findItem(R.id.menu_groupby);
        this.groupByItem.setChecked(this.groupBy);
        // Group-by is disabled while drawer filter 60 is active; onNavigationItemSelected applies
        // the same rule.
        this.groupByItem.setEnabled(this.listController.filterId != 60);
        boolean defaultBar = true;
        if (selectMode) {
            menu.findItem(R.id.com_menu_cancel).setVisible(true);
            defaultBar = false;
        }
        if (this.multiSelect) {
            menu.findItem(R.id.com_menu_selectAll).setVisible(true);
            menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
        }

        if (listMode == ListMode.ForReports) {
            menu.findItem(R.id.menu_previous).setVisible(true);
            menu.findItem(R.id.menu_next).setVisible(true);
            menu.findItem(R.id.menu_share_complete).setVisible(false);
            menu.findItem(R.id.menu_export_complete).setVisible(false);
            menu.findItem(R.id.menu_share_groups).setVisible(false);
            menu.findItem(R.id.menu_export_groups).setVisible(false);
            menu.findItem(R.id.menu_share_gps).setVisible(false);
            menu.findItem(R.id.menu_export_gps).setVisible(false);
        } else if (listMode == ListMode.Normal) {
            menu.findItem(R.id.menu_select).setVisible(true);
            menu.findItem(R.id.menu_share_reports).setVisible(false);
            menu.findItem(R.id.menu_export_reports).setVisible(false);
            menu.findItem(R.id.menu_share_reports_import).setVisible(false);
            menu.findItem(R.id.menu_export_reports_import).setVisible(false);
        } else if (listMode == ListMode.S10) {
            menu.findItem(R.id.menu_previous).setVisible(true);
            menu.findItem(R.id.menu_next).setVisible(true);
            menu.findItem(R.id.menu_share_groups).setVisible(false);
            menu.findItem(R.id.menu_export_groups).setVisible(false);
            menu.findItem(R.id.menu_share_gps).setVisible(false);
            menu.findItem(R.id.menu_export_gps).setVisible(false);
            menu.findItem(R.id.menu_share_reports).setVisible(false);
            menu.findItem(R.id.menu_export_reports).setVisible(false);
            menu.findItem(R.id.menu_share_reports_import).setVisible(false);
            menu.findItem(R.id.menu_export_reports_import).setVisible(false);
        } else if (listMode == ListMode.SelectAuxiliaryPioneer) {
            menu.findItem(R.id.menu_previous).setVisible(true);
            menu.findItem(R.id.menu_next).setVisible(true);
            menu.findItem(R.id.menu_share_groups).setVisible(false);
            menu.findItem(R.id.menu_export_groups).setVisible(false);
            menu.findItem(R.id.menu_share_gps).setVisible(false);
            menu.findItem(R.id.menu_export_gps).setVisible(false);
        } else if (listMode == ListMode.SelectToShareS21) {
            MenuItem filterItem = menu.findItem(R.id.menu_filter);
            filterItem.setVisible(true);
            SubMenu submenu2 = filterItem.getSubMenu();
            MenuItem menuItem = null;
            SharedPreferences prefs = getPreferences();
            // The saved filter item is used when it exists in the submenu; otherwise the 24-month
            // item is checked and becomes filterMenuId.
            if (prefs.contains("Filter")) {
                this.filterMenuId = prefs.getInt("Filter", this.filterMenuId);
                menuItem = submenu2.findItem(this.filterMenuId);
            }
            if (menuItem == null) {
                this.filterMenuId = R.id.menu_filter_24;
                menuItem = submenu2.findItem(this.filterMenuId);
            }
            menuItem.setChecked(true);
        }
        if (!defaultBar) {
            menu.findItem(R.id.menu_share).setVisible(false);
            menu.findItem(R.id.menu_export).setVisible(false);
            menu.findItem(R.id.menu_select).setVisible(false);
            menu.findItem(R.id.menu_groups).setVisible(false);
            menu.findItem(R.id.menu_thumbnails).setVisible(false);
            menu.findItem(R.id.menu_settings).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // go back to the group and drawer item left by a header click
                if (this.navState.pending) {
                    this.navState.pending = false;
                    this.adapter.selectById(this.navState.groupId, true);
                    NavigationDrawerFragment drawer = this.drawerFragment;
                    drawer.selectPosition(drawer.getPositionForId(this.navState.itemId), true);
                    restartLoader();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
                if (this.searchItem.isVisible()) {
                    this.searchItem.expandActionView();
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // With the drawer disabled, the home button closes the activity instead of opening
                // the drawer.
                if (!drawerFragment.isDrawerEnabled()) {
                    finish();
                }
                return super.onOptionsItemSelected(item);
            case R.id.menu_groupby:
                // The check is toggled by hand, the loader restarts, and the new value is saved as
                // GroupBy for this mode.
                item.setChecked(!item.isChecked());
                this.groupBy = item.isChecked();
                restartLoader();

                SharedPreferences.Editor preferencesEditor = getPreferences().edit();
                preferencesEditor.putBoolean("GroupBy", groupBy);
                preferencesEditor.apply();

                return true;
            case R.id.menu_thumbnails:
                loadContacts();
                return true;
            case R.id.menu_groups:
                GeneralPreference.OpenListGroupsService(PublisherListActivity.this);

                return true;
            case R.id.menu_select:
                // Starts a second copy of this activity for multi-select sharing, with the current
                // filter, period and group.
                Intent selectIntent = new Intent(PublisherListActivity.this, PublisherListActivity.class);
                selectIntent.putExtra("ForMultiSelection", true);
                selectIntent.putExtra("SelectToShare", true);
                selectIntent.putExtra("Option", listController.filterId);
                this.paramsHolder.addToIntent(selectIntent);
                selectIntent.putExtra("idGroup", getSelectedGroup().id);
                startActivity(selectIntent);
                return true;
            case R.id.menu_settings:
                app.dialogs.AppUtils.openPreferences(PublisherListActivity.this, null);

                return true;
            case R.id.menu_previous:
                // Moves the period back by one unit of startMode; the next case moves it forward.
                // reloadList applies it to the list.
                this.paramsHolder.addPeriods(this.startMode, -1);
                reloadList();

                return super.onOptionsItemSelected(item);
            case R.id.menu_next:
                this.paramsHolder.addPeriods(this.startMode, 1);
                reloadList();

                return super.onOptionsItemSelected(item);
            case R.id.com_menu_cancel:
                setResult(RESULT_CANCELED);
                finish();

                return true;
            case R.id.com_menu_selectAll:
                if (listController.fragment != null) {
                    listController.fragment.setAllChecked(true);
                }
                return true;
            case R.id.com_menu_unselectAll:
                if (listController.fragment != null) {
                    listController.fragment.setAllChecked(false);
                }
                return true;
            case R.id.menu_search:
                return super.onOptionsItemSelected(item);
            case 6:
            case 7:
            case 12:
            case 13:
            case 14:
            case 15:
                // The checked state and icon of the tapped item set the direction. Tapping the
                // checked item with no icon (ascending) gives false, so it turns descending and
                // updateSortIcons adds the chevron. Tapping it again finds the icon and turns
                // ascending. An unchecked item always starts ascending. The order of steps matters
                // because this must read the state before updateSortIcons changes it.
                this.sortAscending = item.getIcon() != null || !item.isChecked();

                this.sortMenuId = item.getItemId();
                restartLoader();

                SharedPreferences.Editor prefs = this.getPreferences().edit();
                prefs.putInt("IdMenuSort", this.sortMenuId);
                prefs.putBoolean("sortASC", this.sortAscending);
                prefs.apply();
                updateSortIcons(item);
                return true;
            case R.id.menu_filter_6:
            case R.id.menu_filter_24:
            case R.id.menu_filter_36:
                // The filter is only stored here. It takes effect when an export reads the range
                // through showRemindMessageOptions.
                this.filterMenuId = id;

                item.setChecked(true);

                SharedPreferences.Editor fpreferences = this.getPreferences().edit();
                fpreferences.putInt("Filter", this.filterMenuId);
                fpreferences.apply();

                return true;
            default:
                if (this.handleMenuAction(id)) {
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On denial, only the contacts request does something, a list refresh. Every other request
        // code is dropped.
        boolean result = app.dialogs.AppUtils.isAllPermissionsGranted(this, grantResults);
        if (!result) {
            if (requestCode == 24219) {
                this.listController.refreshPage();
            }
            return;
        }
        switch (requestCode) {
            case 8264:
                // The view saved by startShareFromView when it had to ask for the permission.
                if (this.pendingView != null) {
                    startShareFromView(this.pendingView);
                }
                return;
            case 8265:
                if (this.pendingView != null) {
                    startExportFromView(this.pendingView);
                }
                return;
            case 8274:
                // Runs again with the ids that exportSelectedPublishers kept.
                exportSelectedPublishers(this.pendingIds);
                return;
            case 24219:
                if (this.listController.fragment != null) {
                    this.listController.fragment.rebuildAdapter();
                } else {
                    this.listController.pendingClear = true;
                }
                loadContacts();
                return;
            case 46288:
                handleReportIntent();
                return;
            case 8460:
            case 8461:
            case 8462:
                // A granted storage request replays the last action. In selectToShare mode it goes
                // through the dialog handler, which uses pendingIds; otherwise it goes through the
                // menu handler, which uses the whole list.
                if (this.selectToShare) {
                    handleDialogAction(this.lastMenuId);
                    return;
                } else {
                    handleMenuAction(this.lastMenuId);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("ResultOk", this.resultCode);
        // The period is read from the controller's options, which onCreate and reloadList point at
        // paramsHolder. onCreate reads it back with the same empty prefix.
        this.listController.options.saveToBundle(outState, "");
        outState.putInt("lastIdMenu", this.lastMenuId);
        outState.putString("listIdsChecked", this.pendingIds);
        if (this.drawerEnabled) {
            outState.putInt("IdItem", getCurrentFilterId());
        }
        outState.putBoolean("lastChanged", this.navState.pending);
        outState.putLong("idGroup", this.navState.groupId);
        outState.putInt("idItem", this.navState.itemId);
    }

    @Override
    public void onRowContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu in multi-select mode.
        if (!this.multiSelect) {
            // Hours-report lists reload the row for the current period and offer only items 10 and
            // 16. Other lists load the publisher bundle by row id and use addMenuItems. If the
            // load fails, selectedExtras is set to null and no items are added.
            if (PublisherListFragment.isHoursReport(getCurrentFilterId(), listController.options)) {
                CalendarDate params = listController.options;
                long publisherId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
                PublisherDatabase db = new PublisherDatabase(this, true);
                Bundle item = null;
                Cursor cursor = null;
                try {
                    db.open(5002);
                    cursor = db.queryPublisher(publisherId, params);
                    item = app.dialogs.AppUtils.cursorToBundle(cursor);
                } catch (Exception e) {
                    AppUtils.showError(e, this);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.closeHelper();
                }
                this.selectedExtras = item;
                if (item != null) {
                    menu.setHeaderTitle(item.getString("FullName"));
                    menu.add(0, 10, 0, getString(2131624249, getString(2131624593).toLowerCase()));
                    menu.add(0, 16, 0, getString(2131624249, getString(2131624636).toLowerCase()));
                }
            } else {
                Bundle item = PublisherLauncher.loadPublisherBundleById(((AdapterView.AdapterContextMenuInfo) menuInfo).id, this);
                this.selectedExtras = item;
                if (item != null) {
                    menu.setHeaderTitle(item.getString("FullName"));
                    addMenuItems(menu);
                }
            }
        }
    }

    @Override
    public void onNavigationItemSelected(DrawerItem selectedItem) {
        TabPagerAdapter.TabInfo tab = null;
        // A negative drawer id moves the drawer selection to position 1.
        if (selectedItem.groupId < 0) {
            drawerFragment.selectPosition(1, true);
        }
        String title = getFilterTitle(selectedItem);
        // Service lists show the filter as the title of tab id 1 and of the action-bar tab. Other
        // lists show it as the spinner subtitle.
        if (this.isServiceList()) {
            for (TabPagerAdapter.TabInfo item : this.listController.tabs) {
                if (item.id == 1) {
                    tab = item;
                    break;
                }
            }
            tab.title = title;
            this.listController.notifyDataSetChanged();
            ActionBar actionBar = this.listController.actionBar;
            if (actionBar != null) {
                actionBar.getTabAt(tab.index).setText(tab.title);
            }
        } else {
            adapter.setSubtitle(title);
        }
        // restartLoader reads the new drawer selection through getCurrentFilterId, so it must come
        // after the drawer has changed.
        restartLoader();
        if (this.groupByItem != null) {
            this.groupByItem.setEnabled(this.listController.filterId != 60);
        }
    }

    /**
     * Like startShareFromView, but it exports and uses request code 8265.
     */
    public final void startExportFromView(View view) {
        if (app.dialogs.AppUtils.requestPermissions(this, 8265, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            ListController ctl = this.listController;
            CalendarDate date = showRemindMessageOptions();
            if (ctl.fragment != null)
                ctl.fragment.exportRow(FileExporter.ExportCallback.Export, view, date, 10);
        } else {
            this.pendingView = view;
        }
    }

    /**
     * checkedIds null exports every row of the current list; a comma-separated id list limits the
     * export to those rows. The task takes its group, sort, filter and period from the fragment.
     */
    public final void startExportTask(FileExporter.ExportCallback action, int menuId, String checkedIds) {
        ListController ctl = this.listController;
        String title = getCurrentFilterTitle();
        final String groupName = getGroupName(checkedIds);
        PublisherListFragment fragment = ctl.fragment;
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            PublisherExportTask task = new PublisherExportTask(
                    fragment,
                    activity,
                    fragment.groupId,
                    checkedIds,
                    fragment.sortOrder, fragment.m_item, fragment.m_date,
                    groupName,
                    menuId,
                    action,
                    title);
            new Thread(task).start();
        }
    }

    /**
     * Share and export use different storage-permission request codes, 8461 and 8460. If the
     * permission is missing, the ids are kept in pendingIds so the replay in
     * onRequestPermissionsResult can use them.
     */
    public final void startGpsAction(final FileExporter.ExportCallback action, final String checkedIds) {
        if (action == FileExporter.ExportCallback.Share) {
            if (app.dialogs.AppUtils.requestPermissions(this, 8461, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                listController.startExport(FileExporter.ExportCallback.Share, checkedIds);
            } else {
                pendingIds = checkedIds;
            }
        } else if (app.dialogs.AppUtils.requestPermissions(this, 8460, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            listController.startExport(FileExporter.ExportCallback.Export, checkedIds);
        } else {
            pendingIds = checkedIds;
        }
    }

    /**
     * A loader that is still running is destroyed first, so the restart does not overlap it.
     * forceLoad then starts a fresh group load.
     */
    public final void restartLoaderAll() {
        LoaderManager loaderManager = getSupportLoaderManager();
        if (loaderManager.hasRunningLoaders()) {
            loaderManager.destroyLoader(0);
        }
        loaderManager.restartLoader(0, null, this.loaderCallbacks).forceLoad(); // fire groups reload
    }

    public final void showRemindMessage() {
        AppUtils.showInfoToast(this, 2131624573, getString(2131624575), GeneralPreference.GetMessageRemind(this));
    }

    public final GroupItem getSelectedGroup() {
        if (publishers == null) {
            return new GroupItem(-2L);
        }
        // The spinner position indexes the loaded groups, so the spinner and publishers must hold
        // the same list, as onLoadFinished makes sure.
        return publishers.get(adapter.getSelectedPosition());
    }

    public final CalendarDate showRemindMessageOptions() {
        // 36 months unless the 24-month or 6-month filter is checked. For example, menu_filter_24
        // passes 24 to adjustedServiceDate.
        int months = 36;
        if (filterMenuId == R.id.menu_filter_24) {
            months = 24;
        } else if (filterMenuId == R.id.menu_filter_6) {
            months = 6;
        }
        CalendarDate range = PublisherLauncher.adjustedServiceDate(months);
        return range;
    }

    /**
     * Only the two name sorts give the fragment an index column; every other sort returns null.
     */
    public final String getSortColumn() {
        switch (this.sortMenuId) {
            case 6:
                return "FullName";
            case 7:
                return "LastName";
            default:
                return null;
        }
    }

    public final SharedPreferences getPreferences() {
        ListMode mode = this.listMode;
        // The file name is "publisher" plus a mode suffix. SelectAuxiliaryPioneer and
        // SelectOnlyPublisher share "aux", ForReports uses "rpt", Inatives "ina", S10 "s10", and
        // all others none. ForReports reads "publisherrpt".
        return getSharedPreferences("publisher" + (mode != ListMode.SelectAuxiliaryPioneer && mode != ListMode.SelectOnlyPublisher
                ? mode == ListMode.ForReports ? "rpt" : mode == ListMode.Inatives ? "ina" : mode == ListMode.S10 ? "s10" : "" : "aux"), Context.MODE_PRIVATE);
    }

    public final void showListDialog(List<DrawerItem> items, DialogInterface.OnClickListener listener, String listTitle) {
        // The dialog lists the items with a DrawerAdapter; the listener receives the clicked
        // position.
        DrawerAdapter drawerAdapter = new DrawerAdapter(this, items);
        new AlertDialog.Builder(this)
                .setTitle(listTitle)
                .setAdapter(drawerAdapter, listener)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    public final void openServiceRecord(Bundle extras) {
        // The bundle passed in is changed in place: the publisher id moves to idPublisher and the
        // service id takes its place as _id. The detail opens with request code 7.
        extras.putLong("idPublisher", extras.getLong("_id"));
        extras.putLong("_id", extras.getLong("idService"));
        PublisherLauncher.startDetailWithBundle(this, extras, 7);
    }

    public final void updateSortIcons(MenuItem mi) {
        // Checks the item and clears every sort icon. A chevron on the item marks descending
        // order, and onOptionsItemSelected reads that icon as the current direction.
        if (mi == null) {
            return;
        }
        mi.setChecked(true);
        this.sortByFullName.setIcon(null);
        this.sortByLastName.setIcon(null);
        this.sortByBirth.setIcon(null);
        this.sortByBaptism.setIcon(null);
        this.sortByNumber.setIcon(null);
        if (this.sortByLastService != null) {
            this.sortByLastService.setIcon(null);
        }
        if (!this.sortAscending) {
            mi.setIcon(R.drawable.com_ic_chevron_up);
        }
    }

    public final boolean isServiceList() {
        // True for the four modes that list service data for a period. Those modes get a period
        // subtitle, a renamed tab and one fewer group entry.
        boolean result = false;
        if (this.listMode == ListMode.ForReports || this.listMode == ListMode.SelectAuxiliaryPioneer ||
                this.listMode == ListMode.SelectOnlyPublisher || this.listMode == ListMode.S10) {
            result = true;
        }
        return result;
    }

    @Override
    public boolean onNavigationItemLongClick(DrawerItem selectedItem) {
        return false;
    }

    @Override
    public Loader<List<GroupItem>> onCreateLoader(int id, Bundle args) {
        // Every loader id gets the group loader; this class uses only id 0.
        return new GroupListLoader(this);
    }

    @Override
    public void onDestroy() {
        // The loader is destroyed and the controller cleared on destroy, so isStateValid returns
        // false after this.
        getSupportLoaderManager().destroyLoader(0);
        if (this.adapter != null) {
            this.adapter.clear();
        }
        this.listController = null;
        super.onDestroy();
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restores the two fields saved in onSaveInstanceState that onCreate does not read.
        this.lastMenuId = state.getInt("lastIdMenu");
        this.pendingIds = state.getString("listIdsChecked");
    }

    @Override
    public void onUpdate() {
        // ImportPreference calls this after an import so the list reloads and the caller gets
        // RESULT_OK.
        finishWithRefresh();
    }

    @Override
    public void perform() {
        // Action callback: reloads the group spinner.
        restartLoaderAll();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The spinner is emptied when the group data is reset.
        adapter.clear();
    }

    public final String getSortQuery() {
        // Passes sortByLastService so that buildSortQuery adds the last-service term only when the
        // menu offers that sort.
        return buildSortQuery(this, this.sortMenuId, this.sortAscending, this.sortByLastService);
    }

    public final CharSequence getSubtitle() {
        // Service lists show the period, formatted with startMode. Other lists show the drawer
        // filter title.
        if (isServiceList()) {
            return this.paramsHolder.formatPeriod(this, this.startMode);
        }
        return getCurrentFilterTitle();
    }

    /**
     * One level of undo for header navigation: onKeyUp consumes pending, and it is saved as
     * lastChanged, idGroup and idItem.
     */
    public class NavState {
        public long groupId;
        public int itemId;
        public boolean pending = false;
    }

    /**
     * Loads the group list from publishers_groups on a loader thread. A database error is reported
     * and gives null, which onLoadFinished catches.
     */
    public static final class GroupListLoader extends AsyncTaskLoader<List<GroupItem>> {
        public Context context;

        @Override
        public List<GroupItem> loadInBackground() {
            BaseDatabase db = new PublisherDatabase(this.context, true);
            List<GroupItem> items;
            try {
                db.open(5002);
                items = db.getGroupItems("publishers_groups", true);
            } catch (Exception e) {
                AppUtils.showError(e, getContext());
                items = null;
            } finally {
                db.closeHelper();
            }
            return items;
        }

        public GroupListLoader(Context context) {
            super(context);
            this.context = context;
        }
    }

    /**
     * Holds the query parameters for the single list tab. It uses them when the fragment is
     * created, and keeps changes made while the fragment is absent through pendingRefresh and
     * pendingClear.
     */
    public static class ListController extends TabPagerAdapter {
        public ListMode listMode;
        public long groupId;
        public String sortQuery;
        public String sortColumn;
        public int filterId;
        public boolean groupBy;
        public CalendarDate options;
        public boolean forMultiSelect;
        public PublisherListFragment fragment = null;
        public boolean pendingRefresh = false;
        public boolean pendingClear = false;

        public ListController(AppCompatActivity activity, ViewPager viewPager, Bundle savedState) {
            super(activity, viewPager);
            this.savedState = savedState;
        }

        /**
         * Joins the checked row ids with commas: ids 4 and 9 build ",4,9", which becomes "4,9". No
         * checked rows give an empty string, and no attached fragment gives null.
         */
        public static String getCheckedIds(ListController ctl) {
            String checkedIds = null;
            if (ctl.fragment != null) {
                checkedIds = "";
                for (long checkedId : ctl.fragment.listView.getCheckedItemIds()) {
                    checkedIds = checkedIds + "," + checkedId;
                }
                checkedIds = checkedIds.length() != 0 ? checkedIds.substring(1) : checkedIds;
            }
            return checkedIds;
        }

        @Override
        public Fragment createFragment(int position) {
            // Position 1 gets a PublisherListFragment built from the stored parameters, and the
            // new fragment is kept in this.fragment. Any other position gets an empty Fragment.
            switch (position) {
                case 1:
                    this.fragment = new PublisherListFragment();
                    this.fragment.sortOrder = this.sortQuery;
                    this.fragment.indexKey = this.sortColumn;
                    this.fragment.groupId = this.groupId;
                    this.fragment.m_item = this.filterId;
                    this.fragment.m_groupBy = this.groupBy;
                    this.fragment.m_date = this.options.copy();
                    this.fragment.multiSelection = this.forMultiSelect;
                    this.fragment.m_listMode = this.listMode;
                    return this.fragment;
                default:
                    return new Fragment();
            }
        }

        /**
         * Runs the KML export of the current list, or only of checkedIds when they are given, on a
         * background thread.
         */
        public void startExport(final FileExporter.ExportCallback action, String checkedIds) {
            if (fragment != null) {
                FragmentActivity activity = fragment.getActivity();
                PublisherKmlExportRunnable task = new PublisherKmlExportRunnable(fragment, activity,
                        fragment.groupId, checkedIds, fragment.m_item, fragment.m_date, action);
                new Thread(task).start();
            }
        }

        /**
         * Reloads the list when a fragment is attached; otherwise the reload waits until setTabId.
         */
        public void refreshPage() {
            if (fragment != null) {
                fragment.restartLoader(fragment.createStateBundle());
            } else {
                pendingRefresh = true;
            }
        }

        @Override
        public void setTabId(Fragment fragment, int position) {
            switch (position) {
                case 1:
                    this.fragment = (PublisherListFragment) fragment;
                    if (this.pendingRefresh) {
                        this.fragment.updateQuery(this.sortQuery, this.sortColumn, this.groupId, this.filterId, this.groupBy, this.options);
                        this.pendingRefresh = false;
                    }
                    if (this.pendingClear) {
                        this.fragment.rebuildAdapter();
                        this.pendingClear = false;
                    }
                    return;
                default:
                    return;
            }
        }
    }
}
