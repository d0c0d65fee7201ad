/*
 * Counter control built from a plus button that carries the caption, a minus image button, an
 * editable value field and a read-only text view that mirrors it. Plus adds one, a long press on
 * plus adds ten, and minus subtracts one when the value is positive or negatives are allowed. A
 * long press on minus clears the field, and each of these button actions notifies the button
 * listener. setValue stores null, and zero without allowEmpty, as empty text. It stores negatives
 * as their absolute value unless allowNegative is set. previousValue appears as a grey second
 * caption line and survives state save and restore under the key prefix plus "Prev".
 */
package com.service.secretary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.dialogs.AppUtils;
import app.report.ThemeStyles;

public class EditPlacement extends RelativeLayout {
    /**
     * Holds the value of record. getValue parses it, and valueView only copies its text.
     */
    public EditText valueText;
    /**
     * Shown in place of valueText while the control is read-only.
     */
    public TextView valueView;
    public Button plusButton;
    public ImageButton minusButton;

    public Context context;
    public boolean readOnly = false;
    public String caption;
    /**
     * Not read from attributes, so it stays false unless a caller sets it. While false, a zero is
     * stored as empty text.
     */
    public boolean allowEmpty = false;
    public boolean allowNegative = false;
    /**
     * Null means no previous-value line is shown. setPreviousValue sets it and resetCaption clears
     * it.
     */
    public Integer previousValue = null;
    public OnButtonClickListener buttonClickListener = null;
    public OnChangeListener changeListener = null;

    public EditPlacement(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.service_placement_edit, this, true);
        this.context = context;
        this.valueText = (EditText) findViewById(R.id.TxtValue);
        this.valueView = (TextView) findViewById(R.id.ViewValue);
        this.plusButton = (Button) findViewById(R.id.BtnPlus);
        this.minusButton = (ImageButton) findViewById(R.id.BtnMinus);
        this.plusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the tap through performClick, so a programmatic performClick acts exactly
                // like a tap.
                performClick();
            }
        });
        this.minusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = getValue();
                // Example: at 0 with allowNegative false nothing changes and no listener fires.
                // With allowNegative true, 0 becomes -1 and is kept negative by setValue.
                boolean enabled = value > 0 || allowNegative;
                if (enabled) {
                    value--;
                    // Example: 1 drops to 0 and, without allowEmpty, the field is cleared rather
                    // than showing 0.
                    if (value == 0 && !allowEmpty) {
                        clear();
                    } else {
                        setValue(value);
                    }
                }
                if (enabled) fireButtonClick(EditPlacement.this);
            }
        });
        this.plusButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Example: 5 becomes 15. setValue still applies its zero and sign rules.
                int value = getValue() + 10;
                setValue(value);
                fireButtonClick(EditPlacement.this);
                return true;
            }
        });
        this.minusButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears regardless of allowNegative or the current value, and still notifies the
                // listener.
                clear();
                fireButtonClick(EditPlacement.this);
                return true;
            }
        });
        // Indexes 0, 1 and 2 follow the order of ThemeStyles.styleIds: allowNegative, caption and
        // readOnly. The array is recycled once they are read.
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeStyles.styleIds);
        this.caption = a.getString(1);
        this.readOnly = a.getBoolean(2, false);
        this.allowNegative = a.getBoolean(0, false);
        a.recycle();
        if (this.readOnly) {
            setTextReadonly(true);
        }
        this.plusButton.setText(this.caption);
    }

    /**
     * Static and null-safe, so it can be called whether or not a button listener was set.
     */
    public static void fireButtonClick(EditPlacement control) {
        if (control.buttonClickListener != null) {
            control.buttonClickListener.onClick(control);
        }
    }

    @Override
    public boolean performClick() {
        // Increments by one and notifies the button listener directly, returning true to mark the
        // click handled.
        setValue(getValue() + 1);
        if (this.buttonClickListener != null) {
            this.buttonClickListener.onClick(this);
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.plusButton.setEnabled(enabled);
        this.minusButton.setEnabled(enabled);
        this.valueView.setEnabled(enabled);
        if (!this.readOnly) {
            this.valueText.setEnabled(enabled);
            if (enabled) {
                this.valueText.setFocusableInTouchMode(enabled);
            } else {
                this.valueText.setFocusable(enabled);
            }
        }
        // The icons are reloaded on every call and greyed only when disabled, along with the
        // caption colour, so re-enabling starts from fresh drawables.
        int fg = enabled ? R.color.com_ButtonCaption_grey : R.color.com_ButtonPressed_grey;
        Drawable plusIcon = this.context.getResources().getDrawable(R.drawable.com_ic_plus_grey_36dp);
        Drawable minusIcon = this.context.getResources().getDrawable(R.drawable.ic_minus_grey_36dp);
        if (!enabled) {
            AppUtils.setIconEnabled(plusIcon, false);
            AppUtils.setIconEnabled(minusIcon, false);
        }
        this.plusButton.setTextColor(this.context.getResources().getColor(fg));
        this.plusButton.setCompoundDrawablesWithIntrinsicBounds(plusIcon, null, null, null);
        this.minusButton.setImageDrawable(minusIcon);
    }

    public int getValue() {
        return AppUtils.getIntValue(this.valueText);
    }

    public void setValue(Integer value) {
        // Example: null, or 0 without allowEmpty, clears the field. -3 with allowNegative false is
        // stored as 3.
        if (value == null || (value.intValue() == 0 && !this.allowEmpty)) {
            clear();
            return;
        }
        if (!this.allowNegative) {
            value = Math.abs(value);
        }
        this.valueText.setText(String.valueOf(value));
        // Copies the new text to valueView so the read-only view always matches the field.
        this.valueView.setText(this.valueText.getText());
    }

    public void clear() {
        // Empties both the field and the mirror view so the two stay consistent.
        this.valueText.getText().clear();
        this.valueView.setText(null);
    }

    public void setCaption(int captionId) {
        this.caption = this.context.getString(captionId);
        this.plusButton.setText(captionId);
    }

    public void setCaption(String value) {
        this.caption = value;
        this.plusButton.setText(value);
    }

    /**
     * Drops the previous value and restores the plain caption that setPreviousValue replaced.
     */
    public void resetCaption() {
        this.previousValue = null;
        this.plusButton.setText(this.caption);
    }

    /**
     * Writes only when a previous value exists. restoreState reads the same prefix-plus-"Prev"
     * key, so both must use the same prefix.
     */
    public void saveState(Bundle data, String prefix) {
        if (this.previousValue != null) {
            data.putInt(prefix.concat("Prev"), this.previousValue.intValue());
        }
    }

    public void restoreState(Bundle data, String prefix) {
        String name = prefix.concat("Prev");
        if (data.containsKey(name)) {
            setPreviousValue(data.getInt(name));
        }
    }

    /**
     * Read-only mode copies the current text into valueView and makes valueText INVISIBLE, so it
     * keeps its layout space. Editable mode hides valueView with GONE.
     */
    public void setTextReadonly(boolean value) {
        this.readOnly = value;
        this.valueText.setEnabled(!value);
        if (!value) {
            this.valueText.setFocusableInTouchMode(!value);
        } else {
            this.valueText.setFocusable(!value);
        }
        if (value) {
            this.valueView.setText(this.valueText.getText());
            this.valueText.setVisibility(View.INVISIBLE);
            this.valueView.setVisibility(View.VISIBLE);
            return;
        }
        this.valueText.setVisibility(View.VISIBLE);
        this.valueView.setVisibility(View.GONE);
    }

    public Button getButtonPlus() {
        return this.plusButton;
    }

    public void setError(CharSequence value) {
        this.plusButton.setError(value);
    }

    public void setOnBtnPlusClickListener(OnClickListener listener) {
        this.plusButton.setOnClickListener(listener);
    }

    public void setOnBtnPlusLongClickListener(OnLongClickListener listener) {
        this.plusButton.setOnLongClickListener(listener);
    }

    public void setOnBtnMinusLongClickListener(OnLongClickListener listener) {
        this.minusButton.setOnLongClickListener(listener);
    }

    public void setOnBtnMinusClickListener(OnClickListener listener) {
        this.minusButton.setOnClickListener(listener);
    }

    /**
     * Each call adds another TextWatcher but replaces the single changeListener field. Every
     * watcher reads that field, so after two calls the latest listener runs once per watcher.
     */
    public void setOnChangeListener(final OnChangeListener listener) {
        this.changeListener = listener;
        this.valueText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Runs on any text change, including setValue and clear, and also removes any error
            // shown on the plus button.
            public void afterTextChanged(Editable s) {
                if (changeListener != null) changeListener.onValueChanged(EditPlacement.this);
                setError(null);
            }
        });
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    /**
     * Renders the caption, an HTML line break and a grey line holding the string resource
     * formatted with previousValue. Html.fromHtml turns it into styled button text.
     */
    public void setPreviousValue(int value) {
        this.previousValue = value;
        StringBuilder builder = new StringBuilder();
        builder.append(this.caption).append("<br></br>").append("<font color=\"#A9A9A9\">");
        builder.append(this.context.getString(2131624586, this.previousValue)).append("</font>");
        this.plusButton.setText(Html.fromHtml(builder.toString()));
    }

    public interface OnButtonClickListener {
        void onClick(View view);
    }

    public interface OnChangeListener {
        void onValueChanged(EditPlacement placement);
    }
}
