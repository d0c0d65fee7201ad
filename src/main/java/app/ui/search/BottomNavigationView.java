/*
 * Hosts a horizontal row of bottom navigation cells inflated from a layout. The constructor
 * inflates the container and finds the row. addItem then creates a cell, labels it and records it
 * by menu id, and addSeparator inserts a one-dp divider. Each cell keeps the listener held when it
 * was created, so setOnMenuItemSelectedListener must come before addItem.
 */
package app.ui.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.dialogs.AppUtils;

import com.service.secretary.R;

import java.util.HashMap;
import java.util.Map;

public class BottomNavigationView extends LinearLayout {

	/**
	 * Has no methods. It only types the object handed to each cell, which the cell casts to
	 * MainActivityCallback on a tap.
	 */
	public interface OnMenuItemSelectedListener {
	}

	public Context context = null;
	public LayoutInflater inflater = null;
	public LinearLayout navLayout;
	/**
	 * Keyed by menu id. Adding the same id twice replaces the map entry but leaves the earlier
	 * cell in the row.
	 */
	public Map<Integer, BottomNavigationItem> items;
	public OnMenuItemSelectedListener menuItemListener = null;

	public void addItem(int menuId, int titleId, int imageId) {
		String title = context.getString( titleId );
		BottomNavigationItem item = new BottomNavigationItem( inflater, navLayout, menuItemListener );
		item.captionView.setText( title );
		item.iconView.setImageResource( imageId );
		item.itemId = menuId;
		item.view.setVisibility( View.VISIBLE );
		items.put( menuId, item );
	}

	public void addSeparator() {
		View shadow = new View( context, null );
		shadow.setBackgroundColor( AppUtils.getColorCompat( context, R.color.com_bottom_navigation_sep ) );
		LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams( AppUtils.dpToPx( context, 1 ), LayoutParams.MATCH_PARENT );
		navLayout.addView( shadow, lp );
	}

	public BottomNavigationView(Context context, AttributeSet attrs) {
		super( context, attrs );
		this.context = context;
		inflater = LayoutInflater.from( context );
		inflater.inflate( R.layout.com_bottom_navigation_view, this, true );

		navLayout = (LinearLayout) findViewById( R.id.linearLayout );
		items = new HashMap<>();
	}

	public void setBackgroundColorId( int colorId ) {
		View view = findViewById( R.id.linearLayout0 );
		view.setBackgroundColor( AppUtils.getColorCompat( context, colorId ) );
	}

	public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
		menuItemListener = listener;

	}
}
