/*
 * Binds a list of schedule entries to RecyclerView rows, each showing a start time, a program name
 * and a description. The start time arrives as a UTC string, is parsed with the Defines ISO
 * pattern and reformatted in the device's time zone, and an entry whose time cannot be read still
 * shows its other text.
 */
package com.garnelix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.constants.Defines;
import com.garnelix.models.responses.schedule.ChannelDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ScheduleAdapter extends RecyclerView.Adapter {

    private List<ChannelDetails> scheduleList;
    private Activity activity;

    public ScheduleAdapter(Activity activity, List<ChannelDetails> list) {
        this.activity = activity;
        this.scheduleList = list;
    }

    /**
     * Only swaps the list reference; nothing here notifies the RecyclerView, so the caller must do
     * that for the new rows to appear.
     */
    public void setItems(ArrayList<ChannelDetails> list) {
        this.scheduleList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_schedule, parent, false);
        return new ScheduleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ScheduleViewHolder parentHolder = ((ScheduleViewHolder) holder);
        ChannelDetails channelDetails = scheduleList.get(position);

        SimpleDateFormat incomingDateFormat = new SimpleDateFormat(Defines.ISO_8601_24H_FULL_FORMAT);
        // Pinning the parser to UTC makes the server string read as UTC whatever the device zone
        // is.
        incomingDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        SimpleDateFormat outgoingDateFormat = new SimpleDateFormat("MMM dd HH:mm");

        Date serverDate = null;
        try {
            // A null start time makes parse throw NullPointerException, caught alongside
            // ParseException so binding continues with serverDate left null.
            serverDate = incomingDateFormat.parse(channelDetails.getStartDateTime());
        } catch (ParseException | NullPointerException e) {
            e.printStackTrace();
        }

        // Formatting in the default zone shifts the clock, e.g. 18:00 UTC shows as 20:00 on a
        // device at UTC+2.
        outgoingDateFormat.setTimeZone(TimeZone.getDefault());
        // A missing or unreadable start time leaves the time empty.
        String output = serverDate != null ? outgoingDateFormat.format(serverDate) : "";
        parentHolder.time.setText(output);
        parentHolder.title.setText(channelDetails.getProgramName());
        parentHolder.description.setText(channelDetails.getDescription());
    }

    @Override
    public int getItemCount() {
        return scheduleList != null ? scheduleList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView never reuses a holder across
        // positions.
        return position;
    }

    public class ScheduleViewHolder extends RecyclerView.ViewHolder {

        TextView time, title, description;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.tvDateTime);
            title = itemView.findViewById(R.id.tvTitle);
            description = itemView.findViewById(R.id.tvDescription);
        }
    }
}
