/*
 * Supplies the two tabs of a fragment pager: a live fragment at position 0 and a schedule fragment
 * at position 1. Each tab's title comes from TAB_TITLES at the same index. getCount fixes the tab
 * count at two, so the pager asks getItem and getPageTitle only for those positions.
 */
package com.garnelix.adapters;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garnelix.R;
import com.garnelix.fragments.LiveFragment;
import com.garnelix.fragments.ScheduleFragment;

public class LiveSchedulePagerAdapter extends FragmentPagerAdapter {
    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.tab_live, R.string.tab_Schedule};
    private final Context mContext;

    public LiveSchedulePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return LiveFragment.newInstance();
            case 1:
                return ScheduleFragment.newInstance();
        }
        // Reached only for positions outside 0 and 1, which getCount keeps the pager from
        // requesting.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return 2;
    }
}
