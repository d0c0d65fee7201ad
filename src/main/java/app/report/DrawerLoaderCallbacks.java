package app.report;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.NavigationDrawerFragment;
import com.service.secretary.MainActivity;
import com.service.secretary.R;

/**
 * Raw callback type, so data must be cast to DrawerData.
 */
public class DrawerLoaderCallbacks implements LoaderManager.LoaderCallbacks {

    public final MainActivity activity;

    public DrawerLoaderCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<MainActivity.DrawerData> onCreateLoader(int id, Bundle args) {
        return new MainActivity.DrawerLoader(activity, activity.drawerConfig);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only results from loader id 1 are applied.
        if (loader.getId() == 1) {
            activity.drawerData = (MainActivity.DrawerData) data;
            // selectedIndex must be a valid index into items, or get throws.
            activity.drawerData.items.get(activity.drawerData.selectedIndex).visible = activity.selectedItemVisible;

            DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            NavigationDrawerFragment navigationDrawer = activity.navigationDrawer;
            // The selection is cleared and reset to -1 before setUp, so setUp receives -1 as the
            // selected position.
            navigationDrawer.drawerListView.clearChoices();
            navigationDrawer.drawerListView.setSelection(-1);
            navigationDrawer.selectedPosition = -1;
            activity.navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, activity.drawerData.items,
                    activity.navigationDrawer.selectedPosition, -1L);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The null check covers a reset before any load has finished.
        if (activity.drawerData != null) {
            activity.drawerData.items.clear();
            activity.drawerData = null;
        }
    }
}
