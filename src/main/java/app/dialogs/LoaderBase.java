package app.dialogs;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public abstract class LoaderBase<D> extends AsyncTaskLoader<D> {
    public LoaderBase(Context context) {
        super(context);
        onContentChanged();
    }

    @Override
    public void onStartLoading() {
        // Take the pending change flag and load again if it was set.
        if (takeContentChanged()) {
            forceLoad();
        }
    }
}
