package app.dialogs;

import android.content.Context;
import android.os.Bundle;

public abstract class DetailFragmentBase extends a.h.a.d {
    public int tabIndex;
    public Context context;
    public Bundle args;
    public long itemId;

    @Override
    public void K(Bundle savedInstanceState) {
        super.K(savedInstanceState);
        this.context = d();
        if (savedInstanceState != null) {
            this.args = savedInstanceState;
            this.tabIndex = savedInstanceState.getInt("keyTab");
        } else {
            this.args = this.h;
        }
        Bundle bundle = this.args;
        this.itemId = bundle != null ? bundle.getLong("_id", -1L) : -1L;
    }

    @Override
    public void d0(Bundle outState) {
        outState.putLong("_id", this.itemId);
        outState.putInt("keyTab", this.tabIndex);
    }
}
