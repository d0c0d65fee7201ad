package com.service.common.preferences;

import a.a.g.l0;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

public class SimpleMenuPreference extends Preference {

	private l0 popup;
    private View view;
    private Context context;

    /**
     * Needs onBindView to have run first, since the popup is anchored to the bound view.
     */
    public Menu getSimpleMenu(){
        popup = new l0(context, view, Gravity.NO_GRAVITY);
        return popup.a;
    }
    /**
     * Call getSimpleMenu first. Until then popup is null.
     */
    public void setOnMenuItemClickListener(l0.a_2 listener){
        popup.c = listener;
    }

    /**
     * Call getSimpleMenu first. Until then popup is null.
     */
    public void showSimpleMenu(){
        popup.b.f();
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
        this.view=view;
    }


}
