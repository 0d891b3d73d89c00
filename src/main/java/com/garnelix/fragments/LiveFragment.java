/*
 * Shows the program airing right now on each of three channels, with a channel image, and opens a
 * details screen for that program when its button is tapped. Each start hides the body behind a
 * progress bar and requests the channel schedule. The callback picks the current entry from each
 * channel's list, writes its name into a text view and stores its content ID in a field. The
 * button listeners set in onViewCreated read those fields only at click time, so before any
 * response a tap passes a null ID.
 */
package com.garnelix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.garnelix.R;
import com.garnelix.activities.DetailsActivity;
import com.garnelix.constants.Defines;
import com.garnelix.models.responses.schedule.ChannelDetails;
import com.garnelix.models.responses.schedule.LiveChannelSchedule;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LiveFragment extends Fragment {

    private Button btnGMAPinoy;
    private Button btnGMALiveTv;
    private Button btnGMANewsTv;
    private TextView tvGMAPinoy;
    private TextView tvGMALiveTv;
    private TextView tvGMANewsTv;
    private ImageView ivGMAPinoy;
    private ImageView ivGMALiveTv;
    private ImageView ivGMANewsTv;
    /**
     * Content IDs of the program currently airing on each channel. The schedule callback writes
     * them and the button listeners read them; each keeps its previous value when a later response
     * has no current program for that channel.
     */
    private String pinoyID;
    private String lifeID;
    private String newsID;
    private ProgressBar progressBar;
    private LinearLayout llBody;

    public static LiveFragment newInstance() {
        return new LiveFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progressbar);
        llBody = view.findViewById(R.id.llBody);

        ivGMAPinoy = view.findViewById(R.id.ivGMAPinoy);
        ivGMALiveTv = view.findViewById(R.id.ivGMALiveTv);
        ivGMANewsTv = view.findViewById(R.id.ivGMANewsTv);

        tvGMAPinoy = view.findViewById(R.id.tvGMAPinoyProgram);
        tvGMALiveTv = view.findViewById(R.id.tvGMALifeProgram);
        tvGMANewsTv = view.findViewById(R.id.tvGMANewsProgram);

        btnGMAPinoy = view.findViewById(R.id.btnGMAPinoy);
        btnGMALiveTv = view.findViewById(R.id.btnGMALife);
        btnGMANewsTv = view.findViewById(R.id.btnGMANews);

        // The lambda reads pinoyID when clicked, not when registered, so it uses the ID from the
        // latest schedule response.
        btnGMAPinoy.setOnClickListener(v -> {
            openChannel(pinoyID);
        });

        btnGMALiveTv.setOnClickListener(v -> {
            openChannel(lifeID);
        });

        btnGMANewsTv.setOnClickListener(v -> {
            openChannel(newsID);
        });

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, including on return from the details screen, so the schedule is
        // fetched again and the current programs recomputed each time; the body stays hidden until
        // the callback shows it.
        progressBar.setVisibility(View.VISIBLE);
        llBody.setVisibility(View.GONE);
        getGMALiveChannelsSchedule();
    }

    private void getGMALiveChannelsSchedule() {
        // The anonymous TypeToken subclass captures LiveChannelSchedule as a Type for
        // NetComRunnable; run reads the result through the inherited responseData field.
        new NetCom(getActivity()).getGMALiveChannelsSchedule(new NetComRunnable<LiveChannelSchedule>(new TypeToken<LiveChannelSchedule>(){}.getType()) {
            @Override
            public void run() {
                //show the program currently airing on each channel
                ChannelDetails pinoyTv = getCurrentProgram(responseData.getGmaPinoyTv());
                // Null means no entry covers the current time; the text view then keeps its old
                // text and pinoyID its old value.
                if(pinoyTv != null) {
                    tvGMAPinoy.setText(pinoyTv.getProgramName());
                    pinoyID = pinoyTv.getContentId();
                }
                ChannelDetails lifeTv = getCurrentProgram(responseData.getGmaLifeTv());
                if(lifeTv != null) {
                    tvGMALiveTv.setText(lifeTv.getProgramName());
                    lifeID = lifeTv.getContentId();
                }
                ChannelDetails newsTv = getCurrentProgram(responseData.getGmaNewsTv());
                if(newsTv != null) {
                    tvGMANewsTv.setText(newsTv.getProgramName());
                    newsID = newsTv.getContentId();
                }

                // The body is shown only after all three program names are set; Picasso loads the
                // images asynchronously, so they may appear after the body is already visible.
                progressBar.setVisibility(View.GONE);
                Picasso.get().load(responseData.getGmaPinoyTvImage()).into(ivGMAPinoy);
                Picasso.get().load(responseData.getGmaLifeTvImage()).into(ivGMALiveTv);
                Picasso.get().load(responseData.getGmaNewsTvImage()).into(ivGMANewsTv);
                llBody.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Returns the first entry whose interval strictly contains the device's current time, or null
     * if none does. Both bounds are exclusive: with a start of 10:00 and an end of 11:00 UTC, a
     * current time of 10:30 matches, while exactly 10:00 or 11:00 does not. Entries whose times
     * fail to parse are logged and skipped.
     */
    private ChannelDetails getCurrentProgram(List<ChannelDetails> list) {
        SimpleDateFormat sdf = new SimpleDateFormat(Defines.ISO_8601_24H_FULL_FORMAT);
        // Schedule strings are parsed as UTC; Date compares absolute instants, so the device's own
        // time zone does not change which entry matches.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (ChannelDetails details : list) {
            try {
                Date requestedStartTime = sdf.parse(details.getStartDateTime());
                Date requestedEndTime = sdf.parse(details.getEndDateTime());
                Date currentTime = Calendar.getInstance().getTime();
                if (currentTime.after(requestedStartTime) && currentTime.before(requestedEndTime)) {
                    return details;
                }
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    private void openChannel(String id) {
        Intent intent = new Intent(getActivity(), DetailsActivity.class);
        intent.putExtra(Defines.KEY_CONTENT_ID, id);
        // Started from the activity, so the request code comes back to MainActivity's onActivityResult.
        getActivity().startActivityForResult(intent, DetailsActivity.REQUEST_CODE_DETAILS);
        // Called right after the start request so the enter and exit animations apply to this
        // transition.
        getActivity().overridePendingTransition(R.anim.enter,R.anim.exit);
    }
}
