/*
 * Fills two-line list rows for remote Drive backups, one row for each position. The base
 * ArrayAdapter is built over values, while files, kept at the same indexes, supplies each row's
 * content. getView overwrites both text views with the file's description, then its modified time
 * and size. Time formatting reads the manager's formats, so startBackup must have set them first.
 */
package app.drive.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.export.FileExporter;

import com.google.api.services.drive.model.File;

import java.util.List;

public class FileListAdapter extends ArrayAdapter {
    public final DriveBackupManager manager;
    public final List files;

    public FileListAdapter(DriveBackupManager manager, Context context, int layout, int typeId, List values, List files) {
        super(context, layout, typeId, values);
        this.manager = manager;
        this.files = files;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflated or reused view comes from the base adapter, so the layout must contain
        // text1 and text2.
        View view = super.getView(position, convertView, parent);
        TextView label = view.findViewById(android.R.id.text1);
        TextView subLabel = view.findViewById(android.R.id.text2);
        File file = (File) this.files.get(position);
        label.setText(file.getDescription());
        // The subtitle joins the time with a bullet separator and the size in parentheses.
        subLabel.setText(new StringBuilder(DriveBackupManager.formatModifiedTime(this.manager, file.getModifiedTime(), true))
                .append("   (").append(FileExporter.formatFileSize(file.getSize(), true)).append(")"));
        return view;
    }
}
