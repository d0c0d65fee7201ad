package com.service.secretary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import app.dialogs.CalendarDate;
import app.report.PublisherDatabase;

import com.service.common.preferences.MainPreferencesBase;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.ToLongFunction;
import java.util.zip.ZipFile;

/** The set-up the tests share: the database they seed, the waits for loaders and export threads, the export folders. */
public final class TestData {
    private TestData() {
    }

    /** The app's database, opened as the screens open it. */
    public static PublisherDatabase database(Context context) {
        PublisherDatabase db = new PublisherDatabase(context, false);
        db.open(5002);
        return db;
    }

    /** Does work on the database, opened for it and closed after, so that the screens read it afresh. */
    public static long withDatabase(Context context, ToLongFunction<PublisherDatabase> work) {
        PublisherDatabase db = database(context);
        try {
            return work.applyAsLong(db);
        } finally {
            db.closeHelper();
        }
    }

    public static long count(Context context, String where) {
        return withDatabase(context, db -> db.count("SELECT Count(*) FROM " + where));
    }

    /** A publisher "first Silva" as the form builds its row. */
    public static long silva(PublisherDatabase db, String first, boolean male, String mobile, String email, String number) {
        return db.insertPublisher(db.toContentValues(first, null, "Silva", null, null, 0, 0, 0, 0, 0, new CalendarDate(),
                male, !male, 0, 0, new CalendarDate(), 0, 0, 0, 0, 0, mobile, "", "", email, null, number, ""));
    }

    /** A publisher's place: its street, city (none if null) and the corners of its area. */
    public static ContentValues place(String street, String city, double swLat, double swLon, double neLat, double neLon) {
        ContentValues values = new ContentValues();
        values.put("Street", street);
        if (city != null) values.put("City", city);
        values.put("dbl_SW_Latitude", swLat);
        values.put("dbl_SW_Longitude", swLon);
        values.put("dbl_NE_Latitude", neLat);
        values.put("dbl_NE_Longitude", neLon);
        return values;
    }

    /** Copies the database, with the publisher name in it, to copy; the database itself then loses the publisher. */
    public static void copyWithPublisher(Context context, String name, File copy) throws Exception {
        long id = withDatabase(context, db -> db.insertPublisher(name));
        Files.copy(context.getDatabasePath(PublisherDatabase.getDatabaseName(context)).toPath(), copy.toPath());
        withDatabase(context, db -> {
            db.deletePublisher(id);
            return 0;
        });
    }

    /** Lets the loaders and export threads run a little. */
    public static void pause() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper while loaders and background tasks work, up to thirty seconds. */
    public static void await(BooleanSupplier done) {
        await(3000, done);
    }

    public static void await(int tries, BooleanSupplier done) {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++)
            pause();
        assertTrue(done.getAsBoolean());
    }

    /** Taps a button of the dialog and lets what it posts run. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings screen of the action, as its entry in the settings list opens it. */
    public static MainPreferencesBase settings(Context context, String action) {
        return Robolectric.buildActivity(MainPreferencesBase.class,
                new Intent(context, MainPreferencesBase.class).setAction(action)).setup().get();
    }

    /** Taps the preference of key on the screen and lets what it posts run. */
    public static Preference click(PreferenceFragment screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.performClick(screen.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    /** FileProvider keeps the storage roots it found first, those of an earlier test's folders. */
    public static void forgetSharedRoots() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Points the export folders of the keys at folder, and lets FileProvider share it. */
    public static void exportTo(Context context, File folder, String... folderKeys) {
        forgetSharedRoots();
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : folderKeys)
            editor.putString(key, folder.getPath());
        editor.commit();
    }

    /** The first sheet of an exported workbook, as XML. */
    public static String sheet(File xlsx) throws Exception {
        try (ZipFile zip = new ZipFile(xlsx); Scanner scanner = new Scanner(zip.getInputStream(
                zip.getEntry("xl/worksheets/sheet1.xml")), "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }
}
