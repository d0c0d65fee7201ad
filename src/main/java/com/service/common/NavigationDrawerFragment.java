/*
 * Shows the navigation list of DrawerItem entries and reports taps and long presses to the
 * attached activity, which must implement NavigationDrawerCallbacks. The host calls setUp after
 * the view exists to attach the adapter, the optional DrawerLayout and an ActionBarDrawerToggle.
 * Without a DrawerLayout the list still works, but no toggle is built and a leading app header
 * item is hidden. The selection lives in mCurrentSelectedPosition, which is saved across
 * recreation and mirrored as the checked row. A flag in default shared preferences makes the
 * drawer open by itself only until the user first opens it.
 */
package com.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.image.DrawerAdapter;
import app.image.DrawerAdapter.DrawerItem;
import app.image.DrawerAdapter.ItemKind;

import com.service.secretary.R;

import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
	/**
	 * Shared preference that tracks whether the user has opened the drawer.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "pnavigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	public NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	public ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Stays null when setUp was given no DrawerLayout; selectItem then closes nothing.
	 */
	public DrawerLayout mDrawerLayout;
	public ListView mDrawerListView;
	public View mFragmentContainerView;
	public DrawerAdapter mDrawerAdapter;

	/**
	 * Restored in onCreate from the saved state and written back in onSaveInstanceState.
	 */
	public int mCurrentSelectedPosition = 0;
	/**
	 * Set when the fragment is recreated from saved state; it stops setUp from opening the drawer
	 * again.
	 */
	public boolean mFromSavedInstanceState;
	public boolean mUserLearnedDrawer;
	public boolean mDrawerDisabled = false;
	/**
	 * When false, selectItem leaves the drawer open after a choice.
	 */
	public boolean mCloseOnSelect = true;

	public static final int DEFAULT_POSITION = 0;

  /**
   * Scans the list in order and returns the first position whose item's groupId equals id, or -1
   * when none does. It needs the list view to exist and every row to be a DrawerItem.
   */
  public int getPositionForId(long id) {
    for (int i = 0; i <= mDrawerListView.getCount() - 1; i++) {
      DrawerItem item = ((DrawerItem) mDrawerListView.getItemAtPosition(i));
      if (item.groupId == id)
        return i;
    }
    return -1;
  }

  public NavigationDrawerFragment() {
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Read in the flag indicating whether or not the user has demonstrated awareness of the
    // drawer. See PREF_USER_LEARNED_DRAWER for details.
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Defaults to false, so on a fresh install the drawer opens once in setUp.
    mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

    // Neither the view nor the adapter exists yet, so the selectItem call below only records the
    // position; the activity is not notified at this point.
    if (savedInstanceState != null) {
      mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
      mFromSavedInstanceState = true;
    }

    // Select either the default item (0) or the last selected item.
    selectItem(mCurrentSelectedPosition);
  }

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root must be a ListView, otherwise this cast throws.
		mDrawerListView = (ListView) inflater.inflate(
				R.layout.com_fragment_navigation_drawer, container, false);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		mDrawerListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
        // Long presses are forwarded only after setUp has built the adapter; the callback's return
        // value tells the list whether the press was consumed.
        if (callbacks != null && mDrawerAdapter != null) {
          List<DrawerItem> items = mDrawerAdapter.items;
          return callbacks.onNavigationItemLongClick(items.get(pos));
        }
				return false;
			}
		});

		return mDrawerListView;
	}

  public boolean isDrawerEnabled() {
    // True only when setUp built a toggle (a DrawerLayout was given) and the drawer has not been
    // disabled.
    return !mDrawerDisabled && mDrawerToggle != null;
	}

  /**
   * Checks the row, closes the drawer with animation when there is one and mCloseOnSelect is set,
   * then hands the item to the activity. Once the adapter exists, position must be a valid index
   * into its items, since List.get throws otherwise.
   */
  public final void selectItem(int position) {
    selectPosition(position, true);
    if (mDrawerLayout != null && mCloseOnSelect) {
      mDrawerLayout.closeDrawer(mFragmentContainerView, true);
    }
    if (callbacks != null && mDrawerAdapter != null) {
      List<DrawerItem> items = mDrawerAdapter.items;
      callbacks.onNavigationItemSelected(items.get(position));
    }
  }

  /**
   * Returns true only when pos isn't -1 and the list view exists. With update true the position is
   * stored even if the view is missing; with update false the row is unchecked and the stored
   * position is left alone.
   */
  public boolean selectPosition(int pos, boolean update) {
    if (pos != -1) {
      int position = pos;
      if (update) {
        mCurrentSelectedPosition = pos;
      }
      if (mDrawerListView != null) {
        mDrawerListView.setItemChecked(position, update);
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null for -1, for a missing view, or for a position past the end of the list.
   */
  public DrawerItem getSelectedItem() {
    if (mCurrentSelectedPosition == -1 || mDrawerListView == null
        || mCurrentSelectedPosition >= mDrawerListView.getCount())
      return null;
    return (DrawerItem) mDrawerListView.getItemAtPosition(mCurrentSelectedPosition);
  }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A failed cast is rethrown with a message naming the interface the activity must
			// implement.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that list events after detach are not forwarded to a stale activity.
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle consume the home button press, which opens or closes the drawer.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

  /**
   * Implemented by the host activity; the long-click result reports whether the press was handled.
   */
  public static interface NavigationDrawerCallbacks {
    void onNavigationItemSelected(DrawerItem item);
    boolean onNavigationItemLongClick(DrawerItem item);
  }

  /**
   * Must run after onCreateView, since it sets the adapter on mDrawerListView, and the host must
   * be an AppCompatActivity with a support action bar. A negative currentPosition means look the
   * position up by group id: for example, currentPosition -1 with id 7 checks the first row whose
   * groupId is 7, or nothing if no row has it. A null drawerLayout gives a fixed list: a leading
   * AppHeader item is hidden and no toggle is built.
   */
  public final void setUp(int fragmentId, DrawerLayout drawerLayout, final List<DrawerItem> items, int currentPosition, long id) {
    if (drawerLayout == null && items.get(0).kind == ItemKind.AppHeader)
      items.get(0).visible = false;
    Activity fragmentCallingActivity = getActivity();
    AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentCallingActivity;
    ActionBar actionBar  = appCompatActivity.getSupportActionBar();

    mDrawerAdapter = new DrawerAdapter(actionBar.getThemedContext(), items);
    mDrawerListView.setAdapter(mDrawerAdapter);
    // Only marks the row; the activity is not notified of this initial selection.
    selectPosition(currentPosition < 0 ? getPositionForId(id) : currentPosition, true);
    mFragmentContainerView = getActivity().findViewById(fragmentId);
    mDrawerLayout = drawerLayout;

    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    if (mDrawerLayout != null) {
      mDrawerToggle = new ActionBarDrawerToggle(
              getActivity(),
              mDrawerLayout,
              R.string.com_navigation_drawer_open,
              R.string.com_navigation_drawer_close
      ) {
        @Override
        public void onDrawerOpened(View drawerView) {
          super.onDrawerOpened(drawerView);
          // The preference write below needs getActivity, so it is skipped once the fragment is no
          // longer added.
          if (!isAdded()) {
            return;
          }
          // Stored once, so later setUp calls no longer open the drawer by themselves.
          if (!mUserLearnedDrawer) {
            mUserLearnedDrawer = true;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
          }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
          super.onDrawerClosed(drawerView);
          if (!isAdded()) {
            return;
          }
        }
      };
      // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
      if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
        mDrawerLayout.openDrawer(mFragmentContainerView, true);
      }

      // Posted so that it runs after the current layout pass and the toggle icon matches the
      // drawer's actual open or closed state.
      mDrawerLayout.post(new Runnable() {
        @Override
        public void run()
        {
          mDrawerToggle.syncState();
        }
      });

      // Registers the toggle so that drawer open and close events reach the overrides above.
      mDrawerLayout.setDrawerListener(mDrawerToggle);
    }
  }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

  /**
   * For items changed in place; the list redraws from the same items list.
   */
  public void refreshDrawerItems() {
    if (mDrawerAdapter != null) {
      mDrawerAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Bundle key for the selected position in the saved state.
   */
  private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
}
