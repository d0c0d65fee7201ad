package app.image;

import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards Spinner selections to the owner's selectListener, taking the id from the owner's item
 * list. A quiet selection only clears suppressSelect, and a normal one stores the id for the
 * current tab. selectListener must be set before any selection fires.
 */
public class SpinnerItemSelectListener implements AdapterView.OnItemSelectedListener {
    public final ActionBarSpinnerAdapter owner;

    public SpinnerItemSelectListener(ActionBarSpinnerAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        long key = owner.items.get(position).id;
        owner.selectListener.onItemChosen(position, key, owner.suppressSelect);
        if (owner.suppressSelect)
            owner.suppressSelect = false;
        else
            owner.saveSelectedId(key);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
