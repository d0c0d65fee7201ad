/*
 * Checks what leaves the app through files and intents: a KML of publisher places, a publisher
 * report card mailed as HTML, the congregation S-10 as text, one SMS and one BCC mail for selected
 * publishers, and the app link. Each test fills a fresh database and reads the next started
 * activity to see the intent.
 */
package app.report.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;

import app.dialogs.CalendarDate;
import app.dialogs.DatabaseApplication;
import app.dialogs.Duration;
import app.export.FileExporter.ExportCallback;
import app.report.PublisherDatabase;
import app.report.PublisherKmlExportRunnable;

import com.service.secretary.CardReportCongregationTotal;
import com.service.secretary.CardReportPublisher;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.TestData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        TestData.forgetSharedRoots();
        db = TestData.database(activity);
    }

    private long publisher(String first) {
        // The phone ends in the name's length: Ana gets 555-013 and Bruno 555-015, which the SMS
        // test expects.
        return TestData.silva(db, first, true, "555-01" + first.length(), first + "@example.com", "");
    }

    private Intent started() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void kmlHasOnePlacemarkForEachPublisherWithAPlace() throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), tmp.getRoot().getName());
        TestData.exportTo(activity, out, "prefExportXlsFolder");
        // Only Ana gets a place; Bruno has none, so exactly one placemark is written.
        db.updateById("publishers", TestData.place("Rua A & B", "Lisboa", 38.5, -9.5, 39.0, -9.0), publisher("Ana"));
        publisher("Bruno");
        new PublisherKmlExportRunnable(null, activity, -1, null, 0, CalendarDate.getToday(), ExportCallback.Export).run();

        String kml = new String(Files.readAllBytes(new File(out, "addresses.kml").toPath()), "UTF-8");
        // Splitting on the tag yields one piece more than there are tags.
        assertEquals(1, kml.split("<Placemark>").length - 1);
        // The ampersand is escaped as a character reference and the two address lines are joined
        // by a newline.
        assertTrue(kml, kml.contains("<description>Rua A &#38; B\nLisboa</description>"));
        // The point is the middle of the place's corners, longitude first: (-9.5 + -9.0) / 2 =
        // -9.25 and (38.5 + 39.0) / 2 = 38.75.
        assertTrue(kml, kml.contains("<coordinates>-9.25,38.75,0"));
        assertTrue(kml.trim().endsWith("</Document></kml>"));
        // The written file is then opened with the KML MIME type.
        assertEquals("application/vnd.google-earth.kml+xml", started().getType());
    }

    @Test
    public void publisherReportCardIsMailedAsHtml() {
        CardReportPublisher card = new CardReportPublisher(activity, null);
        PublisherDatabase.Accumulator report = new PublisherDatabase.Accumulator("Ana Silva", new CalendarDate(2024, 2, 1), 5);
        report.time = new Duration(10, 30, 0, 0);
        card.bind(report, 0);
        card.primaryReport = new PublisherDatabase.Goal();
        card.handleAction(2131624452);

        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Ana Silva "));
        // The 10 h 30 min set above appears in the plain text as 10:30.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("10:30"));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT) instanceof Spanned);
    }

    @Test
    public void s10OfTheMonthIsMailedAsText() {
        publisher("Ana");
        CardReportCongregationTotal card = new CardReportCongregationTotal(activity, null);
        card.setTotals(db.buildReport(new CalendarDate(2024, 2, 1), 1, 0).totals);
        // The same resource id that picks the share is the subject string checked below.
        card.onShareSelected(2131624438);

        Intent mail = started();
        assertEquals(activity.getString(2131624438), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // March 2024 falls in the service year written as 2023/2024.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains("2023/2024"));
    }

    @Test
    public void selectedPublishersGetOneSmsAndOneBccMail() {
        // The activity is only constructed, not created; the actions below work from pendingIds
        // alone.
        PublisherListActivity list = Robolectric.buildActivity(PublisherListActivity.class).get();
        list.pendingIds = publisher("Ana") + "," + publisher("Bruno");
        // Action 101 gives one smsto link with both numbers joined by ";", and 102 one SENDTO mail
        // with both addresses as BCC.
        list.handleDialogAction(101);
        assertEquals("smsto:555-013;555-015", started().getDataString());
        list.handleDialogAction(102);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"Ana@example.com", "Bruno@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
    }

    @Test
    public void appLinkIsSharedAsText() {
        // The share is wrapped in a chooser; its text ends with the store details link for this
        // package.
        DatabaseApplication.showRateAppDialog(activity);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + activity.getPackageName()));
    }
}
