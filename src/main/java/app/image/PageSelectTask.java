/*
 * Runnable that smoothly scrolls the pager to one position, first setting pendingScroll so the
 * next onPageSelected reports the move as pending.
 */
package app.image;

import androidx.viewpager.widget.ViewPager;

public class PageSelectTask implements Runnable {
    public final TabPagerAdapter tabAdapter;
    public final int position;

    public PageSelectTask(TabPagerAdapter tabAdapter, int position) {
        this.tabAdapter = tabAdapter;
        this.position = position;
    }

    @Override
    public void run() {
        tabAdapter.pendingScroll = true;
        ViewPager viewPager = tabAdapter.viewPager;
        viewPager.setCurrentItem(position, true);
    }
}
