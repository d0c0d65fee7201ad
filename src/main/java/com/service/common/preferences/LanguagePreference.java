/*
 * Builds the language settings screen and exports the app's translatable strings to an Excel
 * workbook for translators. Loading wires three list preferences: the app language, which restarts
 * the activity on change; an optional date format; and a source language that opens a
 * target-language dialog. Confirming that dialog stores the chosen pair in fields, which survive
 * instance-state save and restore, then runs the export on a new thread after requesting storage
 * permission. The export temporarily switches the shared Resources locale to read each string in
 * both languages, and always reapplies the language preference afterwards. Static helpers let
 * other code read the stored date format.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.ListView;

import app.share.AppUtils;
import app.dialogs.DatabaseApplication;
import app.dialogs.EmptyHolder;
import app.export.FileExporter;
import app.data.Workbook;

import com.service.secretary.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Settings controller bound to a preference activity or fragment through PreferenceBase; the
 * constructors load and wire every preference at once.
 */
public class LanguagePreference extends PreferenceBase
{
    /**
     * One translatable string resource with its source text, target text and a translator note, as
     * written into one spreadsheet row.
     */
    public static class ResourceItem
    {
        public int Id;
        public String Key;
        public String ValueFrom;
        public String ValueTo;
        /**
         * 0 marks a plain string, a positive value a plural quantity, and -1 a string-array
         * element.
         */
        public int Quantity;
        public int Index;
        public String Obs;

        /**
         * Escapes real line breaks as the two characters backslash and n, so text stays on one
         * line and matches the form used in resource files.
         */
        private String GetStringRes(String s)
        {
            return s.replace("\n", "\\n");
        }

        public ResourceItem(int Id, String Key, String ValueFrom)
        {
            this.Id = Id;
            this.Key = Key;
            this.ValueFrom = GetStringRes(ValueFrom);
            this.Quantity = 0;
            this.Index = -1;

            StringBuilder obs = new StringBuilder();
            // Only the first matching suffix adds a note, so a key ending in "_plural" never also
            // gets the "_short" note.
            if (Key.endsWith("_plural"))
                obs.append("plural; ");
            else if (Key.endsWith("_short"))
                obs.append("if too long use shorter word; ");
            else if (Key.endsWith("_abrev"))
                obs.append("abbreviated; ");
            else if (Key.endsWith("_feminine"))
                obs.append("feminine; ");

            // Tested after escaping, so this finds both real line breaks and ones already written
            // as backslash-n.
            if (this.ValueFrom.contains("\\n"))
                obs.append("\\n is a break line; ");
            if (this.ValueFrom.contains("%d"))
                obs.append("%d is a parameter; ");
            if (this.ValueFrom.contains("%s"))
                obs.append("%s is a parameter; ");

            // Wraps the notes in parentheses and drops the trailing "; ": "plural; " becomes
            // "(plural; " of length 9, cut to 7 characters as "(plural", then ")" is added. With
            // no notes, Obs stays null.
            if (obs.length() > 0)
                this.Obs = obs.insert(0, "(").substring(0, obs.length() - 2).concat(")");
        }

        public ResourceItem(int Id, String Key, String ValueFrom, int Quantity)
        {
            this.Id = Id;
            this.Key = Key;
            this.ValueFrom = GetStringRes(ValueFrom);
            this.Quantity = Quantity;
            this.Index = -1;
            // Notes whether the text is the quantity-one or the many form.
            this.Obs = Quantity == 1 ? "=1" : ">1";
        }

        public ResourceItem(int Id, String Key, String[] ValueFrom, int Index)
        {
            this.Id = Id;
            this.Key = Key;
            this.ValueFrom = GetStringRes(ValueFrom[Index]);
            this.Quantity = -1;
            this.Index = Index;
        }

        /**
         * A target text equal to the source becomes empty, so untranslated strings show as blank
         * cells rather than copies of the source.
         */
        public void setValueTo(String valueTo)
        {
            this.ValueTo = GetStringRes(valueTo);
            if (this.ValueTo.equals(this.ValueFrom))
                this.ValueTo = "";
        }
    }

    public static final String KeyPrefConflanguage = "prefConflanguage";
    private static final String KeyPrefDateFormat = "prefDateFormat";
    /**
     * Each stored value is also the index of its label in getEntries, which getDateFormatPattern
     * relies on.
     */
    private static final String DateFormatSystem = "0";
    private static final String DateFormatDDMMYYYY = "1";
    private static final String DateFormatYYYYMMDD = "2";
    private static final String DateFormatMMDDYYYY = "3";

    private ListPreference prefDateFormat;

    public LanguagePreference(PreferenceActivity preferenceActivity)
    {
        super(preferenceActivity);
        LoadPreferences();
    }

    public LanguagePreference(PreferenceFragment preferenceFragment)
    {
        super(preferenceFragment);
        LoadPreferences();
    }

    /**
     * Must run after the preference XML is inflated, since every preference here is looked up by
     * key and cast without a null check.
     */
    private void LoadPreferences()
    {
        DatabaseApplication app = (DatabaseApplication) mContext.getApplicationContext();

        ListPreference prefConflanguage = (ListPreference) findPreference(KeyPrefConflanguage);
        prefConflanguage.setEntries(app.getVersion());
        prefConflanguage.setEntryValues(app.getIconRes());

        // A stored value that matches no entry value gives a null entry; selecting the first entry
        // gives the summary something to show.
        if (prefConflanguage.getEntry() == null)
            prefConflanguage.setValueIndex(0);

        prefConflanguage.setSummary(prefConflanguage.getEntry());

        // Returning true lets the new value be saved before the restart applies it.
        prefConflanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                restartActivity();
                return true;
            }
        });

        prefDateFormat = (ListPreference) findPreference(KeyPrefDateFormat);

        // When the resource flag is off, the date format preference is removed from its category
        // rather than left without entries.
        if ((mContext.getResources().getBoolean(R.bool.com_useDateFormat)))
        {
            LoadPrefDateFormatEntries();
            setSummaryPrefDateFormat();
            prefDateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    setSummaryPrefDateFormat((String) newValue);
                    return true;
                }
            });
        }
        else
        {
            PreferenceCategory prefLanguage = (PreferenceCategory) findPreference("prefLanguage");
            prefLanguage.removePreference(prefDateFormat);
        }

        final ListPreference prefLanguageTranslate = (ListPreference) findPreference("prefLanguageTranslate");
        prefLanguageTranslate.setEntries( R.array.all_LanguagesName );
        prefLanguageTranslate.setEntryValues( R.array.all_LanguagesValues );
        // Cleared so no source language appears selected when the screen loads.
        prefLanguageTranslate.setValue(null);

        prefLanguageTranslate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                final String fromValue = (String) newValue;
                final String[] entries = mContext.getResources().getStringArray(R.array.all_LanguagesName);
                // Drop the first entry and put "Other" in the last slot
                for (int i = 0; i < entries.length - 1; i++)
                    entries[i] = entries[i + 1];

                entries[entries.length - 1] = "Other";

                // Dialog position p maps to index p+1 of the language arrays because of the shift
                // above; the last position, preselected, is "Other". With five languages, position
                // 2 picks index 3 and position 4 picks "Other".
                new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.com_msgExportTranslationExcel, prefLanguageTranslate.getEntries()[prefLanguageTranslate.findIndexOfValue(fromValue)]))
                    .setSingleChoiceItems(entries, entries.length - 1, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            AlertDialog alert = (AlertDialog) dialog;
                            ListView lv = alert.getListView();
                            exportTranslationFrom = fromValue;
                            // Stored in fields rather than only passed along, so a permission
                            // grant or a recreated screen can repeat the export with the same
                            // pair.
                            exportTranslationTo = lv.getCheckedItemPosition();
                            ExportExcelTranslation();
                        }
                    })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null).show();
                return true;
            }
        });
    }

    private static final String KEY_TranslateFrom = "TranslateFrom";
    private static final String KEY_TranslateTo = "TranslateTo";

    private String exportTranslationFrom;
    private int exportTranslationTo;

    /**
     * Restores the pending export pair saved below, so onRequestPermissionsResult can still export
     * after the activity is recreated.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        exportTranslationFrom = savedInstanceState.getString(KEY_TranslateFrom);
        exportTranslationTo = savedInstanceState.getInt(KEY_TranslateTo);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(KEY_TranslateFrom, exportTranslationFrom);
        outState.putInt(KEY_TranslateTo, exportTranslationTo);
    }

    private void ExportExcelTranslation()
    {
        new Thread(GetRunnableExport(mActivity, exportTranslationFrom, exportTranslationTo)).start();
    }

    /**
     * The parameters shadow the fields of the same names, so the runnable keeps the values it was
     * created with.
     */
    private Runnable GetRunnableExport(final Activity mActivity, final String exportTranslationFrom, final int exportTranslationTo)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Request code 8460 must match the check in onRequestPermissionsResult, which
                    // restarts the export once the permission is granted.
                    if (!app.dialogs.AppUtils.requestPermissions(mActivity, 8460, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        return;

                    AppUtils.showShortToastResource(mContext, R.string.com_msgGenerateTranslationExcel);

                    String rowExportTag = mActivity.getString(R.string.com_tagExport);
                    final File file = ExportResourcesToXLSX(mActivity, exportTranslationFrom, exportTranslationTo);
                    // A null or missing file means the export failed and ExportResourcesToXLSX has
                    // already shown its error.
                    if (file == null || !file.isFile())
                        return;

                    String caption = getLanguageName(exportTranslationTo);
                    FileExporter.exportXlsx(FileExporter.ExportCallback.Export, file, mActivity, rowExportTag, caption, 0, R.drawable.com_ic_file_excel_white_36dp, null, "");
                }
                catch (Error e)
                {
                    AppUtils.showErrorToast(e, mActivity);
                }
                catch (Exception e)
                {
                    AppUtils.showExceptionToast(e, mActivity);
                }
            }
        };
    }

    /**
     * Changes the locale of the shared Resources object, so other code reading strings during the
     * export gets the export language until the finally block reapplies the user's setting.
     */
    private File ExportResourcesToXLSX(final Activity mActivity, final String exportTranslationFrom, final int exportTranslationTo)
    {
        // Declared outside the try so the catch block can log the last key and id reached.
        int Id = 0;
        String Key = null;
        try
        {
            DatabaseApplication application = (DatabaseApplication) mContext.getApplicationContext();

            Configuration configuration = new Configuration();
            configuration.locale = app.dialogs.AppUtils.parseLocale(exportTranslationFrom);

            Resources resources = mContext.getResources();
            resources.updateConfiguration(configuration, null);

            ArrayList<ResourceItem> list = new ArrayList<>();
            // Keys pass only if they carry one of the translatable prefixes; each match is read as
            // a plain string in the source locale.
            Field[] fields = application.getFields();
            for (Field field : fields)
            {
                Key = field.getName();
                if (translateResource(Key))
                {
                    Id = field.getInt(EmptyHolder.class);
                    list.add(new ResourceItem(Id, Key, resources.getString(Id)));
                }
            }

            // For "Other" no target locale is loaded, so every ValueTo stays null and the target
            // column is left blank.
            String exportTranslationToStr = getLanguage(exportTranslationTo);
            if (!isOtherLanguage(exportTranslationTo))
            {
                configuration.locale = app.dialogs.AppUtils.parseLocale(exportTranslationToStr);
                resources.updateConfiguration(configuration, null);

                for (ResourceItem item : list)
                {
                    // Each item added in this method comes from the plain-string constructor, so
                    // only the getString branch runs here; the other branches serve quantity and
                    // array items.
                    if (item.Quantity != -1)
                    {
                        if (item.Quantity == 0)
                            item.setValueTo(resources.getString(item.Id));
                        else
                            item.setValueTo(resources.getQuantityString(item.Id, item.Quantity));
                    }
                    else
                        item.setValueTo(resources.getStringArray(item.Id)[item.Index]);
                }
            }

            Workbook workbook = new Workbook();
            Workbook.Sheet sheet = workbook.addNamedSheet("Strings");

            Workbook.CellStyle styleText = workbook.addCellStyle();
            styleText.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlign.Automatic);
            styleText.alignment.wrapText = true;

            Workbook.Font fontError = workbook.copyFont();
            fontError.bold = true;
            fontError.color = new Workbook.Color(Workbook.Color.ColorKind.Red);

            Workbook.CellStyle styleError = workbook.addCellStyleWithFont(fontError);
            styleError.alignment = new Workbook.Alignment(Workbook.Alignment.HorizontalAlign.Center);

            // Columns A, E, F and G are hidden helpers; B, C and D, each 32 wide and wrapped, are
            // the source, target and notes the translator edits.
            Workbook.Sheet.Column colKey = sheet.addColumnAt(0, 0);
            colKey.hidden = true;

            sheet.addColumnAt(1, 32).style = styleText;
            sheet.addColumnAt(2, 32).style = styleText;
            sheet.addColumnAt(3, 32).style = styleText;

            // Holds a copy of the initial target text, which the Changes formula compares against.
            Workbook.Sheet.Column colFrom = sheet.addColumnAt(4, 0);
            colFrom.hidden = true;

            Workbook.Sheet.Column colError = sheet.addColumnAt(5, 0);
            colError.hidden = true;
            colError.style = styleError;

            Workbook.Sheet.Column colTo = sheet.addColumnAt(6, 0);
            colTo.hidden = true;

            Workbook.Font fontBold = workbook.copyFont();
            fontBold.bold = true;

            Workbook.Border border = workbook.addBorder();
            border.bottom.style = Workbook.BorderEdge.BorderStyle.thin;

            Workbook.CellStyle styleBold = workbook.addCellStyleWithFont(fontBold);
            styleBold.border = border;

            // The header shows the source value and target code in B and C, so the file records
            // which language pair it holds.
            Workbook.Sheet.Row rowHeader = sheet.addRowAfterLast();
            rowHeader.setCellText(0, "Key").style = styleBold;
            rowHeader.setCellText(1, exportTranslationFrom).style = styleBold;
            rowHeader.setCellText(2, exportTranslationToStr).style = styleBold;
            rowHeader.setCellText(3, resources.getString(R.string.com_msgObservation)).style = styleBold;
            rowHeader.setCellText(4, "Original String").style = styleBold;
            rowHeader.setCellText(5, "Changes").style = styleBold;
            rowHeader.setCellText(6, "Key String").style = styleBold;
            rowHeader.setCellText(7, "to submit, please send to translator@mail.example");

            for (ResourceItem item : list)
            {
                Workbook.Sheet.Row row = sheet.addRowAfterLast();
                row.setCellText(0, item.Key);
                row.setCellText(1, item.ValueFrom).style = styleText;
                row.setCellText(2, item.ValueTo).style = styleText;
                row.setCellText(3, item.Obs).style = styleText;
                row.setCellText(4, item.ValueTo);

                String i = String.valueOf(row.index);
                // Shows "X" in column F when the translator's text in C differs from the copy in
                // E, marking edited rows.
                row.addFormulaCell(5, "IF(C".concat(i).concat("=E").concat(i).concat(", \"\", \"X\")"));

                // Builds a ready-to-paste resource line such as <string name="key">text</string>
                // from columns A and C, or an empty cell when C is blank.
                String fs = "IF(C".concat(i).concat("=\"\", \"\", CONCATENATE(\"<string name=\"\"\", A").concat(i).concat(", \"\"\">\", C").concat(i).concat(", \"</string>\"))");
                row.addFormulaCell(6, fs);
            }

            Workbook.Sheet.Row rowSubmit = sheet.addRowAfterLast();
            rowSubmit.setCellText(7, "to submit, please send to translator@mail.example");

            sheet.addRowAt(rowSubmit.index + 5);

            // For a pair "en" and "fr" this gives "Strings_from_en_to_fr2", sanitized and saved
            // with ".xlsx" in the export folder.
            String fileName = "Strings_from_".concat(exportTranslationFrom).concat("_").concat("to_").concat(exportTranslationToStr + "2");
            File file = new File(FileExporter.getExportFolder(mActivity), FileExporter.sanitizeFileName(fileName).concat(".xlsx"));
            workbook.write(file);
            return file;
        }
        catch (Exception ex)
        {
            Log.e("Error", "Key=" + Key);
            Log.e("Error", "Id=" + Id);
            AppUtils.showExceptionToast(ex, mActivity);
            return null;
        }
        finally
        {
            // Runs after success or failure, undoing the locale switches made on the shared
            // Resources.
            app.dialogs.AppUtils.applyLanguagePreference(mActivity);
        }
    }

    /**
     * The last dialog position is "Other", one less than the array length because the first array
     * entry is not offered.
     */
    private boolean isOtherLanguage(int exportTranslationTo)
    {
        return (exportTranslationTo == mContext.getResources().getStringArray(R.array.all_LanguagesValues).length - 1);
    }

    private String getLanguage(int exportTranslationTo)
    {
        if (isOtherLanguage(exportTranslationTo))
            return "Other";

        // Adds 1 because the dialog list leaves out the array's first entry.
        return mContext.getResources().getStringArray(R.array.all_LanguagesValues)[exportTranslationTo + 1];
    }

    private String getLanguageName(int exportTranslationTo)
    {
        if (isOtherLanguage(exportTranslationTo))
            return "Other";

        return mContext.getResources().getStringArray(R.array.all_LanguagesName)[exportTranslationTo + 1];
    }

    /**
     * Decides from the resource field name whether a string is exported; "scan_com_" is already
     * covered by "scan_".
     */
    private boolean translateResource(String key)
    {
        return (
            key.startsWith("com_") ||
            key.startsWith("loc_") ||
            key.startsWith("pdf_") ||
            key.startsWith("gps_") ||
            key.startsWith("scan_") ||
            key.startsWith("scan_com_") ||
            key.startsWith("bil_") ||
            key.startsWith("ads_") ||
            key.startsWith("pub_") ||
            key.startsWith("rpt_"));
    }

    /**
     * Reruns the export with the stored language pair only when this screen's own request code was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (app.dialogs.AppUtils.isAllPermissionsGranted(mActivity, grantResults) && requestCode == 8460)
            ExportExcelTranslation();
    }

    /**
     * Returns the field order for dates: "1" gives d, M, y, "2" gives y, M, d and "3" gives M, d,
     * y; the system order is used for "0", an empty value or any other value.
     */
    public static char[] getDateFormatOrder(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefDateFormatValue = sharedPreferences.getString(KeyPrefDateFormat, DateFormatSystem);

        if (!AppUtils.isNullOrEmpty(prefDateFormatValue) && !prefDateFormatValue.equals(DateFormatSystem))
        {
            switch (prefDateFormatValue)
            {
                case DateFormatMMDDYYYY: return new char[] { 'M', 'd', 'y' };
                case DateFormatYYYYMMDD: return new char[] { 'y', 'M', 'd' };
                case DateFormatDDMMYYYY: return new char[] { 'd', 'M', 'y' };
            }
        }

        return DateFormat.getDateFormatOrder(context);
    }

    /**
     * Turns the chosen label into a date pattern, so "2" selects "YYYY/MM/DD", which becomes
     * "yyyy/MM/dd". Returns null when the system format is chosen.
     */
    public static String getDateFormatPattern(Context context)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefDateFormatValue = sharedPreferences.getString(KeyPrefDateFormat, DateFormatSystem);
        if (!AppUtils.isNullOrEmpty(prefDateFormatValue) && !prefDateFormatValue.equals(DateFormatSystem))
        {
            CharSequence[] prefDateFormatEntries = getEntries(context);
            int dateFormatIndex = app.dialogs.AppUtils.parseIntSafe(prefDateFormatValue);
            // The index check keeps an out-of-range stored value from reading past the labels and
            // makes it return null.
            if (dateFormatIndex < prefDateFormatEntries.length)
                return prefDateFormatEntries[dateFormatIndex].toString().replaceAll("Y{4}", "yyyy").replaceAll("D{2}", "dd");
        }

        return null;
    }

    private void LoadPrefDateFormatEntries()
    {
        prefDateFormat.setEntries(getEntries(mContext));

        CharSequence[] prefDateFormatEntryValues = {DateFormatSystem, DateFormatDDMMYYYY, DateFormatYYYYMMDD, DateFormatMMDDYYYY};
        prefDateFormat.setEntryValues(prefDateFormatEntryValues);
    }

    /**
     * Labels match the order of the entry values "0" to "3"; only the first is localized.
     */
    private static CharSequence[] getEntries(Context context)
    {
        return new CharSequence[] {context.getString(R.string.com_Default), "DD/MM/YYYY", "YYYY/MM/DD", "MM/DD/YYYY"};
    }

    private void setSummaryPrefDateFormat()
    {
        setSummaryPrefDateFormat(prefDateFormat.getValue());
    }

    /**
     * Runs with the incoming value inside the change listener, before the preference stores it, so
     * the summary is already up to date; an unknown value falls back to the Default label.
     */
    private void setSummaryPrefDateFormat(String value)
    {
        int dateFormatIndex = prefDateFormat.findIndexOfValue(value);
        if (dateFormatIndex < 0)
            dateFormatIndex = 0;

        if (dateFormatIndex < prefDateFormat.getEntries().length)
            prefDateFormat.setSummary(prefDateFormat.getEntries()[dateFormatIndex]);
    }
}
