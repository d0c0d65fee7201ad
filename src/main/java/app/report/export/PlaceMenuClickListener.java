/*
 * Handles a click on a place field's picker button. With no GPS location stored, it runs picker
 * action 1 straight away. Otherwise it shows a popup menu whose item ids are the picker action
 * codes.
 */
package app.report.export;

import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.PopupMenu;

import com.service.placepicker.EditTextPlace;
import com.service.secretary.R;

public class PlaceMenuClickListener implements android.view.View.OnClickListener {

    public final EditTextPlace place;

    public PlaceMenuClickListener(EditTextPlace place) {
        this.place = place;
    }

    @Override
    public void onClick(View v) {
        if (place.placeGPS == null) {
            EditTextPlace.handlePickerAction(place, 1, true);
        } else {
            // The popup is anchored to the picker button and aligned to its end. The first item is
            // a disabled heading and cannot be chosen.
            PopupMenu popupMenu = new PopupMenu(place.context, place.pickerButton, Gravity.END);
            ((MenuItemImpl) popupMenu.getMenu().add(R.string.select_location)).setEnabled(false);

            // The item id doubles as the action code: 1 selects on the map and 3 copies the
            // location to the clipboard.
            popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.click_map);
            if (place.placeGPS != null) {
                popupMenu.getMenu().add(Menu.NONE, 3, 3, R.string.copy_location_to_clipboard);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The chosen item id is passed through unchanged as the mode, with the flag
                    // true.
                    EditTextPlace.handlePickerAction(place, item.getItemId(), true);
                    return false;
                }
            });
            popupMenu.show();
        }
    }
}
