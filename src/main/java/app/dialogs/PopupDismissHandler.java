package app.dialogs;

import android.widget.PopupWindow;

/**
 * Dismiss listener for a PopupMenuHolder popup. It keeps the owner but takes no action.
 */
public class PopupDismissHandler implements PopupWindow.OnDismissListener {

    public final PopupMenuHolder owner;

    public PopupDismissHandler(PopupMenuHolder owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss() {
        // Nothing to do when the popup is dismissed.
    }

}
