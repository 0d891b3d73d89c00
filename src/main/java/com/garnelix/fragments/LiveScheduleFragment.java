/*
 * Hosts a tab strip bound to a view pager whose pages come from LiveSchedulePagerAdapter. The
 * adapter is built with the child fragment manager, so those pages belong to this fragment.
 * Creating the view cancels pending NetCom calls and resets the fetch flags and item list. The
 * tabs and pager are wired once the view exists, and each later start requests the live channel
 * schedule.
 */
package com.garnelix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.reflect.TypeToken;
import com.garnelix.R;
import com.garnelix.adapters.LiveSchedulePagerAdapter;
import com.garnelix.adapters.VerticalListThumbnailAdapter;
import com.garnelix.models.ItemBase;
import com.garnelix.models.responses.schedule.LiveChannelSchedule;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;

import java.util.ArrayList;

public class LiveScheduleFragment extends BaseFragment {

    private boolean isFetchingItems;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private ProgressBar progressBarFooter;
    public String category = "";
    public String tag = "";
    private GridLayoutManager layoutManager;
    private boolean moreItemsExist;
    private ArrayList<ItemBase> items;
    private VerticalListThumbnailAdapter adapter;
    public int maxAmountItems = Integer.MAX_VALUE;
    private String lastEvaluatedKey = "";

    @Override
    public void onStart() {
        super.onStart();

        getGMALiveChannelsSchedule();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() is checked first because NetCom is built from the activity, which can be
        // null here. Cancelling before the view is returned clears requests still pending from
        // earlier screens before this fragment sends its own.
        if (getActivity() != null) new NetCom(getActivity()).cancelAllCalls();
        // Reset on every view creation, so a recreated view starts with no fetch in flight, an
        // empty item list and more items assumed to exist.
        isFetchingItems = false;
        moreItemsExist = true;
        items = new ArrayList<>();
        return inflater.inflate(R.layout.fragment_gma_live_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewPager);
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        LiveSchedulePagerAdapter pagerAdapter= new LiveSchedulePagerAdapter(getContext(),getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates one tab per pager page, titled from the adapter's page
        // titles, and keeps tab selection and swiping in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void getGMALiveChannelsSchedule() {
        new NetCom(getActivity()).getGMALiveChannelsSchedule(new NetComRunnable<LiveChannelSchedule>(new TypeToken<LiveChannelSchedule>() {
        }.getType()) {
            @Override
            public void run() {
            }
        });
    }

}
