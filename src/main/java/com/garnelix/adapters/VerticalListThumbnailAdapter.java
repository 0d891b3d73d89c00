/*
 * Adapter for a RecyclerView that shows an optional details header followed by a vertical list of
 * poster thumbnails. When header is non-null it takes adapter position 0, and every later position
 * maps to items index position - 1; getItemViewType, onBindViewHolder and getItemCount all apply
 * this same offset. onCreateViewHolder picks a layout from the item type's ordinal, and
 * onBindViewHolder either fills the header (text, optional fields, category chips, series tabs) or
 * fills a thumbnail row (Picasso poster, label, delete control). Taps on a chip close the activity
 * with a result, and taps on a thumbnail start DetailsActivity for a result.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.garnelix.R;
import com.garnelix.activities.DetailsActivity;
import com.garnelix.constants.Defines;
import com.garnelix.fragments.VerticalListingFragment;
import com.garnelix.models.ItemBase;
import com.garnelix.models.MovieHeader;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.utilities.Converter;
import com.garnelix.utilities.StringHelper;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.UserHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VerticalListThumbnailAdapter extends RecyclerView.Adapter {
	
    /**
     * Held by reference. Thumbnail click listeners read this field again when tapped, so swapping
     * it through setItems changes what later taps resolve to.
     */
    private List<ItemBase> items;
    /**
     * When non-null it takes position 0 and shifts all item positions by one. Binding casts it to
     * MovieHeader, so only that type works here.
     */
    private ItemBase header;
	/**
	 * Used for strings, drawables, Picasso placeholders, result delivery and launching; header tab
	 * clicks cast it to DetailsActivity.
	 */
	private Activity activity;
    /**
     * Cast to VerticalListingFragment when a delete-recent icon is tapped; a null listener makes
     * that tap do nothing.
     */
    private Object listener;

	/**
	 * Header-less form: every adapter position maps straight to an items index, and the listener
	 * enables the delete-recent action.
	 */
	public VerticalListThumbnailAdapter(Activity activity, List<ItemBase> items, Object listener) {
		this.activity = activity;
		this.items = items;
        this.header = null;
        this.listener = listener;
	}

    /**
     * Header form: listener stays null, so delete-recent taps in this mode have no effect.
     */
    public VerticalListThumbnailAdapter(Activity activity, ItemBase header, List<ItemBase> items) {
        this.activity = activity;
        this.items = items;
        this.header = header;
    }

	/**
	 * Only swaps the reference; the RecyclerView is not notified here, so redrawing depends on the
	 * caller.
	 */
	public void setItems(List<ItemBase> items){
		this.items = items;
	}

	/**
	 * Ignored when the title is null/empty or there is no header. It updates the model only; the
	 * text appears on the next header bind.
	 */
	public void setRecommendationTitle(String title){
		if (TextUtil.isNotNullEmpty(title) && header != null)
			((MovieHeader)header).setRecommendationTitle(title);
	}

	// Determines the type of item, e.g. header or item
    @Override
	public int getItemViewType(int position) {
        // The header's own type decides position 0, which onCreateViewHolder maps to the
        // details_header layout.
        if (position == 0 && header != null && header.getItemType() != null){
            return header.getItemType().ordinal();
        }
        // Converts the adapter position to an items index, e.g. with a header adapter position 3
        // reads items.get(2).
        if (header != null)
            position = position - 1;
		if (items != null) {
			if (items.get(position) != null && items.get(position).getItemType() != null){
			    return items.get(position).getItemType().ordinal();
            }
		}
		// Used when items is null or the entry or its type is null.
		return 0; // Default
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Only the MOVIEHEADER and ITEM ordinals get a holder; anything else returns null.
		if (viewType == ItemBase.ItemType.MOVIEHEADER.ordinal()) {
			// Inflate the layout according to the view type
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.details_header, parent, false);
			return new HeaderViewHolder(v);
		} else if (viewType == ItemBase.ItemType.ITEM.ordinal()) {
			// Inflate the layout according to the view type
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_items, parent, false);
			return new ItemsViewHolder(v);
		}

		return null;
	}

    @Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Position 0 binds the header only when one is set; without a header position 0 is an
        // ordinary item.
        if (position == 0 && header != null) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder)holder;
            final MovieHeader movieHeader = (MovieHeader) header;

            if (movieHeader == null)
                return;

            // Set Header view details based on the response value
            if (movieHeader.isMovie()) {
                // Movies show their name; channels hide the title; other entries build an episode
                // title, adding the season to the format only when a season is present.
                headerViewHolder.title.setText(TextUtil.checkNullEmpty(movieHeader.getName()));
            } else {
                if (movieHeader.isChannel()){
                    headerViewHolder.title.setText("");
                    headerViewHolder.title.setVisibility(View.GONE);
                }
                else {
                    String title;
                    if (TextUtil.isNotNullEmpty(movieHeader.getSeason())) {
                        title = activity.getString(R.string.details_season_episodeTitle, TextUtil.checkNullEmpty(movieHeader.getSeason()), TextUtil.checkNullEmpty(movieHeader.getEpisodeNumber()), TextUtil.checkNullEmpty(movieHeader.getEpisodeTitle()));
                    } else {
                        title = activity.getString(R.string.details_episodeTitle, TextUtil.checkNullEmpty(movieHeader.getEpisodeNumber()), TextUtil.checkNullEmpty(movieHeader.getEpisodeTitle()));
                    }
                    headerViewHolder.title.setText(title);
                }
            }

            headerViewHolder.year.setText(TextUtil.checkNullEmpty(movieHeader.getYear()));
            // Runtime is formatted only for non-channel entries with an activity available,
            // otherwise the view is hidden.
            if (activity != null && !movieHeader.isChannel())
                headerViewHolder.runtime.setText(StringHelper.formatRuntime(activity, movieHeader.getRuntime()));
            else {
                headerViewHolder.runtime.setVisibility(View.GONE);
            }
            headerViewHolder.synopsis.setText(TextUtil.checkNullEmpty(movieHeader.getSynopsis()));

            // Each optional field below follows the same rule: set the text and show it when
            // present, hide the value and its label or logo when null or empty.
            if (TextUtil.isNotNullEmpty(movieHeader.getRating())) {
                headerViewHolder.rating.setText(movieHeader.getRating());
                headerViewHolder.rating.setVisibility(View.VISIBLE);
            } else {
                headerViewHolder.rating.setVisibility(View.GONE);
            }

            // Movies with a recommendation title get a single tab: the text is set but hidden with
            // the chevron, the similar-titles button is highlighted and stretched with weight 1 to
            // full width, and the episodes button is hidden.
            if (TextUtil.isNotNullEmpty(movieHeader.getRecommendationTitle()) && movieHeader.isMovie()) {
                headerViewHolder.llDetailTabs.setVisibility(View.VISIBLE);

                headerViewHolder.recommendationTitle.setText(movieHeader.getRecommendationTitle());
                headerViewHolder.imgChevron.setVisibility(View.GONE);
                headerViewHolder.recommendationTitle.setVisibility(View.GONE);

                headerViewHolder.btnSimilarTitles.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));
                LinearLayout.LayoutParams layoutParamsSimilarTitles = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
                headerViewHolder.btnSimilarTitles.setLayoutParams(layoutParamsSimilarTitles);
                headerViewHolder.btnEpisodesList.setVisibility(View.GONE);

            } else {
                // No recommendation title, or not a movie: the whole tab row is hidden here,
                // though the non-movie block below makes it visible again.
                headerViewHolder.recommendationTitle.setVisibility(View.GONE);
                headerViewHolder.imgChevron.setVisibility(View.GONE);
                headerViewHolder.llDetailTabs.setVisibility(View.GONE);
            }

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

            // Chips are rebuilt on every bind; removeAllViews first keeps a rebind from
            // duplicating them.
            if (movieHeader.getCategories() != null && movieHeader.getCategories().size() > 0) {
               headerViewHolder.categoryList.removeAllViews();

               for (int i=0; i < movieHeader.getCategories().size(); i++){
                   final String category = UserHelper.getCategoryName(movieHeader.getCategories().get(i));
                   // Categories whose resolved name is null or empty get no chip.
                   if (TextUtil.isNotNullEmpty(category)) {
                       TextView textView = new TextView(new ContextThemeWrapper(activity, R.style.TextViewStandardWhiteMargin8), null, 0);
                       LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                       // Both margins come from this one value: the right margin is the full value
                       // and the bottom half of it, e.g. a value of 50 gives right 50 and bottom
                       // 25. The next rightMargin assignment repeats the same value.
                       int margin =  (int)Converter.convertPixelsToDp(activity,100);
                       params.setMargins(0,0,margin,margin / 2);
                       params.rightMargin = margin;
                       textView.setLayoutParams(params);
                       textView.setBackground(ContextCompat.getDrawable(activity, R.drawable.bg_rounded_corner_white));
                       textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                       textView.setText(category);
                       // The tag carries the category type; the click handler reads it back as the
                       // category id.
                       textView.setTag(movieHeader.getCategories().get(i).type);

                       textView.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               if (activity != null) {
                                   // A chip with a missing or empty tag does nothing. Otherwise
                                   // the id, name and close-all flag go back with
                                   // RESULT_FIRST_USER and the activity finishes, leaving
                                   // navigation to whoever started it.
                                   if (v.getTag() != null && !v.getTag().toString().isEmpty()) {
                                       Intent data = new Intent();
                                       data.putExtra(Defines.KEY_SELECTED_CATEGORY_ID, v.getTag().toString());
                                       data.putExtra(Defines.KEY_SELECTED_CATEGORY_NAME, category);
                                       data.putExtra(Defines.KEY_CLOSE_ALL_DETAIL_SCREENS, true);
                                       activity.setResult(Activity.RESULT_FIRST_USER, data);
                                       activity.finish();
                                   }
                               }
                           }
                       });

                       headerViewHolder.categoryList.addView(textView);
                   }
               }

            } else {
                // With no categories the container is hidden instead of emptied.
                headerViewHolder.categoryList.setVisibility(View.GONE);
            }

            // Series and channels get two tabs. Similar titles starts highlighted with the border
            // drawable and episodes with the plain background; each click moves the highlight and
            // tells DetailsActivity which list to show.
            if (!movieHeader.isMovie()) {
                headerViewHolder.llDetailTabs.setVisibility(View.VISIBLE);
                headerViewHolder.btnSimilarTitles.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));

                headerViewHolder.btnSimilarTitles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resets the other tab to the plain colour before highlighting this one,
                        // so only one tab shows the border at a time.
                        headerViewHolder.btnEpisodesList.setBackgroundColor(ContextCompat.getColor(activity,R.color.details_bg));
                        v.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));
                        if (activity != null) {
                            ((DetailsActivity)activity).setSeriesSeasons(false);
                        }
                    }
                });
                // Channels relabel the episodes tab with the shows string; other series keep the
                // layout's label.
                if (movieHeader.isChannel())
                    headerViewHolder.btnEpisodesList.setText(activity.getResources().getString(R.string.details_shows));

                headerViewHolder.btnEpisodesList.setBackgroundColor(ContextCompat.getColor(activity,R.color.details_bg));
                headerViewHolder.btnEpisodesList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activity != null) {
                            headerViewHolder.btnSimilarTitles.setBackgroundColor(ContextCompat.getColor(activity,R.color.details_bg));
                            v.setBackground(ContextCompat.getDrawable(activity, R.drawable.btn_bottom_border_mulberry));
                            ((DetailsActivity)activity).setSeriesSeasons(true);
                        }
                    }
                });
            }
        } else {

            // Same offset as getItemViewType, so position becomes the items index used below, in
            // the delete tag and in the click listener.
            if (header != null)
                position = position -1;

            final ItemsViewHolder itemHolder = (ItemsViewHolder)holder;

            // Start with progressbar display
            itemHolder.progressBar.setVisibility(View.VISIBLE);

            // The bounds check covers a list replaced through setItems with fewer entries; when it
            // fails the row keeps the progress bar visible.
            if (items != null && items.size() > position && activity != null) {
                // Every item entry is assumed to be a ResMovie; another ItemBase subtype would
                // fail this cast.
                final ResMovie movie = (ResMovie)items.get(position);

                if (movie.isRecentlyWatched) {
                    itemHolder.imgDeleteRecent.setVisibility(View.VISIBLE);
                    // The tag stores the items index at bind time; the click handler passes it
                    // with the movie to the fragment.
                    itemHolder.imgDeleteRecent.setTag(position);
                    itemHolder.imgDeleteRecent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(listener != null){
                                ((VerticalListingFragment)listener).getCurrentlyWatchingByTitle(movie, (Integer) v.getTag());
                            }
                        }
                    });
                } else {
                    itemHolder.imgDeleteRecent.setVisibility(View.GONE);
                }

                // Image URLs are scheme-relative, so "https:" is prepended. When imageUrls is null
                // no load starts: the row shows the default poster and hides the progress bar.
                if(movie.imageUrls != null){
                    // fit() scales the image to the ImageView's size; the black poster shows while
                    // loading and the plain poster on failure. Both callbacks hide the progress
                    // bar, so it never stays after a load ends.
                    Picasso.get().load(Defines.IMAGE_URL_PREFIX + movie.imageUrls.posterMedium).fit().placeholder(activity.getResources().getDrawable(R.drawable.poster_medium_black)).error(activity.getResources().getDrawable(R.drawable.poster_medium)).into(itemHolder.thumbnail, new Callback() {
                        @Override
                        public void onSuccess() {
                            itemHolder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            itemHolder.progressBar.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Cancelling stops an earlier load started for this recycled view from
                    // replacing the default poster later.
                    Picasso.get().cancelRequest(itemHolder.thumbnail);
                    itemHolder.thumbnail.setImageResource(R.drawable.poster_medium);
                    itemHolder.progressBar.setVisibility(View.GONE);
                }

                // Add events to handle activity/screen actions
                itemHolder.thumbnail.setOnClickListener(new ThumbnailOnClickListener(position));

                // Live, non-channel items with info prefer the episode title over the title, then
                // add the zone-based release time on a new line, e.g. "Finale" plus a release
                // gives "Finale\n<time>". If all of these are empty the label is hidden.
                if (movie.live && !movie.channel && movie.info != null) {
                    itemHolder.txtLiveLabel.setVisibility(View.VISIBLE);

                    String txtLiveName = "";
                    if (TextUtil.isNotNullEmpty(movie.info.episodeTitle)) {
                        txtLiveName = movie.info.episodeTitle;
                    } else if (TextUtil.isNotNullEmpty(movie.info.title)) {
                        txtLiveName = movie.info.title;
                    }

                    if (TextUtil.isNotNullEmpty(movie.originalRelease)) {
                        txtLiveName = txtLiveName + "\n" + Converter.getDateTimeZoneBased(movie.originalRelease, true);
                    }

                    if (TextUtil.isNotNullEmpty(txtLiveName)) {
                        itemHolder.txtLiveLabel.setText(txtLiveName);
                    } else {
                        itemHolder.txtLiveLabel.setVisibility(View.GONE);
                    }
                } else {
                    // Every other item shows only info.title, hiding the label when it is null or
                    // empty.
                    itemHolder.txtLiveLabel.setVisibility(View.VISIBLE);
                    String title = movie.info != null ? movie.info.title : null;
                    String name = "";
                    if (TextUtil.isNotNullEmpty(title)) {
                        name = title;
                    }

                    if (TextUtil.isNotNullEmpty(name)) {
                        itemHolder.txtLiveLabel.setText(name);
                    } else {
                        itemHolder.txtLiveLabel.setVisibility(View.GONE);
                    }
                }

            }
        }
	}

    @Override
    public int getItemCount() {
        // Example: 10 items plus a header gives 11; a null list with a header gives 1, just the
        // header.
        int count = (items != null ? items.size() : 0);
        if (this.header != null) {
            return count + 1;
        }
        return count;
    }

    /**
     * Looks up the row_items views once per holder so binding only sets their content.
     */
    public class ItemsViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail, imgDeleteRecent;
        TextView txtLiveLabel;
        View viewMargin;
        ProgressBar progressBar;

        public ItemsViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.row_image);
            imgDeleteRecent = itemView.findViewById(R.id.img_delete_recent);
            viewMargin = itemView.findViewById(R.id.view_margin);
            progressBar = itemView.findViewById(R.id.pb_placeholder);
            txtLiveLabel = itemView.findViewById(R.id.txt_live_label);
        }
    }

    /**
     * Caches every details_header view that the header bind toggles or fills.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title, runtime, year, synopsis, rating, recommendationTitle, cast, director, imdbRating, directorLabel, castLabel;
        FlexboxLayout categoryList;
        ImageView imgChevron, imdbLogo;
        Button btnEpisodesList, btnSimilarTitles;
        LinearLayout llDetailTabs;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.details_title);
            runtime = itemView.findViewById(R.id.details_runtime);
            year = itemView.findViewById(R.id.details_year);
            synopsis = itemView.findViewById(R.id.details_synposis);
            rating = itemView.findViewById(R.id.details_rating);
            recommendationTitle = itemView.findViewById(R.id.details_recommendation_title);
            cast = itemView.findViewById(R.id.details_cast);
            director = itemView.findViewById(R.id.details_director);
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
     * Captures the items index, already offset for the header, at bind time and opens the details
     * screen for that entry.
     */
    private final class ThumbnailOnClickListener implements View.OnClickListener {
        private int position;

        public ThumbnailOnClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            // Re-reads items on each tap, so a list shortened by setItems since binding makes the
            // tap do nothing.
            if (activity != null && items != null && items.size() > this.position) {

                Intent intent = new Intent(activity, DetailsActivity.class);
                ResMovie movie = (ResMovie) items.get(this.position);
                // When the entry is null the intent still starts, just without a content id.
                if (movie != null)
                    intent.putExtra(Defines.KEY_CONTENT_ID, movie.id);
                // The request code lets the caller's onActivityResult pick out returns from the
                // details screen.
                activity.startActivityForResult(intent, DetailsActivity.REQUEST_CODE_DETAILS);
                // Called right after starting the activity so the enter and exit animations
                // replace the default transition.
                activity.overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        }
    }

	/**
	 * True for position 0 whether or not a header is set.
	 */
	public boolean isHeader(int position) {
        return position == 0;
    }

}
