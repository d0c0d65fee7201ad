/*
 * Builds a chooser over local storage volumes or Drive accounts, both offered as entries of an
 * action-bar spinner that are held in `accounts`. onCreate reads the intent extras and saved
 * preferences and wires one or two FileListFragment panes. It then restores Drive navigation
 * directly, or asks for read permission and calls loadStorageRoots. Spinner choices go through
 * selectAccountAt and list clicks through onFileSelected; both update the path label via showPath,
 * which also records currentFile. confirmSelection hands currentFile back to the caller, and
 * saveState writes sort, view mode, account and path to a preferences file chosen by filterType so
 * a later launch resumes there.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.share.AppUtils;
import app.dialogs.AppUtils.GroupItem;
import app.dialogs.FileSelectListener;
import app.drive.backup.DriveBackupManager;
import app.export.FileExporter;
import app.image.ActionBarSpinnerAdapter;
import app.image.ImageLoader;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.secretary.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

// Lets the user pick a file or folder from the local storage volumes or from Google Drive.
// Returns the chosen path (or the Drive id and account) as the result of the activity.
public class FileListActivity extends AppCompatActivity implements FileListFragment.SelectionListener {
    /**
     * Folder to open first, from the "DefaultFolder" extra. A path to a file is reduced to its
     * parent folder, and an empty value becomes null.
     */
    public String defaultFolder = "";
    /**
     * mainFragment always comes from the layout; secondFragment is only set in the two-pane
     * layout, where it shows the folder picked in mainFragment.
     */
    public FileListFragment mainFragment, secondFragment;

    /**
     * useListView mirrors the list-or-grid mode of the list that shows files and is saved by
     * saveState; twoPane comes from a boolean resource and picks the layout.
     */
    public boolean useListView = true, twoPane;
    /**
     * Only created when filterType has bit 2 set; it is passed to both fragments and cleared in
     * onDestroy.
     */
    public ImageLoader imageLoader;

    public TextView pathView;

    /**
     * Spinner entries: storage volumes, or Drive accounts followed by one final "add account"
     * entry whose id is -1.
     */
    public ArrayList<GroupItem> accounts;
    public ActionBarSpinnerAdapter accountAdapter;

    /**
     * filterType is a bit mask from the "FilterTypeFile" extra (bit 2 images, the other bits map
     * to the MIME types below), and -1 turns on the confirm button and folder creation.
     * selectedIndex is the last spinner position whose content was loaded, -1 until then, and is
     * used to return after a cancelled sign-in.
     */
    public int filterType = 0, selectedIndex = -1;
    /**
     * accountChanged is set when request 1020 returns, survives recreation through the instance
     * state, and is reported by cancelAndFinish.
     */
    public boolean usingDrive, accountChanged = false;
    public DriveBackupManager driveHelper;
    /**
     * Entry last passed to showPath; confirmSelection returns it, and it becomes null whenever an
     * account or volume root is reopened.
     */
    public FileListFragment.FileEntry currentFile;

    // Member variables used for handling the app's menu items and action bar.
    public int sortId;
    /**
     * sortId is the id of the checked sort menu item (2 name, 3 size, 4 date), the same ids used
     * by onCreateOptionsMenu and toSortMode; sortAscending is the direction shown by the chevron
     * icon.
     */
    public boolean sortAscending; // guarda preferencia
    public MenuItem menuSortName, menuSortSize, menuSortDate;
    public MenuItem menuView;

    /**
     * Sort keys by name, size and date, reached from menu ids through toSortMode.
     */
    public enum SortMode {NOME,TAMANHO,DATA}

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decides which layout is inflated and therefore whether a second list exists.
        twoPane = getResources().getBoolean(R.bool.com_useListTwoPanes );

        app.dialogs.AppUtils.initActivityToolbar(this, twoPane ? (R.layout.com_file_activity_twopane) : (R.layout.com_file_activity_list), android.R.string.search_go, true);
        if (savedInstanceState != null) {
            // Restored so a recreated activity still reports an account change when it finishes.
            accountChanged = savedInstanceState.getBoolean("AccountHasChanged", accountChanged);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("FilterTypeFile")) {
                filterType = extras.getInt("FilterTypeFile", 0);
            }
            if (extras.containsKey("DefaultFolder")) {
                String defDir = extras.getString("DefaultFolder");
                if (!AppUtils.isNullOrEmpty(defDir)) {
                    File f = new File(defDir);
                    // For example "/sdcard/Docs/a.pdf" becomes "/sdcard/Docs"; an existing folder,
                    // or a path that does not exist, keeps its absolute path.
                    defDir = f.isFile() ? f.getParent() : f.getAbsolutePath();
                } else {
                    defDir = null;
                }
                defaultFolder = defDir;
            }
            usingDrive = extras.getBoolean("usingDrive", false);
        }

        pathView = (TextView) findViewById(R.id.txtPath);
        if ((filterType & 2) == 2) {
            // Initialize a new image loading helper and pass it on to the file list fragment.
            imageLoader = new ImageLoader(this);
            imageLoader.quality = (int) getResources().getDimension(R.dimen.com_file_image_size);
            useListView = true;
        }

        SharedPreferences prefs = getPrefs();

        // Defaults are sort by name (id 2), ascending, and the view mode chosen above.
        sortId = prefs.getInt("IdMenuSort", 2);
        sortAscending = prefs.getBoolean("sortASC", true);
        useListView = prefs.getBoolean("useViewList", useListView);

        // The fragment is declared in the layout, so it exists once initActivityToolbar has set
        // the content view.
        mainFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentList);
        mainFragment.twoPane = twoPane;
        mainFragment.setFileFilter(filterType, imageLoader, usingDrive);

        FileListFragment fragment = mainFragment;

        if (findViewById(R.id.file_list2) != null) {
            // Two-pane layout: the second list shows the content of the folder selected in the first one.
            mainFragment.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mainFragment.gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            // In two panes the folder list stays in list mode; only the second pane follows the
            // saved view mode.
            mainFragment.setListMode(true);

            secondFragment = (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.file_list2);
            secondFragment.twoPane = twoPane;
            secondFragment.useMargins = false;
            secondFragment.setFileFilter(filterType, imageLoader, usingDrive);
            secondFragment.setShowEmptyHint(false);
            fragment = secondFragment;
        }
        // fragment is whichever list shows files: the second pane in two panes, otherwise the main
        // list.
        fragment.setListMode(useListView);

        accountAdapter = new ActionBarSpinnerAdapter(this);
        accountAdapter.selectListener = new ActionBarSpinnerAdapter.OnSpinnerItemChosenListener() {
            @Override
            public void onItemChosen(int position, long id, boolean concrete) {
                // Only choices that the adapter reports as not concrete load content here.
                if (!concrete) {
                    selectAccountAt(position);
                }
            }
        };

        // The saved sort is applied to the list that shows files before anything is loaded, so the
        // first load already uses it.
        SortMode sort = toSortMode(sortId);
        FileListFragment toSort = twoPane ? secondFragment : mainFragment;
        boolean asc = sortAscending;
        FileListFragment.FileComparator comparator = toSort.comparator;
        comparator.sortKey = sort;
        comparator.ascending = asc;

        if (usingDrive) {
            accounts = new ArrayList<>();
            SharedPreferences p = getPrefs();

            // The stored account is only preselected on a fresh start; after recreation
            // driveAccountName is null, so defaultPosition stays -1.
            String driveAccountName = savedInstanceState == null ? p.getString("Account",null) : null;
            // Restore saved preferences.

            int count = p.getInt("AccountsNumber", 0);
            // Accounts are stored under 1-based keys "AccountName1" to "AccountNameN"; empty slots
            // are skipped, so a GroupItem id keeps the stored index while its list position may be
            // lower. With count 3 and slot 2 empty, ids 1 and 3 land at positions 0 and 1.
            int defaultPosition = -1;
            for (int i = 1; i <= count; i++) {
                String name_i = p.getString("AccountName" + i, null);
                if (!AppUtils.isNullOrEmpty(name_i)) {
                    if (AppUtils.stringsEqual(driveAccountName, name_i)) {
                        defaultPosition = accounts.size(); // position to select after
                    }
                    accounts.add(new GroupItem(i, name_i)); // add google account
                }
            }
            // The adder entry always sits last with id -1; the loops in onActivityResult rely on
            // that by stopping at size() - 1.
            accounts.add(new GroupItem(-1L, getString(R.string.com_menu_add),true)); // add google add account
            // With no stored accounts the adder at position 0 is the only entry, and its id is
            // saved as the selection.
            if (accounts.size() == 1) {
                accountAdapter.saveSelectedId(0L);
            } // means only account adder

            updateAccountList();
            if (defaultPosition != -1) {
                accountAdapter.selectPositionQuietly(defaultPosition);
            }

            // An empty name means no account is chosen yet, so the Drive service is not started
            // below.
            String account = getCurrentAccount().id == -1L ? ("") : getAccountName();

            driveHelper = new DriveBackupManager(this, account);
            // MIME types that are listed for the chosen filter.
            driveHelper.scopeList = new ArrayList<>();
            // The Drive loader only lists files whose MIME types are in scopeList, built from the
            // filter bits.
            if ((filterType & 2) == 2) {
                driveHelper.scopeList.add("image/jpeg");
                driveHelper.scopeList.add("image/png");
                driveHelper.scopeList.add("image/gif");
                driveHelper.scopeList.add("image/bmp");
                driveHelper.scopeList.add("image/jpg");
                driveHelper.scopeList.add("image/webp");
            }
            if ((filterType & 64) == 64) {
                driveHelper.scopeList.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            }
            if ((filterType & 4) == 4) {
                driveHelper.scopeList.add("application/vnd.ms-excel");
            }
            if ((filterType & 8) == 8) {
                driveHelper.scopeList.add("application/pdf");
            }
            if ((filterType & 16) == 16) {
                driveHelper.scopeList.add("application/vnd.google-earth.kml+xml");
            }
            if ((filterType & 32) == 32) {
                driveHelper.scopeList.add("text/dat");
                driveHelper.scopeList.add("application/octet-stream");
            }

            // Both panes list through the same Drive loader, so they share its account and
            // service.
            mainFragment.fileLoader = driveHelper;
            if (twoPane) {
                secondFragment.fileLoader = driveHelper;
            }

            if (!AppUtils.isNullOrEmpty(account)) {
                // If we already have a saved account, initialize drive manager
                driveHelper.initDriveService(driveHelper.getAccount(), "https://www.googleapis.com/auth/drive.readonly");
                // These values are written by saveState through FileEntry.saveTo: a path plus a
                // matching "_Ids" string whose Drive ids are joined by "•".
                SharedPreferences prefs2 = getPrefs();
                String pathInit = prefs2.getString("ParentPath", null);
                String pathIdsInit = prefs2.getString("ParentPath" + "_Ids", null);
                String rootPath = prefs2.getString("Root", null);
                String rootIds = prefs2.getString("Root" + "_Ids", null);

                // Restore Google Drive navigation history from the saved preferences.
                if (AppUtils.isNullOrEmpty(pathInit) || AppUtils.isNullOrEmpty(pathIdsInit) ||
                        AppUtils.isNullOrEmpty(rootPath) || AppUtils.isNullOrEmpty(rootIds)) {
                    // Any missing piece of the saved history makes the account's root open
                    // instead.
                    reselectCurrent();
                } else {
                    // Each saved path is rebuilt into an entry chain together with its Drive ids,
                    // starting at index 0.
                    FileListFragment.FileEntry current = FileListFragment.buildEntryChain(new File(pathInit), pathIdsInit.split("•"), 0);
                    FileListFragment.FileEntry root = FileListFragment.buildEntryChain(new File(rootPath), rootIds.split("•"), 0);

                    // Show the current path and restore the visible list.
                    showPath(current);
                    if (!twoPane) {
                        mainFragment.navigateTo(current, root);
                    } else {
                        // In two panes the saved folder is only restored if the main list can
                        // select its ancestor under root; otherwise the account root reopens.
                        if (!mainFragment.findAncestorSelection(root, current)) {
                            reselectCurrent();
                        } else {
                            mainFragment.navigateTo(root, root);
                            secondFragment.setShowEmptyHint(true);
                            secondFragment.navigateTo(current, root);
                        }
                    }
                }
            }
        } else {
            // initialize permissions
            if (app.dialogs.AppUtils.requestPermissions(this, 542, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // When the permission is not yet held, loading waits for
                // onRequestPermissionsResult with request code 542.
                loadStorageRoots(savedInstanceState); // load roots
            }
        }

        // A filter of -1 shows the confirm button.
        if (filterType == -1) {
            FloatingActionButton fabCheck = (FloatingActionButton) findViewById(R.id.fabCheck);
            fabCheck.setVisibility(View.VISIBLE);
            fabCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmSelection();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_activity_filedialog, menu);

        // Folder creation is only offered when choosing a folder on local storage.
        boolean forSave = filterType == -1;
        if (forSave && !usingDrive) {
            menu.findItem(R.id.com_menu_add).setVisible(true);
        }

        // Configure the view menu action to display the appropriate icon, set up the sorting options.
        menuView = menu.findItem(R.id.com_menu_view);
        updateViewIcon((twoPane ? secondFragment : mainFragment).listMode); // update the menu icon
        SubMenu subMenu = menu.findItem(R.id.com_menu_sort).getSubMenu();
        // Item ids 2, 3 and 4 double as sortId values, as toSortMode cases and as the ids the
        // default branch of onOptionsItemSelected sorts by.
        menuSortName = subMenu.add(Menu.NONE, 2, 1, R.string.com_menu_sort_name);
        menuSortSize = subMenu.add(Menu.NONE, 3, 2, R.string.com_menu_sort_size);
        menuSortDate = subMenu.add(Menu.NONE, 4, 3, R.string.com_menu_sort_date);

        menuSortName.setCheckable(true);
        menuSortSize.setCheckable(true);
        menuSortDate.setCheckable(true);

        MenuItem selectedItem;
        // Any unknown saved id falls back to checking the name item.
        switch (sortId) {
            default:
            case 2:
                selectedItem = menuSortName;
                break;
            case 3:
                selectedItem = menuSortSize;
                break;
            case 4:
                selectedItem = menuSortDate;
                break;
        }
        selectedItem.setChecked(true);
        // Descending order is marked by a chevron icon on the saved item.
        if (!sortAscending) {
            menu.findItem(sortId).setIcon(R.drawable.com_ic_chevron_up);
        }

        return true;
    }

    @SuppressWarnings({"deprecation"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        FileListFragment toSort;

        switch (itemId) {
            case R.id.com_menu_cancel: {
                cancelAndFinish();
                return true;
            }
            case R.id.com_menu_home: {
                // Reopens the root of the selected volume or account.
                reselectCurrent();
                break;
            }
            case R.id.com_menu_add: { // createFolder
                // The entered folder name is handed to a FileSelectListener bound to this
                // activity.
                app.dialogs.AppUtils.showSimpleInputDialog("",R.string.com_dialog_enterfoldername,
                        R.string.com_menu_sort_name,FileListActivity.this,0,new FileSelectListener(this));
                return true;
            }
            case R.id.com_menu_view: { // show grid/list
                // Only the list that shows files is toggled; in two panes the folder list keeps
                // list mode.
                if (twoPane) {
                    secondFragment.setListMode(!secondFragment.listMode);
                } else {
                    mainFragment.setListMode(!mainFragment.listMode);
                }
                updateViewIcon((twoPane ? secondFragment : mainFragment).listMode); // alterna vista
                break;
            }
            case R.id.com_menu_sort: {
                return true; // has subMenu
            }
            default: { // sort action
                // Any id not matched above is treated as a sort item; an id toSortMode does not
                // know leaves the order unchanged but the item is still checked.
                sortId = item.getItemId();

                // Check marks and chevrons are cleared on all three items before the chosen one is
                // marked.
                menuSortName.setChecked(false);
                menuSortSize.setChecked(false);
                menuSortDate.setChecked(false);

                menuSortName.setIcon(null);
                menuSortSize.setIcon(null);
                menuSortDate.setIcon(null);

                SortMode sort = toSortMode(sortId);
                if (sort != null) {
                    // In two panes the second pane's direction is kept in sortAscending, and
                    // mainFragment is toggled with the same key.
                    toSort = twoPane ? secondFragment : mainFragment;
                    // toggleSort returns the new direction of the list that shows the files. In two
                    // panes the main list is toggled with the same key as well.
                    sortAscending = toSort.toggleSort(sort);
                    if (twoPane) {
                        mainFragment.toggleSort(sort);
                    }
                }

                item.setChecked(true);
                if (!sortAscending) {
                    item.setIcon(R.drawable.com_ic_chevron_up);
                }
                return true;
            }
        }
        // Home and the view toggle reach the default handling after their work.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the root of the spinner entry at position and resets the path label and any
     * highlighted item in the main list. On Drive, picking the adder entry starts sign-in with
     * request code 1005 and returns at once, leaving the shown content as it was; the result
     * arrives in onActivityResult.
     */
    public final void selectAccountAt(int position) {
        showPath(null); // clean path
        // With no entries there is nothing to open, so the main list is cleared.
        if (accounts.isEmpty()) {
            this.selectedIndex = -1;
            mainFragment.clearNavigation();// clean files
        } else {
            if (usingDrive && accounts.get(position).id == -1L) {
                Intent intent = DriveBackupManager.createSignInIntent(FileListActivity.this, "https://www.googleapis.com/auth/drive.readonly");
                startActivityForResult(intent, 1005);
                return;
            }
            this.selectedIndex = position;
            FileListFragment toUpdate = mainFragment;
            // For storage the entry name is the volume path; for Drive it is the account name.
            String rootPath = accounts.get(position).name;
            ListView listView = toUpdate.listView;
            // Clearing choices removes the highlight of a folder picked under the previous root.
            if (listView != null) {
                listView.clearChoices();
            }
            GridView gridView = toUpdate.gridView;
            if (gridView != null) {
                gridView.clearChoices();
            }
            DriveBackupManager loader = toUpdate.fileLoader;
            FileListFragment.FileEntry root;
            // A loader is only set when using Drive, so its presence decides which kind of root is
            // built.
            if (loader != null) {
                // Drive: switch the loader to the selected account and start at its root.
                loader.accountName = rootPath;
                // The loader is switched to the chosen account before listing, and "root" is used
                // as the Drive id of the top folder.
                loader.initDriveService(loader.getAccount(), "https://www.googleapis.com/auth/drive.readonly");
                root = new FileListFragment.FileEntry("root", "Drive", 0L, 0L, true, null);
            } else {
                root = FileListFragment.createEntry(rootPath);
            }
            // The root is passed both as the folder to show and as the navigation root.
            toUpdate.navigateTo(root, root);
        }

        // The second pane is emptied and its empty hint hidden until a folder is picked in the
        // first.
        if (twoPane) {
            secondFragment.setShowEmptyHint(false);
            secondFragment.clearNavigation();
        }
    }

    // This function stores the shared state of the file dialog in the application's preferences.
    public final void saveState() {
        // Nothing to save before a folder has been opened.
        if (mainFragment.currentDir != null) {
            // Sort, view mode, account and path are written together in one editor.
            SharedPreferences.Editor prefs = getPrefs().edit();
            prefs.putInt("IdMenuSort", sortId);
            prefs.putBoolean("sortASC", sortAscending);
            prefs.putBoolean("useViewList", useListView);

            if (usingDrive) {
                prefs.putString("Account", getAccountName()); // Drive use account
            }

            // In two panes the deeper folder lives in secondFragment, so its folder and root are
            // saved when set; otherwise mainFragment's are used.
            FileListFragment.FileEntry pathSave = mainFragment.currentDir;
            FileListFragment.FileEntry rootSave = mainFragment.rootDir;
            if (twoPane) {
                if (secondFragment.currentDir != null) pathSave = secondFragment.currentDir;
                if (secondFragment.rootDir != null) rootSave = secondFragment.rootDir;
            }

            // Keys "ParentPath" and "Root" are read back by onCreate for Drive and by
            // loadStorageRoots for storage volumes.
            pathSave.saveTo("ParentPath", prefs);
            rootSave.saveTo("Root", prefs);

            prefs.apply();
        }
    }

    public final GroupItem getCurrentAccount() {
        // Relies on the spinner position being a valid index into accounts, so the list must be
        // built before this is called.
        return accounts.get(accountAdapter.getSelectedPosition());
    }

    public final String getAccountName() {
        return getCurrentAccount().displayName;
    }

    /**
     * Builds the volume list, then picks the start folder: the default folder on a fresh start,
     * else the saved path, else the selected volume's root. Here driveAccountName holds the volume
     * root path and driveAccountId the folder to open.
     */
    public final void loadStorageRoots(Bundle savedInstanceState) {
        String driveAccountName = null, driveAccountId = null;
        int selectThisPosition = 0;

        try {
            accounts = new ArrayList<>();
            // From API 18 volumes come from the app's external files directories; older versions
            // scan the file system and /proc/mounts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // List the volumes that hold the app's external files directories.
                StorageManager storageManager = null;
                // storageManager is only looked up from API 24, where volume labels are read from
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    storageManager = getSystemService(StorageManager.class);
                }

                // Each entry is a per-volume app folder such as
                // <volume>/Android/data/<package>/files; a null entry is a volume that is not
                // available.
                for (File volume : ContextCompat.getExternalFilesDirs(this,null)) {
                    if (volume == null) {
                        continue; // volume not available
                    }
                    // Walk up to the volume's "Android" folder.
                    File path = volume;
                    // Climbs from the files folder to the folder named "Android"; one more parent
                    // gives the volume root, e.g. /storage/emulated/0.
                    do {
                        path = path.getParentFile();
                    } while ((path != null) && !(path.getPath().endsWith(File.separator + "Android")));

                    if (path != null) {
                        path = path.getParentFile();
                        if (path != null) {
                            String name;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                name = storageManager.getStorageVolume(path).toString();
                                // The volume's description text is split on ":" and only the part
                                // after the last colon is used as the label.
                                String[] pos = name.split(":");
                                name = pos[pos.length - 1];
                            } else {
                                name = path.getPath();
                            }
                            // The list position becomes the id, the path is the name later used as
                            // the root, and the label is the third argument.
                            accounts.add(new GroupItem(accounts.size(), path.getPath(), name));
                        }
                    }
                }
            } else {
                // Look for the volumes manually.
                HashSet<String> uniqueStorages = new HashSet<>();
                // Starts from the primary external storage directory.
                File favorite = Environment.getExternalStorageDirectory();
                File storage = favorite;
                if (isUsableStorage(storage)) {
                    String newPath = storage.getPath();
                    accounts.add(new GroupItem(accounts.size(), newPath));
                    uniqueStorages.add(newPath);
                }

                // Check the folders next to each parent of the external storage directory.
                while ((storage = storage.getParentFile()) != null) {
                    // Walks up every ancestor except the file-system root and adds readable,
                    // visible, non-empty subfolders. From /storage/emulated/0 it lists
                    // /storage/emulated and then /storage, skipping paths ending in "legacy" or
                    // "emulated" and any path already added.
                    if (storage.getParentFile() == null) break;
                    File[] files = storage.listFiles();
                    // An unreadable folder gives null and is skipped, and the walk moves on to its
                    // parent.
                    if (files == null) continue;

                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (isUsableStorage(file)) {
                            String newPath = file.getPath();

                            if (newPath.endsWith("legacy") || newPath.endsWith("emulated") || uniqueStorages.contains(newPath)) {
                                continue;
                            }
                            uniqueStorages.add(newPath);
                            accounts.add(new GroupItem(accounts.size(), newPath));
                        }
                    }
                }

                // Read a list of mounted volumes from /proc/mounts.
                BufferedReader mountsFile = null;
                try {
                    mountsFile = new BufferedReader(new FileReader("/proc/mounts"));
                    Log.d("StorageUtils", "/proc/mounts");
                    String line;
                    while ((line = mountsFile.readLine()) != null) {
                        Log.d("StorageUtils", line);
                        // Only lines mentioning vfat or /mnt are parsed; the second
                        // space-separated token is the mount point.
                        if (line.contains("vfat") || line.contains("/mnt")) {
                            StringTokenizer tokens = new StringTokenizer(line, " ");
                            String mount = tokens.nextToken(); // skip device name
                            mount = tokens.nextToken(); // mount point must be second token

                            // Only vold block devices are kept, minus secure, asec, obb,
                            // device-mapper and tmpfs mounts.
                            if (line.contains("/dev/block/vold")) {
                                if (!line.contains("/mnt/secure")
                                        && !line.contains("/mnt/asec")
                                        && !line.contains("/mnt/obb")
                                        && !line.contains("/dev/mapper")
                                        && !line.contains("tmpfs")) {
                                    if (!uniqueStorages.contains(mount) && isUsableStorage(new File(mount))) {
                                        uniqueStorages.add(mount);
                                        accounts.add(new GroupItem(accounts.size(), mount));
                                    }
                                }
                            }
                        }
                    }
                } catch (FileNotFoundException ex) {
                    // A missing /proc/mounts is only logged; the volumes already found remain.
                    ex.printStackTrace();
                } catch (IOException ioEx) {
                    AppUtils.showExceptionToast(ioEx, FileListActivity.this);
                } finally {
                    FileExporter.closeQuietly(mountsFile);
                }
            }
        } catch (Exception ex) {
            // Any other failure keeps whatever volumes were added before it.
            AppUtils.showExceptionToast(ex, FileListActivity.this);
        }

        // The folder two levels above the one resolveFolder gives for an empty name becomes the
        // only entry.
        if (accounts.size() == 0) { // fall back to the top level directory
            File storage = FileExporter.resolveFolder(this,"").getParentFile().getParentFile();
            accounts.add(new GroupItem(0L, storage.getPath()));
        }

        // The spinner receives the items before any selection, so its positions match indexes in
        // accounts.
        accountAdapter.setTitleAndItems(getString(android.R.string.search_go), accounts);

        // Start in the default folder if one was given.
        if (!AppUtils.isNullOrEmpty(defaultFolder) && savedInstanceState == null && new File(defaultFolder).exists()) {
            // Only used on a fresh start and only when the folder exists.
            driveAccountId = defaultFolder;
            // Find the volume that holds the default folder.
            driveAccountName = null;
            // Picks the first volume whose path is a prefix of the default folder;
            // selectThisPosition counts the entries before it. If none matches, the name stays
            // null and the saved path is used.
            for (GroupItem currentAccount : accounts) {
                if (defaultFolder.startsWith(currentAccount.name)) {
                    driveAccountName = currentAccount.name;
                    break;
                }
                selectThisPosition++;
            }
        }

        if (driveAccountName == null) { // if failed to use params use last saved
            SharedPreferences p = getPrefs();
            // The saved folder and its volume root are used, and the wanted position is the
            // current selection.
            driveAccountId = p.getString("ParentPath", null);
            driveAccountName = p.getString("Root", null);
            selectThisPosition = accountAdapter.getSelectedPosition();
        }

        // The saved path is only used when its volume can be selected.
        String startPath = null;
        // A different volume is selected without firing a selection event, if the spinner has that
        // many entries; otherwise startPath stays null and the root reopens. E.g. a default folder
        // on volume 1 while volume 0 is selected selects position 1, saves its id and starts in
        // that folder.
        if (accountAdapter.getSelectedPosition() != selectThisPosition) {
            if (accountAdapter.spinner.getCount() > selectThisPosition) {
                accountAdapter.selectPositionQuietly(selectThisPosition);
                accountAdapter.saveSelectedId(getCurrentAccount().id);
                startPath = driveAccountId;
            }
        } else {
            startPath = driveAccountId;
            // The first selection event of the spinner is still to come; it would reopen the volume root
            accountAdapter.suppressSelect = true;
        }

        if (startPath != null && driveAccountName != null) {
            FileListFragment.FileEntry currentEntry = FileListFragment.createEntry(startPath);
            FileListFragment.FileEntry rootEntry = FileListFragment.createEntry(driveAccountName);
            // A saved folder deleted since is ignored and the volume root opens.
            if (currentEntry.file.exists()) {
                showPath(currentEntry);
                // If the saved root path is found, the current directory is shown, form the saved path.
                if (!twoPane) {
                    mainFragment.navigateTo(currentEntry, rootEntry);
                    return;
                } else if (mainFragment.findAncestorSelection(rootEntry, currentEntry)) {
                    // In two panes the root fills the first list and the saved folder the second,
                    // once the ancestor selection has succeeded.
                    mainFragment.navigateTo(rootEntry, rootEntry);
                    secondFragment.setShowEmptyHint(true);
                    secondFragment.navigateTo(currentEntry, rootEntry);
                    return;
                }
            }
        }
        // Reached when no start folder could be restored.
        reselectCurrent();
    }

    public final void reselectCurrent() {
        selectAccountAt(accountAdapter.getSelectedPosition());
    }

    /**
     * Records file as currentFile and shows its path with the current entry's name cut off the
     * front. With root /storage/emulated/0 and folder /storage/emulated/0/Docs the label shows
     * /Docs. A null file clears the label, or shows /Drive when using Drive; the shown text is
     * returned.
     */
    public final String showPath(FileListFragment.FileEntry file) {
        currentFile = file;

        String path = "";
        try {
            if (file != null) {
                String account = accounts == null ? ("") : getCurrentAccount().name;

                path = file.getCanonicalPath();
                if (path.startsWith(account)) {
                    path = path.substring(account.length());
                }
            } else if (usingDrive) {
                path = "/Drive";
            }
        } catch (Exception ex) {
            // On failure the error is shown in a toast and the label keeps the empty text.
            AppUtils.showExceptionToast(ex, FileListActivity.this);
        }
        pathView.setText(path);
        return path;
    }

    // This method handles clicks on the selectable items in the main list.
    @Override
    public void onFileSelected(FileListFragment sender, FileListFragment.FileEntry previous, FileListFragment.FileEntry file) {
        try {
            // A "more" entry makes the sender list load its next page instead of opening anything.
            if (file.isMore) {
                sender.loadingMore = true; // load more
                sender.reload();
            } else {
                showPath(file);
                // A folder opens in the second pane under the main list's root, or replaces the
                // main list's content in one pane; a file ends the activity through
                // confirmSelection.
                if (currentFile.isDirectory) {
                    if (twoPane) {
                        secondFragment.setShowEmptyHint(true);
                        secondFragment.navigateTo(currentFile, this.mainFragment.rootDir);
                    } else {
                        FileListFragment toUpdate = mainFragment;
                        toUpdate.currentDir = currentFile;
                        // loadingMore is reset so reload treats the new folder as a fresh load
                        // rather than a next page.
                        toUpdate.currentPath = null;
                        toUpdate.loadingMore = false;
                        toUpdate.reload();
                    }
                } else { // single click chose file selected
                    confirmSelection();
                }
            }
        } catch (Exception ex) {
            AppUtils.showExceptionToast(ex, FileListActivity.this);
        }
    }

    public final void updateAccountList() {
        // Pushes the changed accounts list to the spinner under a fixed title.
        accountAdapter.setTitleAndItems("Google Drive", accounts);
    }

    /**
     * The icon shows the mode the toggle switches to: a grid icon in list mode, a list icon in
     * grid mode. It also stores the mode for saveState.
     */
    public final void updateViewIcon(boolean isListView) {
        useListView = isListView;
        if (isListView) {
            menuView.setTitle(R.string.com_menu_view_list);
            menuView.setIcon(R.drawable.com_ic_view_grid_outline);
        } else {
            menuView.setTitle(R.string.com_menu_view_grid);
            menuView.setIcon(R.drawable.com_ic_format_list_bulleted);
        }
    }

    // This function handles the OK action, as the user selects a file by pressing the 'floating action' check button.
    public final boolean confirmSelection() {
        try {
            // With nothing shown yet it returns false and the activity stays open. Drive returns
            // the storage id and account name; local storage returns the canonical path under
            // "FileName".
            if (currentFile != null) {
                Intent data = new Intent();
                if (usingDrive) {
                    data.putExtra("DriveId", currentFile.storageId);
                    data.putExtra("Account", getAccountName());
                } else { // set the filename.
                    data.putExtra("FileName", currentFile.getCanonicalPath());
                }

                setResult(Activity.RESULT_OK, data);
                finish();
                return true;
            }
        } catch (IOException ex) {
            // A failing canonical path is reported in a toast and false is returned.
            AppUtils.showExceptionToast(ex, FileListActivity.this);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        switch (requestCode) {
        // Result of the sign-in started from selectAccountAt.
        case 1005:
            if (resultCode == Activity.RESULT_OK) { // Handle successful sign-in
                String add = DriveBackupManager.getAccountEmail(this, resultData);
                boolean found = false;
                // find if exist
                for (int i = 0; i < accounts.size() - 1; i++) {
                    // The loop stops before the last entry, the adder; an account already in the
                    // list is just selected.
                    if (AppUtils.stringsEqual(accounts.get(i).displayName, add)) {
                        found = true;
                        accountAdapter.selectPosition(i, false);
                        break;
                    }
                }

                if (!found) {
                    // A new account goes just before the adder. With two accounts plus adder, size
                    // is 3, so it lands at position 2 with id 2 and the adder moves to position 3.
                    long id = (accounts.size() - 1);
                    accounts.add((int) id, new GroupItem(id, add));
                    updateAccountList();
                    accountAdapter.selectPosition((int) id, false);
                    accountAdapter.saveSelectedId(id);
                    selectAccountAt((int) id); // load from selected position
                    // count is the number of accounts without the adder, so the new name gets the
                    // next 1-based key: with two accounts before, "AccountName3" and
                    // AccountsNumber 3.
                    int count = (accounts.size() - 1);
                    SharedPreferences.Editor p = getPrefs().edit();

                    // Save the account list.
                    p.putInt("AccountsNumber", count);
                    p.putString("AccountName" + count, add);
                    p.apply();
                }
            } else if (selectedIndex != -1) {
                // Cancelled sign-in returns to the last loaded entry, or closes when nothing was
                // ever loaded.
                accountAdapter.selectPosition(selectedIndex, true); // sign in returns to last valid selection
            } else {
                cancelAndFinish(); // no account to return to
            }
            break;
            // Any result sets accountChanged; success reloads the current account, anything else
            // drops it from the list and from the stored keys.
            case 1020: {
                accountChanged = true;
                if (resultCode == Activity.RESULT_OK) {
                    reselectCurrent();
                } else {
                    if (getCurrentAccount().id != -1L) { // remove the current account
                        String accountName = getAccountName();
                        // find if exist
                        for (int i = 0; i < accounts.size() - 1; i++) {
                            if (AppUtils.stringsEqual(accounts.get(i).displayName, accountName)) {
                                accounts.remove(i);
                                updateAccountList();

                                // Removal shifts later accounts down, so keys from i+1 on are
                                // rewritten. Removing the first of three stores the old second and
                                // third as "AccountName1" and "AccountName2" with AccountsNumber
                                // 2.
                                int count = accounts.size() - 1;
                                SharedPreferences.Editor p = getPrefs().edit();
                                // Save the account list.
                                p.putInt("AccountsNumber", count);
                                // update
                                for (int x2 = i; x2 < accounts.size() - 1; x2++) {
                                    p.putString("AccountName" + (x2 + 1), accounts.get(x2).displayName);
                                }

                                p.apply();
                                break;
                            }
                        }
                    }

                    // With at least one account left the first one opens; only the adder left
                    // means closing.
                    if (accounts.size() > 1) {
                        accountAdapter.selectPosition(0, true);
                        selectAccountAt(0);
                    } else {
                        cancelAndFinish();
                    }
                }
            }
            break;
        }
    }

    public final boolean isUsableStorage(File path) {
        // Accepts only visible, readable folders listing at least one entry; empty or unlistable
        // folders are rejected.
        return path.isDirectory() && !path.isHidden()
                && path.canRead() && (path.listFiles() != null) && (path.listFiles().length > 0);
    }

    // Closes the activity without a selection and reports whether the accounts have changed.
    public final void cancelAndFinish() {
        Intent data = new Intent();
        data.putExtra("AccountHasChanged", accountChanged);
        setResult(RESULT_CANCELED, data);
        finish();
    }

    // Maps the id of a sort menu item to the sort mode.
    public final SortMode toSortMode(int sortItemId) {
        switch (sortItemId) {
            case 2:
                return SortMode.NOME;
            case 3:
                return SortMode.TAMANHO;
            case 4:
                return SortMode.DATA;
        }
        // Any other id gives null, which the sort handler skips.
        return null;
    }

    public final SharedPreferences getPrefs() {
        // Each filterType gets its own preferences file, so sort, view and path are kept apart per
        // kind of chooser.
        return getSharedPreferences("files2x" + filterType, Context.MODE_PRIVATE);
    }

    // Loads the storage roots once the storage permission has been granted, otherwise closes the activity.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 542) {
            if (app.dialogs.AppUtils.isAllPermissionsGranted(FileListActivity.this, grantResults)) {
                // A null bundle lets the default folder still be used.
                loadStorageRoots(null);
            } else {
                cancelAndFinish();
            }
        }
    }

    // Save all member variables into the bundle.
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // State also goes to preferences, since onCreate and loadStorageRoots restore the path
        // from there rather than from the bundle.
        saveState();
        state.putBoolean("AccountHasChanged", accountChanged);
    }

    @Override
    public void onDestroy() {
        // Saving here keeps the last folder for the next launch; the image loader is released
        // afterwards.
        saveState();
        if (imageLoader != null) imageLoader.clear();
        super.onDestroy();
    }

    public static final int DEFAULT_GROUP = 0;
}
