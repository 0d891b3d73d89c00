/*
 * Lists season labels for a season picker, prefixing each with a localized season word and marking
 * the row whose value equals the currently selected season with a check image. Tapping a row
 * passes its position and value back to the host activity, which must be a SeasonSelectionActivity
 * because the click handler casts to it.
 */
package com.garnelix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.activities.SeasonSelectionActivity;

import java.util.ArrayList;

public class SeasonListAdapter extends RecyclerView.Adapter {

    private ArrayList<String> seasonsList;
    private int selectedSeasonIndex = 0;
    private String selectedSeason;
    private Activity activity;

    /**
     * The check mark is chosen by comparing selectedSeason with each row's string, not by the
     * stored index.
     */
    public SeasonListAdapter(Activity activity, ArrayList<String> items, int selectedSeasonIndex, String selectedSeason) {
        this.activity = activity;
        this.seasonsList = items;
        this.selectedSeason = selectedSeason;
        this.selectedSeasonIndex = selectedSeasonIndex;
    }

    /**
     * Replaces the reference only; the caller must notify the adapter for rows to redraw.
     */
    public void setItems(ArrayList<String> items) {
        this.seasonsList = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_season_selection, parent, false);
        return new SeasonViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        try {
            SeasonViewHolder parentHolder = (SeasonViewHolder) holder;
            // Positions outside the list are left unbound instead of throwing.
            if (seasonsList != null && seasonsList.size() > position) {
                // Without an activity the label is not set, but the click listener and check mark
                // are still applied.
                if (this.activity != null) {
                    parentHolder.text.setText(this.activity.getResources().getString(R.string.details_season) + " " + seasonsList.get(position));
                }

                // The listener captures this row's position and value at bind time, so it is
                // reattached on every bind.
                parentHolder.root.setOnClickListener(new SeasonOnClickListener(position, seasonsList.get(position)));
                // Uses equals on strings, so with selectedSeason "3" only rows whose value is
                // exactly "3" show the check; a null selection hides every check.
                if (selectedSeason != null && selectedSeason.equals(seasonsList.get(position))) {
                    parentHolder.check.setVisibility(View.VISIBLE);
                } else {
                    parentHolder.check.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemCount() {
        return seasonsList != null ? seasonsList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so holders are not recycled
        // between rows.
        return position;
    }

    private final class SeasonOnClickListener implements View.OnClickListener {

        private String selectedSeason;
        private int selectedSeasonIndex;

        public SeasonOnClickListener(int index, String season) {
            this.selectedSeason = season;
            this.selectedSeasonIndex = index;
        }

        @Override
        public void onClick(View view) {
            // A host that is not a SeasonSelectionActivity would throw ClassCastException here.
            if (activity != null) {
                ((SeasonSelectionActivity) activity).setSelectedSeason(selectedSeasonIndex, selectedSeason);
            }
        }
    }

    public class SeasonViewHolder extends RecyclerView.ViewHolder {

        TextView text;
        LinearLayout separator;
        RelativeLayout root;
        ImageView check;


        public SeasonViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.row_season);
            separator = itemView.findViewById(R.id.season_separator);
            root = itemView.findViewById(R.id.season_root);
            check = itemView.findViewById(R.id.img_selected_season);

        }
    }
}
