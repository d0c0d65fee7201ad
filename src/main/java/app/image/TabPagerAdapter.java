/*
 * Holds an ordered list of tabs, each with an id and a title, and builds one fragment per tab
 * through createFragment. Each fragment records its tab id in a field that depends on its type.
 * getItemPosition reads that id back and maps it to the tab's current index, so fragments of
 * removed tabs are dropped. addTab and clearTabs keep tabCount in step with the list, and the
 * action bar's tabs too when it is in tab mode. initialSelect and pendingScroll are set by
 * setCurrentTab and PageSelectTask and passed to the listener in onPageSelected.
 */
package app.image;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import app.dialogs.CursorListFragment;
import app.dialogs.DetailFragmentBase;
import app.dialogs.LoaderFragmentBase;
import app.dialogs.TabFragmentBase;

import com.service.secretary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over tabs identified by id rather than position. Each fragment carries its tab id.
 * Tabs are mirrored to the action bar only when it is in tab navigation mode.
 */
public abstract class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    public ActionBar actionBar = null;
    public ViewParent contentParent = null;
    public Bundle savedState;
    public FragmentActivity activity;
    public List<TabInfo> tabs = new ArrayList<>();
    public ViewPager viewPager;
    public int tabCount = 0;
    public OnTabChangedListener tabListener;
    /**
     * Stays true until the first setCurrentTab call; while true, page changes are not mirrored to
     * the action bar.
     */
    public boolean initialSelect = true;
    /**
     * True while a page change asked for in code is still on its way; onPageSelected passes it on
     * and resets it.
     */
    public boolean pendingScroll = false;

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public int getItemPosition(Object object) {
        int tabIndex;
        if (object instanceof CursorListFragment)
            tabIndex = ((CursorListFragment) object).keyTab;
        else if (object instanceof LoaderFragmentBase)
            tabIndex = ((LoaderFragmentBase) object).tabIndex;
        else if (object instanceof DetailFragmentBase)
            tabIndex = ((DetailFragmentBase) object).tabIndex;
        else if (object instanceof TabFragmentBase)
            tabIndex = ((TabFragmentBase) object).tabIndex;
        else
            return -1;
        int index = indexOfTabId(tabIndex);
        // POSITION_NONE makes the pager remove a fragment whose tab id is no longer in the list.
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        int i = 0;

        for (TabInfo tab : tabs) {
            if (position == i)
                return tab.title;
            else
                ++i;
        }

        return null;

    }

    @Override
    public long getItemId(int position) {
        TabInfo tabAt = getTabAt(position);
        // FragmentPagerAdapter tags fragments by this id, so a fragment stays tied to its tab id
        // rather than its position. -1 is returned past the end.
        return tabAt == null ? -1 : tabAt.id;
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tab = getTabAt(position);
        Fragment fragment = createFragment(tab.id);
        // The new fragment gets the tab id in the field its type uses, which is the same field
        // getItemPosition reads back.
        if (fragment instanceof CursorListFragment) {
            ((CursorListFragment) fragment).keyTab = tab.id;
        } else if (fragment instanceof LoaderFragmentBase) {
            ((LoaderFragmentBase) fragment).tabIndex = tab.id;
        } else if (fragment instanceof DetailFragmentBase) {
            ((DetailFragmentBase) fragment).tabIndex = tab.id;
        } else if (fragment instanceof TabFragmentBase) {
            ((TabFragmentBase) fragment).tabIndex = tab.id;
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // An existing fragment is added back to the pending transaction instead of being created
        // again (getItem).
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        int tabIndex;
        if (fragment instanceof CursorListFragment)
            tabIndex = ((CursorListFragment) fragment).keyTab;
        else if (fragment instanceof LoaderFragmentBase)
            tabIndex = ((LoaderFragmentBase) fragment).tabIndex;
        else if (fragment instanceof DetailFragmentBase)
            tabIndex = ((DetailFragmentBase) fragment).tabIndex;
        else if (fragment instanceof TabFragmentBase)
            tabIndex = ((TabFragmentBase) fragment).tabIndex;
        else
            throw new IllegalStateException("Fragment must implement ListFragmentBase or FragmentBase.");

        // Lets the subclass apply the tab id to a fragment that may have been restored rather than
        // newly created.
        setTabId(fragment, tabIndex);

        return fragment;
    }

    public class TabInfo {
        public int id;
        public String title;
        /**
         * Position in the list at the time the tab was added.
         */
        public int index;

        public TabInfo(int id, String title, int index) {
            this.id = id;
            this.title = title;
            this.index = index;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int i) {

        // With action bar tabs, a collapsed tab Spinner may sit outside the content view, so it is
        // found and kept in step too.
        if (!initialSelect && actionBar != null) {
            actionBar.setSelectedNavigationItem(i);
            Spinner spinner = findSpinner(contentParent);
            if (spinner != null)
                spinner.setSelection(i);
        }
        if (tabListener != null)
            tabListener.onTabSelected(i, getTabAt(i).id, initialSelect, pendingScroll);
        pendingScroll = false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void selectTab(int position) {
        // A single tab gets no smooth scroll, which also hides the tab strip.
        setCurrentTab(position, tabCount > 1);
    }

    public void clearTabs() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
        // The current position is stored under "LastTab" in the default preferences before the
        // tabs are dropped.
        editor.putInt("LastTab", this.currentPosition());
        editor.apply();
        tabs.clear();
        tabCount = 0;
        if (actionBar != null)
            actionBar.removeAllTabs();
    }

    public void addTab(String title, int id) {
        TabInfo tab = new TabInfo(id, title, tabs.size());
        tabCount++;
        tabs.add(tab);
        if (actionBar != null) {
            ActionBar.Tab actionTab = actionBar.newTab().setText(tab.title);
            // When the action bar is in tab mode, the concrete subclass must implement
            // ActionBar.TabListener, or this cast throws.
            actionTab.setTabListener((ActionBar.TabListener) this);
            actionBar.addTab(actionTab, tab.index);
        }
    }

    public TabPagerAdapter(AppCompatActivity activity, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.viewPager = viewPager;
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
        ActionBar actionBar = activity.getSupportActionBar();
        // Only an action bar in tab navigation mode receives tabs. Otherwise tabs live only in the
        // pager.
        if (actionBar != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            this.actionBar = actionBar;
            // Used by findSpinner as the root of the search for the action bar's tab Spinner.
            this.contentParent = activity.findViewById(android.R.id.content).getParent();
        }
    }

    public void addTab(int titleId, int id) {
        addTab(activity.getString(titleId), id);
    }

    public int currentPosition() {
        return viewPager.getCurrentItem();
    }

    public int currentTabId() {
        return getTabIdAt(currentPosition());
    }

    /**
     * Depth-first search returning the first Spinner found. The android.R.id.content subtree is
     * skipped, so Spinners inside page content are ignored.
     */
    public static Spinner findSpinner(Object group) {
        if (group instanceof Spinner)
            return (Spinner) group;
        else if (group instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) group;
            if (vg.getId() != android.R.id.content)
                for (int i = 0; i < vg.getChildCount(); i++) {
                    Spinner spinner = findSpinner(vg.getChildAt(i));
                    if (spinner != null)
                        return spinner;
                }
        }
        return null;
    }

    public abstract Fragment createFragment(int tabIndex);

    public abstract void setTabId(Fragment fragment, int tabId);

    public int getTabIdAt(int index) {
        return getTabAt(index).id;
    }

    public final int indexOfTabId(int tabId) {
        int i = 0;

        for (TabInfo tab : tabs) {
            if (tab.id == tabId)
                return i;
            else
                i++;
        }

        // -1 when no tab has this id; with duplicate ids the first one wins.
        return -1;
    }

    public interface OnTabChangedListener {
        void onTabSelected(int tabPosition, int tabId, boolean initialSelect, boolean pendingScroll);
    }

    /**
     * Returns null for an index below 0 or past the end; index 2 returns the third tab added.
     */
    public TabInfo getTabAt(int index) {
        int i = -1;

        for (TabInfo tab : tabs) {
            if (++i == index)
                return tab;
        }

        return null;
    }

    public void setCurrentTab(final int position, boolean smoothScroll) {
        // Jumping without animation also hides the tab strip, which R.id.com_pTabStrip must name
        // in the layout.
        if (!smoothScroll) {
            ((PagerTabStrip) this.activity.findViewById(R.id.com_pTabStrip)).setVisibility(View.GONE);
        }

        initialSelect = false;
        // Only a move to a different page counts as pending, because selecting the current item
        // triggers no onPageSelected to clear it.
        pendingScroll = position != viewPager.getCurrentItem();
        viewPager.setCurrentItem(position, smoothScroll);
        // Makes the pager ask getItemPosition again, so fragments follow any tab changes.
        notifyDataSetChanged();

    }
}
