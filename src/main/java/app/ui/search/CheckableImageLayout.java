/*
 * Adds a check image to the checkable row that is shown while checked and hidden otherwise.
 */
package app.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.service.secretary.R;

public class CheckableImageLayout extends CheckableRelativeLayout {
	
	public ImageView checkImage = null;

	public CheckableImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setChecked(boolean isChecked ) {
		super.setChecked( isChecked );
		// The image is looked up on the first call and cached. If no such child exists, the lookup
		// is retried next time and only the background changes.
		if( null == checkImage ) {
			checkImage = (ImageView) findViewById( R.id.com_ImageCheck );
			if( null == checkImage ) return;
		}
		checkImage.setVisibility( isChecked ? View.VISIBLE : View.GONE );
    }
}
