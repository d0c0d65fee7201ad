package app.dialogs;

import android.content.Context;
import android.view.View;

import com.service.secretary.R;

/**
 * Menu helper class for the popup menu.
 */
public class PopupMenuHolder {

    /**
     * Marker type. PopupMenuListener casts any non-null value to SearchMenuCallback.
     */
    public interface MenuCallback {
    }

    public final Context context;
    public final a.a.f.i.h menu;
    public final a.a.f.i.n menuPopup;
    public MenuCallback callback;

    public PopupMenuHolder(Context context, View anchorView, int menuResource, int gravity) {
        this.context = context;
        this.menu = new a.a.f.i.h(context);
        // Both listeners hold this holder, so callback is read when an item is picked and can be
        // set after construction.
        this.menu.e = new PopupMenuListener(this);
        this.menuPopup = new a.a.f.i.n(context, this.menu, anchorView, false, R.attr.popupMenuStyle, 0);
        this.menuPopup.g = gravity;
        this.menuPopup.k_2 = new PopupDismissHandler(this);
        this.menuPopup.d(true);
        (new a.a.f.f(context)).inflate(menuResource, this.menu);
    }

}
