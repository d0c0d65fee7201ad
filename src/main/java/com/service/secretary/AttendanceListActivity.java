/*
 * Runs the attendance report screen: a two-tab pager (tab 0 a list fragment, tab 1 a detail
 * fragment), an action-bar spinner switching between monthly totals (id 1) and annual totals (id
 * 5), and a side drawer of publisher groups filled in the background by GroupListLoader. The
 * drawer group, the display mode and the period (monthDate for mode 1, yearDate for mode 5) are
 * pushed into both fragments, which reload when any of them changes. Picking an annual row or a
 * chart point jumps to a month and fills PendingState, so the back key can restore the earlier
 * period and mode. Group choice, last mode and sort order persist in the "attendance" preferences,
 * while menu and permission results route to the share and export helpers.
 */
package com.service.secretary;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.dialogs.CursorListFragment;
import app.dialogs.TimeValuePair;
import app.fingerprint.ReauthActivity;
import app.image.ActionBarSpinnerAdapter;
import app.image.BaseDatabase;
import app.image.PageSelectTask;
import app.image.TabPagerAdapter;
import app.image.DrawerAdapter.DrawerItem;
import app.export.FileExporter.ExportCallback;
import app.report.export.ReportExporter;
import app.report.AttendanceDeleteListener2;
import app.report.AttendanceFragment;
import app.report.AttendanceFragment2;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.NavigationDrawerFragment;
import com.service.secretary.preferences.GeneralPreference;

import java.util.ArrayList;
import java.util.List;

//@formatter:off
public class AttendanceListActivity extends ReauthActivity
   implements CursorListFragment.RowCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, LoaderManager.LoaderCallbacks<List<DrawerItem>>,
   AppUtils.Action,  AttendanceFragment.AttendanceCallbacks {   //@formatter:on
   /**
    * Returned by onNewGroup in showGroupDialog, so the group dialog never receives a real new row
    * id from this screen.
    */
   public static final int NO_ID = 0;

   /**
    * Mirrors the value passed to setResult so it survives recreation: onSaveInstanceState writes
    * it as "ResultOk" and onCreate re-applies setResult when it is RESULT_OK.
    */
   public int resultCode = 0;
   public DrawerItem selectedGroup;     // group selected in drawer and used to filter data in both fragments
   public ActionBarSpinnerAdapter actionBarHelper;
   public NavigationDrawerFragment navigationDrawer;
   public GroupPagerAdapter pagerAdapter;
   /**
    * getDateForType hands out these live objects; the previous and next menu items shift them in
    * place, which is why fragments only ever receive copies.
    */
   public CalendarDate monthDate, yearDate;
   /**
    * While false, saving a new entry (request 6) schedules a page change to tab 0; it turns true
    * on the first visit to tab 0 and is also stored as "learned_detail".
    */
   public boolean learnedDetail = false;    // if user hit details swipe list, we disable hint
   public MenuItem shareItem, exportItem, sortMenu, sortItem;
   /**
    * Set to this in onCreate and used for loader id 0 by both initLoader and restartLoader.
    */
   public LoaderManager.LoaderCallbacks<List<DrawerItem>> loaderCallbacks;      // only 1 loader for group list
   public PendingState pendingState = new PendingState();
   /**
    * Bundle of the row last clicked or long-pressed, read by openDetailScreen and getGroupTitle;
    * it can be null after the context-menu path, which then adds no entries.
    */
   public Bundle rowExtras;

   /**
    * Refreshes the subtitle, then touches each existing fragment only if its mode or date differs
    * from the current one. Fragments get a copy of the date because menu_previous and menu_next
    * shift monthDate or yearDate in place; with a shared reference, isSameAs would always be true
    * and no reload would happen. Example: mode 5 reads yearDate, while mode 1 reads monthDate.
    */
   public final void setDisplayMode(long mode) {
      final CalendarDate currentDate = getDateForType(mode);
      actionBarHelper.setSubtitle(currentDate.formatPeriod(this, (int) mode));
      final GroupPagerAdapter pager = pagerAdapter;
      AttendanceFragment2 listFragment = pager.listFragment;
      if (listFragment != null) {
         if (listFragment.option != (int) mode || !listFragment.date.isSameAs(currentDate)) {
            // The list adapter is replaced only when the PublisherLauncher flag differs between
            // the old and the new mode; otherwise the reload at the next step reuses the existing
            // adapter.
            final boolean wasFlag = PublisherLauncher.isFlagSet(listFragment.option);
            listFragment.option = (int) mode;
            listFragment.date = currentDate.copy();
            listFragment.applyLoadResult(false, false, listFragment.createStateBundle());
            if (wasFlag != PublisherLauncher.isFlagSet(listFragment.option))
               listFragment.setAdapter(listFragment.createAdapter());
         }
      }
      AttendanceFragment detailFragment = pager.detailFragment;
      if (detailFragment != null) {
         if (detailFragment.option != (int) mode || !detailFragment.period.isSameAs(currentDate)) {
            detailFragment.option = (int) mode;
            detailFragment.period = currentDate.copy();
            // The detail fragment keeps its date in period and reloads through restartLoader
            // instead of applyLoadResult.
            detailFragment.restartLoader(detailFragment.createState());
         }
      }
   }

   /**
    * Back is consumed only once after a jump: lastChanged is cleared first, so a second press goes
    * to super. Example: from annual mode (5), opening a March row switches to monthly; back
    * restores the earlier monthDate, reselects spinner id 5 and calls setDisplayMode(5), which
    * then reads yearDate.
    */
   @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_BACK && pendingState.lastChanged) {
         pendingState.lastChanged = false;
         monthDate = pendingState.lastDate.copy();
         // The spinner is reselected only when the current mode differs from the saved one, and
         // setDisplayMode runs afterwards whether it was reselected or not.
         if (pendingState.lastGroup != getSelectedItem().id)
            actionBarHelper.selectById(pendingState.lastGroup, true);
         setDisplayMode(pendingState.lastGroup);
         return true;
      }
      return super.onKeyUp(keyCode, event);
   }

   /**
    * In annual mode (id 5) a click drills down instead of opening the editor: it stores the
    * current month and mode, builds monthDate from the row's Year and Month on day 1, and picks
    * spinner position 0, which is monthly totals in the list built in onCreate.
    */
   @Override public void onRowSelected(final Cursor cursor, final View view, final int position, final boolean isChecked) {
      rowExtras = AppUtils.cursorToBundle(cursor);
      if (getSelectedItem().id == 5L) {
         pendingState.lastChanged = true;
         // The old monthDate object is kept by reference; the next step assigns a new object to
         // monthDate, so later in-place period shifts do not touch the saved one.
         pendingState.lastDate = monthDate;
         pendingState.lastGroup = getSelectedItem().id;
         monthDate = new CalendarDate(rowExtras.getInt("Year"), rowExtras.getInt("Month"), 1);
         actionBarHelper.selectPosition(0, false);
      } else openDetailScreen();
   }

   /**
    * Negative ids are drawer actions rather than groups, so the highlight is first moved back to
    * the stored group. -4 opens settings and -2 opens group editing; any other negative id only
    * does that reselection.
    */
   @Override public void onNavigationItemSelected(final DrawerItem selected) {
      if (selected.groupId < 0) selectDefaultGroup();
      switch (selected.groupId) {
         case -4:   // general settings
            AppUtils.openPreferences(this, null);
            break;
         case -2:
            GeneralPreference.OpenListGroupsService(this);
            break;
         default:
            // Id 0 is "All publishers" and positive ids are real groups; only real groups show the
            // don't-show-again hint.
            if (selected.groupId >= 0) { // any group in between
               Toast.makeText(this, getString(R.string.group_changed, selected.title), Toast.LENGTH_SHORT).show();
               selectGroup(selected);
               if (selected.groupId > 0)
                  AppUtils.showDontShowAgainDialog(this, R.string.attendance_list, getString(R.string.tts_tool_report_mode),
                     "GroupAttendance");
            }
      }
   }

   /**
    * Called when a non-group drawer entry, or nothing, is selected, so the drawer highlight
    * returns to an actual group.
    */
   public final void selectDefaultGroup() {
      // If the stored group id has no position any more, "All publishers" (id 0) is selected instead.
      if (!navigationDrawer.selectPosition(navigationDrawer.getPositionForId(selectedGroup.groupId), true))
         // selected group doesn't longer exist, select 1st valid section
         navigationDrawer.selectPosition(navigationDrawer.getPositionForId(0), true);
   }

   /**
    * A change is an id mismatch or a title mismatch with the same id, as after a rename;
    * reselecting an identical group does nothing. The group is stored in preferences, set as the
    * title, and given to the adapter for fragments created later and to any fragments that already
    * exist.
    */
   public final void selectGroup(final DrawerItem group) {  // side drawer - load list and edit current group selection
      if (group == null) return;
      boolean selectionChanged = selectedGroup == null ||
         (group.groupId != selectedGroup.groupId || !app.share.AppUtils.stringsEqual(group.title, selectedGroup.title));
      if (selectionChanged) {
         selectedGroup = group;
         // save user selected group for this type into preferences
         final SharedPreferences.Editor prefs = getSharedPreferences("attendance", MODE_PRIVATE).edit();
         prefs.putLong("_id", selectedGroup.groupId);
         prefs.putString("Name", selectedGroup.title);
         prefs.apply();
         actionBarHelper.setTitle(group.groupId == 0 ? getString(R.string.all_publishers) : group.title);
         pagerAdapter.group = selectedGroup;
         if (pagerAdapter.listFragment != null) pagerAdapter.listFragment.group = selectedGroup;
         if (pagerAdapter.detailFragment != null) pagerAdapter.detailFragment.group = selectedGroup;
      }
      // Fragments reload only after every field holds the new group, so both loaders filter by it.
      if (selectionChanged) pagerAdapter.refreshFragments();
   }

   /**
    * Returns the current spinner entry, whose id is 1 (monthly) or 5 (annual), the list built in
    * onCreate.
    */
   public final AppUtils.GroupItem getSelectedItem() {
      return actionBarHelper.items.get(actionBarHelper.getSelectedPosition());
   }

   @Override public void onSaveInstanceState(Bundle outState) {   // save activity state for re-create
      super.onSaveInstanceState(outState);
      outState.putInt("ResultOk", resultCode);
      if (monthDate != null) monthDate.saveToBundle(outState, "Month");
      if (yearDate != null) yearDate.saveToBundle(outState, "Year");
      // lastDate is written only when set; on restore onCreate falls back to mode 1 if lastGroup
      // is absent.
      outState.putBoolean("lastChanged", pendingState.lastChanged);
      if (pendingState.lastDate != null) pendingState.lastDate.saveToBundle(outState, "lastDate");
      outState.putLong("lastGroup", pendingState.lastGroup);
   }

   @Override public void onRowContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
      // No context menu on annual totals rows. The rowExtras are read from the list row; null leaves
      // the menu empty.
      if (getSelectedItem().id != 5L) {
         // 5 = annual totals
         rowExtras = AppUtils.cursorToBundle(pagerAdapter.listFragment.getCursorAt(((AdapterView.AdapterContextMenuInfo) menuInfo).position));
         if (rowExtras == null) return;
         menu.setHeaderTitle(getGroupTitle());
         final String menuItemName = getString(R.string.label_report).toLowerCase();
         // Item ids 11 and 12 are dispatched in onContextItemSelected, and both act on the
         // rowExtras captured just above.
         menu.add(Menu.NONE, 11, 0, getString(R.string.label_view_edit_item, menuItemName));
         menu.add(Menu.NONE, 12, 0, getString(R.string.label_delete_item, menuItemName));
      }
   }

   @Override public boolean onContextItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case 11:
            openDetailScreen();
            return true;
         case 12:
            // Deletion itself is handed to AttendanceDeleteListener2 with this activity; the
            // dialog only asks for confirmation, titled with the row's date and group.
            AppUtils.showConfirmDialog(this, getGroupTitle(), getString(R.string.label_confirm_delete), new AttendanceDeleteListener2(this));
            return true;
         default:
            return super.onContextItemSelected(item);
      }
   }

   public final String getGroupTitle() {
      // The row's date is read from rowExtras with an empty key prefix, the same form the intent
      // extras use in onCreate.
      final String date = new CalendarDate(rowExtras, "").toDisplayString(this);
      final String group = rowExtras.getString("GroupDesc");
      return app.share.AppUtils.concatStringsWithoutSeparator(date, getString(R.string.label_group) + " ", group);
   }

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppUtils.initActivityToolbar(this, R.layout.com_activity_drawer, R.string.publish_report, true);
      // On recreation, both dates, the result code and the pending back-key state come from the
      // saved bundle; lastGroup defaults to 1 (monthly).
      if (savedInstanceState != null) {
         monthDate = new CalendarDate(savedInstanceState, "Month");
         yearDate = new CalendarDate(savedInstanceState, "Year");
         resultCode = savedInstanceState.getInt("ResultOk");
         if (resultCode == RESULT_OK) setResult(resultCode);
         pendingState.lastChanged = savedInstanceState.getBoolean("lastChanged", false);
         pendingState.lastDate = new CalendarDate(savedInstanceState, "lastDate");
         pendingState.lastGroup = savedInstanceState.getLong("lastGroup", 1L);
      } else {
         // A fresh start takes the month from the intent extras when there are any, otherwise
         // today; yearDate is a separate copy so the two periods can move independently.
         monthDate = getIntent().getExtras() != null ? new CalendarDate(getIntent().getExtras(), "") : CalendarDate.getToday();
         yearDate = monthDate.copy();
      }
      // read group selected by user from last time and ensure we have last filter ID
      final SharedPreferences prefs = getSharedPreferences("attendance", MODE_PRIVATE);
      // Without a stored group this falls back to id 0 with the "All publishers" label; the stored
      // long id is narrowed to int.
      selectedGroup = new DrawerItem((int) prefs.getLong("_id", 0), prefs.getString("Name", getString(R.string
         .all_publishers)), "");
      // Set up the view pager
      pagerAdapter = new GroupPagerAdapter(this, (ViewPager) findViewById(R.id.container), selectedGroup);
      // Tab ids 0 and 1 are the ids that updateSortMenu and currentTabId compare against.
      pagerAdapter.addTab(R.string.attendance_list, 0);
      pagerAdapter.addTab(R.string.detail, 1);
      actionBarHelper = new ActionBarSpinnerAdapter(this, pagerAdapter, 1L);
      actionBarHelper.selectListener = new ActionBarSpinnerAdapter.OnSpinnerItemChosenListener() {
         // The display mode is applied here only when fromUser is false; the share and export
         // items are updated on every choice. On the list tab the mode is saved in slot 1, which
         // getStoredId(1) reads back on the next launch.
         @Override public void onItemChosen(int position, long id, boolean fromUser) {
            if (!fromUser) {
               setDisplayMode(id);
               // Save last-used screen type for user
               if (pagerAdapter.currentTabId() == 0) actionBarHelper.saveSelection(1, id);
            }
            updateShareMenu(id);
         }
      };
      pagerAdapter.groupId = actionBarHelper.getStoredId(1);
      // Sort order defaults to descending (false) until the sort item stores a choice.
      pagerAdapter.sortAscending = prefs.getBoolean("sortASC", false);
      pagerAdapter.currentDate = getDateForType(pagerAdapter.groupId);
      // initialDate is a separate copy because the detail fragment starts from it while the list
      // fragment starts from currentDate.
      pagerAdapter.initialDate = pagerAdapter.currentDate.copy();
      pagerAdapter.selectTab(1);  // Initially page immediately to 2nd pager
      pagerAdapter.tabListener = new TabPagerAdapter.OnTabChangedListener() {
         @Override public void onTabSelected(int position, int itemId, boolean fromUser, boolean wasSelected) {
            updateSortMenu(itemId);
            // The first visit to tab 0 stores learned_detail, which stops the delayed page change
            // after a save in onActivityResult.
            if (!wasSelected && position == 0 && !learnedDetail) {
               final SharedPreferences pref = getSharedPreferences("attendance", MODE_PRIVATE);
               pref.edit().putBoolean("learned_detail", true).apply();
               learnedDetail = true;
            }
         }
      };
      // Set up the drawer
      navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
      final long groupId = pagerAdapter.groupId;
      String groupSelected = selectedGroup.groupId == 0 ? getString(R.string.all_publishers) : selectedGroup.title;
      // groupId here is the spinner mode id (1 or 5), not a drawer group, so the subtitle is the
      // period for that mode.
      final CharSequence date = getDateForType(groupId).formatPeriod(this, (int) groupId);
      final List<AppUtils.GroupItem> list = new ArrayList<>();
      // Position 0 is monthly (id 1) and position 1 is annual (id 5); onRowSelected depends on
      // this order.
      list.add(new AppUtils.GroupItem(1L, getString(R.string.monthly_totals)));
      list.add(new AppUtils.GroupItem(5L, getString(R.string.annual_totals)));
      actionBarHelper.updateItems(list, groupId);    // init header
      actionBarHelper.titleSet = true;
      actionBarHelper.titleText = groupSelected;
      actionBarHelper.subtitleText = date;    // init effective header date
      actionBarHelper.subtitleSet = true;
      actionBarHelper.notifyDataSetChanged();
      // When the adapter holds no items, the title and subtitle go straight to the action bar
      // instead.
      if (actionBarHelper.items == null) {
         actionBarHelper.actionBar.setTitle(groupSelected);
         actionBarHelper.actionBar.setSubtitle(date);
      }
      // Starts the editor for a new entry with the current monthDate and drawer group; request
      // code 6 is handled in onActivityResult, which reloads the fragments.
      final FloatingActionButton fab = findViewById(R.id.fab);
      fab.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(final View v) {
            BaseDatabase.reportShortcutUsed(AttendanceListActivity.this, "Attendance");
            final Intent intent = new Intent(AttendanceListActivity.this, AttendanceDetailSave.class);
            monthDate.addToIntent(intent);
            intent.putExtra("idGroup", selectedGroup.groupId);
            intent.putExtra("GroupDesc", selectedGroup.title);
            startActivityForResult(intent, 6);
         }
      });
      loaderCallbacks = this;
      // GroupListLoader does not override onStartLoading, so an AsyncTaskLoader would not start on
      // its own; forceLoad starts it.
      getSupportLoaderManager().initLoader(0, null, loaderCallbacks).forceLoad();
   }

   @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A null result becomes an empty Intent so that later handlers such as handleListResult
      // never receive null.
      if (data == null) data = new Intent();
      else if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
         // restart this activity
         final Intent earlyExit = getIntent();
         // On a restart request, the child's result is passed on, this instance finishes and the
         // same launch intent starts again; return skips all other handling.
         setResult(resultCode, data);
         finish();
         startActivity(earlyExit);
         return;
      }
      if (resultCode == RESULT_OK) {
         switch (requestCode) {
            // Request 5 is an edit of an existing row from openDetailScreen, 6 is a new entry from
            // the floating button, and 1016 is passed to PublisherLauncher.
            case 5:
               pagerAdapter.refreshFragments();
               break;
            case 6:
               if (!learnedDetail)
                  learnedDetail = getSharedPreferences("attendance", MODE_PRIVATE).getBoolean("learned_detail", false);
               // The preference is read first because learnedDetail may still be false after
               // recreation even though tab 0 was visited before.
               if (!learnedDetail) new Handler().postDelayed(new PageSelectTask(pagerAdapter, 0), 500L);
               pagerAdapter.refreshFragments();
               break;
            case 1016:
               PublisherLauncher.handleListResult(requestCode, data, this);
               markResultOk();
               break;
         }
      }
      // Request 0 is handled whatever the result code: fragments reload, the drawer groups reload
      // and the caller is told something changed.
      if (requestCode == 0) {
         pagerAdapter.refreshFragments();
         restartLoader();
         markResultOk();
      }
   }

   /**
    * Stores the value as well so onSaveInstanceState can keep it across recreation.
    */
   public final void markResultOk() {
      resultCode = RESULT_OK;
      setResult(RESULT_OK);
   }

   @Override public void onCardClick() {
      showGroupDialog(selectedGroup);
   }

   /**
    * Only real groups (id greater than 0) can be edited by long press; "All publishers" and action
    * entries return false.
    */
   @Override public boolean onNavigationItemLongClick(final DrawerItem selected) {
      if (selected.groupId > 0) {
         showGroupDialog(selected);
         return true;
      }
      return false;
   }

   public void showGroupDialog(final DrawerItem item) {
      // Each callback opens its own database and closes it in finally, even on failure; exceptions
      // are shown as a toast and reported as false.
      AppUtils.showGroupInputDialog(item.title, item.groupId, this, getString(R.string.label_groups), new
         AppUtils.GroupEditListener() {
            @Override public long onNewGroup(String name, View parent) {
               return NO_ID;
            }

            @Override public boolean onEditGroup(long id, String name, View parent) {
               final BaseDatabase database = new PublisherDatabase(AttendanceListActivity.this, false);
               try {
                  database.open(5002);
                  final ContentValues values = new ContentValues();
                  values.put("Name", name);
                  // Renames the row in "publishers_groups" by id.
                  return database.updateById("publishers_groups", values, id);
               } catch (Exception e) {
                  app.share.AppUtils.showExceptionToast(e, AttendanceListActivity.this);
                  return false;
               } finally {
                  database.closeHelper();
               }
            }

            @Override public boolean onDeleteGroup(long id) {
               final BaseDatabase database = new PublisherDatabase(AttendanceListActivity.this, false);
               try {
                  database.open(5002);
                  return database.deleteWhereId("publishers_groups", "_id", id);
               } catch (Exception e) {
                  app.share.AppUtils.showExceptionToast(e, AttendanceListActivity.this);
                  return false;
               } finally {
                  database.closeHelper();
               }
            }
         });
   }

   /**
    * Share and export for the S3 items depend on the stored mode. The "publisher name" sort item
    * (id 6) is added in code and handled in onOptionsItemSelected; it is always checked, and its
    * chevron icon marks descending order.
    */
   @Override public boolean onCreateOptionsMenu(Menu menu0) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.activity_attendance, menu0);
      shareItem = menu0.findItem(R.id.menu_share_S3);
      exportItem = menu0.findItem(R.id.menu_export_S3);
      updateShareMenu(pagerAdapter.groupId);
      sortMenu = menu0.findItem(R.id.menu_sort);
      sortItem = sortMenu.getSubMenu().add(Menu.NONE, 6, 2, R.string.publisher_name);
      sortItem.setCheckable(true);
      final boolean sortAscending = pagerAdapter.sortAscending;
      sortItem.setChecked(true);
      sortItem.setIcon(null);
      if (!sortAscending) sortItem.setIcon(R.drawable.com_ic_chevron_up);
      // Sort visibility follows the tab that is current when the menu is built.
      updateSortMenu(pagerAdapter.currentTabId());
      return super.onCreateOptionsMenu(menu0);
   }

   @Override public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case 6:
            // The icon carries the current order, so each tap flips it. Example: descending shows
            // the chevron, a tap gives isAsc true and clears the icon; the next tap finds no icon
            // on a checked item, gives false and sets the chevron again.
            final boolean isAsc = item.getIcon() != null || !item.isChecked();
            final AttendanceFragment2 listFragment = pagerAdapter.listFragment;
            // Only the list fragment reloads, and only when its order actually changes; the
            // preference is written in every case.
            if (listFragment != null && listFragment.orderAscending != isAsc) {
               listFragment.orderAscending = isAsc;
               listFragment.applyLoadResult(false, false, listFragment.createStateBundle());
            }
            final SharedPreferences.Editor prefs = getSharedPreferences("attendance", MODE_PRIVATE).edit();
            prefs.putBoolean("sortASC", isAsc);
            prefs.commit();
            item.setChecked(true);
            sortItem.setIcon(null);
            if (!isAsc) item.setIcon(R.drawable.com_ic_chevron_up);
            return true;
         case R.id.menu_previous:
            final long groupId1 = getSelectedItem().id;
            // Shifts the live date for the current mode back by one period in place;
            // setDisplayMode then sees it differ from the fragments' copies and reloads them.
            // Example: monthly March becomes February.
            getDateForType(groupId1).addPeriods((int) groupId1, -1);
            setDisplayMode(groupId1);
            return true;
         case R.id.menu_next:
            final long groupId = getSelectedItem().id;
            getDateForType(groupId).addPeriods((int) groupId, 1);
            setDisplayMode(groupId);
            return true;
         case R.id.menu_settings:
            AppUtils.openPreferences(this, null);
            return true;
         case R.id.menu_groups:
            GeneralPreference.OpenListGroupsService(this);
            return true;
         // S3 items map to exportPlain, S88 to shareAttendance and excel to exportSorted, each as
         // Share or Export.
         case R.id.menu_share_S3: {
            exportPlain(ExportCallback.Share);
            return true;
         }
         case R.id.menu_share_S88: {
            shareAttendance(ExportCallback.Share);
            return true;
         }
         case R.id.menu_share_excel: {
            exportSorted(ExportCallback.Share);
            return true;
         }
         case R.id.menu_export_S3: {
            exportPlain(ExportCallback.Export);
            return true;
         }
         case R.id.menu_export_S88: {
            shareAttendance(ExportCallback.Export);
            return true;
         }
         case R.id.menu_export_excel: {
            exportSorted(ExportCallback.Export);
            return true;
         }
         default:
            // Home closes the screen only when the drawer is disabled; otherwise it goes to super.
            if (item.getItemId() == android.R.id.home && !navigationDrawer.isDrawerEnabled()) finish();
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * A chart point switches to the monthly view of that point's date and saves the previous month
    * and mode for the back key; the copy keeps later period shifts from changing the point.
    */
   @Override public void onDataPointClick(final TimeValuePair trxn) {
      pendingState.lastChanged = true;
      pendingState.lastDate = monthDate;
      pendingState.lastGroup = getSelectedItem().id;
      monthDate = trxn.first.copy();
      actionBarHelper.selectById(1L, true);
      setDisplayMode(1L);
   }

   public final void restartLoader() {
      final LoaderManager manager = getSupportLoaderManager();
      // A running load is dropped before the restart; forceLoad is needed for the same reason as
      // in onCreate.
      if (manager.hasRunningLoaders()) manager.destroyLoader(0);
      manager.restartLoader(0, null, loaderCallbacks).forceLoad();
   }

   @Override public Loader<List<DrawerItem>> onCreateLoader(int id, Bundle args) {
      return new GroupListLoader(this);
   }

   /**
    * Example: id 5 returns yearDate; 1, or any other id, returns monthDate. The live object is
    * returned, so a caller that shifts it moves the screen's period.
    */
   public final CalendarDate getDateForType(final long groupId) {
      return (int) groupId != 5 ? monthDate : yearDate;
   }

   @Override public void onLoadFinished(Loader<List<DrawerItem>> loader, List<DrawerItem> data) {
      if (loader.getId() == 0) {
         final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
         // The drawer is rebuilt with the fresh list but keeps the currently selected position.
         navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, data, navigationDrawer.mCurrentSelectedPosition, -1L);
         final DrawerItem selected = navigationDrawer.getSelectedItem();
         // If that position is empty or holds an action entry (negative id), the stored group is
         // reselected before selectGroup applies it; an unchanged group makes selectGroup a no-op.
         if (selected == null || selected.groupId < 0) selectDefaultGroup();
         selectGroup(navigationDrawer.getSelectedItem());   // sets action bar title
      }
   }

   @Override public void onLoaderReset(Loader<List<DrawerItem>> loader) {
      actionBarHelper.clear();
   }

   /**
    * Builds the drawer in a fixed order: a header, a groups label, "All publishers" (id 0), one
    * entry per publisher group row, then edit groups (-2), a default entry and preferences (-4).
    * On an exception the list built so far is returned; the cursor and database are closed in
    * finally.
    */
   public static final class GroupListLoader extends AsyncTaskLoader<List<DrawerItem>> {
      public Activity activity;

      public GroupListLoader(final Activity activity) {
         super(activity);
         this.activity = activity;
      }

      @Override public List<DrawerItem> loadInBackground() {
         final List<DrawerItem> items = new ArrayList<>();
         Cursor cursor = null;
         final PublisherDatabase db = new PublisherDatabase(activity, true);
         try {
            db.open(5002);
            items.add(new DrawerItem(activity.getString(R.string.publish_report), true));
            items.add(new DrawerItem(activity.getString(R.string.label_groups)));
            items.add(new DrawerItem(0, activity.getString(R.string.all_publishers), R.drawable.ic_sofa_white_24dp));
            cursor = db.getPublisherGroupsCursor();
            if (cursor != null && cursor.moveToFirst()) {
               final int _id = cursor.getColumnIndex("_id");
               final int name = cursor.getColumnIndex("Name");
               do {
                  // Group ids from the _id column are narrowed to int for DrawerItem.
                  DrawerItem item = new DrawerItem((int) cursor.getLong(_id), cursor.getString(name), R.drawable.ic_group_white_24px);
                  items.add(item);
               } while (cursor.moveToNext());
            }
            items.add(new DrawerItem(-2, activity.getString(R.string.edit_groups), R.drawable
               .ic_account_supervisor_circle_white_24dp));
            items.add(new DrawerItem());
            items.add(new DrawerItem(-4, activity.getString(R.string.preferences), R.drawable
               .com_ic_settings_white_24px));
         } catch (Exception e) {
            app.share.AppUtils.showExceptionToast(e, activity);
         } finally {
            if (cursor != null) cursor.close();
            db.closeHelper();
         }
         return items;
      }
   }

   // state restored by the back key after jumping to a month
   public class PendingState {
      /**
       * The month to restore; onKeyUp copies it back into monthDate.
       */
      public CalendarDate lastDate;
      /**
       * Holds the spinner mode id (1 or 5) to return to, not a drawer group id.
       */
      public long lastGroup;
      public boolean lastChanged = false;  // last state changed (by Detail list click)
   }

   /**
    * The activity sets the fields below before any tab exists; createFragment copies them into
    * each new fragment, and setTabId stores a fragment supplied for position 0 or 1 in the
    * matching field.
    */
   public static class GroupPagerAdapter extends TabPagerAdapter {
      public CalendarDate currentDate;
      public CalendarDate initialDate;
      public boolean sortAscending;
      public long groupId;
      // references to the active fragments in the pager
      public AttendanceFragment2 listFragment = null;
      public AttendanceFragment detailFragment = null;
      public DrawerItem group;  // group filter param

      @Override public Fragment createFragment(final int position) {
         switch (position) {
            case 0:
               listFragment = new AttendanceFragment2();
               listFragment.group = group;
               listFragment.option = (int) groupId;
               // The list fragment starts from currentDate and the detail fragment from
               // initialDate, each as its own copy, so later in-place shifts do not reach them.
               listFragment.date = currentDate.copy();
               listFragment.orderAscending = sortAscending;
               return listFragment;
            case 1:
               detailFragment = new AttendanceFragment();
               detailFragment.group = group;
               detailFragment.option = (int) groupId;
               detailFragment.period = initialDate.copy();
               return detailFragment;
         }
         // Any position other than 0 or 1 gets a blank Fragment.
         return new Fragment();
      }

      /**
       * Fragments not created yet are skipped; they pick up the adapter fields when createFragment
       * builds them.
       */
      public void refreshFragments() {
         if (listFragment != null) listFragment.restartLoader(listFragment.createStateBundle());
         if (detailFragment != null) detailFragment.restartLoader(detailFragment.createState());
      }

      public GroupPagerAdapter(final AppCompatActivity parentActivity, final ViewPager parentPager, final DrawerItem group) {
         super(parentActivity, parentPager);
         this.group = group;
      }

      @Override public void setTabId(final Fragment fragment, final int position) {
         switch (position) {
            case 0:
               listFragment = (AttendanceFragment2) fragment;
               break;
            case 1:
               detailFragment = (AttendanceFragment) fragment;
         }
      }
   }

   @Override public void onDestroy() {
      if (actionBarHelper != null) actionBarHelper.clear();
      if (pagerAdapter != null) pagerAdapter.clearTabs();
      super.onDestroy();
   }

   /**
    * Re-runs the export or share that matches the request code once all permissions are granted; a
    * denial does nothing. 8460/8461 are sorted export or share, 8560/8561 plain, and 8660/8661 the
    * shareAttendance path.
    */
   @Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
      if (AppUtils.isAllPermissionsGranted(this, grantResults)) {
         switch (requestCode) {
            case 8460:
               exportSorted(ExportCallback.Export);
               break;
            case 8461:
               exportSorted(ExportCallback.Share);
               break;
            case 8560:
               exportPlain(ExportCallback.Export);
               break;
            case 8561:
               exportPlain(ExportCallback.Share);
               break;
            case 8660:
               shareAttendance(ExportCallback.Export);
               break;
            case 8661:
               shareAttendance(ExportCallback.Share);
               break;
         }
      }
   }

   /**
    * The S3 share and export items are enabled only in monthly mode (id 1); the null checks cover
    * calls before onCreateOptionsMenu has found the items.
    */
   public final void updateShareMenu(final long anId) {
      if (shareItem != null) shareItem.setEnabled(anId == 1L);
      if (exportItem != null) exportItem.setEnabled(anId == 1L);
   }

   /**
    * Tab 0 (list) shows the sort menu and tab 1 (detail) hides it; any other id leaves it
    * unchanged.
    */
   public final void updateSortMenu(int anId) {
      switch (anId) {
         case 0:
            if (sortMenu != null) sortMenu.setVisible(true);
            return;
         case 1:
            if (sortMenu != null) sortMenu.setVisible(false);
            return;
      }
   }

   /**
    * Opens the editor for the row in rowExtras with request code 5, so a RESULT_OK reloads both
    * fragments.
    */
   public final void openDetailScreen() {
      final Intent intent = new Intent(this, AttendanceDetailSave.class);
      intent.putExtra("idGroup", (int) rowExtras.getLong("idGroup"));
      intent.putExtra("GroupDesc", rowExtras.getString("GroupDesc"));
      intent.putExtras(rowExtras);
      startActivityForResult(intent, 5);
   }

   public final void shareAttendance(final ExportCallback callback) {
      // Uses the activity's drawer group and the date for the current mode, so it works even
      // before the list fragment exists.
      ReportExporter.shareExport(callback, this, selectedGroup, getDateForType(getSelectedItem().id));
   }

   public final void exportSorted(final ExportCallback anAction) {
      // Does nothing until the list fragment exists; group, date, mode and sort order come from
      // that fragment, not from the activity.
      final AttendanceFragment2 fragment = pagerAdapter.listFragment;
      if (fragment != null)
         AttendanceFragment2.exportInBackground(anAction, fragment.getActivity(), fragment.group, fragment.date, fragment.option,
            fragment.orderAscending);
   }

   public final void exportPlain(final ExportCallback anAction) {
      final AttendanceFragment2 fragment = pagerAdapter.listFragment;
      if (fragment != null)
         AttendanceFragment2.shareAttendance(anAction, fragment.getActivity(), fragment.group, fragment.date, fragment.option);
   }

   /**
    * Marks the result as changed and reloads the drawer's group list.
    */
   @Override public void perform() {
      markResultOk();
      restartLoader();
   }
}
