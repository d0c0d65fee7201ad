/*
 * Shows the rows of a cursor in a list and reports row clicks and context menus to the hosting
 * activity through RowCallback. It also keeps one activated row, or checked rows in
 * multi-selection mode, across reloads. Data comes from loader id 0: setAdapter installs the
 * adapter and makes this fragment the loader callbacks, initLoader starts the loader once, and
 * restartLoader reruns it. onLoadFinished swaps the new cursor in, looks for pendingId, activates
 * pendingPosition and refreshes the footer count. Calling restartLoader before setAdapter does
 * nothing; saveState and onCreate round-trip the query fields through a Bundle.
 */
package app.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.share.AppUtils;

import com.service.secretary.R;

/**
 * Base list fragment over a cursor. It tracks one activated row, can add a footer showing the row
 * count, and applies only loader results whose id is 0.
 */
public abstract class CursorListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Footer label for the row count. It stays null when showBottomText is false at
     * onActivityCreated, and updateBottomText then skips it.
     */
    public TextView bottomText;

    /**
     * No-op callbacks used while the fragment is not attached to an activity.
     */
    public static RowCallback emptyCallbacks = new RowCallback() {
        @Override
        public void onRowSelected(Cursor cursor, View view, int position, boolean itemClick) {}
        @Override
        public void onRowContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
    };

    /**
     * Starts as the no-op set, so row events arriving before onAttach are dropped. onAttach
     * installs the activity and onDetach puts the no-op set back.
     */
    public RowCallback callbacks = emptyCallbacks;

    /**
     * Set in onActivityCreated, so setActivatedPosition, setAllChecked and the load handling need
     * that step to have run.
     */
    public ListView listView;
    /**
     * Null until setAdapter succeeds. restartLoader checks it, and initLoader passes it on as is.
     */
    public LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    /**
     * Null until setAdapter runs; clearCursor and updateBottomText check for that.
     */
    public SimpleCursorAdapter adapter;
    /**
     * Both this field and context get the same host from getActivity() in onCreate, so they are
     * null before then.
     */
    public Activity activity;
    public Context context;

    /**
     * The current activated item position.
     */
    public int activatedPosition = AdapterView.INVALID_POSITION;
    /**
     * Row to activate after the next load. onLoadFinished may set it from a pendingId match,
     * applies it, then resets it; setActivatedPosition also falls back to it.
     */
    public int pendingPosition = AdapterView.INVALID_POSITION;

    /**
     * The six fields from here to multiSelection, plus keyTab, are written by saveState and
     * restored by onCreate under the same keys. Renaming a key on one side silently breaks restore.
     */
    public String sortOrder = "";
    public String indexKey = "";
    public String searchQuery = "";
    public long groupId = 0;
    public boolean multiSelection = false;
    /**
     * Read only in onActivityCreated, so it has to be set before then.
     */
    public boolean showBottomText = true;
    public int keyTab;
    /**
     * Makes initLoader act only once per fragment instance.
     */
    public boolean initialized = false;
    /**
     * The _id of a row to find in the next cursor from loader 0. A value of 0 or below skips the
     * search, and onLoadFinished clears it whether or not the row is found.
     */
    public long pendingId = 0;
    /**
     * When true, activating a row after a load also fires dispatchItemClick for it;
     * applyLoadResult sets it before reloading.
     */
    public boolean scrollOnLoad = false;
    /**
     * Read only in onActivityCreated, and it only enables fast scroll, never disables it.
     */
    public boolean fastScroll = false;
    /**
     * Row count from the last updateBottomText call, with CursorWrapper placeholders excluded;
     * every call resets it to 0 first.
     */
    public int rowCount;

    /**
     * Called by onCreate with the saved state after the base keys are read. It is not called when
     * there is no saved state.
     */
    public abstract void readArguments(Bundle args);

    /**
     * Called at the end of saveState, after the base keys, so a subclass adds its own entries to
     * the same Bundle.
     */
    public abstract void saveExtras(Bundle args);

    /**
     * Callbacks the hosting activity must implement to be notified of row events.
     */
    public interface RowCallback {

        /**
         * Called when a row has been selected.
         */
        void onRowSelected(Cursor cursor, View view, int position, boolean itemClick);

        /**
         * Called when the context menu of a row is created.
         */
        void onRowContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    }

    /**
     * When the callbacks object implements this, dispatchItemClick and onCreateContextMenu call
     * onRowClicked and onContextMenuRow instead of the inherited RowCallback methods.
     */
    public interface ContextMenuRowCallback extends RowCallback {

        /**
         * Called when a row has been clicked.
         */
        void onRowClicked(Cursor cursor, View view, int position, boolean itemClick);

        /**
         * Called when the context menu of a row is created.
         */
        void onContextMenuRow(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    }

    public CursorListFragment() {}

    /**
     * Maps the row view to its adapter position, reads that row's cursor and converts it to a
     * Bundle with cursorToBundle.
     */
    public Bundle getItemArguments(View view) {
        final int position = getListView().getPositionForView(view);
        final Cursor cursor = (Cursor)getListAdapter().getItem(position);
        return app.dialogs.AppUtils.cursorToBundle(cursor);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.com_list_fragment, container, false);
    }

    /**
     * For a cursor adapter, getItem moves the adapter's own cursor to position and returns it. The
     * result is therefore that shared cursor, and its position changes on the next such call.
     */
    public Cursor getCursorAt(int position) {
        return (Cursor)getListAdapter().getItem(position);
    }

    /**
     * Prefers onRowClicked when the callbacks implement ContextMenuRowCallback, else
     * onRowSelected. itemClick is always true, and view is null when onLoadFinished fires this after a load.
     */
    public void dispatchItemClick(View view, int position) {
        if (this.callbacks instanceof ContextMenuRowCallback) {
            ContextMenuRowCallback callback = (ContextMenuRowCallback)callbacks;
            callback.onRowClicked(getCursorAt(position), view, position, true);
        } else {
            this.callbacks.onRowSelected(getCursorAt(position), view, position, true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Each list click goes through dispatchItemClick; the footer was added as non-selectable,
        // so it never gets here.
        dispatchItemClick(v, position);
    }

    /**
     * Sets the activated item position, falling back to the pending one,
     * and checks and selects it in the list.
     */
    public final void setActivatedPosition(int position) {
        // Example: if called with INVALID_POSITION while pendingPosition is 4, row 4 is activated.
        // If both are invalid, activatedPosition becomes invalid and the list is left untouched.
        if (position == AdapterView.INVALID_POSITION) {
            position = pendingPosition;
        }

        activatedPosition = position;

        if (activatedPosition != AdapterView.INVALID_POSITION) {
            // setItemChecked marks the row as activated, and setSelection scrolls it into view.
            listView.setItemChecked(activatedPosition, true);
            listView.setSelection(activatedPosition);
        }
    }

    /**
     * Shows the footer only when there are more than three real rows. Example: 5 adapter rows with
     * 1 placeholder in a CursorWrapper give rowCount 4 and a visible footer, while 4 rows with 1
     * placeholder give 3 and hide it. No adapter or no cursor hides it as well.
     */
    public final void updateBottomText() {
        rowCount = 0;
        if (bottomText != null) {
            int visibility = View.INVISIBLE;
            if (adapter != null) {
                final Cursor cursor = adapter.getCursor();
                if (cursor != null) {
                    rowCount = adapter.getCount();
                    if (cursor instanceof CursorWrapper) {
                        // Placeholder rows counted by CursorWrapper are left out of the shown
                        // count.
                        rowCount -= ((CursorWrapper)cursor).placeholderCount;
                    }
                    if (rowCount > 3) {
                        String s = activity.getResources().getString(R.string.com_bottom_text, rowCount);
                        bottomText.setText(s);
                        visibility = View.VISIBLE;
                    }
                }
            }
            bottomText.setVisibility(visibility);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so the list stops reading data the loader is releasing.
        clearCursor();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = getListView();
        if (fastScroll) {
            listView.setFastScrollEnabled(true);
        }

        // Routes long-press menus to onCreateContextMenu below, which forwards them to the
        // activity and the callbacks.
        listView.setOnCreateContextMenuListener(this);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
            setActivatedPosition(savedInstanceState.getInt("activated_position"));
        }

        // Uses activity, which onCreate set earlier in the lifecycle.
        LayoutInflater li = (LayoutInflater)activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = li.inflate(R.layout.com_row_bottom, null);

        // The footer is always added. When showBottomText is false, bottomText stays null and no
        // count is shown.
        if (showBottomText) {
            bottomText = (TextView)footerView.findViewById(R.id.txtBottom);
        }

        // Added with isSelectable false, so clicks on it are not reported and setAllChecked leaves
        // it out.
        listView.addFooterView(footerView, null, false);

        if (multiSelection) {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        // The subclass hook runs after the footer and choice mode are set, but before leftover
        // checks are cleared.
        onListReady();

        // Any rows still checked at this point are unchecked, so multi-selection starts empty.
        if (multiSelection) {
            int checkedCount = 0;
            try {
                checkedCount = listView.getCheckedItemCount();
            } catch (Exception ex) {
                AppUtils.showError(ex, context);
            }

            if (checkedCount > 0) {
                setAllChecked(false);
            }
        }
    }

    // Hook called once the list view has been set up.
    public void onListReady() {}

    /**
     * Checks or unchecks every data row and leaves the footer out. Example: 10 rows plus the
     * footer make getCount 11 and lastPosition 9, so rows 0 to 9 are set.
     */
    public final void setAllChecked(boolean checked) {
        final int lastPosition = listView.getCount() - listView.getFooterViewsCount() - 1;
        for (int i = 0; i <= lastPosition; i++) {
            listView.setItemChecked(i, checked);
        }
        listView.getItemAtPosition(0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the host cannot receive row events.
        if (!(activity instanceof RowCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        callbacks = (RowCallback) activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the active callbacks interface to the dummy implementation.
        callbacks = emptyCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Serialize and persist the activated item position.
        if (activatedPosition != AdapterView.INVALID_POSITION) {
            // Written only for a valid position, which is why onActivityCreated checks containsKey
            // before restoring it.
            outState.putInt("activated_position", activatedPosition);
        }

        // The base query fields and the subclass extras go into the same outState.
        saveState(outState);
    }

    /**
     * Holds the same entries saveState writes, including Sort, which restartLoader and initLoader
     * read from their arguments.
     */
    public Bundle createStateBundle() {
        Bundle bundle = new Bundle();
        saveState(bundle);
        return bundle;
    }

    /**
     * Unchecks the current activated row when initIndex is true. It then records scrollOnLoad for
     * the coming onLoadFinished and reruns loader 0 with bundle.
     */
    public void applyLoadResult(boolean scrollOnLoad, boolean initIndex, Bundle bundle) {
        this.scrollOnLoad = scrollOnLoad;
        if (initIndex) {
            listView.setItemChecked(activatedPosition, false);
        }
        restartLoader(bundle);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only results whose id is 0 are applied. Any other result, including a null cursor, is
        // ignored.
        if (loader.getId() == 0) {
            if (cursor != null) {
                // Becomes true only when the row with pendingId is found, and the cursor is then
                // left on that row.
                boolean initIndex = false;
                if (pendingId > 0) {
                    try {
                        final int indexID = cursor.getColumnIndex("_id");
                        boolean found = false;
                        // Tries the activated row first, which avoids a full scan when the
                        // selected row has not moved.
                        if (activatedPosition != AdapterView.INVALID_POSITION &&
                                cursor.moveToPosition(activatedPosition)) {
                            if (cursor.getLong(indexID) == pendingId) {
                                found = true;
                                initIndex = true;
                            }
                        }
                        // Otherwise scans from the first row. Example: pendingId 42 found at row 7
                        // leaves the cursor on 7, so pendingPosition becomes 7.
                        if (!found && cursor.moveToFirst()) {
                            do {
                                if (cursor.getLong(indexID) == pendingId) {
                                    initIndex = true;
                                    break;
                                }
                            } while (cursor.moveToNext());
                            if (!initIndex) {
                                // When nothing matched, the cursor is moved back to before the
                                // first row before the adapter gets it.
                                cursor.moveToPosition(AdapterView.INVALID_POSITION);
                            }
                        }
                    } catch (Exception ex) {
                        // On a failure the error is shown and reactivation is skipped.
                        initIndex = false;
                        AppUtils.showError(ex, context);
                    } finally {
                        // Cleared in every case, so the search runs only for the first result
                        // after pendingId is set.
                        pendingId = 0;
                    }
                }
                if (initIndex) {
                    pendingPosition = cursor.getPosition();
                }

                // swapCursor does not close the old cursor; the loader keeps ownership of the
                // cursors it delivers.
                adapter.swapCursor(cursor);
                updateBottomText();

                // Skipped in multi-selection mode, where checks mark chosen rows rather than one
                // activated row.
                if (pendingPosition != AdapterView.INVALID_POSITION &&
                        listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
                    setActivatedPosition(pendingPosition);
                    if (scrollOnLoad) {
                        // view is null because this click comes from the load, not from a row
                        // view.
                        dispatchItemClick(null, activatedPosition);
                    }
                }

                // Reset after each non-null result from loader 0, so a pending position applies to
                // one load only.
                pendingPosition = AdapterView.INVALID_POSITION;
            } else {
                // No cursor: clear the adapter.
                clearCursor();
            }
        }
    }

    /**
     * Does nothing until setAdapter has set an adapter.
     */
    public void clearCursor() {
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    /**
     * activated_position is not written here; onSaveInstanceState adds it.
     */
    public void saveState(Bundle outState) {
        outState.putString("Sort", sortOrder);
        outState.putString("Search", searchQuery);
        outState.putLong("idGroup", groupId);
        outState.putString("indexKey", indexKey);
        outState.putBoolean("ForMultiSelection", multiSelection);
        outState.putInt("keyTab", keyTab);
        saveExtras(outState);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        context = activity = getActivity();
        // bundle is the saved state. On a first creation it is null and every field keeps its
        // default.
        if (bundle != null) {
            if (bundle.containsKey("Sort")) {
                // Each key is read only when present, so a Bundle without one leaves that field's
                // current value.
                sortOrder = bundle.getString("Sort");
            }
            if (bundle.containsKey("Search")) {
                searchQuery = bundle.getString("Search");
            }
            if (bundle.containsKey("indexKey")) {
                this.indexKey = bundle.getString("indexKey");
            }
            if (bundle.containsKey("idGroup")) {
                groupId = bundle.getLong("idGroup");
            }
            if (bundle.containsKey("ForMultiSelection")) {
                multiSelection = bundle.getBoolean("ForMultiSelection");
            }
            if (bundle.containsKey("keyTab")) {
                keyTab = bundle.getInt("keyTab");
            }
            readArguments(bundle);
        }
    }

    /**
     * Sort in args overwrites sortOrder, and it becomes null if args lacks it. When any loader is
     * running, loader 0 is destroyed first; then the loader is recreated with args, and forceLoad
     * starts it at once.
     */
    public void restartLoader(Bundle args) {
        if (loaderCallbacks != null) {
            sortOrder = args.getString("Sort");
            final LoaderManager manager = LoaderManager.getInstance(this);
            if (manager.hasRunningLoaders()) {
                manager.destroyLoader(0);
            }
            manager.restartLoader(0, args, loaderCallbacks).forceLoad();

        }
    }

    /**
     * Later calls return without effect even with new args, so changing the query goes through
     * restartLoader.
     */
    public void initLoader(Bundle args) {
        if (!initialized) {
            initialized = true;
            sortOrder = args.getString("Sort");
            final LoaderManager manager = LoaderManager.getInstance(this);
            manager.initLoader(0, args, loaderCallbacks).forceLoad();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys loader 0 when any loader is still running, before the fragment goes away.
        final LoaderManager manager = LoaderManager.getInstance(this);
        if (manager.hasRunningLoaders()) {
            manager.destroyLoader(0);
        }
        super.onDestroy();
    }

    public void setAdapter(SimpleCursorAdapter adapter) {
        try {
            this.adapter = adapter;
            setListAdapter(adapter);
            // Refreshes the footer right away for whatever cursor the adapter already holds.
            updateBottomText();
            // Set last, so if setListAdapter throws, loaderCallbacks stays unset and restartLoader keeps doing
            // nothing.
            this.loaderCallbacks = this;
        } catch (Exception ex) {
            AppUtils.showError(ex, context);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity adds its own items first, so the callbacks see a menu that is already
        // filled.
        getActivity().onCreateContextMenu(menu, v, menuInfo);
        if (this.callbacks instanceof ContextMenuRowCallback) {
            ContextMenuRowCallback callback =(ContextMenuRowCallback) callbacks;
            callback.onContextMenuRow(menu, v, menuInfo);
        } else {
            this.callbacks.onRowContextMenu(menu, v, menuInfo);
        }
    }

    /**
     * Forwards each Cursor method to the wrapped cursor, with close skipped when that cursor is
     * null or already closed. Its only addition is placeholderCount, which updateBottomText
     * subtracts from the row count.
     */
    public static class CursorWrapper implements Cursor {

        public Cursor cursor;
        public int placeholderCount;

        /**
         * Counts rows whose _id is 0, but only when the first row's _id is 0. Example: ids 0, 0,
         * 5, 0 give 3, while ids 5, 0 give 0. After counting, the cursor is past the end; it stays
         * on the first row when that row's _id is not 0, and a null cursor gives 0.
         */
        public CursorWrapper(Cursor cursor) {
            this.cursor = cursor;
            this.placeholderCount = 0;
            if (cursor != null) {
                cursor.getCount();
                if (cursor.moveToFirst()) {
                    final int idIndex = cursor.getColumnIndex("_id");
                    if (cursor.getLong(idIndex) == 0L) {
                        placeholderCount = 1;
                        while (cursor.moveToNext()) {
                            if (cursor.getLong(idIndex) == 0L) {
                                placeholderCount++;
                            }
                        }
                    }
                }
            }
        }


        @Override
        public void close() {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        @Override
        public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
            cursor.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        @Deprecated
        public void deactivate() {
            cursor.deactivate();
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            return cursor.getBlob(columnIndex);
        }

        @Override
        public int getColumnCount() {
            return cursor.getColumnCount();
        }

        @Override
        public int getColumnIndex(String columnName) {
            return cursor.getColumnIndex(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) {
            return cursor.getColumnIndexOrThrow(columnName);
        }

        @Override
        public String getColumnName(int columnIndex) {
            return cursor.getColumnName(columnIndex);
        }

        @Override
        public String[] getColumnNames() {
            return cursor.getColumnNames();
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public double getDouble(int columnIndex) {
            return cursor.getDouble(columnIndex);
        }

        @Override
        public Bundle getExtras() {
            return cursor.getExtras();
        }

        @Override
        public float getFloat(int columnIndex) {
            return cursor.getFloat(columnIndex);
        }

        @Override
        public int getInt(int columnIndex) {
            return cursor.getInt(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            return cursor.getLong(columnIndex);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public Uri getNotificationUri() {
            return cursor.getNotificationUri();
        }

        @Override
        public int getPosition() {
            return cursor.getPosition();
        }

        @Override
        public short getShort(int columnIndex) {
            return cursor.getShort(columnIndex);
        }

        @Override
        public String getString(int columnIndex) {
            return cursor.getString(columnIndex);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public int getType(int columnIndex) {
            return cursor.getType(columnIndex);
        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            return cursor.getWantsAllOnMoveCalls();
        }

        @Override
        public boolean isAfterLast() {
            return cursor.isAfterLast();
        }

        @Override
        public boolean isBeforeFirst() {
            return cursor.isBeforeFirst();
        }

        @Override
        public boolean isClosed() {
            return cursor.isClosed();
        }

        @Override
        public boolean isFirst() {
            return cursor.isFirst();
        }

        @Override
        public boolean isLast() {
            return cursor.isLast();
        }

        @Override
        public boolean isNull(int columnIndex) {
            return cursor.isNull(columnIndex);
        }

        @Override
        public boolean move(int offset) {
            return cursor.move(offset);
        }

        @Override
        public boolean moveToFirst() {
            return cursor.moveToFirst();
        }

        @Override
        public boolean moveToLast() {
            return cursor.moveToLast();
        }

        @Override
        public boolean moveToNext() {
            return cursor.moveToNext();
        }

        @Override
        public boolean moveToPosition(int position) {
            return cursor.moveToPosition(position);
        }

        @Override
        public boolean moveToPrevious() {
            return cursor.moveToPrevious();
        }

        @Override
        public void registerContentObserver(ContentObserver observer) {
            cursor.registerContentObserver(observer);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            cursor.registerDataSetObserver(observer);
        }

        @Override
        @Deprecated
        public boolean requery() {
            return cursor.requery();
        }

        @Override
        public Bundle respond(Bundle extras) {
            return cursor.respond(extras);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void setExtras(Bundle extras) {
            cursor.setExtras(extras);
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri) {
            cursor.setNotificationUri(cr, uri);
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer) {
            cursor.unregisterContentObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            cursor.unregisterDataSetObserver(observer);
        }

    }

}
