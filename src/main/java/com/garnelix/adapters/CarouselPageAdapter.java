/*
 * Supplies carousel pages to a ViewPager, one inflated page per content item. Each page loads its
 * item's carousel image with Picasso and opens the details screen when tapped. Every page carries
 * a PagerTag holding its position and the image URL it loaded. After setItems and
 * notifyDataSetChanged, getItemPosition compares that tag with the new list. Pages whose URL still
 * matches keep their place and the rest are rebuilt; setItems alone does not refresh the pager.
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

import androidx.viewpager.widget.PagerAdapter;

import com.garnelix.R;
import com.garnelix.activities.DetailsActivity;
import com.garnelix.constants.Defines;
import com.garnelix.models.PagerTag;
import com.garnelix.models.responses.ResLightContent;
import com.garnelix.utilities.DevLogger;
import com.garnelix.utilities.TextUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CarouselPageAdapter extends PagerAdapter {

    private Activity activity;
    private List<ResLightContent> items;

    /**
     * Package-private; HomeCarouselCategoryAdapter builds one from a category's movies for each
     * carousel row bind.
     */
    CarouselPageAdapter(Activity activity, List<ResLightContent> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItems(List<ResLightContent> items) {
        this.items = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key returned by instantiateItem is the page view itself, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Holds because instantiateItem returns the page view as its own key.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getItemPosition(Object object) {
        // Keeps a page only when the item now at its saved position has the same full carousel
        // URL. Example: a tag for position 2 with the prefix plus "a.jpg", against an item 2 whose
        // carousel is now "b.jpg", returns POSITION_NONE, and the pager then destroys and
        // recreates that page. Tags without a URL, and cast failures, which are logged, also give
        // POSITION_NONE.
        try {
            ViewGroup viewGroup = (ViewGroup) object;
            PagerTag tag = (PagerTag) viewGroup.getTag();
            if (tag != null && items != null && items.size() > tag.position && TextUtil.isNotNullEmpty(tag.imageUrlStr)) {
                ResLightContent item = items.get(tag.position);
                if (item != null && item.imageUrls != null && tag.imageUrlStr.equals(Defines.IMAGE_URL_PREFIX + item.imageUrls.carousel)) {
                    return tag.position;
                }
            }
        } catch (Exception e) {
            DevLogger.error(CarouselPageAdapter.class, "Failed to find tag");
        }
        return POSITION_NONE;
    }

    @Override
    public ViewGroup instantiateItem(ViewGroup collection, final int position) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.carousel, collection, false);

        ImageView itemImage = view.findViewById(R.id.carousel_image);
        final ProgressBar progressBar = view.findViewById(R.id.pb_placeholder);

        // No placeholder is requested below, so the page stays blank, with the progress bar
        // showing, until the load finishes.
        itemImage.setImageBitmap(null);
        final PagerTag tag = new PagerTag();
        tag.position = position;

        // When the position is past the list, the view is returned without a tag and without being
        // added to the collection.
        if (items != null && items.size() > position) {
            ResLightContent item = items.get(position);
            if (item != null && item.imageUrls != null && !TextUtils.isEmpty(item.imageUrls.carousel)) {
                try {
                    final String imageUrl = Defines.IMAGE_URL_PREFIX + item.imageUrls.carousel;
                    progressBar.setVisibility(View.VISIBLE);

                    // On a failed load the fallback carousel drawable is shown, and both callbacks
                    // hide the progress bar.
                    Picasso.get()
                            .load(imageUrl)
                            .noPlaceholder()
                            .error(activity.getResources().getDrawable(R.drawable.carousel))
                            .into(itemImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    progressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    imageUrl.replace("https", "http");

                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                    // Set only after the load has started; an item without a carousel URL, or a
                    // request that throws, leaves the tag with no URL, so getItemPosition rebuilds
                    // that page.
                    tag.imageUrlStr = imageUrl;
                } catch (Exception ignored) {
                }
            }
            itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checks the list at click time, because setItems may have replaced it
                    // after this page was built.
                    if (activity != null && items != null && items.size() > position) {
                        Intent intent = new Intent(activity, DetailsActivity.class);
                        intent.putExtra(Defines.KEY_CONTENT_ID, items.get(position).contentId);
                        // The request code is returned to the host activity's onActivityResult.
                        activity.startActivityForResult(intent, DetailsActivity.REQUEST_CODE_DETAILS);
                        activity.overridePendingTransition(R.anim.enter, R.anim.exit);
                    }
                }
            });
            view.setTag(tag);

            collection.addView(view);
        }

        return view;
    }
}
