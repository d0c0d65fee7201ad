/*
 * Shows a folder's contents, read from the local file system or through a DriveBackupManager, in a
 * list view and a grid view that share one entries list. reload fills entries, either from a local
 * listing posted to the handler or from a background ListFolderTask. refreshAdapters then sorts
 * the list with the shared FileComparator, notifies both adapters, updates the footer count and
 * applies any pending selection. Taps in either view go to the SelectionListener, which is the
 * host activity while attached and a no-op otherwise. navigateTo and clearNavigation rely on the
 * adapters, handler and views that onCreate and onCreateView create.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import app.share.AppUtils;
import app.drive.backup.DriveBackupManager;
import app.drive.backup.ListFolderTask;
import app.export.FileExporter;
import app.image.ImageLoader;

import com.service.secretary.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileListFragment extends Fragment {
    /**
     * Listener in use while no activity is attached, so a click arriving before onAttach or after
     * onDetach does nothing instead of failing on a null listener.
     */
    public static SelectionListener NO_OP_LISTENER = new SelectionListener() {
        @Override
        public void onFileSelected(FileListFragment context, FileEntry parent, FileEntry entry) {

        }
    };

    public Context context;
    public ListView listView;
    public TextView footerText;
    /**
     * Number of real entries, leaving out a leading parent marker and a trailing more marker;
     * recomputed by updateCountText.
     */
    public int visibleCount;
    public GridView gridView;
    public TextView emptyView = null;
    public boolean twoPane;
    public boolean useMargins = true;
    /**
     * Checked row shared by both views; kept across configuration changes through
     * onSaveInstanceState and onViewCreated.
     */
    public int activatedPosition = ListView.INVALID_POSITION;

    public FileRowAdapter rowAdapter;
    public FileCellAdapter cellAdapter;
    public FileComparator comparator;

    /**
     * Single backing list for both rowAdapter and cellAdapter, so any change here shows in both
     * views once they are notified.
     */
    public List<FileEntry> entries;
    public FileEntry rootDir;
    public FileEntry pendingSelection = null; // entry to select once the list has been refreshed
    public FileEntry currentDir;
    /**
     * Passed to ListFolderTask on each remote load and replaced by the label of each result;
     * navigateTo and clearNavigation reset it to null.
     */
    public String currentPath;
    /**
     * When true, reload appends the next result to the current entries instead of replacing them,
     * and skips the delayed clear.
     */
    public boolean loadingMore = false;

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The position indexes entries directly, so it must match the adapter order; the
                // list footer is added as not selectable and does not reach this index.
                FileEntry fe = entries.get(position);
                if (fe.isParent)
                    // the parent entry navigates one level up: fe.parent is currentDir, so the target is currentDir's parent
                    listener.onFileSelected(FileListFragment.this, currentDir.parent, fe.parent.parent);
                else // listview is displaying currentDir's children, to simplify navigation set currentDir as navigation root and selected entry as navigation target
                    listener.onFileSelected(FileListFragment.this, currentDir, fe);
            } catch (Exception e) {
                // Any failure in the listener is shown as a toast instead of crashing the click
                // handler.
                AppUtils.showExceptionToast(e, getActivity());
            }
        }
    };
    public SelectionListener listener = NO_OP_LISTENER;

    public FilenameFilter fileFilter;
    public String[] extensions;
    public boolean listMode = true;
    public boolean showEmptyHint = true;
    /**
     * When non-null, reload lists folders remotely through this manager; when null, it lists
     * currentDir on the local file system.
     */
    public DriveBackupManager fileLoader = null;
    /**
     * Created in onCreate; delays the local listing and the remote clear by 200 ms, and the remote
     * callbacks cancel that pending clear.
     */
    public Handler handler;

    /**
     * Sets the navigation root and the folder to show, then starts a fresh load from the first
     * result, because currentPath and loadingMore are reset before reload.
     */
    public void navigateTo(FileEntry directory, FileEntry newRoot) {
        this.rootDir = newRoot;
        this.currentDir = directory;
        this.currentPath = null;
        this.loadingMore = false;
        reload();
    }

    /**
     * Clicking the active key again flips the direction, while a new key always starts ascending.
     * For example, name ascending followed by name gives descending, and then size gives size
     * ascending. Returns the new direction so the caller can show it.
     */
    public boolean toggleSort(FileListActivity.SortMode sort) {
        boolean ascending;
        if (comparator.sortKey == sort) {
            ascending = !comparator.ascending;
        } else {
            ascending = true;
        }
        comparator.sortKey = sort;
        comparator.ascending = ascending;
        // Both adapters wrap the same list, so the second sort finds it already in order;
        // ArrayAdapter.sort also notifies its views.
        rowAdapter.sort(comparator);
        cellAdapter.sort(comparator);
        return ascending;
    }

    /**
     * Row layout for list mode, using the view holder pattern. Non-file rows hide the date and
     * size, and file rows show them again, because a recycled row may have had them hidden.
     */
    public static class FileRowAdapter extends ArrayAdapter<FileEntry> {
        public final int layoutRes;
        public ImageLoader imageLoader;
        public boolean usingDrive;
        public Context context;
        public final DateFormat dateFormat;
        public final DateFormat timeFormat;

        public FileRowAdapter(Context context, int textViewResourceId, List<FileEntry> objects) {
            super(context, textViewResourceId, objects);
            layoutRes = textViewResourceId;
            this.context = context;
            dateFormat = app.dialogs.CalendarDate.getDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            // A new row is inflated only when there is no recycled view; its child views are
            // looked up once and cached in the tag.
            if (view == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                view = inflater.inflate(layoutRes, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.imageView);
                holder.name = (TextView) view.findViewById(R.id.txtNameFile);
                holder.type = (TextView) view.findViewById(android.R.id.text1);
                holder.date = (TextView) view.findViewById(R.id.txtLastModified);
                holder.size = (TextView) view.findViewById(R.id.txtLength);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            FileEntry entry = getItem(position);
            // Parent marker: the entry name goes in the type field and the upload icon is used.
            if (entry.isParent) {
                holder.name.setText("");
                holder.type.setText(entry.name);
                holder.date.setText("");
                holder.date.setVisibility(View.GONE);
                holder.size.setText("");
                holder.size.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.com_ic_upload_36dp);
                if (imageLoader != null) imageLoader.viewUrls.put(holder.icon, "up");
            } else if (entry.isMore) {
                holder.name.setText("");
                holder.type.setText(context.getString(2131624264));
                holder.date.setText("");
                holder.date.setVisibility(View.GONE);
                holder.size.setText("");
                holder.size.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.com_ic_expand_more_36dp);
            } else if (entry.isDirectory) {
                holder.name.setText("");
                holder.type.setText(entry.name);
                holder.date.setText("");
                holder.date.setVisibility(View.GONE);
                holder.size.setText("");
                holder.size.setVisibility(View.GONE);
                holder.icon.setImageResource(R.drawable.com_ic_folder_grey_36dp);
            } else {
                holder.name.setText(entry.name);
                holder.type.setText("");
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(entry.lastModified);
                Date date = c.getTime();
                // Date and time are formatted from lastModified with the locale formats built in
                // the constructor, joined by a bullet.
                holder.date.setText(dateFormat.format(date) + "  \u2022  " + timeFormat.format(date));
                holder.date.setVisibility(View.VISIBLE);
                holder.size.setText(FileExporter.formatFileSize(entry.length, true));
                holder.size.setVisibility(View.VISIBLE);
                // The extension is already lower case, set by the FileEntry constructor, so a file
                // named A.PDF still gets the PDF icon here.
                if (entry.extension.equals("xls") || entry.extension.equals("xlsx"))
                    holder.icon.setImageResource(R.drawable.com_ic_file_excel_grey_36dp);
                else if (entry.extension.equals("pdf"))
                    holder.icon.setImageResource(R.drawable.com_ic_file_pdf_grey_36dp);
                else if (entry.extension.equals("kml"))
                    holder.icon.setImageResource(R.drawable.com_ic_file_code_grey_36dp);
                else if (entry.extension.equals("png")
                        || entry.extension.equals("bmp")
                        || entry.extension.equals("jpeg")
                        || entry.extension.equals("jpg")
                        || entry.extension.equals("gif")
                        || entry.extension.equals("webp")
                ) {
                    // Thumbnails are loaded only for local files with a loader present; for remote
                    // entries entry.file is a path built from names rather than a file on disk, so
                    // the generic image icon is used.
                    if (!usingDrive && imageLoader != null) {
                        imageLoader.displayImage(entry.file.toString(), holder.icon);
                    } else
                        holder.icon.setImageResource(R.drawable.com_ic_file_image_grey_36dp);
                }
                else if (entry.extension.equals("dat"))
                    holder.icon
                            .setImageResource(R.drawable.com_ic_file_delimited);
                else
                    holder.icon.setImageResource(R.drawable.com_ic_file_grey_36dp);
            }
            return view;
        }


    }
    /**
     * Builds an entry for a path together with its full chain of ancestor entries up to the file
     * system root, so navigation can later walk up through parent.
     */
    public static FileEntry createEntry(String path) {
        File target = new File(path);
        FileEntry entry = new FileEntry(target, buildEntry(target.getParentFile()));
        return entry;
    }

    /**
     * Grid cell layout, showing only an icon and a name; it uses the same ViewHolder with only two
     * of its fields set.
     */
    public static class FileCellAdapter extends ArrayAdapter<FileEntry> {
        public final int layoutRes;
        public ImageLoader imageLoader;
        public boolean usingDrive;
        public final Context context;

        public FileCellAdapter(Context context, int textViewResourceId, List<FileEntry> objects) {
            super(context, textViewResourceId, objects);
            layoutRes = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            if (view == null) {
                LayoutInflater inflater = ((Activity) context)
                        .getLayoutInflater();
                view = inflater.inflate(layoutRes, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.imageView);
                holder.name = (TextView) view.findViewById(R.id.txtNameFile);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            FileEntry entry = getItem(position);
            if (entry.isParent) {
                // The parent cell shows a bracketed label from resources instead of the entry's
                // own ".." name.
                holder.name.setText("(".concat(context.getString(2131624250)).concat(")"));
                holder.icon.setImageResource(R.drawable.com_ic_upload_36dp);
                if (imageLoader != null) imageLoader.viewUrls.put(holder.icon, "up");
            } else if (entry.isMore) {
                holder.name.setText(context.getString(2131624264));
                holder.icon.setImageResource(R.drawable.com_ic_expand_more_36dp);
            } else if (entry.isDirectory) {
                holder.name.setText(entry.name);
                holder.icon.setImageResource(R.drawable.com_ic_folder_grey_36dp);
            } else {

                // show the file name without its extension
                String name = entry.name;
                // Only the last dot counts: "a.b.pdf" shows as "a.b", a name without a dot is
                // shown whole, and ".hidden" shows as an empty string.
                int lastDot = name.lastIndexOf('.');
                holder.name.setText(lastDot >= 0 ? name.substring(0, lastDot) : name);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(entry.lastModified);
                if (entry.extension.equals("xls") || entry.extension.equals("xlsx"))
                    holder.icon.setImageResource(R.drawable.com_ic_file_excel_grey_36dp);
                else if (entry.extension.equals("pdf"))
                    holder.icon.setImageResource(R.drawable.com_ic_file_pdf_grey_36dp);
                else if (entry.extension.equals("kml"))
                    holder.icon.setImageResource(R.drawable.com_ic_file_code_grey_36dp);
                else if (entry.extension.equals("png")
                        || entry.extension.equals("bmp")
                        || entry.extension.equals("jpeg")
                        || entry.extension.equals("jpg")
                        || entry.extension.equals("gif")
                        || entry.extension.equals("webp")
                ) {
                    if (!usingDrive && imageLoader != null) {
                        imageLoader.displayImage(entry.file.toString(), holder.icon);
                    } else
                        holder.icon.setImageResource(R.drawable.com_ic_file_image_grey_36dp);
                }
                else if (entry.extension.equals("dat"))
                    holder.icon
                            .setImageResource(R.drawable.com_ic_file_delimited);
                else
                    holder.icon.setImageResource(R.drawable.com_ic_file_grey_36dp);
            }
            return view;
        }
    }

    /**
     * Recursively wraps target and each of its ancestors, stopping where getParentFile returns
     * null. The outermost ancestor therefore has a null parent, so its file is new File(name).
     */
    public static FileEntry buildEntry(File target) {
        FileEntry entry = null;
        if (target != null) {
            entry = new FileEntry(target, buildEntry(target.getParentFile()));
        }
        return entry;
    }

    /**
     * Pairs target with storageIds[i] and each ancestor with the next id, walking upward until
     * either the files or the ids run out. For example, ids {"c","b"} on /x/y/z give z with "c"
     * and y with "b", and the chain stops at y. This is the same child-first order that
     * FileEntry.saveTo writes.
     */
    public static FileEntry buildEntryChain(File target, String[] storageIds, int i) {
        FileEntry entry = null;
        if (target != null && i < storageIds.length) {
            entry = new FileEntry(storageIds[i],
                    target.getName(),
                    0,
                    0,
                    true,
                    buildEntryChain(target.getParentFile(), storageIds, i + 1));
        }
        return entry;
    }

    /**
     * Both adapters get the same loader and drive flag, so list and grid show the same icons.
     */
    public void setFileFilter(int extensionsFlag, ImageLoader imageLoader, boolean usingDrive) {
        rowAdapter.imageLoader = imageLoader;
        rowAdapter.usingDrive = usingDrive;
        cellAdapter.imageLoader = imageLoader;
        cellAdapter.usingDrive = usingDrive;

        List<String> extArray = new ArrayList<String>();
        // -1 puts the single suffix "." in the list. Otherwise each set bit adds its suffixes: for
        // example, 0x0A (0x08 | 0x02) gives .pdf plus the six image suffixes.
        if (extensionsFlag == -1) {
            extArray.add(".");
        } else {
            if ((extensionsFlag & 0x04) == 0x04)
                extArray.add(".xls");

            if ((extensionsFlag & 0x40) == 0x40)
                extArray.add(".xlsx");

            if ((extensionsFlag & 0x08) == 0x08)
                extArray.add(".pdf");

            if ((extensionsFlag & 0x10) == 0x10)
                extArray.add(".kml");

            if ((extensionsFlag & 0x02) == 0x02) {
                extArray.add(".png");
                extArray.add(".bmp");
                extArray.add(".jpeg");
                extArray.add(".jpg");
                extArray.add(".gif");
                extArray.add(".webp");
            }

            if ((extensionsFlag & 0x20) == 0x20)
                extArray.add(".dat");
        }
        // With a flag of 0, extensions and fileFilter keep whatever they held before; if nothing
        // was ever set, the filter stays null, and File.listFiles with a null filter returns every
        // entry.
        if (extensionsFlag != 0) {
            this.extensions = extArray.toArray(new String[0]);
            this.fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File file = new File(dir, filename);
                    // Folders always pass so the user can still navigate into them. The name is
                    // lower-cased before the suffix test, so "PHOTO.JPG" matches ".jpg".
                    if (file.isDirectory()) return true;
                    for (String extension : extensions)
                        if (filename.toLowerCase().endsWith(extension))
                            return true;
                    return false;
                }
            };
        }
    }

    public static class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView date;
        public TextView type;
        public TextView size;
    }

    /**
     * One node in a parent-linked chain. For local entries, file points at a real file; for remote
     * entries, file is a path built from the chain of names, and storageId holds the remote id.
     */
    public static class FileEntry {
        public File file;
        public FileEntry parent;
        public String storageId;
        public String extension;
        public String name;
        public long lastModified;
        public long length;
        public boolean isDirectory;
        public boolean isParent;
        public boolean isMore;

        /**
         * Entry for a remote item: no disk access is made, and the timestamps and length come from
         * the caller.
         */
        public FileEntry(String storageId, String name, long lastModified, long length, boolean isDirectory, FileEntry parent) {
            this(name, lastModified, length, isDirectory, false, parent);
            this.storageId = storageId;
        }

        /**
         * Reads name, date, length and type from the file on disk, then replaces the derived file
         * with the given one so the exact File object is kept.
         */
        public FileEntry(File file, FileEntry parent) {
            this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parent);
            this.file = file;
        }

        /**
         * Builds the ".." marker. Its parent is the folder being shown, which is why the click
         * handler uses fe.parent.parent as the folder to move to.
         */
        public FileEntry(FileEntry parent) {
            this("..", 0, 0, false, true, parent);
        }

        /**
         * The extension stays empty for folders and parent markers, so the adapters' extension
         * checks are reached only for files.
         */
        public FileEntry(String name, long lastModified, long length, boolean isDirectory, boolean isParent, FileEntry parent) {
            this.name = name;
            this.extension = (isDirectory || isParent) ? "" : FileExporter.getFileExtension(name).toLowerCase();
            this.lastModified = lastModified;
            this.length = length;
            this.isDirectory = isDirectory;
            this.isParent = isParent;
            this.isMore = false;
            if (parent == null) {
                this.file = new File(name);
                this.parent = null;
            } else {
                // A child's path is resolved against its parent's file, so the whole chain must be
                // built from the root down, as the recursive builders do.
                this.file = new File(parent.file, name);
                this.parent = parent;
            }
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Always stores the absolute path under name. For remote entries it also stores name +
         * "_Ids": this entry's id followed by each ancestor's id, separated by bullets. For
         * example, an entry "c" under "b" under "a" is stored as "c•b•a".
         */
        public void saveTo(String name, SharedPreferences.Editor e) {
            e.putString(name, getAbsolutePath());
            if (!AppUtils.isNullOrEmpty(storageId)) {
                StringBuilder parentsBuilder = new StringBuilder();
                parentsBuilder.append(storageId);
                FileEntry fileEntry = this.parent;
                while (fileEntry != null) {
                    parentsBuilder.append("\u2022").append(fileEntry.storageId);
                    fileEntry = fileEntry.parent;
                }
                e.putString(name.concat("_Ids"), parentsBuilder.toString());
            }
        }

        /**
         * Compares by absolute path string only, so two entries with different storage ids but the
         * same name chain count as equal; a null other is never equal.
         */
        public boolean isSameAs(FileEntry other) {
            return other != null && AppUtils.stringsEqual(this.getAbsolutePath(), other.getAbsolutePath());
        }

        public String getAbsolutePath() {
            return this.file.getAbsolutePath();
        }

        /**
         * Resolves symbolic links and relative parts, so reload can tell when currentDir is the
         * root even if the two paths are written differently.
         */
        public String getCanonicalPath() throws IOException {
            return this.file.getCanonicalPath();
        }
    }

    /**
     * Sort order used for both views. The more marker always sorts last, so a paged load can
     * remove it as the final entry. The parent marker sorts first, and the chosen key applies only
     * among the remaining entries.
     */
    public static class FileComparator implements Comparator<FileEntry> {
        public FileListActivity.SortMode sortKey;
        public boolean ascending;

        public FileComparator(FileListActivity.SortMode sortKey, boolean ascending) {
            this.sortKey = sortKey;
            this.ascending = ascending;
        }

        @Override
        public int compare(FileEntry lhs, FileEntry rhs) {
            int result;
            // Placing the more marker last does not depend on the direction, so it stays at the
            // end when sorting descending.
            if (rhs.isMore) {
                result = -1;
            } else if (lhs.isMore) {
                result = 1;
            } else {
                // Arguments are reversed so that the parent marker (true) sorts before everything
                // else: with lhs the parent and rhs a file, compare(false, true) gives -1.
                result = Boolean.compare(rhs.isParent, lhs.isParent);
                // sort key by ordinal: 0 name, 1 size, 2 last modification; any other keeps only the parent-first order
                switch (sortKey.ordinal()) {
                    case 0:
                        break;
                    case 1:
                        // Size and date comparisons run only between two entries that are not the
                        // parent marker, and are negated for descending order.
                        if (result == 0) {
                            result = Long.valueOf(lhs.length).compareTo(rhs.length);
                            if (!ascending) result = -result;
                        }
                        break;
                    case 2:
                        if (result == 0) {
                            result = Long.valueOf(lhs.lastModified).compareTo(rhs.lastModified);
                            if (!ascending) result = -result;
                        }
                        break;
                    default:
                        return result;
                }
                // Remaining ties, including every name sort, fall through to the folder-then-name
                // comparison.
                result = compareTieBreak(lhs, rhs, result);
            }
            return result;
        }

        /**
         * Applied only when result is still 0. Folders come before files, then names are compared
         * ignoring case, and the whole result is negated when descending. For example, with name
         * descending, "b.pdf" comes before "a.pdf".
         */
        public final int compareTieBreak(FileEntry lhs, FileEntry rhs, int result) {
            if (result == 0) {
                result = Boolean.compare(rhs.isDirectory, lhs.isDirectory);
                if (result == 0) {
                    result = lhs.name.compareToIgnoreCase(rhs.name);
                }
                if (!ascending) result = -result;
            }
            return result;
        }

    }

    public static interface SelectionListener {
        public void onFileSelected(FileListFragment context, FileEntry directory, FileEntry selected);
    }

    /**
     * The index is used for both views; each view is checked only when the index is within that
     * view's count, so a stale index from a longer list is ignored. Needs listView and gridView to
     * exist.
     */
    public void setActivatedPosition(int position) {
        this.activatedPosition = position;
        if (position != ListView.INVALID_POSITION) {
            if (position < listView.getCount())
                listView.setItemChecked(activatedPosition, true);
            if (activatedPosition < gridView.getCount())
                gridView.setItemChecked(activatedPosition, true);
        }
    }

    public final void reload() {
        try {
            if (fileLoader != null) {
                // A fresh load blanks the views only if no result has arrived within 200 ms, which
                // avoids a brief flash when the remote listing returns quickly.
                if (!loadingMore) {
                    // clear the list only if loading takes longer than 200 ms
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            entries.clear();
                            updateCountText();
                            rowAdapter.notifyDataSetChanged();
                            cellAdapter.notifyDataSetChanged();
                        }
                    }, 200L);
                }
                Context context = getContext();
                // The delayed clear was already posted, so leaving here without a folder or
                // network still blanks the list after 200 ms.
                if (currentDir == null || !app.dialogs.AppUtils.isNetworkAvailable(context, true))
                    return;

                // The listing runs on the manager's executor, and the callbacks below run on the
                // main thread by the default of the task listeners.
                Task task = Tasks.call(fileLoader.executor,
                        new ListFolderTask(fileLoader, currentDir.storageId, true, currentPath, currentDir));
                task.addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        DriveBackupManager.FileListHolder result = (DriveBackupManager.FileListHolder) o;
                        if (loadingMore) {
                            // When paging, the last entry is the more marker, placed at the end by
                            // the comparator, and it is removed before the next result is
                            // appended.
                            entries.remove(entries.size() - 1);
                        } else {
                            // Cancels the pending delayed clear so it cannot wipe the new result
                            // after it is shown.
                            handler.removeCallbacksAndMessages(null);
                            entries.clear();
                        }
                        currentPath = result.label;
                        entries.addAll(result.items);

                        refreshAdapters(FileListFragment.this);
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        fileLoader.handleAuthError(e, 1020);
                        if (!loadingMore) {
                            handler.removeCallbacksAndMessages(null);
                            entries.clear();
                        }
                        // If a failed load leaves nothing to show, a parent marker is added so the
                        // user can still move up from the folder that failed.
                        if (entries.size() == 0) {
                            entries.add(new FileEntry(currentDir));
                            refreshAdapters(FileListFragment.this);
                        }
                    }
                });
            }
            else
                handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        entries.clear();
                        if (currentDir != null) {
                            // The root folder gets no parent marker, so navigation cannot go above
                            // rootDir.
                            if (!currentDir.getCanonicalPath().equals(rootDir.getCanonicalPath()))
                                entries.add(new FileEntry(currentDir));
                            File[] files = currentDir.file.listFiles(fileFilter);
                            // listFiles returns null when the folder cannot be read; that case
                            // leaves only the parent marker, if one was added.
                            if (files != null)
                                for (int i=0; i<files.length; i++) {
                                    File newFile = files[i];
                                    entries.add(new FileEntry(newFile, currentDir));
                                }
                        }

                        refreshAdapters(FileListFragment.this);
                    } catch (Exception e) {
                        AppUtils.showExceptionToast(e, getActivity());
                    }
                }
            }, 200L);
        } catch (Exception e) {
            AppUtils.showExceptionToast(e, getActivity());
        }
    }

    /**
     * Static and takes the fragment explicitly so the anonymous callbacks can call it. After
     * sorting, it looks for pendingSelection by path; if there is no match, position ends at
     * entries.size(). The selection is then applied to both views and cleared so it is used only
     * once.
     */
    public static void refreshAdapters(FileListFragment self) {
        self.rowAdapter.sort(self.comparator);
        self.cellAdapter.sort(self.comparator);
        self.rowAdapter.notifyDataSetChanged();
        self.cellAdapter.notifyDataSetChanged();
        self.updateCountText();
        if (self.pendingSelection != null) {
            int position = 0;
            for (FileEntry fileEntry : self.entries) {
                if (fileEntry.isSameAs(self.pendingSelection))
                    break;
                position++;
            }
            self.setActivatedPosition(position);
            self.gridView.setSelection(position);
            self.listView.setSelection(position);
            self.pendingSelection = null;
        }
    }

    /**
     * Shows no folder: reload then finds currentDir null, so it empties the list locally or leaves
     * the remote list to be cleared by the delayed post.
     */
    public void clearNavigation() {
        currentDir = null;
        currentPath = null;
        if (listView != null) listView.clearChoices();
        if (gridView != null) gridView.clearChoices();
        loadingMore = false;
        reload();
    }

    /**
     * Walks up from the target entry until reaching the direct child of initialSelection, and
     * keeps that child as pendingSelection. For example, with initial /a and target /a/b/c, /a/b
     * is selected. Returns false when the target equals initialSelection or is not under it, since
     * the walk then ends at null.
     */
    public boolean findAncestorSelection(FileEntry initialSelection, final FileEntry absolutePathToSelectOnResume) {
        pendingSelection=null;
        if (!initialSelection.isSameAs(absolutePathToSelectOnResume)) {
            pendingSelection = absolutePathToSelectOnResume;
            while (pendingSelection != null && !initialSelection.isSameAs(pendingSelection.parent)) {
                pendingSelection = pendingSelection.parent;
            }
        }
        return pendingSelection != null;
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        // Restore the previously serialized activated item position.
        if (state != null && state.containsKey("activated_position")) {
            // Runs after onCreateView, so both views exist when the saved position is applied.
            setActivatedPosition(state.getInt("activated_position"));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof SelectionListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        // Replaces the no-op listener; onDetach restores it.
        listener = (SelectionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        // Both adapters are created over this same list, which is why reload changes only entries
        // and then notifies both.
        entries = new ArrayList<FileEntry>();
        rowAdapter = new FileRowAdapter(getActivity(),
                R.layout.com_file_row, entries);
        cellAdapter = new FileCellAdapter(getActivity(),
                R.layout.com_file_cell, entries);
        // Starts sorted by name, ascending.
        comparator = new FileComparator(FileListActivity.SortMode.NOME, true);
        handler = new Handler();
    }

    public final void updateCountText() {
        visibleCount = 0;
        if (footerText != null) {
            int visibility = View.INVISIBLE;
            if (entries != null) {
                visibleCount = entries.size();
                if (entries.size() > 0) {
                    // Markers are left out of the count, for example [.., a, b, c, d, more] gives
                    // 4.
                    if (entries.get(0).isParent) visibleCount--;
                    if (entries.get(entries.size() - 1).isMore) visibleCount--;
                }
                // The footer is shown only for more than three real entries and stays invisible
                // otherwise, including when entries is null.
                if (visibleCount > 3) {
                    footerText.setText(context.getResources().getString(
                            2131624306, visibleCount));
                    visibility = View.VISIBLE;
                }
            }
            footerText.setVisibility(visibility);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.com_file_fragment, container,
                false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(rowAdapter);
        listView.setOnItemClickListener(itemClickListener);
        // set listview footer
        View footerView = inflater.inflate(R.layout.com_row_bottom,
                null);
        footerText = (TextView) footerView.findViewById(R.id.txtBottom);
        // Added as not selectable, so footer taps do not reach itemClickListener with an
        // out-of-range position.
        listView.addFooterView(footerView, null, false);

        gridView = (GridView) rootView.findViewById(R.id.gridView);
        gridView.setAdapter(cellAdapter);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setVisibility(View.VISIBLE);

        emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        // Uses the showEmptyHint value as it stands at this point; setShowEmptyHint updates the
        // text later if the view already exists.
        emptyView.setText(showEmptyHint ? context.getString(2131624239) : "");
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (twoPane) {
            // In two-pane mode, pad the fragment's view with side margins.
            int marginSize = 0;
            if (useMargins)
                marginSize = (int) getResources().getDimension(
                        R.dimen.com_list_margins_twoPanes);
            // Padding is 0 when useMargins is false, which overrides any padding set by the
            // layout.
            getView().setPadding(marginSize, 0, marginSize, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is saved when no item is checked, so onViewCreated skips the restore.
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", activatedPosition);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        listener = NO_OP_LISTENER;
    }

    public void setShowEmptyHint(boolean showEmptyHint) {
        this.showEmptyHint = showEmptyHint;
        if (emptyView != null)
            emptyView.setText(showEmptyHint ? context.getString(2131624239) : "");
    }

    /**
     * Must be called after onCreateView. Only the visible view gets emptyView, so the empty hint
     * is driven by a single adapter and never by the hidden one.
     */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
        if (listMode) {
            listView.setEmptyView(emptyView);
            gridView.setEmptyView(null);
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        } else {
            listView.setEmptyView(null);
            gridView.setEmptyView(emptyView);
            listView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
        }
    }
}
