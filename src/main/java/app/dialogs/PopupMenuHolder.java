/*
 * Builds an appcompat popup menu from a menu resource, anchored to a view, with the given gravity
 * and icons forced visible. The MenuBuilder reports picks to PopupMenuListener, which hands the
 * item id to the callback field, and dismissal goes to PopupDismissHandler. Both listeners hold
 * this object as owner. The menu is inflated last, after its callback is in place.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.service.secretary.R;

/**
 * Menu helper class for the popup menu.
 */
public class PopupMenuHolder {

    /**
     * Told of the picked item by PopupMenuListener.
     */
    public interface MenuCallback {
        boolean menuItemClicked(int id);
    }

    public final Context context;
    public final MenuBuilder menu;
    public final MenuPopupHelper menuPopup;
    /**
     * Can be set or changed after construction, because the listener reads it at each selection.
     */
    public MenuCallback callback;

    public PopupMenuHolder(Context context, View anchorView, int menuResource, int gravity) {
        this.context = context;
        this.menu = new MenuBuilder(context);
        this.menu.setCallback(new PopupMenuListener(this));
        this.menuPopup = new MenuPopupHelper(context, this.menu, anchorView, false, R.attr.popupMenuStyle, 0);
        this.menuPopup.setGravity(gravity);
        this.menuPopup.setOnDismissListener(new PopupDismissHandler(this));
        this.menuPopup.setForceShowIcon(true);
        (new SupportMenuInflater(context)).inflate(menuResource, this.menu);
    }

}
