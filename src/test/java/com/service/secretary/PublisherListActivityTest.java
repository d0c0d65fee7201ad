/*
 * Robolectric tests of the publisher list in its modes, chosen by the ListMode and Option extras
 * together with the service month taken from defaultServiceDate. Before every test, a fixture of
 * two groups, three publishers and their reports is stored, and external storage is granted and
 * pointed at the emulated storage folder. open waits until the list fragment, its adapter cursor
 * and the publishers have loaded. rows lets reloads settle, then reads the FullName column, with
 * header rows in brackets. row lays out the ListView so views exist at adapter positions, and
 * exported waits for an export's started activity before taking the newest file it wrote. Database
 * access goes through TestData.withDatabase, one call at a time.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.ToLongFunction;

/** Jobs L1-L28: the publisher list in its modes, with its menus, rows, exports and results. */
@RunWith(RobolectricTestRunner.class)
public class PublisherListActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The month whose reports the lists show by default; anna's report is saved in it, while the
     * other publishers' reports are saved two months earlier.
     */
    private final CalendarDate month = PublisherLauncher.defaultServiceDate();
    private long north, anna, bob, joanne;

    /**
     * Returns a long, which is why boolean results in the tests are mapped to 1 or 0.
     */
    private long withDatabase(ToLongFunction<PublisherDatabase> work) {
        return TestData.withDatabase(app, work);
    }

    private long publisher(String first, String last, long group, String phone) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("PhoneMobile", phone);
        // A group of 0 means no group, so the idGroup column is left unset.
        if (group != 0) values.put("idGroup", group);
        return withDatabase(db -> db.insertRow("publishers", values));
    }

    /**
     * The argument is a table name with an optional WHERE clause, as in "publishers WHERE
     * Disabled=1".
     */
    private long count(String where) {
        return TestData.count(app, where);
    }

    /**
     * Anna Zeta and Bob Young in North, Joanne Adams in South. Anna reported last month as auxiliary pioneer, the
     * others the month before.
     */
    @Before
    public void publishersGroupsAndReports() throws Exception {
        north = withDatabase(db -> db.insertGroup("North"));
        long south = withDatabase(db -> db.insertGroup("South"));
        anna = publisher("Anna", "Zeta", north, "555");
        bob = publisher("Bob", "Young", north, null);
        joanne = publisher("Joanne", "Adams", south, "777");
        withDatabase(db -> db.saveReport(anna, month, 2, 1, 10, 30, 3, 1, 0, 0, 1, null) ? 1 : 0);
        // A copy, so moving it two months back leaves the shared month unchanged.
        CalendarDate before = month.copy();
        before.addMonths(-2);
        withDatabase(db -> db.saveReport(bob, before, 0, 0, 5, 0, 1, 0, 0, 0, 0, null) ? 1 : 0);
        withDatabase(db -> db.saveReport(joanne, before, 0, 0, 6, 0, 1, 0, 0, 0, 0, null) ? 1 : 0);
        // Exports write files, so the storage permission is granted for every test except the one
        // that denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The public export folder is set to the emulated external storage, so exported can list
        // the files written there.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        TestData.forgetSharedRoots();
    }

    private static void waitUntil(BooleanSupplier done) {
        TestData.await(done);
    }

    private Intent list(int mode, int option) {
        // The month is added to the intent as well, so reports lists show the fixture's month.
        Intent intent = new Intent(app, PublisherListActivity.class).putExtra("ListMode", mode).putExtra("Option", option);
        month.addToIntent(intent);
        return intent;
    }

    private PublisherListActivity open(Intent intent) {
        PublisherListActivity activity = Robolectric.buildActivity(PublisherListActivity.class, intent).setup().get();
        // Loading is asynchronous; the test waits until the fragment, its adapter, the adapter's
        // cursor and the publishers all exist before touching any of them.
        waitUntil(() -> activity.listController.fragment != null && activity.listController.fragment.adapter != null
                && activity.listController.fragment.adapter.getCursor() != null && activity.publishers != null);
        return activity;
    }

    /** The names of the rows, group headers in brackets, once the list has settled. */
    private static List<String> rows(PublisherListActivity activity) {
        // Gives background reloads 100 pauses to finish; there is no completion signal to wait on,
        // so a slow reload could still be read early.
        for (int i = 0; i < 100; i++)
            TestData.pause();
        Cursor c = activity.listController.fragment.adapter.getCursor();
        List<String> names = new ArrayList<>();
        // The loop ends when moveToPosition fails, and a null cursor gives an empty list.
        for (int i = 0; c != null && c.moveToPosition(i); i++) {
            String name = c.getString(c.getColumnIndex("FullName"));
            // Rows with _id 0 are group or category headers, shown as "[name]".
            names.add(c.getLong(c.getColumnIndex("_id")) == 0 ? "[" + name + "]" : name);
        }
        return names;
    }

    /** The row view at a list position, laid out as on screen. */
    private static View row(PublisherListActivity activity, int position) {
        ListView list = activity.listController.fragment.getListView();
        // A ListView only creates child views after measure and layout; 3000 pixels is tall enough
        // for the fixture's five rows, so getChildAt(position) matches the adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        return list.getChildAt(position);
    }

    /** Taps an item of the options menu, as the toolbar does. */
    private static void menu(PublisherListActivity activity, int id) {
        // Calls the handler directly with the item from the activity's options menu, skipping any
        // toolbar view.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void confirm() {
        TestData.press(dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private static void contextItem(PublisherListActivity activity, long id, int item) {
        ListView list = activity.listController.fragment.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The menu info carries the row id; its position is always 0.
        activity.onRowContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list, 0, id));
        activity.onContextItemSelected(menu.findItem(item));
    }

    /** The newest file of the export folder with this extension, once an export has announced it. */
    private File exported(PublisherListActivity activity, String extension) {
        // An export starts an activity once its file is ready, so waiting for that activity also
        // waits for the file.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        File[] files = FileExporter.getExportFolder(app).listFiles((dir, name) -> name.endsWith(extension));
        // Sorted newest first, so files[0] is the latest export; an empty folder makes the index
        // throw.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files[0];
    }

    private static int occurrences(String text, String part) {
        // The -1 limit keeps trailing empty pieces, so the piece count minus one equals the number
        // of matches, and quote makes the text literal; for example, "a<b>a" split on "a" gives 3
        // pieces, so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void browsesSearchesSortsGroupsAndFiltersByGroup() {
        PublisherListActivity activity = open(list(0, 0)); // the bottom bar's publishers list
        assertEquals(Arrays.asList("[North]", "Anna Zeta", "Bob Young", "[South]", "Joanne Adams"), rows(activity));

        // "ann" matches both anna and joanne as a substring, and each group with a match keeps its
        // header.
        activity.queryListener.onQueryTextChange("ann");
        assertEquals(Arrays.asList("[North]", "Anna Zeta", "[South]", "Joanne Adams"), rows(activity));
        activity.queryListener.onQueryTextChange("");

        // Turns grouping off, so the sorted lists that follow have no headers.
        menu(activity, R.id.menu_groupby);
        menu(activity, 7); // last name
        // Sorted by last name: Adams, Young, Zeta.
        assertEquals(Arrays.asList("Joanne Adams", "Bob Young", "Anna Zeta"), rows(activity));
        menu(activity, 6); // first name
        assertEquals(Arrays.asList("Anna Zeta", "Bob Young", "Joanne Adams"), rows(activity));

        // Picking a group narrows the list to the publishers of north.
        activity.adapter.selectById(north, false);
        assertEquals(Arrays.asList("Anna Zeta", "Bob Young"), rows(activity));
    }

    @Test
    public void headerTapOpensItsGroupAndBackReturns() {
        PublisherListActivity activity = open(list(0, 0));
        // Position 3 is the South header; tapping it narrows the list to that group.
        activity.HeaderClickHandler(row(activity, 3)); // [South]
        assertEquals(Arrays.asList("[South]", "Joanne Adams"), rows(activity));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back restores all five rows: two headers and three publishers.
        assertEquals(5, rows(activity).size());
    }

    @Test
    public void starMarksAFavouriteAndRowOpensTheDetail() {
        PublisherListActivity activity = open(list(0, 0));
        // Row 1 is anna; the star sets Favorite and also the activity's result to RESULT_OK.
        activity.ClickFavoriteHandler(row(activity, 1).findViewById(R.id.ImageFavorite));
        assertEquals(1, count("publishers WHERE Favorite=1 AND _id=" + anna));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ListView list = activity.listController.fragment.getListView();
        // Only the id matters to the detail intent; the view is null and position 2 is bob's row.
        list.performItemClick(null, 2, bob);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublisherDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(bob, detail.getLongExtra("_id", 0));
    }

    @Test
    public void contextMenuRemovesDeletesAndDropsApplications() {
        PublisherListActivity activity = open(list(0, 0));
        contextItem(activity, bob, 13); // a list of the "All" entry: remove marks the publisher disabled
        confirm();
        assertEquals(1, count("publishers WHERE Disabled=1 AND _id=" + bob));

        // After switching to the -3 entry, item 12 deletes the publisher together with its reports
        // instead of disabling it.
        activity.adapter.selectById(-3, false);
        rows(activity);
        contextItem(activity, bob, 12);
        confirm();
        assertEquals(0, count("publishers WHERE _id=" + bob));
        assertEquals(0, count("reports WHERE idPublisher=" + bob));

        // The application takes the publisher id as text, hence "" + anna.
        withDatabase(db -> db.insertApplication(month, "" + anna) ? 1 : 0);
        PublisherListActivity applications = open(list(4, 50)); // the main screen's auxiliary pioneers
        // subList(1, 2) skips the header at position 0.
        assertEquals(Arrays.asList("Anna Zeta"), rows(applications).subList(1, 2));
        contextItem(applications, anna, 14);
        confirm();
        assertEquals(0, count("applications"));
        // Dropping the application removes only that row; the publisher stays enabled with
        // Disabled still NULL.
        assertEquals(1, count("publishers WHERE Disabled IS NULL AND _id=" + anna));
    }

    @Test
    public void addButtonOpensTheFormForTheGroupAndReturnsANewPickedPublisher() {
        PublisherListActivity activity = open(list(0, 0));
        // With north selected, the add button passes it to the form as idGroup.
        activity.adapter.selectById(north, false);
        rows(activity);
        activity.fab.performClick();
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublisherSaveActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(north, form.getLongExtra("idGroup", -1));

        // ForSelection makes a tapped row return its id as the result instead of opening the
        // detail.
        PublisherListActivity picker = open(list(0, 0).putExtra("ForSelection", true));
        picker.listController.fragment.getListView().performItemClick(null, 2, bob);
        assertEquals(bob, shadowOf(picker).getResultIntent().getLongExtra("_id", 0)); // a picked row
        picker.fab.performClick();
        Intent add = shadowOf(picker).getNextStartedActivity();
        // The form's result id is handed on as the picker's result, together with the publisher's
        // FullName.
        shadowOf(picker).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("_id", joanne));
        assertEquals(joanne, shadowOf(picker).getResultIntent().getLongExtra("_id", 0));
        assertEquals("Joanne Adams", shadowOf(picker).getResultIntent().getStringExtra("FullName"));
    }

    @Test
    public void completeListIsAWorkbookWithARowAPublisher() throws Exception {
        PublisherListActivity activity = open(list(0, 0));
        menu(activity, R.id.menu_export_complete);
        String sheet = TestData.sheet(exported(activity, ".xlsx"));
        assertTrue(sheet.contains("Anna") && sheet.contains("Joanne") && sheet.contains("North"));
        // Each last name appears once, so the workbook has a single row for each of the three
        // publishers.
        assertEquals(3, occurrences(sheet, "Zeta") + occurrences(sheet, "Young") + occurrences(sheet, "Adams"));
    }

    @Test
    public void placesBecomeAKmlFile() throws Exception {
        // Both corners are the same point, at latitude 10 and longitude 20; only anna gets a
        // place.
        ContentValues place = TestData.place("Main 1", "Town", 10.0, 20.0, 10.0, 20.0);
        withDatabase(db -> db.updateById("publishers", place, anna) ? 1 : 0);
        PublisherListActivity activity = open(list(0, 0));
        menu(activity, R.id.menu_export_gps);
        String kml = new String(Files.readAllBytes(exported(activity, ".kml").toPath()), StandardCharsets.UTF_8);
        assertEquals(1, occurrences(kml, "<Placemark>"));
        // KML writes coordinates as longitude,latitude, so the point appears as "20.0,10.0".
        assertTrue(kml.contains("Main 1") && kml.contains("20.0,10.0") && kml.trim().endsWith("</kml>"));
    }

    @Test
    public void groupsSheetListsEachGroupWithItsPublishers() throws Exception {
        PublisherListActivity activity = open(list(0, 0));
        menu(activity, R.id.menu_export_groups);
        String sheet = TestData.sheet(exported(activity, ".xlsx"));
        // Each group's name comes before its members in the sheet.
        assertTrue(sheet.indexOf("North") < sheet.indexOf("Anna") && sheet.indexOf("South") < sheet.indexOf("Joanne"));
    }

    @Test
    public void reportsSheetHasTotalsAndTheTemplateIsEditable() throws Exception {
        PublisherListActivity activity = open(list(1, 10)); // the bottom bar's reports of the month
        menu(activity, R.id.menu_export_reports);
        String sheet = TestData.sheet(exported(activity, ".xlsx"));
        // SUM( shows that the sheet holds total formulas.
        assertTrue(sheet.contains("SUM(") && sheet.contains("Anna"));
        assertTrue(sheet.contains(app.getString(R.string.label_auxiliary_pioneer)));

        // Removes the first export's activity so that exported waits for the template's own
        // activity.
        shadowOf(activity).getNextStartedActivity();
        menu(activity, R.id.menu_export_reports_import);
        File template = exported(activity, "_import.xlsx");
        assertTrue(TestData.sheet(template).contains("Anna"));
    }

    @Test
    public void thumbnailsLinkThePublishersToTheirContacts() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // A fake phone-contacts provider: a lookup whose last path segment is 555 returns one row,
        // any other returns an empty cursor.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("com.android.contacts",
                new ContentProvider() { // the phone's contacts: 555 is Anna's
                    public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                        MatrixCursor contact = new MatrixCursor(columns);
                        if (uri.getLastPathSegment().equals("555")) contact.addRow(new Object[]{"anna-key", 9});
                        return contact;
                    }
                    public boolean onCreate() { return true; }
                    public String getType(Uri uri) { return null; }
                    public Uri insert(Uri uri, ContentValues values) { return null; }
                    public int delete(Uri uri, String where, String[] args) { return 0; }
                    public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
                });
        PublisherListActivity activity = open(list(0, 0));
        // The thumbnails action rebuilds the list with a new adapter, so the old one is kept to
        // detect the reload.
        Object adapter = activity.listController.fragment.adapter;
        menu(activity, R.id.menu_thumbnails);
        waitUntil(() -> activity.listController.fragment.adapter != adapter);
        // The matched contact's key and id are stored in IdContact, ending in "anna-key/9".
        assertEquals(1, count("publishers WHERE IdContact LIKE '%anna-key/9' AND _id=" + anna));
        assertEquals(app.getString(R.string.msg_loading_contacts), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupsDialogMovesTheChosenPublishers() {
        PublisherListActivity activity = open(list(0, 0));
        menu(activity, R.id.menu_groups);
        assertNotNull(dialog());
        // The chosen result is delivered directly: joanne and bob move to north, which then holds
        // all three publishers.
        activity.onActivityResult(1016, Activity.RESULT_OK, new Intent().putExtra("ListIds", joanne + "," + bob).putExtra("IdParent", north));
        assertEquals(3, count("publishers WHERE idGroup=" + north));
        // No toast at all, since a failed move would show one.
        assertNull(ShadowToast.getTextOfLatestToast()); // no failure told
    }

    @Test
    public void checkedPublishersGetAnSmsOrAWorkbook() throws Exception {
        PublisherListActivity activity = open(list(0, 0));
        menu(activity, R.id.menu_select);
        // The select action starts another list, which is opened from that intent.
        PublisherListActivity select = open(shadowOf(activity).getNextStartedActivity());
        ListView list = select.listController.fragment.getListView();
        // Positions count the headers: 0 is [North] and 3 is [South], so 1 and 4 are anna and
        // joanne.
        list.setItemChecked(1, true); // Anna
        list.setItemChecked(4, true); // Joanne
        select.fab.performClick();
        shadowOf(dialog()).clickOnItem(1); // SMS
        // The mobile numbers of the checked rows are joined with ";": 555 and 777.
        assertEquals("smsto:555;777", shadowOf(select).getNextStartedActivity().getDataString());

        select.fab.performClick();
        // Only the checked rows are exported, so bob's last name is absent.
        shadowOf(dialog()).clickOnItem(11); // export the complete list
        String sheet = TestData.sheet(exported(select, ".xlsx"));
        assertTrue(sheet.contains("Anna") && sheet.contains("Joanne") && !sheet.contains("Young"));
    }

    @Test
    public void remindersGoToTheRowsPhone() {
        PublisherListActivity activity = open(list(2, 11).putExtra("ForMultiSelection", true)); // main screen -4
        assertEquals(Arrays.asList("[North]", "Bob Young", "[South]", "Joanne Adams"), rows(activity)); // no report yet
        // Row 3 is joanne, whose phone is 777.
        activity.ShareClickHandler(row(activity, 3).findViewById(R.id.BtnShare));
        shadowOf(dialog()).clickOnItem(1);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:777", sms.getDataString());
    }

    @Test
    public void checkedPublishersGetTheirS21() {
        // No Option or month extras are given for this mode.
        Intent intent = new Intent(app, PublisherListActivity.class).putExtra("ListMode", 3).putExtra("ForMultiSelection", true);
        PublisherListActivity activity = open(intent); // the bottom bar's S-21
        ListView list = activity.listController.fragment.getListView();
        list.setItemChecked(1, true);
        activity.fab.performClick();
        // The share starts only after its file has been written in the background.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent is a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The file is named after the publisher, with the space URL-encoded as %20.
        assertTrue(files.toString(), files.get(0).toString().endsWith("Anna%20Zeta.xlsx")); // the S-21 form is off
    }

    @Test
    public void reportsOfTheMonthOpenAndStepMonths() {
        PublisherListActivity activity = open(list(1, 10));
        // In the fixture month only anna has a report.
        assertEquals(Arrays.asList("[North]", "Anna Zeta"), rows(activity));
        activity.listController.fragment.getListView().performItemClick(null, 1, anna);
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceDetailSave.class.getName(), report.getComponent().getClassName());
        assertEquals(anna, report.getLongExtra("idPublisher", 0));

        activity.drawerFragment.selectItem(activity.drawerFragment.getPositionForId(11)); // missing reports
        assertEquals(Arrays.asList("[North]", "Bob Young", "[South]", "Joanne Adams"), rows(activity));
        activity.listController.fragment.getListView().performItemClick(null, 1, bob);
        report = shadowOf(activity).getNextStartedActivity();
        assertEquals(bob, report.getLongExtra("idPublisher", 0));
        // The report form receives the month of the list, so the missing report is filed in the
        // right month.
        assertEquals(month.month, report.getIntExtra("Month", -1));

        menu(activity, R.id.menu_next);
        // Nobody has reported in the next month, so all three publishers and both headers show.
        assertEquals(5, rows(activity).size()); // Anna's report is missing in the next month
    }

    @Test
    public void incomingReportIsHeldForImport() {
        // Before the list opens, the "temp" preferences hold key P42 with anna's id.
        app.getSharedPreferences("temp", 0).edit().putLong("P42", anna).commit();
        Bundle args = new Bundle();
        args.putLong("idPublisher", 42);
        args.putInt("Year", month.year);
        args.putInt("Month", month.month);
        args.putInt("Hours", 12);
        open(list(1, 10).putExtra("Report", true).putExtra("ReportArgs", args));
        // The incoming report is held in reports_temp under the sender's id 42, and a dialog is
        // shown about it.
        assertEquals(1, count("reports_temp WHERE Hours=12 AND idPublisher=42"));
        assertNotNull(dialog());
        // a filled S-21 opened from another app comes to this screen's import
        Intent pdf = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://mail/S-21.pdf"), "application/pdf");
        // The manifest routes viewing a PDF to this activity.
        assertEquals(PublisherListActivity.class.getName(), app.getPackageManager().resolveActivity(pdf, 0).activityInfo.name);
    }

    @Test
    public void auxiliaryApplicationsComeFromAPickedList() {
        PublisherListActivity activity = open(list(4, 50));
        // The add button starts a picker list, opened here from its intent.
        activity.fab.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        PublisherListActivity picker = open(pick);
        assertEquals(Arrays.asList("[North]", "Anna Zeta", "Bob Young", "[South]", "Joanne Adams"), rows(picker));
        // Position 4 is joanne, after the two headers and the two North rows.
        picker.listController.fragment.getListView().setItemChecked(4, true);
        picker.fab.performClick();
        // The picker's result is fed back to the first list as if the picker had returned it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(1, count("applications WHERE Pioneer=1 AND idPublisher=" + joanne));
    }

    @Test
    public void serviceListShowsTheS10CategoriesByServiceYear() {
        long east = withDatabase(db -> db.insertGroup("East"));
        // Three publishers in a new group, to be spread over the S-10 categories.
        long cid = publisher("Cid", "Moe", east, null), dan = publisher("Dan", "Roe", east, null), eve = publisher("Eve", "Poe", east, null);
        CalendarDate lastButOne = month.copy();
        lastButOne.addMonths(-1);
        // cid reports in the month before the fixture month.
        withDatabase(db -> db.saveReport(cid, lastButOne, 0, 0, 5, 0, 1, 0, 0, 0, 0, null) ? 1 : 0);
        // The S-10 list is reached through the main screen's drawer, which starts the list
        // activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.menuData != null && main.sectionsAdapter.congregationFragment != null);
        main.listAdapter.selectById(east, false);
        int position = main.drawerFragment.getPositionForId(-14); // the S-10 list of the service year
        // The position is passed as both the position and the id of the click.
        main.drawerFragment.mDrawerListView.performItemClick(null, position, position);
        PublisherListActivity activity = open(shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("[Publishers]", "Cid Moe"), rows(activity)); // active, as on the totals card
        // Dan reported in the last month of the year before, Eve seven months before it
        CalendarDate august = new CalendarDate(activity.paramsHolder.year - 1, 7, 1), january = august.copy();
        // january is seven months before august.
        january.addMonths(-7);
        withDatabase(db -> db.saveReport(dan, august, 0, 0, 5, 0, 1, 0, 0, 0, 0, null) ? 1 : 0);
        withDatabase(db -> db.saveReport(eve, january, 0, 0, 5, 0, 1, 0, 0, 0, 0, null) ? 1 : 0);
        menu(activity, R.id.menu_previous); // Cid had not reported yet
        // eve, who last reported seven months before the year's end, counts as inactive, while dan
        // counts as a publisher.
        assertEquals(Arrays.asList("[Inactive]", "Eve Poe", "[Publishers]", "Dan Roe"), rows(activity));
        activity.HeaderClickHandler(row(activity, 0));
        assertEquals(61, activity.getCurrentFilterId()); // the category of the header
        assertEquals(Arrays.asList("[East]", "Eve Poe"), rows(activity));
    }

    @Test
    public void grantedPermissionReplaysTheExport() throws Exception {
        // Denied at first, so the export has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PublisherListActivity activity = open(list(0, 0));
        menu(activity, R.id.menu_export_names);
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null); // the export asks first
        // Without the permission, the export starts the system permission request instead of
        // writing a file.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PERMISSION_GRANTED; delivering it makes the list run the waiting
        // export.
        activity.onRequestPermissionsResult(8460, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(TestData.sheet(exported(activity, ".xlsx")).contains("Joanne"));
    }
}
