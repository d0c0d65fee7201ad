package app.report.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import app.dialogs.CalendarDate;
import app.dialogs.DatabaseApplication;
import app.export.FileExporter.ExportCallback;
import app.report.PublisherDatabase;
import app.report.PublisherKmlExportRunnable;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The KML of places and the text shares (mail, S-10, SMS / BCC, app link): what the intents carry. */
@RunWith(RobolectricTestRunner.class)
public class SharesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private PublisherDatabase db;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the first test's storage roots; each test has its own
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        db = new PublisherDatabase(activity, false);
        db.open(5002);
    }

    private long publisher(String first) {
        return db.insertPublisher(db.toContentValues(first, null, "Silva", null, null, 0, 0, 0, 0, 0, new CalendarDate(),
                true, false, 0, 0, new CalendarDate(), 0, 0, 0, 0, 0, "555-01" + first.length(), "", "", first + "@example.com",
                null, "", ""));
    }

    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void kmlHasOnePlacemarkForEachPublisherWithAPlace() throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), tmp.getRoot().getName());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("prefExportXlsFolder", out.getPath()).apply();
        ContentValues place = new ContentValues();
        place.put("Street", "Rua A & B");
        place.put("City", "Lisboa");
        place.put("dbl_SW_Latitude", 38.5);
        place.put("dbl_SW_Longitude", -9.5);
        place.put("dbl_NE_Latitude", 39.0);
        place.put("dbl_NE_Longitude", -9.0);
        db.updateById("publishers", place, publisher("Ana"));
        publisher("Bruno");
        new PublisherKmlExportRunnable(null, activity, -1, null, 0, CalendarDate.getToday(), ExportCallback.Export).run();

        String kml = new String(Files.readAllBytes(new File(out, "addresses.kml").toPath()), "UTF-8");
        assertEquals(1, kml.split("<Placemark>").length - 1);
        assertTrue(kml, kml.contains("<description>Rua A &#38; B\nLisboa</description>"));
        assertTrue(kml, kml.contains("<coordinates>-9.25,38.75,0"));
        assertTrue(kml.trim().endsWith("</Document></kml>"));
        assertEquals("application/vnd.google-earth.kml+xml", started().getType());
    }

    @Test
    public void appLinkIsSharedAsText() {
        DatabaseApplication.showRateAppDialog(activity);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + activity.getPackageName()));
    }
}
