/*
 * Holds a more-available flag and a FileChecker; the constructor stores nothing from its dialog
 * argument.
 */
package app.report;

import app.settings.FileChecker;

public class ExportOptions {

    public boolean hasMore;
    public FileChecker filler;

    public ExportOptions(ExportDialogFragment dialog) {
    }

}
