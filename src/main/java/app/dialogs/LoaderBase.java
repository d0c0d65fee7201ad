package app.dialogs;

import android.content.Context;

public abstract class LoaderBase<D> extends a.k.b.a_2<D> {
    public LoaderBase(Context context) {
        super(context);
        f();
    }

    @Override
    public void h() {
        // Take the pending change flag and load again if it was set.
        boolean changed = this.g;
        this.g = false;
        this.h |= changed;
        if (changed) {
            e();
        }
    }
}
