package app.ui.search;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Puts the e-mail address of the chosen row into the text field. The search bar passed in is not kept.
 */
public class NoOpAdapterListener implements SimpleCursorAdapter.CursorToStringConverter {

	public NoOpAdapterListener(EmailSearchBar searchBar) {

	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndexOrThrow(Email.DATA));
	}
}
