package com.service.common.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.dialogs.AppUtils;
import app.dialogs.CalendarDate;
import app.dialogs.DatePickerClickListener;
import app.dialogs.FixedContextWrapper;
import app.dialogs.StyleableAttrs;

import com.service.common.preferences.LanguagePreference;
import com.service.secretary.AttendanceDetailSave.ChangeListener;
import com.service.secretary.R;

/**
 * Compound date field: a text box plus a button that opens a date picker. `date` is reparsed from
 * the text only while `textChanged` is set.
 */
public class EditTextDate extends android.widget.RelativeLayout
{	
	public EditText editText;
	public ImageButton dateButton;
	public Context context;
	
	public CalendarDate date;
	public boolean textChanged;		/// indica se è stato modificato il testo.
	
	public AppUtils.Marker changeListener = null;
	
	public EditTextDate(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.com_edit_date, this, true);
				
		editText = (EditText)findViewById(R.id.txtData);
		dateButton = (ImageButton)findViewById(R.id.BtnData);
		// If the layout lacks the text box, construction stops here, so listeners, `context` and
		// `date` all stay unset.
		if (editText == null) return;
		
		if (attrs!=null) {
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.androidAttrs);
			// The first entry of StyleableAttrs.androidAttrs is used as the hint; keep the array
			// order in step.
			editText.setHint(a.getString(0));
			a.recycle();
        }	
		
		editText.addTextChangedListener(new TextWatcher() {			
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// This fires for every edit, including setText in updateDisplay, which clears the
				// flag afterwards.
				textChanged = true;	/// Memorizza che c'è stata una modifica.
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
			public void afterTextChanged(Editable arg0) { }
		});
		
		/// cambio di Focus.
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {				
				if (!hasFocus) {					
					// Leaving the box with unparsable text replaces it with a fresh CalendarDate.
					if (!validateText())	/// dato non valido, resetto.
						resetDate();
				}
				else { /// ha focus.
					if (!isDateEmpty())
						selectDatePart();							
				}
			}
		});
		
		
		/// modificato l'evento alla pressione del tasto.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
				// Returning true consumes the action while the text is invalid; a valid date lets
				// default handling go on.
				return !validateText();
			}
	    });
				
		// This must stay before resetDate, because updateDisplay formats the date with `context`.
		this.context = context;
		
		this.getId();
		
		resetDate();

		dateButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// Typed text is parsed first, so the picker opens on the typed date, or on today
				// if it was reset.
				if (!validateText())	/// dato non valido, resetto.				
					resetDate();

				/// stampo il datepicker.
				CalendarDate d = date;
				DatePickerDialog.OnDateSetListener aListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// DatePicker values pass straight into CalendarDate and back through init,
						// so both use its zero-based month.
						date = new CalendarDate(year, month, day);
						updateDisplay();					
					}
				};
				// The picker opens on today, but `date` stays empty unless OK is pressed.
				if (EditTextDate.this.isDateEmpty()) d = CalendarDate.getToday();
							
				int sdk = android.os.Build.VERSION.SDK_INT;
				/// API 21-22 su dispositivi samsung: contesto sostituito.
				boolean bug21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
				boolean bug21_sam = bug21 && android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung");
				
				Context ctx = context;
				// Only when both checks hold; every other device uses the widget's own context.
				if (bug21_sam)
					ctx = new FixedContextWrapper(ctx);
			
				/// ottimizzazione per i tablet con tema
				boolean isLarge = ctx.getResources().getBoolean(R.bool.com_isLarge);
		        boolean isLandscape = ctx.getResources().getBoolean(R.bool.com_isLandscape);	

		        //This is the View Container of the Dialog
		        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        View vDialog = inflater.inflate(R.layout.com_calendar, null);
		        DatePicker datePicker = (DatePicker) vDialog.findViewById(R.id.datePicker);
		        //Use The initialize method rather than the setter methods.
				datePicker.init(d.year, d.month, d.day, null);
			
				/// inizio settimana dal lunedi.
				if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP)
					datePicker.setFirstDayOfWeek(Calendar.MONDAY);
				
		        //The Alertdialog style uses the currently set theme.
				AlertDialog.Builder adb = new AlertDialog.Builder(ctx)
				.setView(vDialog)
				.setTitle(null)
				.setPositiveButton(android.R.string.ok, new DatePickerClickListener(aListener, datePicker))
				.setNegativeButton(android.R.string.cancel, null);
				
				// Before Lollipop, today's long date is the title, except on small screens in
				// landscape.
				if (sdk < android.os.Build.VERSION_CODES.LOLLIPOP) {
					if (!isLandscape || isLarge)
						adb.setTitle(app.share.AppUtils.getTodayLongDate(ctx));
				}				
				if (isLandscape) {
					adb.create().show();	
					// Layout params are replaced only after show(), so the picker view wraps its
					// content inside the dialog.
					vDialog.setLayoutParams(new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				else {
					// The style must be applied before show(), which creates the dialog from this
					// theme.
					adb.getContext().getTheme().applyStyle(R.style.com_Theme_Window_NoMinWidth, true);		// stilizzo il datepicker.
					adb.show();	
				}
			}
		});
		
		dateButton.setOnLongClickListener(new View.OnLongClickListener() {		
			@Override
			public boolean onLongClick(View v) {
				// A long press clears the date and hands focus to the text box for typing.
				resetDate();		/// ripulisco data.
				editText.requestFocus();	/// focus sulla casella di testo.
				return true;
			}
		});		

	}
	
	/// abilita/disabilita casella e pulsante, aggiornando l'icona.
	@Override
	public void setEnabled(boolean enabled) {
		editText.setEnabled(enabled);
		dateButton.setEnabled(enabled);
		Drawable drawable = context.getResources().getDrawable(R.drawable.com_ic_search_grey);
		AppUtils.setIconEnabled(drawable, enabled);
		dateButton.setImageDrawable(drawable);
	}
	
	/// pulisco la data, forzando l'update del testo.
	public void resetDate() {
		// updateDisplay also notifies the listener, so a reset counts as a change.
		date = new CalendarDate();		
		updateDisplay();					
	}

	public CalendarDate getDate() {
		// Pending text is parsed before returning; invalid text is discarded and the field reset.
		if (!validateText())	/// dato non valido, resetto.
			resetDate();
		return date;		
	}
	
	
	/// seleziona il pezzo della data in base all'ordine.
	public final void selectDatePart() {
		try {
			char[] order = LanguagePreference.getDateFormatOrder(context);
			// Any format other than three parts split by "/" leaves the selection untouched.
			if (order.length!=3) return;
			String[] dateValArr = editText.getText().toString().split("/");
			if (dateValArr.length!=3) return;
			
			int g = 0;
			int g_inizio = 0;
			// The start skips each part before the day plus its slash: order m,d,y on "04/20/2013"
			// gives start 3, selecting "20" at 3–5.
			for (g=0; g<3 && order[g]!='d'; g++)
				g_inizio+=dateValArr[g].length()+1;
			
			if (g<3)
				editText.setSelection(g_inizio, g_inizio+dateValArr[g].length()); /// seleziona il giorno.
		} 
		catch (Exception e) {
			// Errors are shown to the user rather than thrown, since this runs from a focus
			// callback.
			app.share.AppUtils.showError(e, context);
		}
	}

	
	/**
	 * Aggiorna il testo con la data scelta / convertita e notifica il listener.
	 */
	public final void updateDisplay() {             
        editText.setText(date.toDisplayString(context));             
        // Cleared after setText, because setText sets the flag; otherwise validateText would
        // reparse its own output.
        textChanged = false;            
        setError(null);
        // The listener is stored as AppUtils.Marker but must be a ChangeListener, or this cast
        // throws.
        if (changeListener!=null) ((ChangeListener)changeListener).onChanged(this);         
    }


	/// interpreta il testo trasformandolo in data valida.
	/// ritorna true se il testo non è stato modificato o la data è valida.
	public final boolean validateText() {
		// Unedited text counts as valid without parsing, so dates set from code are never
		// reparsed.
		if (!textChanged) return true;						/// non ci sono state modifiche.
		date = new CalendarDate(editText.getText().toString(), context);	/// conversione della data.				
		if (date.isEmpty()) { 
			// `date` now holds the empty parse result; the field is marked and setFieldError's
			// result returned.
			return AppUtils.setFieldError(editText); 
 		} 
		else // dato valido. reset errore	
			updateDisplay();
		return true;	
	}
	
	/// se è vuota.
	public boolean isDateEmpty() { 
		return (date==null) || date.isEmpty(); 
	}	

	/// ripristino del dato
	public void restoreDate(Bundle state, String key) {
		date = new CalendarDate(state, key);
		updateDisplay();
	}		
	
	@Override
	public int getBaseline() {
		// Without a text box, the bottom edge serves as the baseline.
		if (editText==null) return getTop() + getHeight();
		return editText.getBaseline();
	}
	
	/// ripristino da Bundle con chiave vuota.
	public void setDate(Bundle state) {
		restoreDate(state, "");
	}	

	public void setDate(CalendarDate date) {
		// Must not be null: updateDisplay calls it directly.
		this.date = date;
		updateDisplay();
	}
	
	/// da data in millisecondi.
	public void setDate(Long date) {
		this.date = new CalendarDate(date);
		updateDisplay();
	}
	
	/// da data in testo formattato. per tipo "20 Aprile 2013" e simili.
	public void setDate(String strDate) {
		editText.setText(strDate);
		// setText sets the flag, so the string is parsed; invalid text stays shown with an error.
		validateText();
	}	
	
	public void setError(CharSequence error) {
		editText.setError(error);
	}	
	
	public void setOnChangedListener(AppUtils.Marker newListener) { 	changeListener = newListener;	}
	
	
	// conversioni
	@Override
	public String toString() {          
        return editText.getText().toString();
	} 
	
	
}
