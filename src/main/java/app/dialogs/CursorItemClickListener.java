/*
 * Dialog list click handler backed by a cursor. The clicked index selects a row, and that row's
 * Name and _id prefill the group input dialog, which opens with the stored title and listener.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;

public final class CursorItemClickListener implements DialogInterface.OnClickListener {
    public final Cursor cursor;
    public final Activity activity;
    public final CharSequence title;
    public final AppUtils.GroupCreateListener listener;

    public CursorItemClickListener(Cursor cursor, Activity activity, CharSequence title, AppUtils.GroupCreateListener listener) {
        this.cursor = cursor;
        this.activity = activity;
        this.title = title;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cursor must still be open, and its row order must match the list, because the item
        // index is used directly as the row position.
        cursor.moveToPosition(which);
        AppUtils.showGroupInputDialog(cursor.getString(cursor.getColumnIndex("Name")), cursor.getLong(cursor.getColumnIndex("_id")), activity, title.toString(), listener);
    }
}
