package app.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public abstract class LoaderFragmentBase extends a.h.a.d {
    public a.k.a.a_2.a_3 loaderCallbacks;
    public int tabIndex;
    public Context context;
    public Activity activity;
    public boolean loaderStarted = false;

    public abstract void restoreExtraState(Bundle bundle);

    public abstract void saveExtraState(Bundle bundle);

    @Override
    public void K(Bundle savedInstanceState) {
        super.K(savedInstanceState);
        this.context = this.activity = d();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("keyTab")) {
                this.tabIndex = savedInstanceState.getInt("keyTab");
            }
            restoreExtraState(savedInstanceState);
        }
    }

    @Override
    public void d0(Bundle outState) {
        outState.putInt("keyTab", this.tabIndex);
        saveExtraState(outState);
    }

    public Bundle createState() {
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putInt("keyTab", this.tabIndex);
        saveExtraState(savedInstanceState);
        return savedInstanceState;
    }

    public void restartLoader(Bundle bundle) {
        if (this.loaderCallbacks != null) {
            a.k.a.a_2 manager = a.k.a.a_2.c(this);
            if (manager.d()) {
                manager.a(0);
            }
            manager.f(0, bundle, this.loaderCallbacks).e();
        }
    }

    public void startLoader(Bundle bundle) {
        if (!this.loaderStarted) {
            this.loaderStarted = true;
            a.k.a.a_2.c(this).e(0, bundle, this.loaderCallbacks).e();
        }
    }
}
