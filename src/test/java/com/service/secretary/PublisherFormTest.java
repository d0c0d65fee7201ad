/*
 * Robolectric tests of the publisher edit form, opened the way the list opens it. Each test builds
 * the activity through open, fills or clicks its widgets, and then checks either the database or
 * the form itself. save clicks the save menu item and reads the stored row back through the _id
 * carried in the result intent. Every test gets its own PublisherDatabase handle, which close
 * releases afterwards. Some tests install fakes before opening the form: a SQLite-backed contacts
 * provider, a local geocoding server chosen through a system property, and a resolvable launcher
 * activity for the map picker. Loading that happens in the background is polled with
 * TestData.await.
 */
package com.service.secretary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import app.dialogs.CalendarDate;
import app.report.PublisherDatabase;
import app.report.PublisherLauncher;

import geocode.GeocodeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** Jobs S1-S7: the publisher form (PublisherSaveActivity). */
@RunWith(RobolectricTestRunner.class)
public class PublisherFormTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a fresh test instance for each test method, so this handle belongs to one test
     * and is released by close.
     */
    private final PublisherDatabase db = TestData.database(app);

    @After
    public void close() {
        // Runs after every test so that the handle opened for this instance is not left open.
        db.closeHelper();
    }

    /** Opens the form as the list opens it, on a device with OpenGL ES 2 (the place picker needs it). */
    private static PublisherSaveActivity open(Intent intent) {
        // The activity is built without running its lifecycle yet, so the ActivityManager shadow
        // can be configured before onCreate reads it during setup.
        ActivityController<PublisherSaveActivity> form = Robolectric.buildActivity(PublisherSaveActivity.class, intent);
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 reads as version 2.0.
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) form.get().getSystemService(Activity.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        return form.setup().get();
    }

    private PublisherSaveActivity openNew(long idGroup) {
        // Tests that want no preselected group pass 0 as idGroup.
        return open(new Intent(app, PublisherSaveActivity.class).putExtra("idGroup", idGroup));
    }

    /** Saves the form and returns the publisher row it stored. */
    private Cursor save(PublisherSaveActivity form) {
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        // This assertion fails first when the save does not succeed, so the query below never runs
        // with the -1 default id.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        return db.queryGroups(shadowOf(form).getResultIntent().getLongExtra("_id", -1), false);
    }

    private static String text(Cursor row, String column) {
        // Reads any column as a string, which is why the numeric flags below are compared with
        // text such as "2".
        return row.getString(row.getColumnIndex(column));
    }

    @Test
    public void savingTheFormStoresEveryFieldAndTheGroup() {
        // South is inserted before North so that North is not the first group; a North selection
        // therefore proves the idGroup extra was applied.
        db.insertGroup("South");
        long north = db.insertGroup("North");
        PublisherSaveActivity form = openNew(north);
        // The spinner's groups load asynchronously, so the test waits for the preselection before
        // it edits anything.
        TestData.await(() -> form.groupSpinner.getSelectedItemId() == north);
        form.firstName.setText("Ana");
        form.lastName.setText("Lima");
        form.regularPioneer.setChecked(true);
        form.servant.setChecked(true);
        form.birthDate.setDate(new CalendarDate(1990, 4, 12));
        form.number.setText("12");
        form.mobile.setText("555 0101");
        form.email.setText("ana@example.org");
        form.place.streetText.setText("Rua Augusta 100");
        form.notes.setText("Speaks Spanish");
        Cursor row = save(form);
        assertEquals("Ana", text(row, "FirstName"));
        assertEquals("North", text(row, "GroupDesc"));
        // A checked regular-pioneer box is stored as 2 in Pioneer, while the servant box is stored
        // as 1.
        assertEquals("2", text(row, "Pioneer"));
        assertEquals("1", text(row, "Servant"));
        assertEquals("1", text(row, "SexMF")); // a servant is a brother
        // The three birth columns are joined into one string so a single assertion checks year,
        // month and day together.
        assertEquals("1990 4 12", text(row, "YearBirth") + " " + text(row, "MonthBirth") + " " + text(row, "DayBirth"));
        assertEquals("12", text(row, "Number"));
        assertEquals("555 0101", text(row, "PhoneMobile"));
        assertEquals("Rua Augusta 100", text(row, "Street"));
        assertEquals("Speaks Spanish", text(row, "Notes"));
        row.close();
    }

    @Test
    public void aRecentBaptismSchedulesTheAnniversaryReminder() {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Two cases: a baptism three months ago must leave a pending job, while one 24 months ago
        // must not.
        for (int monthsAgo : new int[]{3, 24}) {
            PublisherSaveActivity form = openNew(0);
            form.firstName.setText("Ana");
            CalendarDate baptism = CalendarDate.getToday();
            // A negative count moves the date backwards, so today minus 3 or minus 24 months.
            baptism.addMonths(-monthsAgo);
            form.baptismDate.setDate(baptism);
            Cursor row = save(form);
            long id = row.getLong(row.getColumnIndex("_id"));
            row.close();
            // requestCodeDetail maps the saved publisher id to the job id; the pending job must
            // exist exactly when monthsAgo is 3.
            assertEquals(monthsAgo == 3, jobs.getPendingJob(PublisherLauncher.requestCodeDetail(id)) != null);
        }
    }

    @Test
    public void theLastSpinnerRowAddsAGroup() {
        PublisherSaveActivity form = openNew(0);
        // The adapter fills asynchronously; scanning it before that would find no rows.
        TestData.await(() -> form.adapter.getCount() > 0);
        int add = -1;
        for (int i = 0; i < form.adapter.getCount(); i++) {
            // The add-group row is the one whose item id is -2; the loop keeps the last such
            // index, and add stays -1 if none is found.
            if (form.adapter.getItemId(i) == -2) add = i;
        }
        form.groupSpinner.setSelection(add);
        // Draining the main looper lets the selection listener run and show the input dialog
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.txtInput)).setText("East");
        TestData.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The new group's id is only known after the dialog's positive button has stored it.
        long east = db.findIdByName("publishers_groups", "East");
        TestData.await(() -> form.groupSpinner.getSelectedItemId() == east);
        // A newly added group sets ActionBarRefresh in the form's result intent.
        assertTrue(form.buildResultIntent().getBooleanExtra("ActionBarRefresh", false));
    }

    /** The contacts provider of the host: data rows in SQLite, queried as the framework's provider is. */
    public static class Contacts extends ContentProvider {
        /**
         * An in-memory database created in onCreate; it holds every data row the test inserts.
         */
        private SQLiteDatabase data;

        @Override
        public boolean onCreate() {
            data = SQLiteDatabase.create(null);
            // The columns follow the generic data1 to data9 layout of the contacts data table,
            // limited to the ones these tests fill.
            data.execSQL("CREATE TABLE data (contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data7 TEXT, data9 TEXT, photo_thumb_uri TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With only contact 7 stored, any lookup path yields a single row whose _id is 7.
            if (uri.getPathSegments().contains("lookup")) // the contact of the lookup key, by its current id
                return data.rawQuery("SELECT DISTINCT contact_id AS _id FROM data", null);
            // A contacts/<id> path returns at most one data row of that contact, because the limit
            // is "1".
            if (uri.getPathSegments().get(0).equals("contacts"))
                return data.query("data", projection, "contact_id=?", new String[]{uri.getLastPathSegment()}, null, null, null, "1");
            // Other URIs, such as the Data table, pass the caller's selection and order straight
            // through.
            return data.query("data", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            data.insert("data", null, values);
            // Returns the URI it was given rather than a URI for the new row.
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Every row belongs to contact 7 and raw contact 70. The varargs alternate column name and
     * value, and each value is stored through toString, so the int 2 is stored as "2". An
     * odd-length list throws at columns[i + 1].
     */
    private static void addContactData(ContentProvider contacts, String mimetype, Object... columns) {
        ContentValues values = new ContentValues();
        values.put("contact_id", 7);
        values.put("raw_contact_id", 70);
        values.put("mimetype", mimetype);
        for (int i = 0; i < columns.length; i += 2) values.put((String) columns[i], columns[i + 1].toString());
        contacts.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    @Test
    public void aPickedContactFillsTheForm() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registering under ContactsContract.AUTHORITY makes the form's ContentResolver queries
        // reach this fake.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // In StructuredName, data2 and data3 are the given and family name columns.
        addContactData(contacts, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", "Ana", "data3", "Lima");
        // For Phone, data1 is the number and a data2 type of 2 is TYPE_MOBILE, which is why it
        // fills the mobile field.
        addContactData(contacts, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555 0101", "data2", 2);
        addContactData(contacts, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "ana@example.org");
        // For StructuredPostal, data4 is the street and data7 the city.
        addContactData(contacts, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data4", "Rua Augusta 100", "data7", "Lisboa");
        // For Event, a data2 type of 3 is TYPE_BIRTHDAY, and data1 holds the date as text.
        addContactData(contacts, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, "data1", "1990-05-12", "data2", 3);

        PublisherSaveActivity form = openNew(0);
        form.contactButton.performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked contact comes back as contacts/7, which the fake answers with the data rows
        // inserted above.
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("Ana", form.firstName.getText().toString());
        assertEquals("Lima", form.lastName.getText().toString());
        assertEquals("555 0101", form.mobile.getText().toString());
        assertEquals("ana@example.org", form.email.getText().toString());
        assertEquals("Lisboa", form.place.cityText.getText().toString());
        // The event text 1990-05-12 becomes CalendarDate(1990, 4, 12), so CalendarDate months
        // count from zero.
        assertTrue(form.birthDate.getDate().isSameAs(new CalendarDate(1990, 4, 12)));
        assertEquals("content://com.android.contacts/contacts/7", form.contactButton.getContactUri());

        // a lookup uri whose id went stale takes the id the provider gives now (7 for key "ana")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        form.contactButton.setUrisFromStrings("content://com.android.contacts/contacts/lookup/ana/42", null);
        // The fake's lookup query returns _id 7, so the stale 42 at the end of the path is
        // replaced while the key "ana" is kept.
        form.contactButton.resolveContactUri();
        assertEquals("content://com.android.contacts/contacts/lookup/ana/7", form.contactButton.getContactUri());
    }

    @Test
    public void aPickedPlaceIsLookedUpOnTheGeocodingService() throws Exception {
        // The only known point, 38.7105,-9.1366, is the centre of the box returned below: (38.7100
        // + 38.7110) / 2 and (-9.1370 + -9.1362) / 2.
        GeocodeServer geocoding = new GeocodeServer(0, Collections.singletonMap("38.7105,-9.1366",
                "Rua Augusta 100, 1100-053 Lisboa, Portugal"));
        // The form's geocoding goes to the local server while this property is set; the finally
        // block removes it again.
        System.setProperty("geocode.url", geocoding.url());
        try {
            // A launcher activity is registered for that package so the form can find a maps app
            // to start for the picker.
            ResolveInfo maps = new ResolveInfo();
            maps.activityInfo = new ActivityInfo();
            maps.activityInfo.packageName = "com.service.fullscreenmaps";
            maps.activityInfo.name = "com.service.fullscreenmaps.MapsActivity";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.service.fullscreenmaps"), maps);

            PublisherSaveActivity form = openNew(0);
            form.place.pickerButton.performClick();
            Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
            assertTrue(picker.getBooleanExtra("PLACEPICKER", false));
            // The picker answers with the south-west and north-east corners of the chosen box.
            shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .putExtra("dbl_SW_Latitude", 38.7100).putExtra("dbl_SW_Longitude", -9.1370)
                    .putExtra("dbl_NE_Latitude", 38.7110).putExtra("dbl_NE_Longitude", -9.1362));
            // The reverse lookup runs in the background, so the test waits until the street field
            // has been filled.
            TestData.await(() -> form.place.streetText.length() > 0);
            assertEquals("Rua Augusta 100", form.place.streetText.getText().toString());
            // The returned address is split at its first comma: the street goes into one field and
            // the rest into the city field.
            assertEquals("1100-053 Lisboa, Portugal", form.place.cityText.getText().toString());
            // placeGPS.end holds the north-east corner, so its latitude is 38.7110.
            assertEquals(38.7110, form.place.placeGPS.end.lat, 1e-9);
        } finally {
            // Cleared in finally so that a failed assertion does not leave the property or the
            // server running for later tests.
            System.clearProperty("geocode.url");
            geocoding.stop();
        }
    }

    @Test
    public void leavingAskOnlyWhenSomethingChanged() {
        // The place has a street, no city, and the two corners of a box.
        ContentValues values = TestData.place("Rua Augusta 100", null, 38.7100, -9.1370, 38.7110, -9.1362);
        values.put("FirstName", "Ana");
        long id = db.insertPublisher(values);
        // loadPublisherBundleFiltered builds the extras the list passes when it edits an existing
        // publisher.
        Intent edit = new Intent(app, PublisherSaveActivity.class).putExtras(PublisherLauncher.loadPublisherBundleFiltered(id, app));

        PublisherSaveActivity form = open(edit);
        TestData.await(() -> form.adapter.getCount() > 0);
        // With nothing edited, the back key finishes the form at once.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(form.isFinishing());

        // A second form opened from the same intent starts unchanged again.
        PublisherSaveActivity changed = open(edit);
        TestData.await(() -> changed.adapter.getCount() > 0);
        changed.firstName.setText("Ann");
        changed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After an edit, the back key shows a confirmation dialog instead of finishing.
        assertFalse(changed.isFinishing());
        TestData.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(changed.isFinishing());
        // Confirming leaves without saving, so the result is RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(changed).getResultCode());
    }

    @Test
    public void theConstructionHintShowsUntilDeclined() {
        PublisherSaveActivity form = openNew(0);
        form.constructionServant.performClick();
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(form.getString(R.string.Msg_ConstructionHelp), ((TextView) hint.findViewById(android.R.id.text1)).getText().toString());
        ((CheckBox) hint.findViewById(android.R.id.checkbox)).setChecked(true);
        hint.dismiss();
        form.constructionServant.performClick();
        // The second click shows no new dialog, so the latest one is still the first hint.
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
    }
}
