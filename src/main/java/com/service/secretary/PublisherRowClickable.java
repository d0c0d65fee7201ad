/*
 * Checkable row that, when checked, hides its favourite icon and its baptism and birthday texts.
 * When unchecked, it shows the icon and shows each text only if it is non-empty. The three child
 * views are looked up on the first setChecked call and cached for later calls.
 */
package com.service.secretary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.share.AppUtils;
import app.ui.search.CheckableImageLayout;

public class PublisherRowClickable extends CheckableImageLayout {
    public ImageView favoriteIcon = null;
    public TextView baptismText = null;
    public TextView birthdayText = null;

    public PublisherRowClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean value) {
        // The base class handles the check state first. The visibility updates below then follow
        // it.
        super.setChecked(value);
        if (this.favoriteIcon == null) {
            this.favoriteIcon = (ImageView) findViewById(R.id.ImageFavorite);
        }
        this.favoriteIcon.setVisibility(value ? View.GONE : View.VISIBLE);
        if (this.baptismText == null) {
            this.baptismText = (TextView) findViewById(R.id.txtBaptism);
        }
        setTextVisibility(this.baptismText);
        if (this.birthdayText == null) {
            this.birthdayText = (TextView) findViewById(R.id.txtBirthday);
        }
        setTextVisibility(this.birthdayText);
    }

    private void setTextVisibility(TextView view) {
        // Reads the inherited checked field rather than the argument. Example: an unchecked row
        // with empty birthday text still hides that text.
        view.setVisibility(!this.checked && !AppUtils.isCharSequenceEmpty(view.getText()) ? View.VISIBLE : View.GONE);
    }
}
