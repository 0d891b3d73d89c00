/*
 * Drives the detail screen of a series: position 0 is an optional header built from a MovieHeader
 * with runtime, synopsis, ratings, cast, director, category chips and the episodes/similar-titles
 * tabs, and every later position is an episode of the currently selected season. items holds one
 * episode list per season, and selectedSeasonIndex picks which list getItemCount and the episode
 * rows read, so the constructor, setSelectedSeason and binding share that state. Header and
 * episode clicks call back into the host activity, which must be a DetailsActivity, or finish it
 * with a category result.
 */
package com.garnelix.adapters;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.garnelix.R;
import com.garnelix.activities.DetailsActivity;
import com.garnelix.constants.Defines;
import com.garnelix.models.ItemBase;
import com.garnelix.models.MovieHeader;
import com.garnelix.models.responses.Episode;
import com.garnelix.utilities.Converter;
import com.garnelix.utilities.DevLogger;
import com.garnelix.utilities.StringHelper;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.UserHelper;

import java.util.ArrayList;

public class SeriesListAdapter extends RecyclerView.Adapter {

    /**
     * Outer list is indexed by season index; each inner list holds that season's episodes in row
     * order.
     */
    private ArrayList<ArrayList<Episode>> items;
    /**
     * When non-null the header takes position 0 and shifts every episode row down by one; binding
     * casts it to MovieHeader.
     */
    private ItemBase header;
    private int selectedSeasonIndex = 0;
    /**
     * Season label shown in the header and passed with each episode click; episode lookup uses the
     * index, not this label.
     */
    private String selectedSeason = "";
    private Activity activity;

    //Season indexes above 1900 are treated as invalid and reset to the first season.
    public SeriesListAdapter(Activity activity, ItemBase header, ArrayList<ArrayList<Episode>> items, int selectedSeasonIndex, String selectedSeason) {
        this.activity = activity;
        this.items = items;
        this.header = header;
        this.selectedSeason = selectedSeason;
        // Only values strictly greater than 1900 are reset, so 1901 becomes 0 while 1900 is kept.
        if (selectedSeasonIndex > 1900)
            this.selectedSeasonIndex = 0;
        else
            this.selectedSeasonIndex = selectedSeasonIndex;
    }

    /**
     * Stores the title on the header only when it is non-empty and a header exists; the header
     * must be a MovieHeader. A non-empty recommendation title is what makes the season row visible
     * on the next header bind.
     */
    public void setRecommendationTitle(String title) {
        if (TextUtil.isNotNullEmpty(title) && this.header != null) {
            ((MovieHeader) this.header).setRecommendationTitle(title);
        }
    }

    /**
     * Updates the season state read by getItemCount and onBindViewHolder, with the same 1900 reset
     * as the constructor; the caller must notify the adapter for the row count and episodes to
     * change.
     */
    public void setSelectedSeason(int selectedSeasonIndex, String selectedSeason) {
        try {
            this.selectedSeason = selectedSeason;
            if (selectedSeasonIndex > 1900)
                this.selectedSeasonIndex = 0;
            else
                this.selectedSeasonIndex = selectedSeasonIndex;
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can carry the header's type; every other position, and position 0
        // without a typed header, is an ITEM.
        if (position == 0 && this.header != null && this.header.getItemType() != null)
            return this.header.getItemType().ordinal();
        else
            return ItemBase.ItemType.ITEM.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // Only the header and episode-row layouts are inflated here.
        if (type == ItemBase.ItemType.MOVIEHEADER.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.details_header_series, parent, false);
            return new HeaderViewHolder(v);
        } else if (type == ItemBase.ItemType.ITEM.ordinal()) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_serie, parent, false);
            return new ItemsViewHolder(v);
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        try {
            // A header of another type throws here, and the outer catch logs it instead of letting
            // the bind crash.
            MovieHeader movieHeader = (MovieHeader) header;

            if (position == 0 && movieHeader != null) {
                final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                // Channels and a missing activity hide the runtime instead of formatting it.
                if (activity != null && !movieHeader.isChannel()) {
                    headerViewHolder.runtime.setText(StringHelper.formatRuntime(activity, movieHeader.getRuntime()));
                } else {
                    headerViewHolder.runtime.setVisibility(View.GONE);
                }
                headerViewHolder.synopsis.setText(TextUtil.checkNullEmpty(movieHeader.getSynopsis()));
                headerViewHolder.year.setText(TextUtil.checkNullEmpty(movieHeader.getYear()));
                String title = "";
                // With a season the title combines season, episode number and episode title
                // through one format; without one only episode number and title are passed, each
                // run through checkNullEmpty.
                if (TextUtil.isNotNullEmpty(movieHeader.getSeason())) {
                    title = activity.getString(R.string.details_season_episodeTitle, TextUtil.checkNullEmpty(movieHeader.getSeason()), TextUtil.checkNullEmpty(movieHeader.getEpisodeNumber()), TextUtil.checkNullEmpty(movieHeader.getEpisodeTitle()));
                } else {
                    title = activity.getString(R.string.details_episodeTitle, TextUtil.checkNullEmpty(movieHeader.getEpisodeNumber()), TextUtil.checkNullEmpty(movieHeader.getEpisodeTitle()));
                }
                if (TextUtil.isNotNullEmpty(movieHeader.getRating())) {
                    headerViewHolder.rating.setText(movieHeader.getRating());
                    headerViewHolder.rating.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.rating.setVisibility(View.GONE);
                }

                // This view shows the selected season label, not the recommendation title; the
                // recommendation title only decides whether it and the chevron are visible.
                headerViewHolder.recommendationTitle.setText(activity.getString(R.string.details_season_formatted, TextUtil.checkNullEmpty(selectedSeason)));
                if (TextUtil.isNotNullEmpty(movieHeader.getRecommendationTitle())) {
                    // The chevron and the season picker listener appear only with more than one
                    // season, e.g. two season lists enable them and one does not.
                    if (items != null && items.size() > 1) {
                        headerViewHolder.imgChevron.setVisibility(View.VISIBLE);
                        headerViewHolder.llDetailSeason.setOnClickListener(new SeasonOnClickListener());
                    } else {
                        headerViewHolder.imgChevron.setVisibility(View.GONE);
                    }
                    headerViewHolder.recommendationTitle.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.recommendationTitle.setVisibility(View.GONE);
                    headerViewHolder.imgChevron.setVisibility(View.GONE);
                }
                // The episode title line hides when the formatted title is empty.
                if (TextUtil.isNotNullEmpty(title)) {
                    headerViewHolder.episodeTitle.setText(title);
                    headerViewHolder.episodeTitle.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.episodeTitle.setVisibility(View.GONE);
                }
                // Cast, director and IMDb blocks each show their label or logo only together with
                // a non-empty value.
                if (TextUtil.isNotNullEmpty(movieHeader.getCast())) {
                    headerViewHolder.cast.setText(movieHeader.getCast());
                    headerViewHolder.castLabel.setVisibility(View.VISIBLE);
                    headerViewHolder.cast.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.castLabel.setVisibility(View.GONE);
                    headerViewHolder.cast.setVisibility(View.GONE);
                }

                if (TextUtil.isNotNullEmpty(movieHeader.getDirector())) {
                    headerViewHolder.director.setText(movieHeader.getDirector());
                    headerViewHolder.directorLabel.setVisibility(View.VISIBLE);
                    headerViewHolder.director.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.directorLabel.setVisibility(View.GONE);
                    headerViewHolder.director.setVisibility(View.GONE);
                }

                if (TextUtil.isNotNullEmpty(movieHeader.getImdbRating())) {
                    headerViewHolder.imdbRating.setText(movieHeader.getImdbRating());
                    headerViewHolder.imdbRating.setVisibility(View.VISIBLE);
                    headerViewHolder.imdbLogo.setVisibility(View.VISIBLE);
                } else {
                    headerViewHolder.imdbRating.setVisibility(View.GONE);
                    headerViewHolder.imdbLogo.setVisibility(View.GONE);
                }
                if (movieHeader.getCategories() != null && movieHeader.getCategories().size() > 0) {
                    // Existing chips are removed first so a rebind does not add a second copy of
                    // every category.
                    headerViewHolder.categoryList.removeAllViews();
                    for (int index = 0; index < movieHeader.getCategories().size(); index++) {
                        final String category = UserHelper.getCategoryName(movieHeader.getCategories().get(index));
                        // Categories whose name lookup is empty get no chip.
                        if (TextUtil.isNotNullEmpty(category)) {
                            TextView mTextView = new TextView(new ContextThemeWrapper(activity, R.style.TextViewStandardWhiteMargin8), null, 0);
                            LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // marginInt becomes the chip's right margin and half of it the bottom
                            // margin, e.g. 40 gives 40 on the right and 20 below.
                            int marginInt = (int) Converter.convertPixelsToDp(activity, 100);
                            margin.setMargins(0, 0, marginInt, marginInt / 2);
                            margin.rightMargin = marginInt;
                            mTextView.setLayoutParams(margin);
                            mTextView.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_rounded_corner_white));
                            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            mTextView.setText(category);
                            // The tag carries the category type so the click handler can return it
                            // as the selected category id.
                            mTextView.setTag(movieHeader.getCategories().get(index).type);
                            mTextView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A null or empty tag makes the chip do nothing.
                                    if (activity != null && view.getTag() != null && !view.getTag().toString().isEmpty()) {
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra(Defines.KEY_SELECTED_CATEGORY_ID, view.getTag().toString());
                                        returnIntent.putExtra(Defines.KEY_SELECTED_CATEGORY_NAME, category);
                                        returnIntent.putExtra(Defines.KEY_CLOSE_ALL_DETAIL_SCREENS, true);
                                        // RESULT_FIRST_USER with CloseAllDetailScreen asks callers to
                                        // close the detail stack and open this category.
                                        activity.setResult(Activity.RESULT_FIRST_USER, returnIntent);
                                        activity.finish();
                                    }
                                }
                            });
                            headerViewHolder.categoryList.addView(mTextView);
                        }
                    }
                } else {
                    // With no categories the chip container is hidden.
                    headerViewHolder.categoryList.setVisibility(View.GONE);
                }
                // The tab bar and season row are shown only when at least one season list exists.
                if (items != null && items.size() > 0) {
                    headerViewHolder.llDetailTabs.setVisibility(View.VISIBLE);
                    headerViewHolder.llDetailSeason.setVisibility(View.VISIBLE);
                    // Episodes starts as the active tab with the bordered background; each tab's
                    // click gives itself the border, resets the other to the plain color and tells
                    // DetailsActivity which list to show, true for episodes and false for similar
                    // titles.
                    headerViewHolder.btnEpisodesList.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));
                    headerViewHolder.btnEpisodesList.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (activity != null) {
                                headerViewHolder.btnSimilarTitles.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_bg));
                                v.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));
                                ((DetailsActivity) activity).setSeriesSeasons(true);
                            }
                        }
                    });

                    // Without similar titles the second tab is hidden and the episodes button
                    // takes the full row width through a weight of 1.
                    if (movieHeader.getSimilarTitleCount() > 0) {
                        headerViewHolder.btnSimilarTitles.setVisibility(View.VISIBLE);
                        headerViewHolder.btnSimilarTitles.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_bg));
                        headerViewHolder.btnSimilarTitles.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (activity != null) {
                                    headerViewHolder.btnEpisodesList.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_bg));
                                    v.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));
                                    ((DetailsActivity) activity).setSeriesSeasons(false);
                                }
                            }
                        });
                    } else {
                        LinearLayout.LayoutParams listTabButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                        headerViewHolder.btnEpisodesList.setLayoutParams(listTabButtonParams);
                        headerViewHolder.btnSimilarTitles.setVisibility(View.GONE);
                    }
                } else {
                    headerViewHolder.llDetailTabs.setVisibility(View.GONE);
                    headerViewHolder.llDetailSeason.setVisibility(View.GONE);
                }
            } else {
                //adjust position to match index of just rows.
                if (header != null)
                    position -= 1;

                // E.g. with a header, adapter position 3 binds episode index 2 of the selected
                // season.
                ItemsViewHolder itemsViewHolder = (ItemsViewHolder) holder;

                // Rows that fail the season or episode range checks get empty text so a reused
                // holder does not show a previous episode.
                if (items != null && items.size() >= selectedSeasonIndex && items.get(selectedSeasonIndex) != null && items.get(selectedSeasonIndex).size() > position) {
                    String number = items.get(selectedSeasonIndex).get(position).episodeNo;
                    String title = items.get(selectedSeasonIndex).get(position).episodeTitle;
                    // Episode numbers get a trailing dot, e.g. "5" shows as "5."; a missing number
                    // shows nothing.
                    if (TextUtil.isNotNullEmpty(number))
                        itemsViewHolder.episodeNumber.setText(number + ".");
                    else
                        itemsViewHolder.episodeNumber.setText("");
                    if (TextUtil.isNotNullEmpty(title)) itemsViewHolder.episodeTitle.setText(title);
                    else itemsViewHolder.episodeTitle.setText("");

                    // The click passes the season label and the raw episode number string, not
                    // list indexes.
                    itemsViewHolder.itemView.setOnClickListener(new EpisodeOnClickListener(selectedSeason, number));
                } else {
                    itemsViewHolder.episodeNumber.setText("");
                    itemsViewHolder.episodeTitle.setText("");
                }
            }
        } catch (Exception e) {
            // Any failure in binding is logged with its message and leaves the row partly bound.
            DevLogger.error(DetailsActivity.class, e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // Counts episodes of the selected season plus one for the header, e.g. 8 episodes with a
        // header give 9; a season index at or past the list size gives 0 episodes, so only the
        // header row remains.
        int count = 0;
        if (items != null && items.size() > selectedSeasonIndex && items.get(selectedSeasonIndex) != null) {
            count = items.get(selectedSeasonIndex).size();
        }
        return header != null ? ++count : count;
    }

    /**
     * Carries one episode's season label and number to DetailsActivity.getEpisodeInfo; the host
     * must be a DetailsActivity.
     */
    private final class EpisodeOnClickListener implements View.OnClickListener {
        private String number;
        private String season;

        public EpisodeOnClickListener(String season, String number) {
            this.number = number;
            this.season = season;
        }

        @Override
        public void onClick(View view) {
            if (activity != null) {
                ((DetailsActivity) activity).getEpisodeInfo(season, number);
            }
        }
    }

    /**
     * Opens the season picker through DetailsActivity; attached only when more than one season
     * exists.
     */
    private final class SeasonOnClickListener implements View.OnClickListener {

        public SeasonOnClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (activity != null) {
                ((DetailsActivity) activity).startSeasonSelectionActivity();
            }
        }
    }

    /**
     * Holds the views of the series header layout, looked up once per holder.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView runtime, synopsis, cast, director, episodeTitle, rating, recommendationTitle, year, imdbRating, directorLabel, castLabel;
        ImageView imdbLogo, imgChevron;
        FlexboxLayout categoryList;
        LinearLayout llDetailSeason, llDetailTabs;
        Button btnEpisodesList, btnSimilarTitles;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            runtime = itemView.findViewById(R.id.details_runtime);
            synopsis = itemView.findViewById(R.id.details_synposis);
            cast = itemView.findViewById(R.id.details_cast);
            director = itemView.findViewById(R.id.details_director);
            episodeTitle = itemView.findViewById(R.id.details_episodeTitle);
            rating = itemView.findViewById(R.id.details_rating);
            llDetailSeason = itemView.findViewById(R.id.ll_detail_season);
            recommendationTitle = itemView.findViewById(R.id.details_recommendation_title);
            year = itemView.findViewById(R.id.details_year);
            imdbRating = itemView.findViewById(R.id.details_imdb_rating);
            categoryList = itemView.findViewById(R.id.ll_details_category);
            directorLabel = itemView.findViewById(R.id.details_director_label);
            castLabel = itemView.findViewById(R.id.details_cast_label);
            imdbLogo = itemView.findViewById(R.id.details_imdb_logo);
            imgChevron = itemView.findViewById(R.id.img_detail_chevron);
            btnEpisodesList = itemView.findViewById(R.id.btn_detail_episode_list);
            btnSimilarTitles = itemView.findViewById(R.id.btn_detail_similar_titles);
            llDetailTabs = itemView.findViewById(R.id.ll_detail_tabs);
        }
    }

    /**
     * Holds the number and title views of one episode row.
     */
    public class ItemsViewHolder extends RecyclerView.ViewHolder {
        TextView episodeTitle, episodeNumber;

        public ItemsViewHolder(View itemView) {
            super(itemView);
            episodeNumber = itemView.findViewById(R.id.row_episode_number);
            episodeTitle = itemView.findViewById(R.id.row_episode_title);
        }
    }
}
