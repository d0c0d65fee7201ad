/*
 * Turns the search bar into an e-mail field with contact suggestions and a button that opens the
 * system e-mail picker. Suggestions are wired only when contact-read permission is already
 * granted. The picker result returns to the activity under request code requestOffset plus 30003.
 */
package app.ui.search;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import app.dialogs.AppUtils;

import com.service.secretary.R;

public class EmailSearchBar extends SearchBar {
	
	public final static int NONE = 0;
	public SimpleCursorAdapter adapter;
	public Activity activity;
	/**
	 * Added to 30003 to form the request code: the default NONE gives 30003, and 5 would give
	 * 30008.
	 */
	public int requestOffset = NONE;
	
	public EmailSearchBar(Activity context, AttributeSet attrs) {
		super(context, null);
		activity = context;
		textInput.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
		boolean enabled;
		// There are three cases. If permission is granted, the cursor adapter is wired and the
		// button enabled. Below Android 6, where permission cannot be requested at run time, the
		// button is hidden and gets no click handler. From Android 6 on, the button works but
		// there are no suggestions.
		if (AppUtils.hasPermission( this.context, Manifest.permission.READ_CONTACTS ) ) {

			String[] from = new String[] { Phone.DISPLAY_NAME, Email.DATA };
			int[] to = new int[] { android.R.id.text1, android.R.id.text2 };

			adapter = new SimpleCursorAdapter( this.context, R.layout.com_simple_list_item_2, null, from, to, 0 );
			adapter.setFilterQueryProvider( new EmailQueryProvider( this ) );
			adapter.setCursorToStringConverter( new NoOpAdapterListener( this ) );
			setAdapter( adapter );
			enabled = true;
		} else if( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ) {
			enabled = false;
			searchButton.setVisibility( View.GONE );
		} else {
			enabled = true;
		}
		if( enabled ) setOnClickSearchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			// Any exception from starting the picker, such as no activity handling the intent, is
			// shown as a toast.
			try { activity.startActivityForResult( getIntentPickEmail(), requestOffset + 30003 );
			} catch( Exception e ) {
				app.share.AppUtils.showExceptionToast( e, activity );
			}
	        }
		});
	}
	
	public static Intent getIntentPickEmail() {
		Intent intent = new Intent( Intent.ACTION_PICK, Email.CONTENT_URI );
		intent.setType( Email.CONTENT_TYPE );
		return intent;
	}

}
