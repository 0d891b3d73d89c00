/*
 * Fills a horizontal row with poster thumbnails for a list of content items. Each poster is loaded
 * with Picasso and has a text label under it. Binding is passed to the holder's onBind, which
 * reads the adapter's current items and activity. Tapping a poster opens the details screen for
 * that item's content id. The outer category adapter creates one instance per row, replaces its
 * items through setItems and stores the category tag through setTag before notifying.
 */
package com.garnelix.adapters;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.activities.DetailsActivity;
import com.garnelix.constants.Defines;
import com.garnelix.models.PagerTag;
import com.garnelix.models.responses.ResLightContent;
import com.garnelix.utilities.Converter;
import com.garnelix.utilities.TextUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HomeListThumbnailAdapter extends RecyclerView.Adapter<HomeListThumbnailAdapter.ViewHolder> {
    private List<ResLightContent> items;
    private Activity activity;
    private float pageWidth;
    /**
     * The category tag that the outer adapter stores for this row; it is read back only through
     * getTag.
     */
    private String tag;


    public HomeListThumbnailAdapter(Activity activity, List<ResLightContent> items, float pageWidth) {
        this.activity = activity;
        this.items = items;
        this.pageWidth = pageWidth;
    }

    /**
     * Does not notify; the outer adapter calls notifyDataSetChanged after swapping the items.
     */
    public void setItems(List<ResLightContent> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(activity)
                .inflate(R.layout.item, viewGroup, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.onBind(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ProgressBar progressBar;
        TextView txtLiveLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.item_image);
            progressBar = itemView.findViewById(R.id.pb_placeholder);
            txtLiveLabel = itemView.findViewById(R.id.txt_live_label);
        }

        public void onBind(final int position) {
            PagerTag tag = new PagerTag();
            tag.position = position;
            // When the position is out of range or the activity is null, the recycled views keep
            // whatever they showed before.
            if (items != null && items.size() > position && activity != null) {
                final ResLightContent item = items.get(position);
                if (item != null && item.imageUrls != null && !TextUtils.isEmpty(item.imageUrls.posterMedium)) {
                    String imageUrl = Defines.IMAGE_URL_PREFIX + item.imageUrls.posterMedium;
                    progressBar.setVisibility(View.VISIBLE);
                    // fit() scales the image to the ImageView's laid-out size. The black poster is
                    // shown while loading and the plain poster on failure.
                    Picasso.get()
                            .load(imageUrl)
                            .fit()
                            .placeholder(activity.getResources().getDrawable(R.drawable.poster_medium_black))
                            .error(activity.getResources().getDrawable(R.drawable.poster_medium))
                            .into(thumbnail, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The progress bar is left untouched once the activity is
                                    // finishing.
                                    if (HomeListThumbnailAdapter.this.activity != null && !HomeListThumbnailAdapter.this.activity.isFinishing())
                                        progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    if (HomeListThumbnailAdapter.this.activity != null && !HomeListThumbnailAdapter.this.activity.isFinishing())
                                        progressBar.setVisibility(View.GONE);
                                }
                            });
                    tag.imageUrlStr = imageUrl;
                } else {
                    // A recycled row drops the previous item's poster and any load still running.
                    Picasso.get().cancelRequest(thumbnail);
                    thumbnail.setImageResource(R.drawable.poster_medium);
                    progressBar.setVisibility(View.GONE);
                }
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is fixed at bind time and the item is fetched again from
                        // the current list on click.
                        if (activity != null && items.get(position) != null) {
                            Intent intent = new Intent(activity, DetailsActivity.class);
                            intent.putExtra(Defines.KEY_CONTENT_ID, items.get(position).contentId);
                            activity.startActivityForResult(intent, DetailsActivity.REQUEST_CODE_DETAILS);
                            activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                        }
                    }
                });

                txtLiveLabel.setVisibility(View.VISIBLE);
                // Live programs show their title and air time; everything else just the title
                if (item != null && item.live && !item.channel) {
                    txtLiveLabel.setVisibility(View.VISIBLE);
                    String programLabel = "";
                    if (TextUtil.isNotNullEmpty(item.episodeTitle)) {
                        programLabel = item.episodeTitle;
                    } else if (TextUtil.isNotNullEmpty(item.title)) {
                        programLabel = item.title;
                    }
                    if (TextUtil.isNotNullEmpty(item.originalRelease)) {
                        programLabel = programLabel + "\n" + Converter.getDateTimeZoneBased(item.originalRelease, true);
                    }
                    if (TextUtil.isNotNullEmpty(programLabel)) {
                        txtLiveLabel.setText(programLabel);
                    } else {
                        txtLiveLabel.setVisibility(View.GONE);
                    }
                } else {
                    // Every other item keeps the label visible, showing an empty string when there
                    // is no title.
                    String itemTitle = "";
                    if (item != null && TextUtil.isNotNullEmpty(item.title)) {
                        itemTitle = item.title;
                    }
                    txtLiveLabel.setText(itemTitle);
                }
            }
        }
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
