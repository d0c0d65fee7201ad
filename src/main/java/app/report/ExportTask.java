/*
 * Builds one zip archive of per-publisher reports and summary reports on a worker thread, then
 * hands it to FileExporter for sharing. run checks write permission and, for PDF output, the
 * template file from GetS21File. It then queries the publishers matching the options, builds one
 * report per row, and files each report under a folder chosen from the row's Irregular, Pioneer
 * and GroupDesc columns. After the rows, three summary reports always follow, plus optional
 * special-publisher and S88 files; each is skipped once ExportDialogFragment.cancelled is set.
 * Progress goes through the fragment's static helpers, and notifyFinished is called whether the
 * export is skipped, succeeds or hits an exception inside the try.
 */
package app.report;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;

import com.service.secretary.R;
import com.service.secretary.preferences.ExportPreference;

import app.dialogs.AppUtils;
import app.export.FileExporter;
import app.image.DrawerAdapter.DrawerItem;
import app.report.export.ReportExporter;
import app.settings.FileChecker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds the retained fragment, both to reach its activity and to send callbacks through it.
 */
public class ExportTask implements Runnable {
    public final ExportDialogFragment fragment;
    public final ExportDialogFragment.ExportOptions options;

    public ExportTask(ExportDialogFragment fragment, ExportDialogFragment.ExportOptions options) {
        this.fragment = fragment;
        this.options = options;
    }

    @Override
    public void run() {
        Activity activity = fragment.getActivity();
        int requestCode = 3429;
        // If permission is not granted here, nothing is exported and only the finish notice is
        // sent.
        if (AppUtils.requestPermissions(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File exportFolder = ExportPreference.GetS21File(activity);
            // Only the PDF route checks this file, because only the PDF exporters receive
            // exportFolder.
            if (options.usePdf && !FileChecker.validateFile(activity, exportFolder)) {
                ExportDialogFragment.notifyFinished(fragment);
                return;
            }

            PublisherDatabase publisher = new PublisherDatabase(activity, true);
            Cursor cursor = null;
            File zipFile = null;
            FileOutputStream dest = null;
            ZipOutputStream zip = null;
            try {
                requestCode = 5002;
                publisher.open(requestCode);
                cursor = publisher.queryFilteredPublishers(options);
                // When no publisher matches, no zip is created, and the finally block only closes
                // the cursor and database and sends the finish notice.
                if (cursor != null && cursor.moveToFirst()) {
                    int tempCounter = 0;
                    String temp = FileExporter.sanitizeFileName("S21");
                    File exportFolder2 = ExportPreference.GetExportS21Folder(activity);
                    // The archive is written into the export folder, and FileOutputStream
                    // overwrites any existing file with the same name.
                    zipFile = new File(exportFolder2, temp.concat(".zip"));
                    dest = new FileOutputStream(zipFile);
                    zip = new ZipOutputStream(new BufferedOutputStream(dest));
                    HashSet<String> zippedFiles = new HashSet<>();
                    // Names ending in "/" are stored as directory entries. inactiveFolder sits at
                    // the top level, not under parent, and all four directories are written before
                    // any file.
                    String parent = activity.getString(2131624426) + "/";
                    String activityFolder = parent + activity.getString(2131624415) + "/";
                    String inactiveFolder = activity.getString(2131624429) + "/";
                    String ministryParent = parent + activity.getString(2131624430) + "/";
                    zip.putNextEntry(new ZipEntry(parent));
                    zip.putNextEntry(new ZipEntry(activityFolder));
                    zip.putNextEntry(new ZipEntry(ministryParent));
                    zip.putNextEntry(new ZipEntry(inactiveFolder));
                    // Rows whose Pioneer value is at least 2 go straight into the activity folder.
                    String ministryFolder = activityFolder;
                    // Remembers the last group directory written, so a group directory entry is
                    // added only when a row's group differs from the previous row's group.
                    String ministryGroupFolder = "";
                    String group;
                    String fileParent;

                    String firstName;
                    File file;

                    int fileIDCol = cursor.getColumnIndex("_id");
                    int firstNameCol = cursor.getColumnIndex("FirstName");
                    int lastNameCol = cursor.getColumnIndex("LastName");
                    int inactiveCol = cursor.getColumnIndex("Irregular");
                    int pursuingPioneerCol = cursor.getColumnIndex("Pioneer");
                    int groupNumberCol = cursor.getColumnIndex("GroupDesc");
                    // There is one slot per row plus the three summary reports, plus one each for
                    // special publishers and S88. For example, 40 rows with both extras give 45.
                    int totalFiles = cursor.getCount() + 3;
                    boolean hasSpecialPublishers = publisher.hasMultipleSpecialPublishers();
                    if (hasSpecialPublishers)
                        totalFiles++;
                    if (options.useS88)
                        totalFiles++;

                    // Sending 0 first lets the listener show the total before any file is built.
                    ExportDialogFragment.reportProgress(fragment, tempCounter, totalFiles);
                    int counter = 0;
                    do {
                        // Despite its name, this holds the formatted full name that is passed to
                        // the exporters.
                        firstName = AppUtils.formatFullName(activity, cursor.getString(firstNameCol), cursor.getString(lastNameCol));
                        if (options.usePdf)
                            file = ReportExporter.exportS21Pdf(activity, cursor.getLong(fileIDCol), firstName, options.filter, options.reportType, cursor, exportFolder, true);
                        else
                            file = ServiceReportFragment.buildReportPdf(activity, cursor.getLong(fileIDCol), firstName, ReportExporter.getReportTitle(activity, options.filter, options.reportType), options.filter, options.reportType, true);

                        if (file != null) {
                            tempCounter++;
                            // Irregular of 6 or more sends the file to the inactive folder;
                            // otherwise, Pioneer of 2 or more sends it to the activity folder.
                            // Anything else goes to a group folder under the ministry parent; for
                            // example, Irregular 3, Pioneer 1 and GroupDesc "North" give
                            // ministryParent + "North/", and a null group uses a fixed string
                            // resource.
                            if (cursor.getInt(inactiveCol) >= 6) {
                                fileParent = inactiveFolder;
                            } else if (cursor.getInt(pursuingPioneerCol) >= 2) {
                                fileParent = ministryFolder;
                            } else {
                                group = ministryParent + (cursor.isNull(groupNumberCol) ? activity.getString(2131624147) : cursor.getString(groupNumberCol)) + "/";
                                if (!app.share.AppUtils.stringsEqual(ministryGroupFolder, group)) {
                                    zip.putNextEntry(new ZipEntry(group));
                                    ministryGroupFolder = group;
                                    fileParent = group;
                                } else {
                                    fileParent = group;
                                }
                            }
                            ExportDialogFragment.addFileToZip(file, zip, fileParent, zippedFiles);
                        }
                        // Cancellation is checked after the current file is added, so that file
                        // stays in the archive, but counter is not advanced for it.
                        if (ExportDialogFragment.cancelled)
                            break;

                        counter++;
                        ExportDialogFragment.reportProgress(fragment, counter, totalFiles);
                    } while (cursor.moveToNext());

                    // This directory entry is written even after cancelling, so a cancelled
                    // archive still contains it.
                    String reportParent = activity.getString(2131624444) + "/";
                    zip.putNextEntry(new ZipEntry(reportParent));
                    if (!ExportDialogFragment.cancelled) {
                        if (options.usePdf)
                            file = ReportExporter.exportSummaryS21Pdf(activity, activity.getString(2131624640), options.filter, options.reportType, 0, exportFolder, true);
                        else
                            file = PublisherListFragment.exportReport(activity, activity.getString(2131624640), options.filter, options.reportType, 0, true);
                        // A null file is left out of the zip and out of tempCounter, but counter
                        // still advances so progress can reach the total.
                        if (file != null) {
                            tempCounter++;
                            ExportDialogFragment.addFileToZip(file, zip, reportParent, zippedFiles);
                        }
                        counter++;
                        ExportDialogFragment.reportProgress(fragment, counter, totalFiles);
                    }

                    if (!ExportDialogFragment.cancelled) {
                        if (options.usePdf)
                            file = ReportExporter.exportSummaryS21Pdf(activity, activity.getString(2131624414), options.filter, options.reportType, 1, exportFolder, true);
                        else
                            file = PublisherListFragment.exportReport(activity, activity.getString(2131624414), options.filter, options.reportType, 1, true);
                        if (file != null) {
                            tempCounter++;
                            ExportDialogFragment.addFileToZip(file, zip, reportParent, zippedFiles);
                        }
                        counter++;
                        ExportDialogFragment.reportProgress(fragment, counter, totalFiles);
                    }

                    if (!ExportDialogFragment.cancelled) {
                        if (options.usePdf)
                            file = ReportExporter.exportSummaryS21Pdf(activity, activity.getString(2131624415), options.filter, options.reportType, 4, exportFolder, true);
                        else
                            file = PublisherListFragment.exportReport(activity, activity.getString(2131624415), options.filter, options.reportType, 4, true);
                        if (file != null) {
                            tempCounter++;
                            ExportDialogFragment.addFileToZip(file, zip, reportParent, zippedFiles);
                        }
                        counter++;
                        ExportDialogFragment.reportProgress(fragment, counter, totalFiles);
                    }

                    if (!ExportDialogFragment.cancelled && hasSpecialPublishers) {
                        if (options.usePdf)
                            file = ReportExporter.exportSummaryS21Pdf(activity, activity.getString(2131624491), options.filter, options.reportType, 5, exportFolder, true);
                        else
                            file = PublisherListFragment.exportReport(activity, activity.getString(2131624491), options.filter, options.reportType, 5, true);
                        if (file != null) {
                            tempCounter++;
                            ExportDialogFragment.addFileToZip(file, zip, reportParent, zippedFiles);
                        }
                        counter++;
                        ExportDialogFragment.reportProgress(fragment, counter, totalFiles);
                    }

                    // An empty folder is passed, so the entry name is just the separator followed
                    // by the file name. Progress is reported as counter + 1 without changing
                    // counter.
                    if (!ExportDialogFragment.cancelled && options.useS88) {
                        file = ReportExporter.exportS88Pdf(activity, new DrawerItem(0, "", ""), PublisherLauncher.defaultServiceDate(), true, new ColumnTotals());
                        if (file != null) {
                            tempCounter++;
                            ExportDialogFragment.addFileToZip(file, zip, "", zippedFiles);
                        }
                        ExportDialogFragment.reportProgress(fragment, counter + 1, totalFiles);
                    }

                    // Closing finishes the last entry and the zip directory and closes dest
                    // through the buffered stream. Setting dest to null keeps the finally block
                    // from deleting the finished archive.
                    zip.close();
                    dest = null;
                    zippedFiles.clear();
                    // The toast counts the files actually added, which can be fewer than
                    // totalFiles when some reports return null or the export is cancelled.
                    app.share.AppUtils.showShortToast(activity, activity.getResources().getQuantityString(R.plurals.plurals_file_Result, tempCounter, tempCounter));
                    FileExporter.ExportCallback callback = FileExporter.ExportCallback.Share;
                    String title = activity.getString(2131624398);
                    String desc = activity.getString(2131624442);
                    PublisherLauncher.secretaryTabName(activity);
                    // The Share callback sends the finished archive to FileExporter, which handles
                    // it as a "zip" file.
                    FileExporter.exportFile(callback, zipFile, activity, title, desc, -14, R.drawable.ic_briefcase_clock_outline_white_24dp, null, "zip", "secretary");
                }
            } catch (Exception e) {
                // Any exception from the query, the report builders or the zip writing is shown as
                // a toast; the finally block still runs.
                app.share.AppUtils.showExceptionToast(e, activity);
            } finally {
                if (cursor != null)
                    cursor.close();

                // dest is non-null here only when the archive was opened but not closed normally,
                // so the partial zip is closed and its file deleted.
                if (dest != null) {
                    FileExporter.closeQuietly(zip);
                    FileExporter.closeQuietly(dest);
                    zipFile.delete();
                }

                // The database is closed and the finish notice is sent whatever the outcome, so
                // the host always leaves its running state.
                publisher.closeHelper();
                ExportDialogFragment.notifyFinished(fragment);
            }
        } else
            ExportDialogFragment.notifyFinished(fragment);
    }
}
