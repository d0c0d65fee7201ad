/*
 * Resources subclass that retries a formatted string lookup when the format's conversion doesn't
 * fit the argument type. It swaps that conversion for %s and formats again with the configuration
 * locale.
 */
package app.dialogs;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.IllegalFormatConversionException;

public class DateFormatFixResources extends Resources {
    public DateFormatFixResources(FixedContextWrapper fixedContextWrapper, AssetManager assetManager, DisplayMetrics displayMetrics, Configuration configuration) {
        super(assetManager, displayMetrics, configuration);
    }

    @Override
    public String getString(int resId, Object... args) {
        try {
            return super.getString(resId, args);
        } catch (IllegalFormatConversionException e) {
            Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
            // Example: "Day %d" given a String argument throws with conversion 'd', so "%d"
            // becomes "%s" and "Day %s" is formatted. Every "%d" in the string is replaced.
            String oldFormat = getString(resId);
            return String.format(getConfiguration().locale, oldFormat.replaceAll("%" + e.getConversion(), "%s"), args);
        }
    }
}
