/*
 * Lists cursor rows in two kinds of views: rows whose _id column is 0 become disabled header rows,
 * and all other rows use the normal child layout. The adapter keeps its own reference to the
 * cursor and the _id column index, and swapCursor refreshes both. With a null cursor, getCount
 * returns 0 and isEnabled returns false. getItemViewType and isEnabled report exceptions through
 * AppUtils.showError and then treat the row as a header.
 */
package app.image;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.share.AppUtils;

public class HeaderCursorAdapter extends BaseCursorAdapter {

    public Cursor cursor;
    public int idColumnIndex;

    public static final int HEADER_VIEW_TYPE = 0;

    /**
     * View type of ordinary rows; it must differ from HEADER_VIEW_TYPE and stay below
     * getViewTypeCount.
     */
    public int itemViewType = 1;
    public LayoutInflater inflater;
    public int headerLayoutId;

    public HeaderCursorAdapter(Context context, int childLayoutId, int headerLayoutId, Cursor c, String[] from, int[] to) {

        super(context, childLayoutId, c, from, to, 0);
        this.cursor = c;

        if (c != null)
            this.idColumnIndex = c.getColumnIndex("_id");

        this.inflater = LayoutInflater.from(context);
        this.headerLayoutId = headerLayoutId;
    }

    // Rows whose _id is 0 are headers and use the header layout.
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        boolean isHeader = cursor.getLong(idColumnIndex) == 0;

        if (isHeader)
            return inflater.inflate(headerLayoutId, parent, false);
        else
            return super.newView(context, cursor, parent);
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // Moving the cursor is a side effect: it leaves the shared cursor on the asked
            // position. A row that cannot be reached counts as a header.
            if (this.cursor != null && this.cursor.moveToPosition(position) && this.cursor.getLong(idColumnIndex) != 0) {
                return itemViewType;
            } else {
                return HEADER_VIEW_TYPE;
            }
        } catch (Exception e) {
            AppUtils.showError(e, context);
            return HEADER_VIEW_TYPE;
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        this.cursor = c;
        // The column index is looked up again because the new cursor may order its columns
        // differently.
        if (c != null)
            this.idColumnIndex = c.getColumnIndex("_id");
        return super.swapCursor(c);
    }

    @Override
    public int getCount() {
        if (cursor == null)
            return 0;
        else
            return cursor.getCount();
    }

    @Override
    public int getViewTypeCount() {
        // One header type and one item type.
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        try {
            if (cursor == null)
                return false;
            else
                return getItemViewType(position) != HEADER_VIEW_TYPE;
        } catch (Exception e) {
            AppUtils.showError(e, context);
            return false;
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are disabled, so the list cannot treat every row as clickable.
        return false;
    }

    @Override
    public void onResult(String text) {
    }
}
