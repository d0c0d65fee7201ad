/*
 * Makes a relative layout usable as a checkable list row whose background shows the checked state.
 */
package app.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.service.secretary.R;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	public Context context;
	public boolean checked = false;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setChecked(boolean aChecked) {
		// Checked rows get the selected colour. Unchecked rows drop their background entirely,
		// through setBackground on API 16 and later and setBackgroundDrawable before that.
		checked = aChecked;
		if (checked) {
			setBackgroundResource( R.color.com_drawer_item_selected );
		}
		else if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			this.setBackground( null );
		} else {
			this.setBackgroundDrawable( null );
		}
	}

	@Override
	public void toggle() {
		this.setChecked(!checked);
	}

}
