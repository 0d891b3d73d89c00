/*
 * Loads one content item by id and builds a three-column grid whose row 0 is a MovieHeader and
 * whose other rows depend on the item: a channel's shows, a series' episodes of the selected
 * season, or similar titles. onCreate starts both the account and the content request; userId is
 * only filled when the account response runs, so play() sends whatever value it holds at tap time.
 * Season changes go through SeasonSelectionActivity and come back as a result, episode taps open
 * another DetailsActivity for result, and a close-all result is passed up the chain. Play first
 * asks the server for a watched entry under this title, then starts the player.
 */
package com.garnelix.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.adapters.SeriesListAdapter;
import com.garnelix.adapters.ShowsListAdapter;
import com.garnelix.adapters.VerticalListThumbnailAdapter;
import com.garnelix.constants.Defines;
import com.garnelix.models.ItemBase;
import com.garnelix.models.MovieHeader;
import com.garnelix.models.responses.Episode;
import com.garnelix.models.responses.ResAccount;
import com.garnelix.models.responses.ResWatchByTitle;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.GlobalHeaderUtil;
import com.garnelix.utilities.StringHelper;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.ToastHelper;
import com.garnelix.utilities.UserHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Details of the item Defines.KEY_CONTENT_ID names: a movie with its similar titles, a series
 * episode with the episodes of a season (or the similar titles), a channel with its shows (or the
 * similar titles).
 */
public class DetailsActivity extends BaseActivity {

    /**
     * Public because MainActivity matches it in onActivityResult; nested episode screens are
     * opened with it too, so a close-all reply passes through every level.
     */
    public static final int REQUEST_CODE_DETAILS = 101;
    private static final int REQUEST_CODE_SEASON_SELECTION = 102;
    /**
     * Full-width rows take all three spans and similar-title cells one each, so similar titles sit
     * three to a row.
     */
    private static final int SPAN_COUNT = 3;

    private ProgressBar progressBar;
    private RecyclerView rvDetails;
    private Button btnPlay;

    private ResMovie movie;
    /**
     * Stays empty until getAccount's response arrives with a body.
     */
    private String userId = "";

    // Episodes grouped by season, in the order the server lists them.
    private ArrayList<String> seasons = new ArrayList<>();
    /**
     * Parallel to seasons: seasonEpisodes.get(i) holds the episodes whose season string equals
     * seasons.get(i).
     */
    private ArrayList<ArrayList<Episode>> seasonEpisodes = new ArrayList<>();
    /**
     * Index into both seasons and seasonEpisodes of the season the episode list shows.
     */
    private int selectedSeasonIndex = 0;

    private SeriesListAdapter seriesListAdapter;
    /**
     * Holds the shows or episodes adapter; it stays null for a movie, which is how showContent
     * chooses the similar titles.
     */
    private RecyclerView.Adapter listAdapter;
    private VerticalListThumbnailAdapter similarTitlesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        progressBar = findViewById(R.id.progressbar);
        btnPlay = findViewById(R.id.btn_details_play);
        rvDetails = findViewById(R.id.rv_details);

        // Header, episode and show rows fill the width; similar titles sit three to a row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, SPAN_COUNT);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Compares the attached adapter by identity, so swapping adapters also changes
                // spans. Example: with similar titles attached, position 0 spans 3 and positions
                // 1, 2 and 3 share the next row.
                return position == 0 || rvDetails.getAdapter() != similarTitlesAdapter ? SPAN_COUNT : 1;
            }
        });
        rvDetails.setLayoutManager(layoutManager);

        GlobalHeaderUtil.setGlobalHeaderLeftText(this,
                "\uF060",
                Typeface.createFromAsset(getAssets(), "fonts/fa-solid-900.ttf"),
                new GlobalHeaderUtil().new SetOnClickGlobalHeaderView(this));

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        // The account request only fills userId; the content response drives the whole screen.
        getAccount();
        getContent(getIntent().getStringExtra(Defines.KEY_CONTENT_ID));
    }

    private void getAccount() {
        new NetCom(this).getAccount(new NetComRunnable<ResAccount>(ResAccount.class) {
            @Override
            public void run() {
                if (responseData != null) {
                    userId = TextUtil.checkNullEmpty(responseData.getAccountId());
                }
            }
        });
    }

    private void getContent(String contentId) {
        progressBar.setVisibility(View.VISIBLE);
        new NetCom(this).getContentById(new NetComRunnable<ResMovie>(ResMovie.class) {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                // Only a 200 with a parsed body builds the screen; a 401 ends the session, and any
                // other outcome shows an error and closes this screen.
                if (responseCode == 200 && responseData != null) {
                    movie = responseData;
                    showContent();
                } else if (responseCode == 401) {
                    Toast.makeText(DetailsActivity.this, getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
                    UserHelper.logoutAndFinish(DetailsActivity.this);
                } else {
                    ToastHelper.DisplayCriticalError(DetailsActivity.this);
                    finish();
                }
            }
        }, contentId);
    }

    /**
     * Needs movie to be set; both adapters get the same MovieHeader, so row 0 looks the same
     * whichever list is attached.
     */
    private void showContent() {
        // A movie's header row shows its name itself.
        if (!UserHelper.isMovie(movie)) {
            ((TextView) findViewById(R.id.details_screen_title)).setText(UserHelper.getMovieTitle(movie));
        }
        if (movie.imageUrls != null && TextUtil.isNotNullEmpty(movie.imageUrls.screen)) {
            // The screen image path is appended to IMAGE_URL_PREFIX; the black poster shows while
            // loading and the other poster if loading fails.
            Picasso.get().load(Defines.IMAGE_URL_PREFIX + movie.imageUrls.screen).placeholder(R.drawable.poster_medium_black).error(R.drawable.poster_medium).into((ImageView) findViewById(R.id.details_poster));
        }
        btnPlay.setVisibility(View.VISIBLE);

        MovieHeader movieHeader = new MovieHeader(movie);
        // Built for every kind of item, since channels and series can switch to it through
        // setSeriesSeasons(false); a null similar list becomes an empty copy.
        similarTitlesAdapter = new VerticalListThumbnailAdapter(this, movieHeader, movie.similar != null ? new ArrayList<ItemBase>(movie.similar) : new ArrayList<ItemBase>());

        if (movie.channel) {
            listAdapter = new ShowsListAdapter(this, movieHeader, movie.shows);
        } else if (UserHelper.isMovie(movie)) {
            similarTitlesAdapter.setRecommendationTitle(getString(R.string.details_similar_titles));
        } else {
            if (movie.episodes != null) {
                // Groups episodes by season string in first-seen order. Example: episodes of
                // seasons 1, 1, 2, 1 give seasons [1, 2], with three episodes under 1 and one
                // under 2.
                for (Episode episode : movie.episodes) {
                    int index = seasons.indexOf(episode.season);
                    if (index < 0) {
                        seasons.add(episode.season);
                        seasonEpisodes.add(new ArrayList<Episode>());
                        index = seasons.size() - 1;
                    }
                    seasonEpisodes.get(index).add(episode);
                }
            }
            // The list opens on the season of the episode shown.
            selectedSeasonIndex = movie.info != null ? Math.max(0, seasons.indexOf(movie.info.season)) : 0;
            // The line above turns an unknown or missing season into index 0; the season label is
            // empty when no episodes were listed.
            seriesListAdapter = new SeriesListAdapter(this, movieHeader, seasonEpisodes, selectedSeasonIndex, seasons.isEmpty() ? "" : seasons.get(selectedSeasonIndex));
            seriesListAdapter.setRecommendationTitle(getString(R.string.details_season));
            listAdapter = seriesListAdapter;
        }
        // Attaches the shows or episodes when one of those adapters was built, else the similar
        // titles.
        setSeriesSeasons(listAdapter != null);
    }

    /**
     * true shows the episodes (series) or shows (channel), false the similar titles.
     */
    public void setSeriesSeasons(boolean seriesSeasons) {
        // The span lookup reads the attached adapter, so this call also switches the grid between
        // full-width rows and three cells per row.
        rvDetails.setAdapter(seriesSeasons ? listAdapter : similarTitlesAdapter);
    }

    /**
     * Opens details for the first episode whose season and episode number equal the given ones;
     * when none matches nothing happens.
     */
    public void getEpisodeInfo(String season, String number) {
        for (Episode episode : movie.episodes) {
            if (TextUtil.checkNullEmpty(season).equals(episode.season) && TextUtil.checkNullEmpty(number).equals(episode.episodeNo)) {
                Intent intent = new Intent(this, DetailsActivity.class);
                intent.putExtra(Defines.KEY_CONTENT_ID, episode.contentId);
                // Started for result so a close-all reply from that screen reaches
                // onActivityResult here.
                startActivityForResult(intent, REQUEST_CODE_DETAILS);
                overridePendingTransition(R.anim.enter, R.anim.exit);
                return;
            }
        }
    }

    /**
     * Sends the whole season list with the current season and its index; the picker returns the
     * chosen pair.
     */
    public void startSeasonSelectionActivity() {
        Intent intent = new Intent(this, SeasonSelectionActivity.class);
        intent.putStringArrayListExtra(Defines.KEY_SELECTED_SEASON_LIST, seasons);
        intent.putExtra(Defines.KEY_SELECTED_SEASON, seasons.get(selectedSeasonIndex));
        intent.putExtra(Defines.KEY_SELECTED_SEASON_INDEX, selectedSeasonIndex);
        startActivityForResult(intent, REQUEST_CODE_SEASON_SELECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked season updates the episodes adapter in place; leaving the picker without a
        // choice gives no RESULT_OK and changes nothing.
        if (requestCode == REQUEST_CODE_SEASON_SELECTION && resultCode == RESULT_OK && data != null) {
            selectedSeasonIndex = data.getIntExtra(Defines.KEY_SELECTED_SEASON_INDEX, 0);
            seriesListAdapter.setSelectedSeason(selectedSeasonIndex, data.getStringExtra(Defines.KEY_SELECTED_SEASON));
            seriesListAdapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_CODE_DETAILS && data != null && data.getBooleanExtra(Defines.KEY_CLOSE_ALL_DETAIL_SCREENS, false)) {
            // A category chip was tapped in details opened from here: pass it on until main.
            setResult(resultCode, data);
            // Each details screen in the chain forwards the same code and data and finishes, until
            // MainActivity opens the category.
            finish();
        }
    }

    /**
     * Opens the player; an entry of the server's watched list under this title is handed on so the
     * player updates it, and its position when it is this very item.
     */
    private void play() {
        progressBar.setVisibility(View.VISIBLE);
        new NetCom(this).getCurrentlyWatchingByTitle(new NetComRunnable<ResWatchByTitle>(ResWatchByTitle.class) {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                Intent intent = new Intent(DetailsActivity.this, PlayerActivity.class);
                intent.putExtra("Item", movie);
                intent.putExtra(PlayerActivity.VIDEO_TITLE, UserHelper.getMovieTitle(movie));
                intent.putExtra(PlayerActivity.USER_ID, userId);
                // The watched entry id is passed whenever the server has one under this title,
                // even when it belongs to another episode.
                if (responseData != null && responseData.watched != null && TextUtil.isNotNullEmpty(responseData.watched.contentWatchId)) {
                    intent.putExtra(Defines.KEY_ALREADY_WATCHED_ID, responseData.watched.contentWatchId);
                    // A resume position is added only when the watched content id equals this
                    // item's info.contentId; for another episode the player gets the id alone.
                    if (movie.info != null && TextUtil.checkNullEmpty(movie.info.contentId).equals(responseData.watched.contentId)) {
                        intent.putExtra(Defines.KEY_ALREADY_WATCHED_MILLIS, StringHelper.getPlayTimeMillis(responseData.watched.currentPlayTime));
                    }
                }
                startActivity(intent);
            }
        }, UserHelper.getMovieTitle(movie));
    }
}
