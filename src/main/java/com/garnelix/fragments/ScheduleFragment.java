/*
 * Lists the full schedule of three channels, each in its own horizontal RecyclerView under a
 * channel image. onViewCreated only looks up the views. Every onStart requests the schedule, and
 * the callback loads the three images with Picasso and builds a fresh ScheduleAdapter and
 * LinearLayoutManager for each list from the response. The lists stay empty until the first
 * response arrives, and each restart replaces the adapters rather than updating them.
 */
package com.garnelix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.garnelix.R;
import com.garnelix.adapters.ScheduleAdapter;
import com.garnelix.models.responses.schedule.ChannelDetails;
import com.garnelix.models.responses.schedule.LiveChannelSchedule;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ScheduleFragment extends Fragment {

    private RecyclerView rvGMAPinoy;
    private RecyclerView rvGMALiveTv;
    private RecyclerView rvGMANewsTv;
    private ImageView ivGMAPinoy;
    private ImageView ivGMALiveTv;
    private ImageView ivGMANewsTv;
    private ArrayList<ChannelDetails> list;
    private ScheduleAdapter pinoyAdapter;
    private ScheduleAdapter liveAdapter;
    private ScheduleAdapter newsAdapter;

    public ScheduleFragment() {
        list = new ArrayList<>();
    }

    public static ScheduleFragment newInstance() {
        return new ScheduleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_schedule, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rvGMAPinoy = view.findViewById(R.id.rvGMAPinoy);
        rvGMALiveTv = view.findViewById(R.id.rvGMALiveTv);
        rvGMANewsTv = view.findViewById(R.id.rvGMANewsTv);
        ivGMAPinoy = view.findViewById(R.id.ivGMAPinoy);
        ivGMALiveTv = view.findViewById(R.id.ivGMALiveTv);
        ivGMANewsTv = view.findViewById(R.id.ivGMANewsTv);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetching in onStart, after onViewCreated has set the view fields, means the lists and
        // images exist before the request is sent, and the schedule is requested again on every
        // return to this screen.
        getGMALiveChannelsSchedule();
    }

    private void getGMALiveChannelsSchedule() {
        new NetCom(getActivity()).getGMALiveChannelsSchedule(new NetComRunnable<LiveChannelSchedule>(new TypeToken<LiveChannelSchedule>(){}.getType()) {
            @Override
            public void run() {
                // Picasso loads these asynchronously, so the images may appear after the lists
                // below are bound.
                Picasso.get().load(responseData.getGmaPinoyTvImage()).into(ivGMAPinoy);
                Picasso.get().load(responseData.getGmaLifeTvImage()).into(ivGMALiveTv);
                Picasso.get().load(responseData.getGmaNewsTvImage()).into(ivGMANewsTv);

                // Each adapter is built over that channel's list from the response. A new layout
                // manager is created per list because a RecyclerView's layout manager can be
                // attached to only one RecyclerView.
                pinoyAdapter = new ScheduleAdapter(getActivity(), responseData.getGmaPinoyTv());
                // Horizontal and not reversed, so entries run left to right in the order the
                // response lists them.
                rvGMAPinoy.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                rvGMAPinoy.setAdapter(pinoyAdapter);

                liveAdapter = new ScheduleAdapter(getActivity(), responseData.getGmaLifeTv());
                rvGMALiveTv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                rvGMALiveTv.setAdapter(liveAdapter);

                newsAdapter = new ScheduleAdapter(getActivity(), responseData.getGmaNewsTv());
                rvGMANewsTv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
                rvGMANewsTv.setAdapter(newsAdapter);
            }
        });
    }
}
