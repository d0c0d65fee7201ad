/*
 * Checks that the application Robolectric builds from the manifest is MyApplication and that the
 * database it opens already holds the app's schema, listing table names from sqlite_master.
 */
package com.service.secretary;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.image.BaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** M1, the start: the manifest's application object creates the database with its schema. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void applicationCreatesTheDatabaseWithItsSchema() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        BaseDatabase db = app.openDatabase(app, false);
        List<String> tables = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (cursor.moveToNext())
                tables.add(cursor.getString(0));
        }
        db.close();
        // containsAll lets extra tables pass, and the failure message shows the tables that were
        // found.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("security", "datareset", "publishers",
                "publishers_groups", "reports", "applications", "attendance", "adjustments", "months_locked")));
    }
}
