package app.ui.search;

/**
 * Has no behaviour of its own. The search bar passed in is not kept.
 */
public class NoOpAdapterListener implements a.e.a.d.a_2 {

	public NoOpAdapterListener(EmailSearchBar searchBar) {

	}
}
