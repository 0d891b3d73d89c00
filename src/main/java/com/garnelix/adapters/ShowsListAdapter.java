/*
 * Fills a RecyclerView with an optional header row at adapter position 0, followed by one row per
 * ResChannelShows entry. getItemViewType and getItemCount both count the header, and
 * onBindViewHolder subtracts one from the position to reach the list index when a header exists.
 * The header shows a MovieHeader's details and builds clickable category tags that return the
 * chosen category to the caller and finish the activity. It also shows two tab buttons that call
 * back into the hosting activity. That activity is shared by every listener, and the tab and
 * episode callbacks cast it to DetailsActivity.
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
import com.garnelix.models.responses.ResChannelShows;
import com.garnelix.utilities.Converter;
import com.garnelix.utilities.DevLogger;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.UserHelper;

import java.util.List;

public class ShowsListAdapter extends RecyclerView.Adapter {

    /**
     * Shows rendered after the header. It may be null, which getItemCount treats as zero rows. The
     * reference is kept as given, so later changes to the list appear once the adapter is
     * notified.
     */
    private List<ResChannelShows> items;
    /**
     * Optional header. When it is non-null it takes position 0 and adds one to the item count.
     * Binding casts it to MovieHeader.
     */
    private ItemBase header;
    /**
     * Host activity used for resources, styled views and callbacks. Click listeners check it for
     * null before using it.
     */
    private Activity activity;

    public ShowsListAdapter(Activity activity, ItemBase header, List<ResChannelShows> items) {
        this.activity = activity;
        this.items = items;
        this.header = header;
    }

    /**
     * Position 0 takes the header's own type when a header with a type exists. Every other
     * position, and position 0 without a typed header, is an ITEM row. Ordinals serve as view
     * types, so onCreateViewHolder compares against the same ordinals.
     */
    @Override
    public int getItemViewType(int position) {
        // gotcha: switch from header (position 0) to list
        if (position == 0 && header !=null && header.getItemType()!=null)
            return header.getItemType().ordinal();
        else
            return ItemBase.ItemType.ITEM.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only the MOVIEHEADER and ITEM view types get a holder; any other value returns null.
        if (viewType == ItemBase.ItemType.MOVIEHEADER.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.details_header_shows, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == ItemBase.ItemType.ITEM.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_show_list, parent, false);
            return new ItemsViewHolder(view);
        }

        return null;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Any exception while binding is caught, including a ClassCastException when the header is
        // not a MovieHeader. It is logged, and the row keeps whatever had been set before the
        // failure.
        try {
            MovieHeader movieHeader = (MovieHeader) header;

            // When the header is null, position 0 skips this branch and the list branch binds it
            // instead.
            if (position == 0 && movieHeader !=null ) {

                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

                // Runtime is hidden for every header bound here. Synopsis and year fall back
                // through checkNullEmpty, while rating, cast, director and IMDb rating hide their
                // views, labels and logo included, when the value is null or empty.
                headerViewHolder.runtime.setVisibility(View.GONE);
                headerViewHolder.synopsis.setText(TextUtil.checkNullEmpty(movieHeader.getSynopsis()));
                headerViewHolder.year.setText(TextUtil.checkNullEmpty(movieHeader.getYear()));

                if (TextUtil.isNotNullEmpty(movieHeader.getRating())) {
                    headerViewHolder.rating.setText(movieHeader.getRating());
                    headerViewHolder.rating.setVisibility(View.VISIBLE);
                } else
                    headerViewHolder.rating.setVisibility(View.GONE);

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
                    // Tags are rebuilt from scratch on each bind, so a recycled header does not
                    // keep or duplicate the previous tags.
                    headerViewHolder.categoryList.removeAllViews();

                    for (int i = 0; i < movieHeader.getCategories().size(); i++) {

                        // A category whose resolved name is null or empty gets no tag.
                        String category = UserHelper.getCategoryName(movieHeader.getCategories().get(i));

                        if (TextUtil.isNotNullEmpty(category)) {
                            TextView tvTag = new TextView(new ContextThemeWrapper(activity, R.style.TextViewStandardWhiteMargin8), null, 0);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The right margin is the converted value and the bottom margin is
                            // half of it by integer division. For example, 25 gives 25 on the
                            // right and 12 at the bottom.
                            int margin = (int) Converter.convertPixelsToDp(activity, 100);
                            layoutParams.setMargins(0, 0, margin, margin / 2);
                            layoutParams.rightMargin = margin;
                            tvTag.setLayoutParams(layoutParams);
                            tvTag.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_rounded_corner_white));
                            tvTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            tvTag.setText(category);
                            // The category type is stored as the view tag. The click handler reads
                            // it back and does nothing when the tag is null or its string is
                            // empty.
                            tvTag.setTag(movieHeader.getCategories().get(i).type);
                            tvTag.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (activity != null && v.getTag() != null && !v.getTag().toString().isEmpty()) {
                                        Intent retIntent = new Intent();
                                        retIntent.putExtra(Defines.KEY_SELECTED_CATEGORY_ID, v.getTag().toString());
                                        retIntent.putExtra(Defines.KEY_SELECTED_CATEGORY_NAME, category);
                                        retIntent.putExtra(Defines.KEY_CLOSE_ALL_DETAIL_SCREENS, true);
                                        // The category is returned to the caller with
                                        // RESULT_FIRST_USER, and the activity closes.
                                        // CloseAllDetailScreen tells the caller to unwind the
                                        // other detail screens as well.
                                        activity.setResult(Activity.RESULT_FIRST_USER, retIntent);
                                        activity.finish();
                                    }
                                }
                            });
                            headerViewHolder.categoryList.addView(tvTag);
                        }
                    }
                } else {
                    headerViewHolder.categoryList.setVisibility(View.GONE);
                }

                // Tabs appear only when there is at least one show. The episodes tab starts
                // selected with the bottom-border drawable, and the similar-titles tab starts with
                // the plain background.
                if (items != null && items.size() > 0) {
                    headerViewHolder.llDetailTabs.setVisibility(View.VISIBLE);

                    headerViewHolder.btnEpisodesList.setText(activity.getResources().getString(R.string.details_shows));
                    headerViewHolder.btnEpisodesList.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));
                    // Each tab click gives the clicked tab the border drawable, resets the other
                    // tab to the plain background and tells DetailsActivity what to show: true
                    // here for the shows list, false for similar titles.
                    headerViewHolder.btnEpisodesList.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                headerViewHolder.btnSimilarTitles.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_bg));
                                v.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));
                                ((DetailsActivity) activity).setSeriesSeasons(true);
                            }
                        }
                    });

                    if (movieHeader.getSimilarTitleCount() > 0) {
                        headerViewHolder.btnSimilarTitles.setVisibility(View.VISIBLE);
                        headerViewHolder.btnSimilarTitles.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_bg));

                        headerViewHolder.btnSimilarTitles.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity != null) {
                                    headerViewHolder.btnEpisodesList.setBackgroundColor(ContextCompat.getColor(activity, R.color.details_bg));
                                    v.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));
                                    ((DetailsActivity) activity).setSeriesSeasons(false);
                                }
                            }
                        });
                    } else {
                        // Without similar titles, the episodes button spans the full width with
                        // weight 1 and the other tab is removed from the layout.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                        headerViewHolder.btnEpisodesList.setLayoutParams(params);
                        headerViewHolder.btnSimilarTitles.setVisibility(View.GONE);
                    }

                } else {
                    headerViewHolder.llDetailTabs.setVisibility(View.GONE);
                }

            } else {
                // Converts the adapter position to a list index: with a header, position 1 reads
                // items[0] and position n reads items[n-1].
                if (header != null)
                    position--;

                ItemsViewHolder itemsViewHolder = (ItemsViewHolder) holder;

                // An out-of-range index blanks the title and description instead of throwing.
                if (items != null && items.size() > position) {

                    itemsViewHolder.showTitle.setText(TextUtil.checkNullEmpty(items.get(position).getTitle()));
                    // The start date goes through Converter.getDateTimeZoneBased with the flag
                    // true, and the result then gets the checkNullEmpty fallback.
                    itemsViewHolder.showTime.setText(TextUtil.checkNullEmpty(Converter.getDateTimeZoneBased(items.get(position).getStartDate(), true)));
                    itemsViewHolder.showDescription.setText(TextUtil.checkNullEmpty(items.get(position).getDescription()));

                } else {
                    itemsViewHolder.showTitle.setText("");
                    itemsViewHolder.showDescription.setText("");
                }
            }
        } catch (Exception e) {
            // The error is logged under the DetailsActivity class, not this adapter.
            DevLogger.error(DetailsActivity.class,e.getMessage());
        }
    }

    @Override
    public int getItemCount() {
        // The header adds one row. For example, 3 shows plus a header gives 4, and no items with
        // no header gives 0.
        int size = 0;
        if (items != null)
            size = items.size();

        if (header != null)
            return ++size;
        else
            return size;
    }

    /**
     * Holds the header's views, looked up once for each inflated header layout.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView runtime, synopsis, cast, director, rating, year, imdbRating, directorLabel, castLabel;
        ImageView imdbLogo;
        FlexboxLayout categoryList;
        LinearLayout llDetailTabs;
        Button btnEpisodesList, btnSimilarTitles;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            runtime = itemView.findViewById(R.id.details_runtime);
            synopsis = itemView.findViewById(R.id.details_synposis);
            cast = itemView.findViewById(R.id.details_cast);
            director = itemView.findViewById(R.id.details_director);
            rating = itemView.findViewById(R.id.details_rating);
            year = itemView.findViewById(R.id.details_year);
            imdbRating = itemView.findViewById(R.id.details_imdb_rating);
            categoryList = itemView.findViewById(R.id.ll_details_category);
            directorLabel = itemView.findViewById(R.id.details_director_label);
            castLabel = itemView.findViewById(R.id.details_cast_label);
            imdbLogo = itemView.findViewById(R.id.details_imdb_logo);
            llDetailTabs = itemView.findViewById(R.id.ll_detail_tabs);
            btnEpisodesList = itemView.findViewById(R.id.btn_detail_episode_list);
            btnSimilarTitles = itemView.findViewById(R.id.btn_detail_similar_titles);
        }
    }

    public class ItemsViewHolder extends RecyclerView.ViewHolder {

        TextView showTitle, showTime, showDescription;

        public ItemsViewHolder(View itemView) {
            super(itemView);
            showTitle = itemView.findViewById(R.id.row_show_title);
            showTime = itemView.findViewById(R.id.row_show_time);
            showDescription = itemView.findViewById(R.id.row_show_description);
        }
    }

    /**
     * Keeps a season and episode number and passes them to DetailsActivity.getEpisodeInfo on
     * click. The cast throws if the host is another activity type.
     */
    private final class EpisodeOnClickListener implements View.OnClickListener {

        private String number, season;

        public EpisodeOnClickListener(String season, String number) {
            this.number = number;
            this.season = season;
        }

        @Override
        public void onClick(View view) {

            if (activity != null)
                ((DetailsActivity) activity).getEpisodeInfo(season, number);
        }
    }

    /**
     * Asks DetailsActivity to start season selection on click and holds no state of its own.
     */
    private final class SeasonOnClickListener implements View.OnClickListener {

        public SeasonOnClickListener() {
        }

        @Override
        public void onClick(View view) {

            if (activity != null)
                ((DetailsActivity) activity).startSeasonSelectionActivity();
        }
    }
}
