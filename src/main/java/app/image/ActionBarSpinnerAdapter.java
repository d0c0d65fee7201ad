/*
 * Runs a dropdown Spinner placed in the activity's toolbar, listing group items, and remembers
 * which item was chosen per pager tab. The Spinner reports selections to
 * SpinnerItemSelectListener, which calls selectListener and then either clears the one-shot
 * suppressSelect flag or stores the chosen id. Stored ids live in a private SharedPreferences file
 * named prefsName, under the key "id" plus the tab id. setTitleAndItems and updateItems load the
 * list and restore the stored id for the current tab. The toolbar's own title is shown only while
 * there are no items or the Spinner is hidden.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.dialogs.AppUtils;

import com.service.common.widgets.MyToolbar;
import com.service.secretary.R;

import java.util.List;

public class ActionBarSpinnerAdapter extends ArrayAdapter {
    public Spinner spinner;
    public List<AppUtils.GroupItem> items = null;
    public Context context;
    public OnSpinnerItemChosenListener selectListener;
    public MyToolbar toolbar;
    public Activity activity;
    public TabPagerAdapter pagerAdapter = null;
    public CharSequence titleText = null;
    public CharSequence subtitleText = null;
    public boolean titleSet = false;
    public boolean subtitleSet = false;
    public ActionBar actionBar;
    /**
     * One-shot flag: set before a programmatic selection so the listener reports it as suppressed
     * and skips saving; the listener clears it.
     */
    public boolean suppressSelect = false;
    public String prefsName = "";
    /**
     * Returned by getStoredId when no id has been stored for a tab.
     */
    public long defaultId;

    public ActionBarSpinnerAdapter(AppCompatActivity activity) {
        // Without a pager every selection is stored under tab id 0, and -2 is returned when
        // nothing is stored yet.
        this(activity, activity.getSupportActionBar(), null, -2, "");
    }

    public ActionBarSpinnerAdapter(Activity activity, ActionBar actionBar, TabPagerAdapter pagerAdapter, long defaultId, String prefsName) {
        super(actionBar.getThemedContext(), R.layout.com_actionbar_dropdown_item, android.R.id.text1);
        this.actionBar = actionBar;
        actionBar.setDisplayShowTitleEnabled(false);

        // The activity's layout must contain a MyToolbar with id toolbar, because the Spinner is
        // added to it below.
        MyToolbar toolbar = activity.findViewById(R.id.toolbar);

        this.activity = activity;
        this.context = activity;
        this.spinner = new Spinner(activity);
        // From API 16 the Spinner's background is removed; older versions paint it with the
        // theme's colorPrimary instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.spinner.setBackground(null);
        else
            this.spinner.setBackgroundColor(AppUtils.resolveThemeAttrData(this.context, R.attr.colorPrimary));
        this.spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.spinner.setPadding(0, 0, 0, 0);
        this.spinner.setMinimumWidth(AppUtils.dpToPx(activity, 128));
        this.spinner.setOnItemSelectedListener(new SpinnerItemSelectListener(this));

        this.toolbar = toolbar;
        this.toolbar.addView(this.spinner);
        this.spinner.setAdapter(this);

        this.pagerAdapter = pagerAdapter;
        this.defaultId = defaultId;

        // An empty or null name falls back to the activity's class name plus "2", so each activity
        // gets its own preferences file.
        if (app.share.AppUtils.isNullOrEmpty(prefsName))
            this.prefsName = activity.getClass().getName() + "2";
        else
            this.prefsName = prefsName;

    }

    public ActionBarSpinnerAdapter(AppCompatActivity activity, TabPagerAdapter pagerAdapter, long defaultId) {
        this(activity, activity.getSupportActionBar(), pagerAdapter, defaultId, "");
    }

    /**
     * Resolves the position to its tab id through the pager, or uses tab id 0 without one, then
     * reads the id stored for that tab.
     */
    public long getStoredIdForPosition(int position) {
        int tabId = 0;
        if (this.pagerAdapter != null)
            tabId = this.pagerAdapter.getTabAt(position).id;
        return this.getStoredId(tabId);
    }

    /**
     * Stores the id under whatever tab the pager currently shows, so each tab keeps its own last
     * selection.
     */
    public void saveSelectedId(long id) {

        int tabId = 0;
        if (this.pagerAdapter != null)
            tabId = this.pagerAdapter.currentTabId();
        this.saveSelection(tabId, id);

    }

    public void saveSelection(int tabId, long id) {
        SharedPreferences prefs = this.activity.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // For example, tabId 3 and id 42 store 42 under "id3"; apply() writes asynchronously.
        prefEditor.putLong("id" + tabId, id);
        prefEditor.apply();
    }

    public final String getItemLabel(int position) {
        return items.get(position).displayName;
    }

    public int getSelectedPosition() {
        return this.spinner.getSelectedItemPosition();
    }

    /**
     * The id restored for the current pager position becomes the selection, the fixed title
     * replaces each row's title, and the subtitle goes back to showing the item's name.
     */
    public void setTitleAndItems(CharSequence title, List<AppUtils.GroupItem> itemList) {

        int position = 0;
        if (this.pagerAdapter != null)
            position = this.pagerAdapter.currentPosition();
        updateItems(itemList, this.getStoredIdForPosition(position));
        subtitleSet = false;
        titleText = title;
        titleSet = true;

        notifyDataSetChanged();
    }

    /**
     * Does nothing when the position is already selected, so no listener call happens and the flag
     * is left unchanged.
     */
    public void selectPosition(int position, boolean suppressChanged) {
        if (getSelectedPosition() != position) {
            suppressSelect = suppressChanged;
            spinner.setSelection(position);
        }
    }

    public void selectPositionQuietly(int position) {
        if (getSelectedPosition() != position) {
            suppressSelect = true;
            spinner.setSelection(position);
        }
    }

    /**
     * Rebuilds the adapter contents and selects the item whose id matches selectedId. If several
     * items share that id, the last one wins. A match selects quietly, so nothing is saved. With
     * no match, position 0 is selected and reported as a normal change, which then stores its id.
     * For example, ids [5, 7, 9] with selectedId 7 give a quiet selection of position 1.
     */
    public final void updateItems(List<AppUtils.GroupItem> itemList, long selectedId) {

        items = itemList;
        clear();
        int position = 0;
        boolean found = false;

        if (items != null) {
            int i = 0;
            for (AppUtils.GroupItem item : items) {
                add(item);
                if (item.id == selectedId) {
                    position = i;
                    found = true;
                }
                i++;
            }

        }
        selectPosition(position, found);

        // A null list shows the toolbar title; any list, even an empty one, hides it in favour of
        // the Spinner.
        boolean visible = items == null;

        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(visible);
        else
            toolbar.setDisplayShowTitleEnabled(visible);
    }

    public void setSubtitle(CharSequence text) {
        subtitleText = text;
        subtitleSet = true;
        notifyDataSetChanged();
    }

    /**
     * Falls back to defaultId when the key "id" plus tabId is absent.
     */
    public long getStoredId(int tabId) {
        SharedPreferences prefs = this.activity.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        return prefs.getLong("id" + tabId, defaultId);

    }

    public void setTitle(CharSequence title) {
        titleText = title;
        titleSet = true;
        notifyDataSetChanged();
    }

    /**
     * The title is visible exactly when the Spinner is hidden.
     */
    public void setSpinnerVisible(boolean spinnerVisible) {
        this.spinner.setVisibility(spinnerVisible ? View.VISIBLE : View.GONE);

        boolean titleVisible = !spinnerVisible;
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(titleVisible);
        else
            toolbar.setDisplayShowTitleEnabled(titleVisible);
    }

    public static class SpinnerViewHolder {
        public TextView titleView;
        public TextView subtitleView;
    }

    /**
     * Uses the first item with the given id; an id not in the list leaves the selection untouched.
     */
    public void selectById(long id, boolean suppressChanged) {
        int position = -1;

        if (items != null) {

            int i = 0;
            for (AppUtils.GroupItem item : items) {

                if (item.id == id) {
                    position = i;
                    break;
                }
                ++i;
            }
        }
        if (position != -1) {
            selectPosition(position, suppressChanged);
        }
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);

        // The separator is shown only on rows whose item is marked selected.
        view.findViewById(R.id.sepView).setVisibility(items.get(position).selected ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Builds the collapsed Spinner view: it inflates the selected-item layout once with a
     * pressed-state background and caches its text views in a SpinnerViewHolder tag. The title
     * shows titleText once set, otherwise the item's name. The subtitle works the same way with
     * subtitleText.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        SpinnerViewHolder holder;

        if (convertView == null) {
            Context context = getContext();
            view = View.inflate(context, R.layout.com_actionbar_selected_item, null);

            int version = Build.VERSION.SDK_INT;

            StateListDrawable selBg = AppUtils.createPressedStateDrawable(context);

            if (version >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(selBg);
            else
                view.setBackgroundDrawable(selBg);

            holder = new SpinnerViewHolder();
            holder.titleView = view.findViewById(R.id.txtTitle);
            holder.subtitleView = view.findViewById(R.id.txtSubTitle);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SpinnerViewHolder) view.getTag();
        }

        if (holder.titleView != null)
            holder.titleView.setText(titleSet ? this.titleText : items.get(position).displayName);

        if (holder.subtitleView != null)
            holder.subtitleView.setText(subtitleSet ? this.subtitleText : items.get(position).displayName);

        // The prepared view is passed as convertView, so ArrayAdapter reuses it instead of
        // inflating the dropdown-item layout.
        return super.getView(position, view, parent);
    }


    public interface OnSpinnerItemChosenListener {

        /**
         * suppressChanged is true when the selection was made programmatically and its id was not
         * saved.
         */
        void onItemChosen(int position, long id, boolean suppressChanged);
    }
}
