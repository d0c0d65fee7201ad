package app.report;

import app.settings.FileChecker;

/**
 * Holds an enabled flag and a target, starting as false and null.
 */
public class ExportOptions {

    public boolean enabled;
    public FileChecker target;

    public ExportOptions(ExportDialog dialog) {
    }

}
