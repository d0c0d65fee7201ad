/*
 * Fragment base that keeps a selected item id and tab index across recreation. On create it reads
 * them from the saved state when there is one, otherwise the item id from the fragment arguments.
 * Both are written back when state is saved.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class DetailFragmentBase extends Fragment {
    public int tabIndex;
    public Context context;
    public Bundle args;
    public long itemId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        if (savedInstanceState != null) {
            this.args = savedInstanceState;
            this.tabIndex = savedInstanceState.getInt("keyTab");
        } else {
            this.args = getArguments();
        }
        Bundle bundle = this.args;
        // Falls back to -1 when there is no bundle or the _id key is absent.
        this.itemId = bundle != null ? bundle.getLong("_id", -1L) : -1L;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the same keys onCreate reads, so the saved bundle can stand in for the
        // arguments.
        outState.putLong("_id", this.itemId);
        outState.putInt("keyTab", this.tabIndex);
    }
}
