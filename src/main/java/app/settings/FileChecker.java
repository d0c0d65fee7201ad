/*
 * Fills PDF form templates with iText and manages the reader, stamper and output streams that this
 * involves. fillToFile or fillToMemory validates the template, then openStamper opens a PdfReader
 * and a PdfStamper that write either to a file or to an in-memory buffer. The set* methods then
 * write values through the shared acroFields, and closeStreams finishes the output and releases
 * everything. mergeDocuments flattens several in-memory fillers and joins them into one PDF. When
 * a template has no usable fields, SavedFileDialog reports this, and showSendDialog lets the user
 * share a diagnostic copy of a template whose fields were not recognised.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import app.export.FileExporter;
import app.share.AppUtils;

import com.service.secretary.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileChecker {

    public Activity activity;
    /**
     * Bound to the stamper after openStamper, or to the reader alone after loadReader.
     */
    public AcroFields acroFields;
    public PdfReader reader = null;
    public PdfStamper stamper = null;
    /**
     * Non-null only in in-memory mode, that is after fillToMemory, until writeBufferTo or
     * closeStreams releases it.
     */
    public ByteArrayOutputStream byteBuffer = null;
    public FileOutputStream outputStream = null;
    public File sourceFile, outputFile;

    public FileChecker(Activity activity){
        this.activity = activity;
    }

    /**
     * A null file shows a toast and returns false; any other file is checked with
     * FileExporter.checkReadable.
     */
    public static boolean validateFile(Context context, File file) {
        if (file == null) {
            AppUtils.showToast(context, context.getString(R.string.message_file_not_found), Toast.LENGTH_LONG);
            return false;
        } else {
            return FileExporter.checkReadable(file, context, true);
        }
    }

    /**
     * Registers the file with the media scanner as application/pdf; a null file is ignored and
     * scanner errors are shown as a toast.
     */
    public static void scanFile(Activity activity, File file) {
        if (file != null) {
            try {
                MediaScannerConnection.scanFile(activity,
                        new String[]{file.toString()},
                        new String[]{"application/pdf"}, null);
            } catch (Exception exc) {
                AppUtils.showExceptionToast(exc, activity);
            }
        }
    }

    /**
     * Every source must have been filled with fillToMemory, because its byteBuffer is read. Any
     * failure closes all sources, shows the error and returns false.
     */
    public static boolean mergeDocuments(Activity activity, File outputFile, ArrayList<FileChecker> sources){
        FileOutputStream out = null;
        try {
            Document document = new Document();
            out = new FileOutputStream(outputFile);
            PdfCopy copy = new PdfSmartCopy(document, out);
            document.open();

            for (FileChecker src : sources) {
                // Flattening must be set before the stamper is closed, since iText applies it on
                // close; closing also completes the PDF bytes in the buffer that are read next.
                src.stamper.setFormFlattening(true);
                src.closeStamper();
                PdfReader reader = new PdfReader(src.byteBuffer.toByteArray());
                copy.addDocument(reader);
                reader.close();
                src.closeStreams();
            }

            copy.close();
            document.close();
            scanFile(activity, outputFile);
            return true;
        } catch (Exception exc) {
            FileExporter.closeQuietly(out);
            for (FileChecker src : sources) {
                src.closeStreams();
            }
            AppUtils.showExceptionToast(exc, activity);
            return false;
        }
    }

    /**
     * stamper is nulled only after a successful close, so a repeat call after success does
     * nothing.
     */
    public final void closeStamper()  {
        try {
            if (stamper != null) {
                stamper.close();
                stamper = null;
            }
        } catch (DocumentException | IOException err){
            AppUtils.showExceptionToast(err, activity);
        }
    }

    public final boolean openStamper(File inputFile, boolean substituteFont, OutputStream out){
        try {
            boolean formFlattening = false;
            reader = new PdfReader(inputFile.getAbsolutePath());
            AcroFields fields = reader.getAcroFields();
            if (fields.getFields().size() == 0){
                // No registered form fields: add the page widget annotations to the AcroForm field list
                PdfDictionary catalog = reader.getCatalog();
                // The loop below stops at once when the catalog has no AcroForm dictionary or that
                // dictionary has no Fields array.
                PdfDictionary dict = catalog.getAsDict(PdfName.ACROFORM);
                PdfArray acroFormFields = dict != null ? dict.getAsArray(PdfName.FIELDS) : null;
                for (int pageNumber = 1; acroFormFields != null && pageNumber <= reader.getNumberOfPages(); pageNumber++){
                    PdfDictionary page = reader.getPageN(pageNumber);
                    PdfArray pageAnnotations = page.getAsArray (PdfName.ANNOTS);
                    for (int i = 0; pageAnnotations != null && i < pageAnnotations.size (); i++){
                        acroFormFields.add (pageAnnotations.getAsIndirectObject (i));
                    }
                }
                // The added fields have no ready appearances, so appearance generation is switched
                // on below.
                formFlattening = true;
            }
            // The stamper is created after the catalog edit, and its field list is what all the
            // setters use.
            stamper = new PdfStamper(reader, out);
            acroFields = stamper.getAcroFields();
            if (formFlattening ) {
                acroFields.setGenerateAppearances(true);
            }

            if (hasFields()) {
                if (substituteFont) {
                    // The font is embedded with Identity-H encoding from the app's asset path and
                    // is added as a substitution font for field text.
                    BaseFont bf = BaseFont.createFont("assets/Kelvinch-Roman.otf", BaseFont.IDENTITY_H, true);
                    acroFields.addSubstitutionFont(bf);
                }
                return true;
            } else {
                // With no fields the user only gets the dialog on the UI thread; reader and
                // stamper stay assigned until closeStreams is called.
                activity.runOnUiThread(new SavedFileDialog(this, inputFile));
                return false;
            }
        } catch (Exception exc) {
            AppUtils.showExceptionToast(exc, activity);
            return false;
        }
    }

    /**
     * Remembers the source and output files, opens the output stream and returns the result of
     * openStamper. A stream that cannot be opened is shown as a toast and returns false.
     */
    public boolean fillToFile(File inputFile, File outputFile, boolean substituteFont){
        try {
            if (validateFile(activity, inputFile)) {
                sourceFile = inputFile;
            } else {
                return false;
            }
            if (sourceFile != null) {
                this.outputFile = outputFile;
                outputStream = new FileOutputStream(outputFile);
                return openStamper(inputFile, substituteFont, outputStream);
            }
        } catch(Exception exc) {
            AppUtils.showExceptionToast(exc, activity);
        }
        return false;
    }

    public boolean fillToMemory(File inputFile, boolean substituteFont){
        if (validateFile(activity, inputFile)) {
            sourceFile = inputFile;
            // A null outputFile marks in-memory mode, which showSendDialog checks.
            outputFile = null;
        } else {
            return false;
        }
        if (sourceFile != null) {
            byteBuffer = new ByteArrayOutputStream();
            return openStamper(inputFile, substituteFont, byteBuffer);
        }
        return false;
    }

    /**
     * The stamper is closed first so its output is complete before the streams close. The file is
     * scanned only after its stream closes. Each field is nulled, so a second call does nothing.
     */
    public void closeStreams() {

        try {
            closeStamper();

            if (reader != null) {
                reader.close();
                reader = null;
            }

            if (outputStream != null) {
                FileExporter.closeQuietly(outputStream);
                outputStream = null;
                scanFile(activity, outputFile);
            }

            if (byteBuffer != null) {
                FileExporter.closeQuietly(byteBuffer);
                byteBuffer = null;
            }

        } catch (Exception exc) {
            AppUtils.showExceptionToast(exc, activity);
        }
    }

    /**
     * Builds a diagnostic copy: every text field is filled with its own name, so the output shows
     * where each field lands. Checkbox and combo fields are only read, and each name is printed to
     * standard output.
     */
    public void showSendDialog() {

        // Nothing has been opened, so there is nothing to share.
        if (stamper == null) return;

        try {
            for (String key : acroFields.getFields().keySet()) {
                System.out.println(key);
                switch (acroFields.getFieldType(key)) {
                    case AcroFields.FIELD_TYPE_CHECKBOX:
                    case AcroFields.FIELD_TYPE_COMBO:
                        acroFields.getField(key);
                        break;
                    case AcroFields.FIELD_TYPE_TEXT:
                        acroFields.setField(key, key);
                        break;
                }
            }
        } catch (Exception e1) {
            AppUtils.showExceptionToast(e1, activity);
        }

        // In in-memory mode the buffer is first saved to the export folder under the source name
        // prefixed with NotRecognized_.
        if (outputFile == null) {
            outputFile = new File(FileExporter.getExportFolder(activity), "NotRecognized_" + sourceFile.getName());
            writeBufferTo(outputFile);
        }
        closeStreams();

        // The dialog is built on the UI thread, because this method can run elsewhere.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.subject_bug_report)
                        .setMessage(AppUtils.concatResourceStringLines(activity, R.string.message_bug_report, R.string.support_email))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    // Shares the saved file by email, with the app version in
                                    // parentheses after the subject.
                                    AppUtils.share(activity, R.string.subject_bug_report,
                                            activity.getString(R.string.subject_bug_report).concat(" (")
                                                    .concat(AppUtils.getAppVersionName(activity))
                                                    .concat(")"), activity.getString(R.string.message_bug_report),
                                            FileExporter.getFileUri(activity, outputFile), "support@app.example");
                                } catch (Exception exc) {
                                    AppUtils.showExceptionToast(exc, activity);
                                }
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
            }
        });
    }

    /**
     * Requires acroFields to be set by openStamper or loadReader.
     */
    public boolean hasFields() {
        return acroFields.getFields().size() > 0;
    }

    /**
     * A null or empty name or value leaves the field untouched; a null textSize keeps the
     * template's text size.
     */
    public void setTextField(String fieldName, String value, Float textSize) throws DocumentException, IOException {
        if (!AppUtils.isNullOrEmpty(value) && !AppUtils.isNullOrEmpty(fieldName)) {
            if (textSize != null) {
                acroFields.setFieldProperty(fieldName, "textsize", textSize, null);
            }
            acroFields.setField(fieldName, value);
        }
    }

    /**
     * Unlike setIntFieldIfNonZero, zero is written as "0".
     */
    public void setIntField(String fieldName, int value, Float textSize) throws DocumentException, IOException {
        if (!AppUtils.isNullOrEmpty(fieldName)) {
            if (textSize != null) {
                acroFields.setFieldProperty(fieldName, "textsize", textSize, null);
            }
            acroFields.setField(fieldName, String.valueOf(value));
        }
    }

    public void setFloatField(String fieldName, float value, int decimalDigits, Float textSize) throws DocumentException, IOException {
        if (!AppUtils.isNullOrEmpty(fieldName)) {
            if (textSize != null) {
                acroFields.setFieldProperty(fieldName, "textsize", textSize, null);
            }
            // The value is rounded to decimalDigits places by roundFloat before being converted to
            // text.
            acroFields.setField(fieldName, String.valueOf(app.dialogs.AppUtils.roundFloat(value, decimalDigits)));
        }
    }

    public void setIntFieldIfNonZero(String fieldName, int value, float textSize) throws DocumentException, IOException {
        if (value != 0) {
            // The float size is boxed to a non-null Float, so the text size is always set here.
            setIntField(fieldName, value, textSize);
        }
    }

    /**
     * The checked value comes from the field's appearance states: a single state is used as is,
     * otherwise the first one unless it is Off. For example, {"Off","Yes"} gives Yes and
     * {"On","Off"} gives On. With no states the field is left unchanged and false is returned.
     */
    public boolean setCheckBox(String fieldName, boolean checked) throws DocumentException, IOException {
        if (checked) {
            String[]aS = acroFields.getAppearanceStates(fieldName);
            if (aS != null && aS.length > 0) {
                String checkedValue = aS.length == 1 ? aS[0] : AppUtils.stringsEqual(aS[0], "Off") ? aS[1] : aS[0];
                acroFields.setField(fieldName, checkedValue);
                return true;
            }
            return false;
        } else {
            acroFields.setField(fieldName, "");
            return true;
        }
    }

    /**
     * Uses the same rule for choosing the checked value. A field without appearance states counts
     * as checked when its value is non-empty.
     */
    public boolean isCheckBoxChecked(String fieldName) {
        String[]aS = acroFields.getAppearanceStates(fieldName);
        if (aS != null && aS.length > 0) {
            String checkedValue = aS.length== 1 ? aS[0] : AppUtils.stringsEqual(aS[0], "Off") ? aS[1] : aS[0];
            return AppUtils.stringsEqual(acroFields.getField(fieldName), checkedValue);
        }
        return !AppUtils.isNullOrEmpty(acroFields.getField(fieldName));
    }

    public boolean setCheckBoxFromCursor(String fieldName, Cursor cursor, String columnName) throws DocumentException, IOException {
        // Only the value 1 counts as checked; every other integer unchecks the box.
        boolean value = cursor.getInt(cursor.getColumnIndex(columnName)) == 1;
        return setCheckBox(fieldName, value);
    }

    public String getFieldValue(String fieldName) {
        return acroFields.getField(fieldName);
    }

    public String[] getAppearanceStates(String fieldName) {
        return acroFields.getAppearanceStates(fieldName);
    }

    public boolean hasField(Object key) {
        return acroFields.getFields().containsKey(key);
    }

    /**
     * Opens the template read-only with no stamper. Any Throwable, errors included, is swallowed
     * and returns false.
     */
    public boolean loadReader(File pdfTemplate) {
        try {
            reader = new PdfReader(pdfTemplate.getAbsolutePath());
            acroFields = reader.getAcroFields();
            return true;
        } catch (Throwable ignored){
            return false;
        }
    }

    /**
     * Closes the stamper first so the buffer holds the finished PDF, then copies it to the file.
     * The buffer is released in every case, while the new output stream is left for closeStreams
     * to close and scan.
     */
    public boolean writeBufferTo(File file) {
        IOException exception = null;
        try {
            closeStamper();
            outputFile = file;
            outputStream = new FileOutputStream(outputFile);
            byteBuffer.writeTo(outputStream);
            return true;
        } catch (FileNotFoundException exc) {
            exception = exc;
        } catch (IOException errr) {
            exception = errr;
        } finally {
            FileExporter.closeQuietly(byteBuffer);
            byteBuffer = null;
            if (exception != null) {
                AppUtils.showExceptionToast(exception, activity);
            }
        }
        return false;
    }
}
