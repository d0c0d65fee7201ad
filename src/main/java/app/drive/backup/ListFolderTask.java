/*
 * Runs one Drive listing of a folder's direct children and returns a FileListHolder. Its items
 * feed a FileListFragment, and its label carries the next page token. A later call passes that
 * token back, with paged set, to continue the same folder.
 */
package app.drive.backup;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.FileListFragment;

import app.share.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Builds the entries for one Drive folder: a back entry for the parent, the children with folders
 * first, and a load-more entry when a further page exists.
 */
public class ListFolderTask implements Callable {
    public final DriveBackupManager manager;
    public final boolean paged;
    public final String parentId;
    public final String pageToken;
    /**
     * The folder being listed; it becomes the parent of every entry, including the back and
     * load-more entries.
     */
    public final FileListFragment.FileEntry parentFolder;

    public ListFolderTask(DriveBackupManager m, String id, boolean pg, String token,
            FileListFragment.FileEntry parent) {
        manager = m;
        parentId = id;
        paged = pg;
        pageToken = token;
        parentFolder = parent;
    }

    @Override public Object call() throws IOException {
        // Only the fields needed for the entries and the page token are requested.
        Drive.Files.List request = manager.driveService.files()
                .list()
                .setSpaces("drive")
                .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, parents)");
        StringBuilder query = new StringBuilder();
        // Example: parent abc with scope text/plain gives trashed=false and 'abc' in parents and
        // (mimeType='application/vnd.google-apps.folder' or mimeType = 'text/plain').
        query.append(" trashed=false ").append(" and '").append(parentId).append("' in parents");
        List<String> scopes = manager.scopeList;
        // With a scope list, folders stay allowed next to the listed types so the user can still
        // navigate. Without one, every type is listed.
        if (scopes != null && scopes.size() > 0) {
            String folderMime = "application/vnd.google-apps.folder";
            query.append(" and (mimeType='").append(folderMime).append("'");
            for (String mime : manager.scopeList) {
                query.append(" or mimeType = '").append(mime).append("'");
            }
            query.append(")");
        }
        // Ordering by folder and then name makes the server return folders before files.
        request = request.setQ(query.toString()).setOrderBy("folder, name");
        // Unpaged requests set no page size or token. Only the first page the server returns is
        // used, and no load-more entry is added.
        if (paged) {
            request.setPageSize(100);
            if (pageToken != null) {
                request.setPageToken(pageToken);
            }
        }
        FileList fileList = request.execute();
        DriveBackupManager.FileListHolder holder =
                manager.new FileListHolder();
        holder.items = new ArrayList<>();
        // The back entry belongs only on the first page, and never at root, which has no parent to
        // return to.
        if (!paged || pageToken == null) {
            if (!AppUtils.stringsEqual(parentId, "root")) {
                holder.items.add(new FileListFragment.FileEntry(parentFolder));
            }
        }
        if (paged) {
            holder.label = fileList.getNextPageToken();
        }
        for (File f : fileList.getFiles()) {
            // Files without a size, such as folders, get 0.
            long size = 0;
            if (f.getSize() != null) {
                size = f.getSize();
            }
            holder.items.add(new FileListFragment.FileEntry(
                    f.getId(),
                    f.getName(),
                    f.getModifiedTime().getValue(),
                    size,
                    AppUtils.stringsEqual(f.getMimeType(),
                            "application/vnd.google-apps.folder"),
                    parentFolder));
        }
        if (paged && fileList.getNextPageToken() != null) {
            // More pages remain: append an entry that loads the next page
            FileListFragment.FileEntry more = new FileListFragment.FileEntry("...", 0L, 0L, false, false, parentFolder);
            more.isMore = true;
            holder.items.add(more);
        }
        return holder;
    }
}
