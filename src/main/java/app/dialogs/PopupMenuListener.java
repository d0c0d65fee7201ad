/*
 * Receives item selections from a PopupMenuHolder's MenuBuilder and passes the item id to the
 * holder's current callback. It returns that callback's answer as whether the item was handled.
 * The static proccessMenuOption separately maps three search menu ids onto a SearchBar: the search
 * item calls its click listener and the open item its long-click listener, both with the search
 * button as the view. The clear item empties the text field.
 */
package app.dialogs;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import app.share.AppUtils;
import app.ui.search.SearchBar;

import com.service.secretary.R;

public class PopupMenuListener implements MenuBuilder.Callback {

    public final PopupMenuHolder owner;

    public PopupMenuListener(PopupMenuHolder owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        // A null callback means selections do nothing.
        return owner.callback != null && owner.callback.menuItemClicked(item.getItemId());
    }

    /**
     * Other item ids do nothing. Any exception from the listeners is caught and shown through
     * showError with the bar's context.
     */
    static void proccessMenuOption(SearchBar searchBar, MenuItem item) {
        try {
            final int itemId = item.getItemId();
            if (itemId == R.id.com_menu_search) {
                if (searchBar.clickListener != null) {
                    searchBar.clickListener.onClick(searchBar.searchButton);
                }
            } else if (itemId == R.id.com_menu_open) {
                searchBar.longClickListener.onLongClick(searchBar.searchButton);
            } else if (itemId == R.id.com_menu_clear) {
                searchBar.textInput.getText().clear();
            }
        } catch (Exception e) {
            AppUtils.showError(e, searchBar.context);
        }
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {

    }
}
