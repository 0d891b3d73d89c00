/*
 * Reads the season list, current index and current season that DetailsActivity sends, shows them
 * through a SeasonListAdapter and returns the tapped pair as an OK result. setSelectedSeason
 * stores the result and finishes; leaving by back gives no OK result, so the caller keeps its
 * season.
 */
package com.garnelix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.adapters.SeasonListAdapter;
import com.garnelix.constants.Defines;

import java.util.ArrayList;

/**
 * Season picker of a series' details: lists the seasons and returns the one tapped.
 */
public class SeasonSelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_season_selection);

        Intent intent = getIntent();
        ArrayList<String> seasons = intent.getStringArrayListExtra(Defines.KEY_SELECTED_SEASON_LIST);
        // Falls back to the first season when no index is sent.
        int selectedSeasonIndex = intent.getIntExtra(Defines.KEY_SELECTED_SEASON_INDEX, 0);
        String selectedSeason = intent.getStringExtra(Defines.KEY_SELECTED_SEASON);

        RecyclerView rvSeasons = findViewById(R.id.rv_seasons);
        rvSeasons.setLayoutManager(new LinearLayoutManager(this));
        rvSeasons.setAdapter(new SeasonListAdapter(this, seasons, selectedSeasonIndex, selectedSeason));
    }

    /**
     * The pair goes back under the keys it arrived with, which DetailsActivity reads in
     * onActivityResult.
     */
    public void setSelectedSeason(int selectedSeasonIndex, String selectedSeason) {
        Intent data = new Intent();
        data.putExtra(Defines.KEY_SELECTED_SEASON_INDEX, selectedSeasonIndex);
        data.putExtra(Defines.KEY_SELECTED_SEASON, selectedSeason);
        setResult(RESULT_OK, data);
        finish();
    }
}
