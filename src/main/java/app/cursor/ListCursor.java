/*
 * Serves a list of rows through the Android Cursor interface, keeping only a row index and the
 * column names; subclasses supply the per-column value getters. Move methods change the index only
 * when the target is a valid row, and closing empties and drops the row list. Observers,
 * notification URIs and respond calls are accepted but have no effect.
 */
package app.cursor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public abstract class ListCursor implements Cursor {

    /**
     * Index of the current row; -1 means before the first row, which is exactly what isBeforeFirst
     * tests.
     */
    public int position = -1;
    /**
     * Must be set, normally by a subclass, before any column method is called, since each of them
     * dereferences it.
     */
    public List<String> columnNames;
    /**
     * Held by reference, so close clears the caller's list too; null marks the cursor as closed.
     */
    public List rows = null;
    public Bundle extras;

    public ListCursor(List rows) {
        this.rows = rows;
    }

    /**
     * A position is valid only inside 0..count-1: with 3 rows, 0, 1 and 2 pass while -1 and 3
     * fail, and an empty list rejects every position.
     */
    public final boolean isValidPosition(int pos) {
        if (getCount() == 0)
            return false;

        if (pos < 0)
            return false;

        return pos <= getCount() - 1;
    }

    @Override
    public void close() {
        if (rows == null)
            return;
        // Clearing empties the same list the constructor received, and dropping the reference
        // makes isClosed return true; getCount and the move methods dereference rows, so they need
        // an open cursor.
        rows.clear();
        rows = null;
    }

    @Override
    public void deactivate() {
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public int getColumnIndex(String columnName) {
        // Returns -1 for an unknown name; with duplicate names the first match wins.
        return columnNames.indexOf(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String name) throws IllegalArgumentException {
        // Same first-match lookup as getColumnIndex, but an unknown name throws instead of
        // returning -1.
        if (!columnNames.contains(name)) {
            throw new IllegalArgumentException("Column " + name + " not found!)");
        } else {
            return columnNames.indexOf(name);
        }
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames.get(columnIndex);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames.toArray(new String[]{});
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public int getPosition() {
        return position;
    }

    /** @noinspection deprecation*/
    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public boolean isAfterLast() {
        // True only for an index past the last row; with an empty list and position -1, the test
        // -1 > -1 is false.
        return this.position > (getCount() - 1);
    }

    @Override
    public boolean isBeforeFirst() {
        return this.position == -1;
    }

    @Override
    public boolean isClosed() {
        return rows == null;
    }

    @Override
    public boolean isFirst() {
        return this.position == 0;
    }

    @Override
    public boolean isLast() {
        return this.position == getCount() - 1;
    }

    @Override
    public boolean move(int offset) {
        // The target is checked before assigning, so a move that would leave the rows returns
        // false and keeps the old index; moveToNext on the last of 3 rows stays at 2.
        if (isValidPosition(this.position + offset)) {
            this.position += offset;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean moveToFirst() {
        // Unlike move, this needs only a non-empty list, so it works from -1 or from any other
        // index.
        if (getCount() > 0) {
            this.position = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToLast() {
        if (getCount() > 0) {
            this.position = getCount() - 1;
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToNext() {
        // From the initial -1 this lands on row 0, so a while-moveToNext loop visits every row
        // starting at the first.
        return move(1);
    }

    @Override
    public boolean moveToPosition(int position) {
        // An out-of-range target, including -1, returns false and leaves the index as it was.
        if (isValidPosition(position)) {
            this.position = position;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean moveToPrevious() {
        return move(-1);
    }

    /** @noinspection deprecation*/
    @Override
    public void registerContentObserver(ContentObserver observer) {
        // Not supported, maybe we should throw an exception
    }

    /** @noinspection deprecation*/
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Not supported, maybe we should throw an exception
    }

    /** @noinspection deprecation*/
    @Override
    public boolean requery() {
        // Nothing is reloaded; the result only reports whether the cursor is still open.
        return this.rows != null;
    }

    /** @noinspection deprecation*/
    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {
        // Do nothing
    }

    /** @noinspection deprecation*/
    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        // Not supported, maybe we should throw an exception
    }

    /** @noinspection deprecation*/
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Not supported, maybe we should throw an exception
    }

}
