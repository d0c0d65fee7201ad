/*
 * Fragment base that runs a single loader with id 0 through LoaderManager, using callbacks a
 * subclass assigns. It saves its tab index plus extra state supplied by the subclass. startLoader
 * initialises the loader once per fragment instance, while restartLoader replaces the loader for
 * new arguments; both force an immediate load.
 */
package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

public abstract class LoaderFragmentBase extends Fragment {
    public LoaderManager.LoaderCallbacks loaderCallbacks;
    public int tabIndex;
    public Context context;
    public Activity activity;
    public boolean loaderStarted = false;

    public abstract void restoreExtraState(Bundle bundle);

    public abstract void saveExtraState(Bundle bundle);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this.activity = getActivity();
        if (savedInstanceState != null) {
            // The tab index is read only when its key is present, so it stays 0 otherwise. Extra
            // state is restored whenever a saved bundle exists.
            if (savedInstanceState.containsKey("keyTab")) {
                this.tabIndex = savedInstanceState.getInt("keyTab");
            }
            restoreExtraState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("keyTab", this.tabIndex);
        saveExtraState(outState);
    }

    /**
     * Builds the same bundle that onSaveInstanceState writes, without needing a save event.
     */
    public Bundle createState() {
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putInt("keyTab", this.tabIndex);
        saveExtraState(savedInstanceState);
        return savedInstanceState;
    }

    public void restartLoader(Bundle bundle) {
        // Does nothing until loaderCallbacks is set. A running loader 0 is destroyed before the
        // restart.
        if (this.loaderCallbacks != null) {
            LoaderManager manager = LoaderManager.getInstance(this);
            if (manager.hasRunningLoaders()) {
                manager.destroyLoader(0);
            }
            manager.restartLoader(0, bundle, this.loaderCallbacks).forceLoad();
        }
    }

    public void startLoader(Bundle bundle) {
        if (!this.loaderStarted) {
            // The flag is set before initLoader, so further calls on this instance are ignored.
            this.loaderStarted = true;
            LoaderManager.getInstance(this).initLoader(0, bundle, this.loaderCallbacks).forceLoad();
        }
    }
}
