package app.ui.search;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Has no behaviour of its own. The search bar passed in is not kept.
 */
public class NoOpAdapterListener implements SimpleCursorAdapter.CursorToStringConverter {

	public NoOpAdapterListener(EmailSearchBar searchBar) {

	}
}
