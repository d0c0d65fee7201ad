/*
 * Cursor list adapter that also serves fast-scroll sections, handing every SectionIndexer call to
 * a ReversibleIndexer built on the sort column and an alphabet from resources. swapCursor gives
 * the indexer each new cursor before the base adapter swaps, so section lookups match the rows
 * shown. onResult changes the sort column the sections are built from.
 */
package app.image;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import app.dialogs.ReversibleIndexer;

import com.service.secretary.R;

import java.util.List;

public class IndexedCursorAdapter extends BaseCursorAdapter implements SectionIndexer {
    public ReversibleIndexer sectionIndexer;

    public IndexedCursorAdapter(Context context, int layoutId, Cursor cursor, List<String> from, List<Integer> to, int flags, String sortColumn) {

        // The base adapter starts without a cursor; rows appear only after swapCursor.
        super(context, layoutId, null, from.toArray(new String[]{}), BaseCursorAdapter.toIntArray(to), flags);
        this.sectionIndexer = new ReversibleIndexer(null, sortColumn, context.getString(R.string.settings_sortable_alphabet));
    }

    @Override
    public void onResult(String text) {
        this.sectionIndexer.setSortColumn(text);
    }

    @Override
    public int getPositionForSection(int section) {
        return this.sectionIndexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions at or past the row count map to section 0 instead of being passed to the
        // indexer.
        if (getCount() <= position)
            return 0;
        else
            return this.sectionIndexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return this.sectionIndexer.getSections();
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        this.sectionIndexer.setCursor(c);
        return super.swapCursor(c);
    }

}
