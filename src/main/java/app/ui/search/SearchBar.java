/*
 * Combines an auto-complete text field with one search button whose icon and action depend on
 * whether the field is empty. A text watcher switches the icon between search and chevron after
 * each edit. A click on an empty field goes to the click listener, while a click with text opens a
 * popup to open, show suggestions or clear. Thin setters pass adapters, validators and listeners
 * through to the text field.
 */
package app.ui.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.dialogs.AppUtils;
import app.dialogs.PopupMenuHolder;
import app.dialogs.StyleableAttrs;

import com.service.secretary.R;

public class SearchBar extends RelativeLayout {

	public Context context;
	/**
	 * Tracks which icon is on the button; true means the text is empty and the search icon shows.
	 */
	public boolean searchIconActive = true;
	public AutoCompleteTextView textInput;
	public ImageButton searchButton;
	public View.OnLongClickListener longClickListener = null;
	public View.OnClickListener clickListener = null;

	private void setBtnIcon( boolean active ) {
		// The image changes only when the state flips, so typing in a non-empty field does not
		// reload the drawable on each keystroke.
		if( searchIconActive != active ) {
			searchIconActive = active;
			searchButton.setImageResource( getImageResource() );
		}
	}

	private int getImageResource() {
		return searchIconActive ? R.drawable.com_ic_search_grey : R.drawable.com_ic_chevron_down;
	}

	public static void applyIconState( SearchBar searchBar, boolean active ) {
		searchBar.setBtnIcon( active );
	}

	@Override
	public void setEnabled( boolean enabled ) {
		textInput.setEnabled( enabled );
		searchButton.setEnabled( enabled );
		// Rebuilds the current icon from its resource and dims or restores it, so the enabled look
		// follows the icon chosen by the text state.
		final Drawable drawable = context.getResources().getDrawable( getImageResource() );
		AppUtils.setIconEnabled( drawable, enabled );
		searchButton.setImageDrawable( drawable );
	}

	public SearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.com_autocompletetextview_search, this, true);
		textInput = (AutoCompleteTextView) findViewById(R.id.txtAutoComplete);
		searchButton = (ImageButton) findViewById(R.id.BtnSearch);
		// Suggestions start after one typed character.
		textInput.setThreshold(1);

		textInput.setOnFocusChangeListener( new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			// Losing focus runs the validator set through setValidator on the typed text.
			if( !hasFocus ) {
				((AutoCompleteTextView) v).performValidation();
			}
		    }
		});

		if (null != attrs) {
			// Reads the hint at index 0 and the inputType at index 1 of the attribute array.
			// Without an inputType attribute, the field gets TYPE_NULL.
			TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.androidAttrs);
			int inputType = a.getInt(1, InputType.TYPE_NULL);
			String hint = a.getString(0);
			textInput.setInputType( inputType );
			textInput.setHint(hint);
			a.recycle();
		}
		textInput.addTextChangedListener(
			new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void afterTextChanged(Editable editable) {
				// Empty text switches to the search icon, and any text switches to the chevron.
				applyIconState( SearchBar.this, app.share.AppUtils.isCharSequenceEmpty(textInput.getText()));
			}
		});
		this.context = context;
	}
	
	@Override
	public int getBaseline() {
		return textInput.getBaseline();
	}
	
	public CharSequence getText() {
		return textInput.getText();
	}
	
	public EditText getTextView() {
		return textInput;
	}
	
	public void setAdapter(SimpleCursorAdapter adapter) {
		textInput.setAdapter( adapter );
		adapter.notifyDataSetChanged();
	}
	
	public void setError(CharSequence text) {
		textInput.setError( text );
	}
	
	public void setOnClickSearchListener(final View.OnClickListener listener) {
		this.clickListener = listener;
		searchButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// An empty field forwards the tap to the click listener, passing the button as the
				// view.
				if( app.share.AppUtils.isCharSequenceEmpty(textInput.getText() ) ) {
					if( null != clickListener ) clickListener.onClick( searchButton );
				} else {
					final PopupMenuHolder menu = new PopupMenuHolder( context, searchButton, R.menu.com_button_search, Gravity.END );
					// The open entry is hidden unless a long-click listener exists, because
					// choosing it calls that listener.
					if (longClickListener == null)
						menu.menu.findItem(R.id.com_menu_open).setVisible(false);
					else
						menu.menu.findItem( R.id.com_menu_open).setTitle(context.getString(2131624249, "" ));
					menu.callback = new PopupMenuHolder.MenuCallback() {
						public boolean menuItemClicked(int id) {
							if (id == R.id.com_menu_open)
								longClickListener.onLongClick( searchButton );
							else if (id == R.id.com_menu_edit)
								textInput.showDropDown();
							else if (id == R.id.com_menu_clear ) {
								// Clearing fires the text watcher, which puts the search icon
								// back.
								textInput.setText( "" );
							}
							// Reports every id as handled, including unknown ones.
							return true;
						}
					};
					menu.menuPopup.show();
				}
			}
		});
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		textInput.setOnItemClickListener( listener );
	}
	
	/**
	 * Kept in a field as well as set on the button, because the popup's open entry calls it.
	 */
	public void setOnLongClickSearchListener(View.OnLongClickListener listener) {
		this.longClickListener = listener;
		searchButton.setOnLongClickListener( listener );
	}
	
	public void setText(CharSequence text) {
		textInput.setText( text );
		// Setting text can start filtering and show matching suggestions, so the list is closed
		// right after.
		textInput.dismissDropDown();
	}
	
	public void setValidator(AutoCompleteTextView.Validator validator) {
		textInput.setValidator( validator );
	}
}
