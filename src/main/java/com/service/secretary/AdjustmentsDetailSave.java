/*
 * Edits the adjustment counters and notes stored for one report period, identified by the extras
 * of the launching intent. On a fresh start the stored record is loaded into savedValues, counts
 * passed by the caller are optionally added to it, and the result fills the EditPlacement fields.
 * Save writes every field back through PublisherDatabase and returns HasData to the caller. Cancel
 * and Back compare the fields with savedValues and ask before discarding edits. The key strings, a
 * base name alone or plus pioneerAbbrev or PIONEER_REGULAR_SUFFIX, are shared by restoreValues,
 * onSaveInstanceState, modifySavedValues and confirmDiscard, so all four must change together.
 */
package com.service.secretary;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.report.AdjustmentsSaveListener;
import app.report.PublisherDatabase;

public class AdjustmentsDetailSave extends AppCompatActivity {

    /**
     * RESULT_FIRST_USER is 1, so this constant is 0, the same code as the platform's
     * RESULT_CANCELED; it is set on both discard paths in confirmDiscard.
     */
    public static final int RESULT_CANCELLED = RESULT_FIRST_USER - 1;

    /**
     * The period whose adjustments are edited, read from the launching intent's extras with an
     * empty key prefix; it is used for the query, the save and the subtitle.
     */
    public CalendarDate reportParams;

    /**
     * Recomputed by updateHasData just before saving; it is passed to saveAdjustments and returned
     * to the caller as the HasData extra.
     */
    public boolean hasData = true;

    public PublisherDatabase reportService;

    /**
     * Three groups: a base group of seven counters with a separate minutes field, and groups with
     * the PA and PR suffixes of six counters each, with no minutes field.
     */
    public EditPlacement
            reportCount, placements, videos, hours, minutes, returnVisits, bibleStudies,
            reportCountPA, placementsPA, videosPA, hoursPA, returnVisitsPA, bibleStudiesPA,
            reportCountPR, placementsPR, videosPR, hoursPR, returnVisitsPR, bibleStudiesPR;
    public EditText notesField;
    /**
     * Cleared when no stored record exists or when caller values were added on top, which hides
     * the delete item in onCreateOptionsMenu; it is kept across recreation.
     */
    public boolean showDeleteMenu = true;

    /**
     * Baseline for change detection: the stored record plus any added caller counts. isChanged and
     * isTextChanged compare against it, so it must not be updated while editing.
     */
    public Bundle savedValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.applyLanguagePreference(this);

        setTitle(R.string.title_adjustements);

        setContentView(R.layout.adjustments_activity_save);

        reportCount = findViewById(R.id.reportReportCount);
        placements = findViewById(R.id.reportPlacements);
        videos = findViewById(R.id.reportVideos);
        hours = findViewById(R.id.reportHours);
        minutes = findViewById(R.id.reportMinutes);
        returnVisits = findViewById(R.id.reportReturnVisits);
        bibleStudies = findViewById(R.id.reportBibleStudies);

        // Minutes change in steps of 15, for example 30 becomes 45 on plus and 15 on minus; no
        // bound is checked here, so any limit is up to EditPlacement.setValue.
        minutes.setOnBtnPlusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minutes.setValue(minutes.getValue() + 15);
            }
        });
        // Clears the long-press handler on the plus button, so only the 15-minute tap step
        // remains.
        minutes.setOnBtnPlusLongClickListener(null);
        minutes.setOnBtnMinusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                minutes.setValue(minutes.getValue() - 15);
            }
        });

        reportCountPA = findViewById(R.id.reportReportCountPA);
        placementsPA = findViewById(R.id.reportPlacementsPA);
        videosPA = findViewById(R.id.reportVideosPA);
        hoursPA = findViewById(R.id.reportHoursPA);
        returnVisitsPA = findViewById(R.id.reportReturnVisitsPA);
        bibleStudiesPA = findViewById(R.id.reportBibleStudiesPA);

        reportCountPR = findViewById(R.id.reportReportCountPR);
        placementsPR = findViewById(R.id.reportPlacementsPR);
        videosPR = findViewById(R.id.reportVideosPR);
        hoursPR = findViewById(R.id.reportHoursPR);
        returnVisitsPR = findViewById(R.id.reportReturnVisitsPR);
        bibleStudiesPR = findViewById(R.id.reportBibleStudiesPR);

        notesField = findViewById(R.id.TxtNotes);

        // The activity must be started with extras, because params is used directly below for the
        // period and the HasData flag.
        Bundle params = getIntent().getExtras();
        reportParams = new CalendarDate(params, "");

        // Runs only on a fresh start; after recreation the fields and baseline come from
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            savedValues = AppUtils.cursorToBundle(getReportService().queryAdjustments(reportParams), true);
            // No stored row: an empty bundle makes every getInt return 0, so all fields start at 0
            // and the delete item is hidden.
            if (savedValues == null) {
                savedValues = new Bundle();
                showDeleteMenu = false;
            }
            Bundle bundMessage = params;
            // values passed in by the caller are added to the stored ones
            if (bundMessage.getBoolean("HasData", false)) {
                showDeleteMenu = false;
                modifySavedValues(savedValues, bundMessage);
            }
            // Fields are filled from the merged baseline, so a fresh screen reports no change
            // until the user edits something.
            restoreValues(savedValues);
            // Notes are not part of restoreValues; after recreation the EditText's own saved state
            // keeps the text.
            notesField.setText(savedValues.getString("Notes"));
        }

        getSupportActionBar().setSubtitle(reportParams.formatPeriod(this, 1));

        // Shows the same three tutorial strings as the Tutorial menu item, under the preference
        // key KEY_ADJUSTEMENTS.
        AppUtils.showDontShowAgainDialog(this, R.string.title_adjustements, app.share.AppUtils.concatResourceStringLines(this, R.string.tutorial_adjustments1, R.string.tutorial_adjustments2, R.string.tutorial_adjustments3), "KEY_ADJUSTEMENTS");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_save_cancel_delete, menu);
        final MenuItem miDelete = menu.findItem(R.id.com_menu_delete);
        // The delete title combines the screen title with the menu_delete_table format string.
        if (!showDeleteMenu)
            miDelete.setVisible(false);
        else
            miDelete.setTitle(getString(R.string.menu_delete_table, getString(R.string.title_adjustements)));
        // The Tutorial item has no resource id, so it is matched in the default branch by
        // Menu.FIRST + 10; the order value 150 places it after the inflated items.
        menu.add(Menu.NONE, Menu.FIRST + 10, 150, R.string.menu_tutorial);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.com_menu_save:
                boolean success = false;
                try {
                    // Must run before the save call, because hasData is both stored and returned
                    // in the result.
                    updateHasData();
                    // Argument order must match saveAdjustments: the base seven plus minutes, then
                    // the PA six, then the PR six, then notes.
                    success = getReportService().saveAdjustments(reportParams, hasData,
                            reportCount.getValue(), placements.getValue(), videos.getValue(), hours.getValue(), minutes.getValue(),
                            returnVisits.getValue(), bibleStudies.getValue(),
                            reportCountPA.getValue(), placementsPA.getValue(), videosPA.getValue(), hoursPA.getValue(),
                            returnVisitsPA.getValue(), bibleStudiesPA.getValue(),
                            reportCountPR.getValue(), placementsPR.getValue(), videosPR.getValue(), hoursPR.getValue(),
                            returnVisitsPR.getValue(), bibleStudiesPR.getValue(),
                            notesField.getText().toString());
                } catch (Exception ex) {
                    // After an exception success stays false, so the info toast below is shown as
                    // well and the activity stays open.
                    app.share.AppUtils.showExceptionToast(ex, this);
                }
                if (success) {
                    Intent result = new Intent();
                    // The caller reads HasData to learn whether any counter is non-zero after the
                    // save.
                    result.putExtra("HasData", hasData);
                    setResult(RESULT_OK, result);
                    finish();
                } else
                    app.share.AppUtils.showInfoToast(this);
                return true;
            case R.id.com_menu_cancel:
                // Cancel uses the same change check as the Back key.
                confirmDiscard();
                return true;
            case R.id.com_menu_delete:
                String text = reportParams.formatPeriod(this, 1);
                // Ask for confirmation before deleting
                AdjustmentsSaveListener listener = new AdjustmentsSaveListener(this);
                AppUtils.showConfirmDialog(this, text, getString(R.string.msg_text_delete), listener);
                // Falls through to the final return true.
                break;
            default:
                if (itemId == Menu.FIRST + 10) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.title_adjustements)
                            .setIcon(AppUtils.resolveThemeResourceId(this, R.attr.com_ic_info))
                            .setMessage(app.share.AppUtils.concatResourceStringLines(this, R.string.tutorial_adjustments1, R.string.tutorial_adjustments2, R.string.tutorial_adjustments3))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return true;
                } else
                    return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Short-circuit evaluation stops at the first changed field. Returns true when the activity
     * finishes at once and false when the confirm dialog is shown; in that case the activity stays
     * open until Discard is chosen.
     */
    public final boolean confirmDiscard() {
        boolean changed = isChanged(reportCount, "ReportCount");
        changed = changed || isChanged(placements, "Placements");
        changed = changed || isChanged(videos, "Video");
        changed = changed || isChanged(hours, "Hours");
        changed = changed || isChanged(minutes, "Minutes");
        changed = changed || isChanged(returnVisits, "ReturnVisits");
        changed = changed || isChanged(bibleStudies, "BibleStudies");
        changed = changed || isChanged(reportCountPA, "ReportCount" + PublisherDatabase.pioneerAbbrev);
        changed = changed || isChanged(placementsPA, "Placements" + PublisherDatabase.pioneerAbbrev);
        changed = changed || isChanged(videosPA, "Video" + PublisherDatabase.pioneerAbbrev);
        changed = changed || isChanged(hoursPA, "Hours" + PublisherDatabase.pioneerAbbrev);
        changed = changed || isChanged(returnVisitsPA, "ReturnVisits" + PublisherDatabase.pioneerAbbrev);
        changed = changed || isChanged(bibleStudiesPA, "BibleStudies" + PublisherDatabase.pioneerAbbrev);
        changed = changed || isChanged(reportCountPR, "ReportCount" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        changed = changed || isChanged(placementsPR, "Placements" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        changed = changed || isChanged(videosPR, "Video" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        changed = changed || isChanged(hoursPR, "Hours" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        changed = changed || isChanged(returnVisitsPR, "ReturnVisits" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        changed = changed || isChanged(bibleStudiesPR, "BibleStudies" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        // Notes are compared as text against the Notes entry of the baseline.
        changed = changed || AppUtils.isTextChanged(notesField, "Notes", savedValues);
        if (changed) {
            (new AlertDialog.Builder(this)
                    .setTitle(getTitle())
                    .setIcon(AppUtils.resolveThemeResourceId(this, R.attr.com_ic_warning))
                    .setMessage(R.string.msg_confirm_discard_changes)
                    .setPositiveButton(R.string.menu_discard, (dialog, which) -> {
                        setResult(RESULT_CANCELLED);
                        finish();
                    })
                    .setNegativeButton(R.string.menu_continue_editing, null))
                    .show();
        } else {
            setResult(RESULT_CANCELLED);
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Closing and nulling the helper means a later getReportService call would open a new one.
        if (reportService != null) {
            reportService.closeHelper();
            reportService = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The return value of confirmDiscard becomes the key-handled result for Back.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return confirmDiscard();
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the database helper on first use and reuses it until onDestroy. 5002 is passed to open
     * as is.
     */
    public final PublisherDatabase getReportService() {
        if (reportService == null) {
            reportService = new PublisherDatabase(this, false);
            reportService.open(5002);
        }
        return reportService;
    }

    /**
     * Stores the baseline, the delete flag and the current field values under the same keys
     * restoreValues reads, so edits survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("ShowDeleteMenu", showDeleteMenu);
        savedInstanceState.putBundle("SavedValues", savedValues);
        savedInstanceState.putInt("ReportCount", reportCount.getValue());
        savedInstanceState.putInt("Placements", placements.getValue());
        savedInstanceState.putInt("Video", videos.getValue());
        savedInstanceState.putInt("Hours", hours.getValue());
        savedInstanceState.putInt("Minutes", minutes.getValue());
        savedInstanceState.putInt("ReturnVisits", returnVisits.getValue());
        savedInstanceState.putInt("BibleStudies", bibleStudies.getValue());

        savedInstanceState.putInt("ReportCount" + PublisherDatabase.pioneerAbbrev, reportCountPA.getValue());
        savedInstanceState.putInt("Placements" + PublisherDatabase.pioneerAbbrev, placementsPA.getValue());
        savedInstanceState.putInt("Video" + PublisherDatabase.pioneerAbbrev, videosPA.getValue());
        savedInstanceState.putInt("Hours" + PublisherDatabase.pioneerAbbrev, hoursPA.getValue());
        savedInstanceState.putInt("ReturnVisits" + PublisherDatabase.pioneerAbbrev, returnVisitsPA.getValue());
        savedInstanceState.putInt("BibleStudies" + PublisherDatabase.pioneerAbbrev, bibleStudiesPA.getValue());

        savedInstanceState.putInt("ReportCount" + PublisherDatabase.PIONEER_REGULAR_SUFFIX, reportCountPR.getValue());
        savedInstanceState.putInt("Placements" + PublisherDatabase.PIONEER_REGULAR_SUFFIX, placementsPR.getValue());
        savedInstanceState.putInt("Video" + PublisherDatabase.PIONEER_REGULAR_SUFFIX, videosPR.getValue());
        savedInstanceState.putInt("Hours" + PublisherDatabase.PIONEER_REGULAR_SUFFIX, hoursPR.getValue());
        savedInstanceState.putInt("ReturnVisits" + PublisherDatabase.PIONEER_REGULAR_SUFFIX, returnVisitsPR.getValue());
        savedInstanceState.putInt("BibleStudies" + PublisherDatabase.PIONEER_REGULAR_SUFFIX, bibleStudiesPR.getValue());

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing flag reads as false, which hides the delete item.
        showDeleteMenu = savedInstanceState.getBoolean("ShowDeleteMenu");
        if (savedInstanceState.containsKey("SavedValues"))
            savedValues = savedInstanceState.getBundle("SavedValues");
        // The field values are read straight from the instance state, not from the baseline.
        restoreValues(savedInstanceState);
    }

    /**
     * An absent key reads as 0, so a field left at 0 counts as unchanged when the baseline lacks
     * that key.
     */
    public boolean isChanged(EditPlacement field, String key) {
        return field.getValue() != savedValues.getInt(key);
    }

    /**
     * hasData becomes true if any of the nineteen counters is non-zero; notes are ignored. The
     * method always returns true, so callers read hasData instead.
     */
    public final boolean updateHasData() {
        hasData = reportCount.getValue() != 0 || placements.getValue() != 0 || videos.getValue() != 0 || hours.getValue() != 0 || minutes.getValue() != 0 ||
                returnVisits.getValue() != 0 || bibleStudies.getValue() != 0 ||
                reportCountPA.getValue() != 0 || placementsPA.getValue() != 0 || videosPA.getValue() != 0 || hoursPA.getValue() != 0 ||
                returnVisitsPA.getValue() != 0 || bibleStudiesPA.getValue() != 0 ||
                reportCountPR.getValue() != 0 || placementsPR.getValue() != 0 || videosPR.getValue() != 0 || hoursPR.getValue() != 0 ||
                returnVisitsPR.getValue() != 0 || bibleStudiesPR.getValue() != 0;
        return true;
    }

    /**
     * Applies addSavedValue to all nineteen counter keys; notes and other extras are left
     * untouched.
     */
    private void modifySavedValues(Bundle savedValues, Bundle newValues) {
        addSavedValue(savedValues, newValues, "ReportCount");
        addSavedValue(savedValues, newValues, "Placements");
        addSavedValue(savedValues, newValues, "Video");
        addSavedValue(savedValues, newValues, "Hours");
        addSavedValue(savedValues, newValues, "Minutes");
        addSavedValue(savedValues, newValues, "ReturnVisits");
        addSavedValue(savedValues, newValues, "BibleStudies");

        addSavedValue(savedValues, newValues, "ReportCount" + PublisherDatabase.pioneerAbbrev);
        addSavedValue(savedValues, newValues, "Placements" + PublisherDatabase.pioneerAbbrev);
        addSavedValue(savedValues, newValues, "Video" + PublisherDatabase.pioneerAbbrev);
        addSavedValue(savedValues, newValues, "Hours" + PublisherDatabase.pioneerAbbrev);
        addSavedValue(savedValues, newValues, "ReturnVisits" + PublisherDatabase.pioneerAbbrev);
        addSavedValue(savedValues, newValues, "BibleStudies" + PublisherDatabase.pioneerAbbrev);

        addSavedValue(savedValues, newValues, "ReportCount" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        addSavedValue(savedValues, newValues, "Placements" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        addSavedValue(savedValues, newValues, "Video" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        addSavedValue(savedValues, newValues, "Hours" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        addSavedValue(savedValues, newValues, "ReturnVisits" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
        addSavedValue(savedValues, newValues, "BibleStudies" + PublisherDatabase.PIONEER_REGULAR_SUFFIX);
    }

    /**
     * Absent keys count as 0 on both sides, e.g. no stored value and a passed 4 gives 4.
     */
    public final void addSavedValue(Bundle savedValues, Bundle newValues, String s) {
        int oldValue = savedValues.getInt(s, 0);
        savedValues.putInt(s, oldValue + newValues.getInt(s, 0));
    }

    /**
     * Keys missing from the bundle set the matching field to 0.
     */
    public final void restoreValues(Bundle savedInstanceState) {
        reportCount.setValue(savedInstanceState.getInt("ReportCount"));
        placements.setValue(savedInstanceState.getInt("Placements"));
        videos.setValue(savedInstanceState.getInt("Video"));
        hours.setValue(savedInstanceState.getInt("Hours"));
        minutes.setValue(savedInstanceState.getInt("Minutes"));
        returnVisits.setValue(savedInstanceState.getInt("ReturnVisits"));
        bibleStudies.setValue(savedInstanceState.getInt("BibleStudies"));

        reportCountPA.setValue(savedInstanceState.getInt("ReportCount" + PublisherDatabase.pioneerAbbrev));
        placementsPA.setValue(savedInstanceState.getInt("Placements" + PublisherDatabase.pioneerAbbrev));
        videosPA.setValue(savedInstanceState.getInt("Video" + PublisherDatabase.pioneerAbbrev));
        hoursPA.setValue(savedInstanceState.getInt("Hours" + PublisherDatabase.pioneerAbbrev));
        returnVisitsPA.setValue(savedInstanceState.getInt("ReturnVisits" + PublisherDatabase.pioneerAbbrev));
        bibleStudiesPA.setValue(savedInstanceState.getInt("BibleStudies" + PublisherDatabase.pioneerAbbrev));

        reportCountPR.setValue(savedInstanceState.getInt("ReportCount" + PublisherDatabase.PIONEER_REGULAR_SUFFIX));
        placementsPR.setValue(savedInstanceState.getInt("Placements" + PublisherDatabase.PIONEER_REGULAR_SUFFIX));
        videosPR.setValue(savedInstanceState.getInt("Video" + PublisherDatabase.PIONEER_REGULAR_SUFFIX));
        hoursPR.setValue(savedInstanceState.getInt("Hours" + PublisherDatabase.PIONEER_REGULAR_SUFFIX));
        returnVisitsPR.setValue(savedInstanceState.getInt("ReturnVisits" + PublisherDatabase.PIONEER_REGULAR_SUFFIX));
        bibleStudiesPR.setValue(savedInstanceState.getInt("BibleStudies" + PublisherDatabase.PIONEER_REGULAR_SUFFIX));
    }

}
