package app.dialogs;

import android.os.Bundle;

public abstract class TabFragmentBase extends a.h.a.d {
    public int tabIndex;

    @Override
    public void K(Bundle savedInstanceState) {
        super.K(savedInstanceState);
        if (savedInstanceState != null) {
            this.tabIndex = savedInstanceState.getInt("keyTab");
        }
    }

    @Override
    public void d0(Bundle outState) {
        outState.putInt("keyTab", this.tabIndex);
    }
}
