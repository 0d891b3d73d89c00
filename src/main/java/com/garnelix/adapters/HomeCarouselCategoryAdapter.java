/*
 * Drives the home screen's vertical list, in which each category is either a carousel row or a
 * horizontal thumbnail row. The view type is the ordinal of the category's type, or 0 when the
 * category or its type is missing. Both onCreateViewHolder and onBindViewHolder branch on that
 * value. Carousel rows wrap a new CarouselPageAdapter in an InfinitePagerAdapter on every bind.
 * Thumbnail rows keep one HomeListThumbnailAdapter per holder and swap its items. Tapping a row's
 * header or its see-more link calls showCategoryList, which updates the side menu and opens a
 * category fragment by tag or by id.
 */
package com.garnelix.adapters;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.garnelix.R;
import com.garnelix.activities.MainActivity;
import com.garnelix.constants.enums.TagType;
import com.garnelix.models.CategoryBase;
import com.garnelix.models.LightCategory;
import com.garnelix.utilities.BitmapHelper;
import com.garnelix.utilities.DevLogger;
import com.garnelix.utilities.FragmentUtil;
import com.garnelix.utilities.StartSnapHelper;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.ToastHelper;
import com.garnelix.utilities.UserHelper;
import com.garnelix.views.infiniteviewpager.InfinitePagerAdapter;
import com.garnelix.views.infiniteviewpager.InfiniteViewPager;

import java.util.List;

public class HomeCarouselCategoryAdapter extends RecyclerView.Adapter {
    private List<LightCategory> categories;
    private Activity activity;
    private LayoutInflater inflater;

    public HomeCarouselCategoryAdapter(Activity activity, List<LightCategory> categories) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.categories = categories;
    }

    public void setCategories(List<LightCategory> categories) {
        this.categories = categories;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every type other than CAROUSEL, including the fallback 0, gets the thumbnail row layout.
        if (viewType == CategoryBase.CategoryType.CAROUSEL.ordinal()) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_pager, parent, false);
            return new CarouselViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pager, parent, false);
        return new RowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (getItemViewType(position) == CategoryBase.CategoryType.CAROUSEL.ordinal()) {
            CarouselViewHolder viewHolder = (CarouselViewHolder) holder;
            ViewGroup.LayoutParams params = viewHolder.viewPager.getLayoutParams();
            if (params != null) {
                // The height is recomputed from BitmapHelper on every bind before the adapter is
                // set.
                params.height = BitmapHelper.calculatedCarouselHeight(activity);
                viewHolder.viewPager.setLayoutParams(params);
            }
            if (activity != null && categories != null && categories.get(position) != null) {
                // A new pager adapter is built from the category's current movies on each bind, so
                // a rebound carousel never shows stale items.
                CarouselPageAdapter adapter = new CarouselPageAdapter(activity, categories.get(position).getMovies());
                viewHolder.viewPager.setAdapter(new InfinitePagerAdapter(adapter));
            }
        } else {
            RowViewHolder viewHolder = (RowViewHolder) holder;
            if (categories != null && categories.size() > position && categories.get(position) != null) {
                LightCategory category = categories.get(position);
                viewHolder.headerText.setText(TextUtil.checkNullEmpty(category.getName()));
                // An empty or null movie list hides the header, the list and the see-more link.
                // The thumbnail adapter below is still bound with that list, so it reports zero
                // items.
                if (category.getMovies() == null || category.getMovies().size() == 0) {
                    viewHolder.headerText.setVisibility(View.GONE);
                    viewHolder.rvHomeCategory.setVisibility(View.GONE);
                    viewHolder.txtSeeMore.setVisibility(View.GONE);
                } else {
                    viewHolder.headerText.setVisibility(View.VISIBLE);
                    // The position is stored in the view's tag so that the click handler reads the
                    // position from the latest bind rather than a captured one.
                    viewHolder.headerText.setTag(position);
                    viewHolder.rvHomeCategory.setVisibility(View.VISIBLE);
                    viewHolder.headerText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity != null) {
                                int position = (Integer) v.getTag();
                                showCategoryList(position);
                            }
                        }
                    }); if(category.getMovies().size() <18 && !category.getTag().equals("RecentlyWatched")) {
                        viewHolder.txtSeeMore.setVisibility(View.GONE);
                    } else {

                        viewHolder.txtSeeMore.setVisibility(View.VISIBLE);
                        viewHolder.txtSeeMore.setTag(position);
                        viewHolder.txtSeeMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (activity != null) {
                                    int position = (Integer) v.getTag();
                                    showCategoryList(position);
                                }
                            }
                        });
                    }

                }
                // The cast expects the inner RecyclerView to hold only adapters set by this
                // method.
                HomeListThumbnailAdapter adapter = (HomeListThumbnailAdapter) viewHolder.rvHomeCategory.getAdapter();
                if (adapter == null) {
                    // The page width is computed only once, when this holder first gets its
                    // adapter.
                    adapter = new HomeListThumbnailAdapter(activity, categories.get(position).getMovies(), calculatedPageWidth());
                    viewHolder.rvHomeCategory.setAdapter(adapter);
                } else {
                    adapter.setItems(categories.get(position).getMovies());
                }
                // The category tag is stored on the inner adapter before notifyDataSetChanged, so
                // it is already set when the row rebinds.
                adapter.setTag(category.getTag());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Expects the activity to be a MainActivity. Any exception, including a failed cast, is
     * caught, logged and shown as a critical-error toast. A tag type equal to TagType.tag opens
     * the category by tag, and any other non-null value opens it by id. A null tag type only
     * updates the side menu.
     */
    private void showCategoryList(int position) {
        try {
            if (activity != null && categories != null && categories.size() > position && categories.get(position) != null) {
                LightCategory category = categories.get(position);
                if (category != null) {
                    ((MainActivity) activity).notifySetSideMenuAdapter(category.getName());
                    if (category.getTagType() != null) {
                        if (category.getTagType().equals(TagType.tag.name()))
                            FragmentUtil.startCategoryFragmentByTag(activity, category.getTag(), category.getName());
                        else
                            FragmentUtil.startCategoryFragmentById(activity, category.getTag(), category.getName());
                        UserHelper.logFacebookEvent(activity, "Clicked Header", category.getName(), category.getTag());
                    }
                }
            }
        } catch (Exception ex) {
            DevLogger.error(MainActivity.class, "Failed to create fragment");
            ToastHelper.DisplayCriticalError(activity);
        }
    }

    /**
     * Returns the share of the screen width that one thumbnail slot takes. Each slot is 70% of the
     * thumbnail_height dimension, and the slot count is floored with a minimum of 1. Example: 1080
     * px wide with thumbnail_height 300 px gives 210 px slots, 1080/210 = 5 slots, so it returns
     * 0.2. Without display metrics it returns 1.
     */
    private float calculatedPageWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int numVisibleMovies = 1;
        if (activity != null && activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null) {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            numVisibleMovies = Math.max(1, displayMetrics.widthPixels / (int) (activity.getResources().getDimensionPixelSize(R.dimen.thumbnail_height) * 0.70f));
        }
        return 1f / numVisibleMovies;
    }

    @Override
    public int getItemViewType(int position) {
        // A null or out-of-range category falls back to 0, the ordinal of the first CategoryType
        // constant.
        if (categories != null && categories.size() > position && categories.get(position) != null && categories.get(position).getCategoryType() != null) {
            return categories.get(position).getCategoryType().ordinal();
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    public class RowViewHolder extends RecyclerView.ViewHolder {
        TextView headerText, txtSeeMore;
        RecyclerView rvHomeCategory;

        public RowViewHolder(View view) {
            super(view);
            headerText = view.findViewById(R.id.item_pager_header);
            rvHomeCategory = view.findViewById(R.id.rv_horizontal_home_category);
            txtSeeMore = view.findViewById(R.id.item_pager_see_more);
            // Each row holder gets its own horizontal layout manager and snap helper once, at
            // creation, so rebinding does not attach them again.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            rvHomeCategory.setLayoutManager(linearLayoutManager);
            StartSnapHelper startSnapHelper = new StartSnapHelper();
            startSnapHelper.attachToRecyclerView(rvHomeCategory);
        }
    }

    public class CarouselViewHolder extends RecyclerView.ViewHolder {
        InfiniteViewPager viewPager;
        AppBarLayout pageIndicator;

        public CarouselViewHolder(View view) {
            super(view);
            viewPager = view.findViewById(R.id.carousel_pager);
            pageIndicator = view.findViewById(R.id.carousel_tab_layout);
        }
    }
}
