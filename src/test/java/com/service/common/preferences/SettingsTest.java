/*
 * Walks the settings from the main screen's drawer through the root list to each sub-screen, then
 * checks single jobs on the language, general, export, import and about screens. Screens are
 * MainPreferencesBase activities built from intents: either captured from the activity that
 * started them, or made by TestData from an action name. Preferences are clicked by key, and their
 * dialogs are answered through ShadowAlertDialog. Robolectric delivers no activity results, so the
 * tests pass results along themselves with receiveResult or onActivityResult. Before each test the
 * export folder is set to the app's external files directory, where the translation workbook is
 * then looked for.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;

import app.dialogs.CalendarDate;
import app.export.FileExporter;
import app.image.BaseDatabase;
import app.report.S21ExportTask;

import com.service.common.FileListActivity;
import com.service.common.widgets.EditTextDate;
import com.service.secretary.MainActivity;
import com.service.secretary.R;
import com.service.secretary.TestData;
import com.service.secretary.preferences.ExportPreference;
import com.service.secretary.preferences.GeneralPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The settings jobs C1 to C6, from the main screen's drawer through the settings hosts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainPreferencesBase open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its preference fragment
        // exists when the test reads mPreference.
        return Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
    }

    private MainPreferencesBase open(String action) {
        return TestData.settings(app, action);
    }

    private static Preference click(MainPreferencesBase host, String key) {
        return click(host.mPreference, key);
    }

    private static Preference click(PreferenceFragment screen, String key) {
        return TestData.click(screen, key);
    }

    /** Picks the entry of value in the list the preference has opened. */
    private static void choose(ListPreference preference, String value) {
        // The preference's dialog must already be open; callers click the preference first.
        ListView list = ((AlertDialog) preference.getDialog()).getListView();
        // Rows follow the entry values, so the index of the value is also its row position.
        int index = preference.findIndexOfValue(value);
        list.performItemClick(null, index, index);
        // Runs the work the pick posts on the main looper before callers check summaries or stored
        // values.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Asks the Language screen for the workbook from English to Spanish. */
    private static void translate(PreferenceFragment language) {
        // Picking "en" as the source language opens a second dialog for the target language.
        choose((ListPreference) click(language, "prefLanguageTranslate"), "en");
        AlertDialog to = latestDialog();
        // Row 0 of the target list is taken. The expected name Strings_from_en_to_es2.xlsx shows
        // that this produces the Spanish workbook.
        to.getListView().performItemClick(null, 0, 0);
        to.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void assertWorkbookShown(Activity host) throws InterruptedException {
        // The workbook is written off the main thread, so the test waits until the host has
        // started an activity to show it.
        TestData.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertTrue(shadowOf(host).getNextStartedActivity().getData().getPath().endsWith("Strings_from_en_to_es2.xlsx"));
        assertTrue(new File(app.getExternalFilesDir(null), "Strings_from_en_to_es2.xlsx").length() > 0);
    }

    @Before
    public void exportToAFolderTheAppShares() {
        // Points exports at the app's external files directory, where assertWorkbookShown looks
        // for the workbook.
        TestData.exportTo(app, app.getExternalFilesDir(null), "prefExportXlsFolder");
    }

    @Test
    public void drawerOpensTheRootListAndALanguageChangeRestartsTheScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getPositionForId turns the drawer item id into its row in the list.
        int settings = main.drawerFragment.getPositionForId(-13);
        main.drawerFragment.mDrawerListView.performItemClick(null, settings, settings);
        // The root list is started for a result, and at the end its result is passed back to main.
        ShadowActivity.IntentForResult rootStart = shadowOf(main).getNextStartedActivityForResult();
        MainPreferencesBase root = open(rootStart.intent);

        String[] actions = {"PREFS_LANGUAGES", "PREFS_GENERAL", "PREFS_ONLINEBD", "PREFS_LOCALBD",
                "PREFS_IMPORT", "PREFS_EXPORT", "PREFS_SECURITY", "PREFS_ABOUT"};
        PreferenceScreen list = root.mPreference.getPreferenceScreen();
        // The root holds exactly one entry per action, in the order of the array.
        assertEquals(actions.length, list.getPreferenceCount());
        ShadowActivity.IntentForResult languageStart = null;
        for (int i = 0; i < actions.length; i++) {
            list.getPreference(i).performClick(list);
            ShadowActivity.IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
            // Each sub-screen is started for a result with request code 96. Root later passes that
            // code to its own onActivityResult.
            assertEquals(96, started.requestCode);
            assertEquals(actions[i], started.intent.getAction());
            // Building each started intent shows that its action maps to a screen with at least
            // one preference.
            assertTrue(open(started.intent).mPreference.getPreferenceScreen().getPreferenceCount() > 0);
            if (i == 0) languageStart = started;
        }

        MainPreferencesBase language = open(languageStart.intent);
        // Choosing German finishes the language screen, which then relaunches itself with the same
        // action.
        choose((ListPreference) click(language, "prefConflanguage"), "de");
        assertTrue(language.isFinishing());
        assertEquals("PREFS_LANGUAGES", shadowOf(language).getNextStartedActivity().getAction());
        Intent restart = shadowOf(language).getResultIntent();
        // The relaunch reuses the request's intent, so the result is handed on as the framework does.
        root.onActivityResult(96, Activity.RESULT_OK, restart);
        // On that result, root finishes and starts itself again. The new instance is configured
        // for German.
        assertTrue(root.isFinishing());
        MainPreferencesBase again = open(shadowOf(root).getNextStartedActivity());
        assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
        // Passing root's result to main finishes main too, so the whole stack restarts in the new
        // language.
        main.onActivityResult(rootStart.requestCode, Activity.RESULT_OK, shadowOf(root).getResultIntent());
        assertTrue(main.isFinishing());
    }

    @Test
    public void languageSetsTheDateFormatAndExportsTheTranslationWorkbook() throws Exception {
        MainPreferencesBase language = open("PREFS_LANGUAGES");
        ListPreference format = (ListPreference) click(language, "prefDateFormat");
        // Value "2" selects the YYYY/MM/DD format, as the summary shows.
        choose(format, "2");
        assertEquals("YYYY/MM/DD", format.getSummary());
        EditTextDate field = new EditTextDate(language, null);
        // Months count from 0, so 2024, 2, 5 is shown as 2024/03/05.
        field.setDate(new CalendarDate(2024, 2, 5));
        assertEquals("2024/03/05", field.editText.getText().toString());
        click(language, "prefConfLastNameFirst"); // the name order the lists sort and search by
        assertTrue(BaseDatabase.isLastNameFirst(app));

        // Granted before the export starts, so unlike the header test no permission request is
        // needed.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        translate(language.mPreference);
        assertWorkbookShown(language);
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void headerHostHandsThePermissionGrantToItsScreen() throws Exception {
        // The header host is tested with the xlarge qualifier. EXTRA_SHOW_FRAGMENT carries the
        // language fragment's name, so that screen opens at once.
        Intent intent = new Intent(app, MainPreferencesBaseHeader.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                MainPreferencesBaseHeader.getPreferenceFragmentName("PREFS_LANGUAGES", app));
        MainPreferencesBaseHeader header = Robolectric.buildActivity(MainPreferencesBaseHeader.class, intent).setup().get();
        // The language screen is the first fragment in the host's manager.
        translate((PreferenceFragment) header.getFragmentManager().getFragments().get(0));
        // Without the permission the export requests it; the test waits until that request is
        // recorded.
        TestData.await(() -> shadowOf(header).getLastRequestedPermission() != null);
        // Clears earlier starts, so assertWorkbookShown only sees what follows the grant.
        shadowOf(header).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The host receives the grant under code 8460 and must pass it to its fragment. The
        // workbook then appears only if that hand-off happens.
        header.onRequestPermissionsResult(8460, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertWorkbookShown(header);
    }

    @Test
    public void generalKeepsTheReminderMessage() {
        MainPreferencesBase general = open("PREFS_GENERAL");
        Preference remind = click(general, "prefMessageRemind");
        AlertDialog dialog = latestDialog();
        // Lets the dialog finish showing, so its input has focus before findFocus looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(android.R.id.content).findFocus()).setText("Please send your report");
        TestData.press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The stored message is read back through GeneralPreference and also shown as the
        // preference summary.
        assertEquals("Please send your report", GeneralPreference.GetMessageRemind(general));
        assertEquals("Please send your report", remind.getSummary());
    }

    @Test
    public void s21TemplateChosenInExportIsWhatTheS21ExportOpens() {
        MainPreferencesBase export = open("PREFS_EXPORT");
        // Clicking the unchecked S-21 box does not check it yet; it opens the file browser to pick
        // a template.
        CheckBoxPreference s21 = (CheckBoxPreference) click(export, "prefExportS21");
        assertFalse(s21.isChecked());
        ShadowActivity.IntentForResult picker = shadowOf(export).getNextStartedActivityForResult();
        assertEquals(FileListActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(8, picker.intent.getIntExtra("FilterTypeFile", 0));
        String template = app.getFilesDir() + "/my S-21.pdf";
        shadowOf(export).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("FileName", template));
        // The box turns checked only once a file comes back from the browser.
        assertTrue(s21.isChecked());
        assertEquals(template, s21.getSummaryOn());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs the export task directly on this thread. Its toast ends with the template path,
        // which shows the chosen file was used.
        new S21ExportTask(export, FileExporter.ExportCallback.Export, 1, "Ann Lee", CalendarDate.getToday(), 0, null).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(template));

        click(export, "prefExportS21Conf");
        ShadowActivity.IntentForResult fonts = shadowOf(export).getNextStartedActivityForResult();
        // Font sizes live on a separate screen, opened with the PREFS_EXPORT_S21 action.
        assertEquals("PREFS_EXPORT_S21", fonts.intent.getAction());
        MainPreferencesBase s21Fonts = open(fonts.intent);
        Preference header = click(s21Fonts, "prefExportS21ConfSizeHeader");
        AlertDialog dialog = latestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.txtInput)).setText("9");
        // The typed size is stored as a string under the preference key and also shown as the
        // summary.
        TestData.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("9", header.getSummary());
        assertEquals("9", PreferenceManager.getDefaultSharedPreferences(app).getString("prefExportS21ConfSizeHeader", ""));
    }

    @Test
    public void importTablesOffersTheTablesOfTheChosenFile() {
        MainPreferencesBase importScreen = open("PREFS_IMPORT");
        click(importScreen, "prefImportTables");
        ShadowActivity.IntentForResult picker = shadowOf(importScreen).getNextStartedActivityForResult();
        assertEquals(72, picker.intent.getIntExtra("FilterTypeFile", 0));
        shadowOf(importScreen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("FileName", "/sdcard/Publishers.xlsx"));
        // Once a file comes back, the screen offers a list of its tables; five rows are expected
        // here.
        assertEquals(5, latestDialog().getListView().getCount());
    }

    @Test
    public void aboutShowsTheVersionAndTheLicenceAndOpensTheStorePage() {
        MainPreferencesBase about = open("PREFS_ABOUT");
        // The version preference's summary shows the version name "1.0".
        assertEquals("1.0", about.mPreference.findPreference("PrefAboutVersion").getSummary());
        click(about, "PrefAboutLicense");
        assertTrue(latestDialog().isShowing());
        click(about, "PrefAboutRate");
        // The rate item opens a URI that contains the app's package name.
        assertTrue(shadowOf(about).getNextStartedActivity().getData().toString().contains(app.getPackageName()));
    }
}
