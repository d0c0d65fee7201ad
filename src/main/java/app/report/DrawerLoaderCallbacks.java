/*
 * Loads the drawer menu model through a loader, stores it on the activity when the loader with id
 * 1 finishes, and rebuilds the navigation drawer from its items. On reset it drops that model. The
 * activity supplies the date the loader is built with, the drawer fragment that receives the
 * items, and the needsRefresh flag copied onto the first item.
 */
package app.report;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.NavigationDrawerFragment;
import com.service.secretary.MainActivity;
import com.service.secretary.R;

/**
 * Raw callback type, so data must be cast to MenuModel.
 */
public class DrawerLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    public final MainActivity activity;

    public DrawerLoaderCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<MainActivity.MenuModel> onCreateLoader(int id, Bundle args) {
        // The loader is built with the activity's currentDate as it stands when the loader is
        // created.
        return new MainActivity.MenuLoader(activity, activity.currentDate);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only id 1 is handled; results delivered for any other id are ignored and leave menuData
        // as it was.
        if (loader.getId() == 1) {
            activity.menuData = (MainActivity.MenuModel) data;
            // firstIndex must be a valid index into items, or get throws.
            activity.menuData.items.get(activity.menuData.firstIndex).visible = activity.needsRefresh;

            DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            NavigationDrawerFragment navigationDrawer = activity.drawerFragment;
            // The list choice and the stored position are both reset to -1 before setUp, so the
            // rebuilt drawer starts with no item selected, and that -1 is the position passed into
            // setUp.
            navigationDrawer.mDrawerListView.clearChoices();
            navigationDrawer.mDrawerListView.setSelection(-1);
            navigationDrawer.mCurrentSelectedPosition = -1;
            activity.drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, activity.menuData.items,
                    activity.drawerFragment.mCurrentSelectedPosition, -1L);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The null check covers a reset that arrives before any load has finished.
        if (activity.menuData != null) {
            activity.menuData.items.clear();
            activity.menuData = null;
        }
    }
}
