package app.report;

import app.dialogs.navigation.NavigationMenu;

import com.service.secretary.MainActivity;

/**
 * Keeps the activity for navigation menu selection callbacks.
 */
public class MainActivityCallback implements NavigationMenu.OnMenuItemSelectedListener {

    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }
}
