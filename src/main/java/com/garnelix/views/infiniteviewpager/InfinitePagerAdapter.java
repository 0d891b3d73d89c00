package com.garnelix.views.infiniteviewpager;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Wraps a PagerAdapter so its pages repeat: with more than one page the count is a large multiple
 * of the real count and every position maps to position % real count.
 */
public class InfinitePagerAdapter extends PagerAdapter {
    /**
     * 3 real pages give 3000 positions.
     */
    private static final int LOOPS = 1000;
    private final PagerAdapter adapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    public int getRealCount() {
        return adapter.getCount();
    }

    @Override
    public int getCount() {
        int realCount = getRealCount();
        // With 0 or 1 page the count stays real, so a single page does not scroll onto copies of
        // itself.
        return realCount > 1 ? realCount * LOOPS : realCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With 3 pages, position 3001 is real page 1.
        return adapter.instantiateItem(container, position % getRealCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapter.destroyItem(container, position % getRealCount(), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page objects come from the wrapped adapter, so it decides the match.
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Same position mapping as instantiateItem.
        return adapter.getPageTitle(position % getRealCount());
    }
}
