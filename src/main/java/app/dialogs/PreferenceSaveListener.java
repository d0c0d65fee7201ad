/*
 * Check-change listener that stores each toggle of a compound button as a boolean under its key in
 * the default shared preferences. apply writes it asynchronously.
 */
package app.dialogs;

import android.preference.PreferenceManager;
import android.widget.CompoundButton;

public final class PreferenceSaveListener implements CompoundButton.OnCheckedChangeListener {
    public final String key;

    public PreferenceSaveListener(String key) {
        this.key = key;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(button.getContext()).edit().putBoolean(key, checked).apply();
    }
}
