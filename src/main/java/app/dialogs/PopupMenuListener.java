package app.dialogs;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import app.share.AppUtils;
import app.ui.search.SearchBar;
import app.dialogs.search.SearchMenuCallback;

import com.service.secretary.R;

/**
 * Forwards popup menu selections to the search bar of the holder's callback. It handles three item
 * ids and ignores all others.
 */
public class PopupMenuListener implements MenuBuilder.Callback {

    public final PopupMenuHolder owner;

    public PopupMenuListener(PopupMenuHolder owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        if (owner.callback != null) {
            // A null callback means selections do nothing. Any non-null callback is cast to
            // SearchMenuCallback outside the try below, so another MenuCallback type throws here.
            proccessMenuOption((SearchMenuCallback)owner.callback, item);
        }
        return false;
    }

    private static void proccessMenuOption(SearchMenuCallback callback, MenuItem item) {
        try {
            final int itemId = item.getItemId();
            if (itemId == R.id.com_menu_search) {
                SearchBar searchBar = callback.listener.searchBar;
                if (searchBar.clickListener != null) {
                    searchBar.clickListener.onClick(searchBar.searchButton);
                }
            } else if (itemId == R.id.com_menu_open) {
                SearchBar searchBar = callback.listener.searchBar;
                searchBar.longClickListener.onLongClick(searchBar.searchButton);
            } else if (itemId == R.id.com_menu_clear) {
                SearchBar searchBar = callback.listener.searchBar;
                searchBar.textInput.getText().clear();
            }
        } catch (Exception e) {
            // An exception from any of the three actions is shown to the user and is not rethrown.
            AppUtils.showError(e, callback.listener.searchBar.context);
        }
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {

    }
}
