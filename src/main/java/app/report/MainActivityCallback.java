/*
 * Keeps a reference to the main activity for use as a bottom-navigation menu item listener.
 */
package app.report;

import app.ui.search.BottomNavigationView;

import com.service.secretary.MainActivity;

public class MainActivityCallback implements BottomNavigationView.OnMenuItemSelectedListener {

    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }
}
