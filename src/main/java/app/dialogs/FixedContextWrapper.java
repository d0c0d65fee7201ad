/*
 * Context wrapper whose getResources builds a DateFormatFixResources over the base resources'
 * assets, metrics and configuration on first call and reuses it afterwards. String formatting
 * through this context therefore gets the conversion retry.
 */
package app.dialogs;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

public final class FixedContextWrapper extends ContextWrapper {
    public Resources resources;

    public FixedContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources baseResources = super.getResources();
            resources = new DateFormatFixResources(this, baseResources.getAssets(), baseResources.getDisplayMetrics(), baseResources.getConfiguration());
        }
        return resources;
    }
}
