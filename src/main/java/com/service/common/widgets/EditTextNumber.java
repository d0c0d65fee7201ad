/*
 * Numeric text field that notifies a change listener at most once per edit: a text watcher sets
 * the changed flag, and losing focus or an editor action calls dispatchChange, which clears the
 * flag and calls the listener. The listener set through setOnChangedListener must implement
 * ChangeListener, because dispatchChange casts it. The getters parse the current text into int,
 * double or float.
 */
package com.service.common.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.dialogs.AppUtils;

import com.service.secretary.AttendanceDetailSave.ChangeListener;

public class EditTextNumber extends EditText {

	public AppUtils.Marker changeListener = null;
	public boolean changed;

	public EditTextNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The input type is kept only if it is exactly decimal number; any other type, signed
		// number included, becomes plain integer number.
		if (this.getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL))
			this.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { changed = true; }
			public void beforeTextChanged(CharSequence s, int start, int count, int after){  }
			public void afterTextChanged(Editable s) { }
		});
		
		
		setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				EditTextNumber e = EditTextNumber.this;
				if (!hasFocus) dispatchChange(e);
				else {
					if (e.getText().length() != 0)
						selectAll();
				}
			}
		});	
		
		/// modificato l'evento alla pressione del tasto.
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
				dispatchChange(EditTextNumber.this);
				// Returning false lets the editor action's default handling still run after the
				// change is dispatched.
				return false;
			}
	    });
		
			
		// Clearing the text fires the watcher, so the flag is reset afterwards; otherwise a newly
		// built field would report a change.
		getText().clear();
		changed = false;
	}
	
	
	/// implementa il segnale al cambio di testo.
	public static boolean dispatchChange(EditTextNumber e) {
		if (e.changed) {
			e.changed = false;
			if (e.changeListener!=null) ((ChangeListener)e.changeListener).onChanged(e);				
		}		
		// The result is true whether or not the listener was called.
		return true;		
	}
	

	
	/**
	 * setText goes through the watcher, so a value set in code also counts as a change and is
	 * reported on the next focus loss.
	 */
	public void setValue(int value) {
		setText(String.valueOf(value));
	}
	

	public int getInt() {
		String val = getText().toString();
		return AppUtils.parseIntSafe(val);		
	}
	
	

	public double getDouble() {
		double value = 0;
		String val = getText().toString();
		// Empty or unparsable text gives 0; for example "abc" returns 0, while "1e3" returns
		// 1000.0.
		if (!app.share.AppUtils.isNullOrEmpty(val)) 
			try { value = Double.valueOf(val); } catch (Exception ex) {}; 
		return value;
	}
	
	
	public float getFloat() {
		return (float)getDouble();
	}

	public void setValue(double value) {
		setText(String.valueOf(value));
	}	
	

	public void setValue(float value) {
		setValue((double)value);
	}	
		

	
	public void setOnChangedListener(AppUtils.Marker newListener) { 	changeListener = newListener;	}
}
