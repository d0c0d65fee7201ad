/*
 * Checkable row that hides its share button while checked and shows it otherwise, looking the
 * button up on the first setChecked call and caching it.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.ui.search.CheckableImageLayout;

public class PublisherRowShareClickable extends CheckableImageLayout {
    public View shareButton = null;

    public PublisherRowShareClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean value) {
        super.setChecked(value);
        if (this.shareButton == null) {
            this.shareButton = findViewById(R.id.BtnShare);
        }
        this.shareButton.setVisibility(value ? View.GONE : View.VISIBLE);
    }
}
