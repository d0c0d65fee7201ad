/*
 * Supplies the suggestion cursor for the e-mail field by querying the contacts provider for e-mail
 * rows that match the typed text.
 */
package app.ui.search;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.widget.FilterQueryProvider;

public class EmailQueryProvider implements FilterQueryProvider {

	public final EmailSearchBar owner;

	public EmailQueryProvider(EmailSearchBar searchBar) {
		owner = searchBar;
	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		
		// Upper-casing both sides makes matching ignore case. Typing "ab" gives AB*, which matches
		// an address starting with AB, and *AB*, which matches a name containing AB anywhere.
		final String pattern = constraint.toString().toUpperCase();
        final String[] selectionArgs = new String[] { pattern + "*", "*" + pattern + "*" };
		final String[] projection = new String[] {
			Email._ID,
			Email.DISPLAY_NAME,
			Email.DATA };

        return owner.context.getContentResolver().query( Email.CONTENT_URI,
                projection,
                "UPPER(data1) GLOB ? OR UPPER(display_name) GLOB ?",
                selectionArgs, null );
	}

}
