/*
 * Shows an options dialog when the fragment is created and, on OK, starts an ExportTask on a new
 * thread. The dialog's radio buttons and checkbox are restored from default shared preferences.
 * The chosen values are packed into ExportOptions and written back to the same keys before the
 * task starts. The background task reaches the host activity's ExportListener only through the
 * static notifyFinished and reportProgress helpers, which read the listener field at call time.
 * The static cancelled flag is reset each time the dialog opens and is polled by the task between
 * files. addFileToZip copies one file into the shared open zip stream under a folder and renames
 * duplicate entry names.
 */
package app.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import com.service.secretary.preferences.ExportPreference;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.export.FileExporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportDialogFragment extends Fragment {

    /**
     * Static, so one flag is shared by every instance; it is set back to false in
     * showOptionsDialog and read by ExportTask after each file it adds.
     */
    public static boolean cancelled;
    /**
     * Set in onAttach and cleared in onDetach; the worker thread reads it, so callbacks made while
     * no activity is attached are dropped instead of reaching a stale activity.
     */
    public ExportListener listener;

    public interface ExportListener {
        void onStarted();
        void onProgress(int completed, int total);
        void onFinished();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ExportListener, otherwise this cast throws
        // ClassCastException during attach.
        listener = (ExportListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the same fragment object, which the running ExportTask holds,
        // across configuration changes, and onCreate is not run again for it, so the dialog is
        // shown only on first creation.
        setRetainInstance(true);
        showOptionsDialog();
    }

    public void showOptionsDialog() {
        cancelled = false;
        final Context context = getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        View view = AppUtils.inflateLayout(context, com.service.secretary.R.layout.dialog_congregation_file);
        final RadioButton activityLast6 = (RadioButton) view.findViewById(com.service.secretary.R.id.rdoActivityLast6);
        final RadioButton activityLast24 = (RadioButton) view.findViewById(com.service.secretary.R.id.rdoActivityLast24);
        final RadioButton activityLast36 = (RadioButton) view.findViewById(com.service.secretary.R.id.rdoActivityLast36);
        final RadioButton inactiveLast6 = (RadioButton) view.findViewById(com.service.secretary.R.id.rdoInactiveLast6);
        final RadioButton inactiveLast12 = (RadioButton) view.findViewById(com.service.secretary.R.id.rdoInactiveLast12);
        final RadioButton inactiveAll = (RadioButton) view.findViewById(com.service.secretary.R.id.rdoInactiveAll);
        final RadioButton pdfRadio = (RadioButton) view.findViewById(com.service.secretary.R.id.rdoPdf);
        final RadioButton excelRadio = (RadioButton) view.findViewById(com.service.secretary.R.id.rdoExcel);
        final CheckBox s88Check = (CheckBox) view.findViewById(com.service.secretary.R.id.chkS88);

        // Defaults to 24 when nothing is saved; any stored value other than 6 or 24 selects the
        // 36-month button.
        int activityValue = sharedPref.getInt("Activity", 24);
        switch (activityValue) {
            case 6:
                activityLast6.setChecked(true);
                break;
            case 24:
                activityLast24.setChecked(true);
                break;
            default:
                activityLast36.setChecked(true);
                break;
        }

        // Defaults to 0; any value other than 6 or 12 selects the all button, which the OK handler
        // saves as 0, so the saved value round-trips unchanged.
        int inactiveValue = sharedPref.getInt("Inactives", 0);
        switch (inactiveValue) {
            case 6:
                inactiveLast6.setChecked(true);
                break;
            case 12:
                inactiveLast12.setChecked(true);
                break;
            default:
                inactiveAll.setChecked(true);
                break;
        }

        // When this returns false, PDF cannot be picked and the Excel button is forced on, so the
        // OK handler saves UsePdf as false.
        if (ExportPreference.GetS21Enabled(context)) {
            boolean pdf = sharedPref.getBoolean("UsePdf", true);
            pdfRadio.setChecked(pdf);
            excelRadio.setChecked(!pdf);
        } else {
            pdfRadio.setEnabled(false);
            excelRadio.setChecked(true);
        }

        // When disabled, the checkbox keeps its layout state, and that state is still read and
        // saved on OK.
        if (ExportPreference.GetS88Enabled(context)) {
            s88Check.setChecked(sharedPref.getBoolean("UseS88", true));
        } else {
            s88Check.setEnabled(false);
        }

        new AlertDialog.Builder(context)
                .setIcon(com.service.secretary.R.drawable.ic_briefcase_clock_outline)
                .setTitle(2131624398)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ExportOptions options = new ExportOptions();
                        // This report type is passed unchanged to every report that ExportTask
                        // builds.
                        options.reportType = 10;
                        int serviceMonths;
                        if (activityLast6.isChecked())
                            serviceMonths = 6;
                        else if (activityLast24.isChecked())
                            serviceMonths = 24;
                        else
                            serviceMonths = 36;

                        // The month count is turned into a start date, which ExportTask passes to
                        // the publisher query and to every report exporter.
                        options.filter = PublisherLauncher.adjustedServiceDate(serviceMonths);
                        if (inactiveLast6.isChecked())
                            options.inactiveMonths = 6;
                        else if (inactiveLast12.isChecked())
                            options.inactiveMonths = 12;
                        else
                            options.inactiveMonths = 0;

                        options.usePdf = pdfRadio.isChecked();
                        options.useS88 = s88Check.isChecked();
                        // Saving before the task starts means reopening the dialog shows the last
                        // choices even if the export fails; apply writes asynchronously.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                .putInt("Activity", serviceMonths)
                                .putInt("Inactives", options.inactiveMonths)
                                .putBoolean("UsePdf", pdfRadio.isChecked())
                                .putBoolean("UseS88", s88Check.isChecked())
                                .apply();

                        // Called on the UI thread before the worker starts, so the host can
                        // prepare its progress display before the first onProgress arrives.
                        if (listener != null)
                            listener.onStarted();

                        // The task calls back through the static helpers below, so onProgress and
                        // onFinished run on this worker thread, not on the main thread.
                        new Thread(new ExportTask(ExportDialogFragment.this, options)).start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .show();
    }

    /**
     * ExportTask calls this when it ends; if the fragment is detached, the listener is null and
     * the notice is dropped.
     */
    public static void notifyFinished(ExportDialogFragment fragment){
        ExportListener listener = fragment.listener;
        if(listener != null)
            listener.onFinished();
    }

    /**
     * Both counts are passed through unchanged; ExportTask first sends 0 with its total, then
     * raises counter after each file.
     */
    public static void reportProgress(ExportDialogFragment fragment, int counter, int fileCount) {
        ExportListener listener = fragment.listener;
        if(listener != null)
            listener.onProgress(counter, fileCount);
    }

    /**
     * Does nothing for a file that does not exist. The caller owns zippedFiles, which holds every
     * entry name written to this archive so far and must be the same set for every call on one
     * zip.
     */
    public static void addFileToZip(File file, ZipOutputStream zip, String folder, HashSet<String> zippedFiles) throws IOException {
        if (file.exists()) {
            byte[] data = new byte[4096];
            String filePath = new StringBuilder(folder).append(File.separator).append(file.getName()).toString();
            if (zippedFiles.contains(filePath)) {
                // append _2, _3, ... before the extension until the entry name is unique
                int dot = filePath.lastIndexOf(".");
                int count = 2;
                String candidate;
                StringBuilder sb;
                do {
                    sb = new StringBuilder();
                    if (dot > 0) {
                        sb.append(filePath.substring(0, dot));
                        sb.append("_").append(count);
                        sb.append(filePath.substring(dot));
                    } else {
                        sb.append(filePath);
                        sb.append("_").append(count);
                    }
                    candidate = sb.toString();
                    count++;
                } while (zippedFiles.contains(candidate));
                filePath = candidate;
            }
            // The name is recorded before the copy, so a later call will not reuse it even if this
            // copy fails.
            zippedFiles.add(filePath);

            ZipEntry entry = new ZipEntry(filePath);
            // putNextEntry closes any previous entry. This entry stays open after return and is
            // ended by the caller's next putNextEntry or close.
            zip.putNextEntry(entry);

            FileInputStream fileInputStream = null;
            BufferedInputStream origin = null;
            try {
                fileInputStream = new FileInputStream(file);
                origin = new BufferedInputStream(fileInputStream, 4096);
                int count;
                // Copies in 4096-byte chunks until read returns -1 at end of file.
                while ((count = origin.read(data, 0, 4096)) != -1) {
                    zip.write(data, 0, count);
                }
            } finally {
                // Closing the buffered stream also closes the FileInputStream under it, so the
                // second close just repeats it. Quiet closes keep close errors from hiding a read
                // or write exception.
                FileExporter.closeQuietly(origin);
                FileExporter.closeQuietly(fileInputStream);
            }
        }
    }

    /**
     * Plain holder filled by the OK handler and read by ExportTask; no field is checked for range.
     */
    public static class ExportOptions {
        public int reportType;
        public CalendarDate filter;
        public int inactiveMonths;
        public boolean usePdf;
        public boolean useS88;
    }
}
