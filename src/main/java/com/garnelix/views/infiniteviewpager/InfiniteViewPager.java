package com.garnelix.views.infiniteviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that starts an InfinitePagerAdapter in the middle of its range, on the first real
 * page, so it can be swiped both ways.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof InfinitePagerAdapter) {
            int realCount = ((InfinitePagerAdapter) adapter).getRealCount();
            // With 0 or 1 page the pager stays at position 0.
            if (realCount > 1) {
                // With 3 pages: 3000 / 2 = 1500, and 1500 - 1500 % 3 = 1500, which is real page 0.
                int middle = adapter.getCount() / 2;
                // No animation, so no scroll across intermediate pages is shown.
                setCurrentItem(middle - middle % realCount, false);
            }
        }
    }
}
