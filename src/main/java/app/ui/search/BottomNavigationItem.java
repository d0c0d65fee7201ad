/*
 * Builds one cell of a bottom navigation bar and reacts to taps on it. The constructor inflates
 * the cell, adds it to the given row with equal weight and installs a click handler; the owner
 * then fills in the caption, icon and itemId. On a tap, the handler reads itemId and, through the
 * listener's main activity, either starts a list screen or opens the drawer, then flips selected.
 */
package app.ui.search;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.image.BaseDatabase;
import app.report.MainActivityCallback;

import com.service.secretary.AttendanceListActivity;
import com.service.secretary.MainActivity;
import com.service.secretary.PublisherListActivity;
import com.service.secretary.R;

public class BottomNavigationItem {
	public View view;
	public TextView captionView;
	public ImageView iconView;
	/**
	 * Stays -1 until the owner assigns it. With -1, or any id not handled in the switch, a tap
	 * only flips selected.
	 */
	public int itemId = -1;
	public BottomNavigationView.OnMenuItemSelectedListener listener;
	public boolean selected;

	public BottomNavigationItem(LayoutInflater inflater, LinearLayout navLayout, BottomNavigationView.OnMenuItemSelectedListener lst) {

		view = inflater.inflate( R.layout.com_bottom_navigation_item, null );
		captionView = (TextView) view.findViewById( R.id.textCaption );
		iconView = (ImageView) view.findViewById( R.id.imageIcon );
		navLayout.addView( view );
		// The params are read after addView because the row supplies them then. Width 0 with
		// weight 1 shares the row width equally, so three cells each get a third.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		lp.weight = 1f;
		lp.width = 0;
		view.setLayoutParams(lp);
		listener = lst;

		view.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is the main screen, which opens the screen for the tapped item
				MainActivityCallback callback = (MainActivityCallback) listener;
				// Ids 9, 10 and 11 all start the publisher list, differing in the ListMode extra
				// and in the Option or multi-selection extras. Id 20 starts the attendance list.
				// All four use request code 510.
				switch( itemId ) {
					case 9: {
						MainActivity activity = callback.activity;
						BaseDatabase.reportShortcutUsed( activity, "Reports" );
						Intent intent = new Intent( activity, PublisherListActivity.class );
						intent.putExtra( "ListMode", 1 );
						intent.putExtra( "Option", 10 );
						activity.putGroupExtra( intent );
						activity.startActivityForResult( intent, 510 );
						break;
					}
					case 10: {
						MainActivity activity = callback.activity;
						Intent intent = new Intent( activity, PublisherListActivity.class );
						intent.putExtra( "ListMode", 0 );
						activity.putGroupExtra( intent );
						activity.startActivityForResult( intent, 510 );
						break;
					}
					case 11: {
						MainActivity activity = callback.activity;
						Intent intent = new Intent( activity, PublisherListActivity.class );
						intent.putExtra( "ListMode", 3 );
						intent.putExtra( "ForMultiSelection", true );
						activity.putGroupExtra( intent );
						activity.startActivityForResult( intent, 510 );
						break;
					}
					case 20: {
						MainActivity activity = callback.activity;
						activity.startActivityForResult( new Intent( activity, AttendanceListActivity.class ), 510 );
						break;
					}
					case 100: {
						MainActivity activity = callback.activity;
						activity.drawerLayout.openDrawer( activity.drawerView, true );
						break;
					}
					default:
						break;
				}
				// Runs on every tap, including unknown ids, so selected is true after an odd
				// number of taps.
				selected = !selected;
			}
		});

	}
}
