/*
 * A preference that exposes a popup menu anchored to its own bound view. onBindView records the
 * view, and getSimpleMenu then creates a new PopupMenu on it and returns its menu for filling.
 * setOnMenuItemClickListener and showSimpleMenu act on that popup, so getSimpleMenu must come
 * first. Each call replaces the previous popup.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

public class SimpleMenuPreference extends Preference {

	private PopupMenu popup;
    private View view;
    private Context context;

    public Menu getSimpleMenu(){
        popup = new PopupMenu(context, view, Gravity.NO_GRAVITY);
        return popup.getMenu();
    }
    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener){
        popup.setOnMenuItemClickListener(listener);
    }

    public void showSimpleMenu(){
        popup.show();
    }

    public SimpleMenuPreference(Context context) {
        super(context);
        this.context=context;
    }

    public SimpleMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // This view becomes the anchor only for popups created afterwards.
        this.view=view;
    }


}
