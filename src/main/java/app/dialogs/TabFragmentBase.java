/*
 * Fragment base that keeps its tab index across recreation. The index is written under keyTab on
 * save and read back on create; without saved state it stays 0.
 */
package app.dialogs;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class TabFragmentBase extends Fragment {
    public int tabIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.tabIndex = savedInstanceState.getInt("keyTab");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("keyTab", this.tabIndex);
    }
}
