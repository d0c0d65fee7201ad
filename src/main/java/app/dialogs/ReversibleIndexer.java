/*
 * AlphabetIndexer that finds its column by name and tracks whether the rows run in descending
 * order. When they do, it flips its alphabet, its sections and its comparisons to match. The
 * constructor infers direction from the alphabet, and setCursor checks it again from the cursor's
 * first and last rows. While there is no open cursor or no sort column, the section queries return
 * 0 or null.
 */
package app.dialogs;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReversibleIndexer extends AlphabetIndexer {

	public boolean reversed;
	public String sortColumn = null;

	public ReversibleIndexer(Cursor cursor, String sortColumnName, CharSequence alphabet) {
		// The column index given to super is replaced right after by the index found for
		// sortColumn.
		super(cursor, 0, alphabet);
		// For example, the alphabet "ZYX" starts above its last character, so reversed is true; an
		// empty alphabet gives false.
		reversed = alphabet.length() > 0 && alphabet.charAt(0) > alphabet.charAt(alphabet.length() - 1);
		sortColumn = sortColumnName;
		mColumnIndex = findSortColumnIndex();
	}

	public void setSortColumn(String sortColumnName) {
		sortColumn = sortColumnName;
		mColumnIndex = findSortColumnIndex();
	}

	@Override
	public void setCursor(Cursor cursor) {
		super.setCursor(cursor);
		if (cursor != null) {
			if (sortColumn != null) mColumnIndex = findSortColumnIndex();
			// When the column is missing, it returns before reading any rows, so the previous
			// direction is kept.
			if (mColumnIndex < 0) return;
			boolean newReversed = false;
			if (cursor.getCount() > 0) {
				int oldPos = cursor.getPosition();
				cursor.moveToFirst();
				final String first = cursor.getString(mColumnIndex);
				if (first != null) {
					cursor.moveToLast();
					final String last = cursor.getString(mColumnIndex);
					// First "b" and last "a" compare above zero, so the order is descending. A
					// null last value also counts as descending; a null first value or an empty
					// cursor counts as ascending.
					newReversed = (last == null) || (first.compareToIgnoreCase(last) > 0);
				}
				// Restores the caller's cursor position after reading both ends.
				cursor.moveToPosition(oldPos);
			}
			if (reversed != newReversed) {
				reversed = newReversed;
				// reverse alphabet and sections
				mAlphabet = new StringBuilder(mAlphabet).reverse().toString();
				final String[] oldSections = (String[])getSections();
				// Arrays.asList is backed by oldSections, so reversing the list also reverses the
				// array that super holds.
				final List<String> newSections = Arrays.asList(oldSections);
				Collections.reverse(newSections);
				newSections.toArray(oldSections);
			}
		}
	}

	public final int findSortColumnIndex() {
		if (mDataCursor != null && !mDataCursor.isClosed() && sortColumn != null)
			return mDataCursor.getColumnIndex(sortColumn);
		else
			return -1;
	}

	@Override
	public int compare(String word, String letter) {
		// A null word sorts after every letter when ascending and before every letter when
		// descending; every result from super is negated when reversed.
		if (word == null) return reversed ? -1 : 1; // Other cases will be
													// handled by super
		if (letter == null) return reversed ? 1 : -1; // Other cases will be
														// handled by super
		return super.compare(word, letter) * (reversed ? -1 : 1);
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Returning 0 keeps the superclass from reading an absent or closed cursor.
		if (mDataCursor == null || mDataCursor.isClosed() || sortColumn == null) return 0;
		return super.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		if (mDataCursor == null || mDataCursor.isClosed() || sortColumn == null) return 0;
		return super.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		if (mDataCursor == null || mDataCursor.isClosed() || sortColumn == null) return null;
		return super.getSections();
	}

}
