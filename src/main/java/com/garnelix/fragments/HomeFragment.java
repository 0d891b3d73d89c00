/*
 * Shows the home screen as a vertical list of category rows and keeps a recently watched row
 * current. Loading starts in onViewCreated: multiple subscribers get rows and their items from one
 * carousel call, while others fetch tags first and then a map of items keyed by tag.
 * setupCategories rebuilds categoryArray, which later callbacks fill and hand to the adapter. The
 * recently watched row is filled first from local storage and then replaced from the network. Each
 * NetCom callback rechecks isAdded and getActivity because it may arrive after the fragment is
 * gone.
 */
package com.garnelix.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.garnelix.R;
import com.garnelix.activities.DetailsActivity;
import com.garnelix.adapters.HomeCarouselCategoryAdapter;
import com.garnelix.constants.Defines;
import com.garnelix.constants.enums.TagType;
import com.garnelix.constants.events.EventNewSubscription;
import com.garnelix.models.LightCategory;
import com.garnelix.models.responses.ResContentCarousel;
import com.garnelix.models.responses.ResHomeTags;
import com.garnelix.models.responses.ResHomeTagsList;
import com.garnelix.models.responses.ResLightContent;
import com.garnelix.models.responses.ResWatching;
import com.garnelix.models.responses.ResWatchingList;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.network.Storage;
import com.garnelix.network.StorageRunnable;
import com.garnelix.utilities.FragmentUtil;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.ToastHelper;
import com.garnelix.utilities.UserHelper;
import com.garnelix.utilities.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment {
    private HomeCarouselCategoryAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Rows in display order. setupCategories swaps in a fresh list, and the adapter gets that list
     * only when setCategoryLite or updateAdapter passes it through setCategories.
     */
    private ArrayList<LightCategory> categoryArray;
    /**
     * Set by a new-subscription event. Nothing in this class clears it, so from then on every
     * onStart reloads the home rows.
     */
    private boolean refreshScreen = false;
    /**
     * True until the first onResume after the view is created, so that resume skips a watched-list
     * fetch the initial load already starts.
     */
    private boolean firstStart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        firstStart = true;
        categoryArray = new ArrayList<>();
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Events arrive only between onViewCreated and the unregister call in onDestroyView.
        EventBus.getDefault().register(this);
        progressBar = view.findViewById(R.id.progressbar);

        if (getActivity() != null) {
            // Starts empty; rows reach the adapter later through setCategories once content
            // arrives.
            adapter = new HomeCarouselCategoryAdapter(getActivity(), new ArrayList<LightCategory>());
            RecyclerView recyclerView = view.findViewById(R.id.home_recyclerview);
            // With no item animator, notifyItemChanged on the recently watched row redraws it in
            // place rather than with a change animation.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

        // Initial load; onStart repeats it only after a subscription event.
        getCarouselAndContentLite();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewSubscription(EventNewSubscription event) {
        // Only flags a reload; the fetch waits for onStart, so it happens when the screen is next
        // shown.
        refreshScreen = true;
    }

    @Override
    public void onDestroyView() {
        // EventBus throws if the same object registers twice, so unregistering here lets a
        // recreated view register again in onViewCreated.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The reload goes through the same path as the first load.
        if (refreshScreen) {
            getCarouselAndContentLite();
        }

        // Deep-link handling for one build flavor: the URI comes from fragment arguments and is
        // consumed once.
        if (UserHelper.isFlavorEtisalat()) {
            if (getArguments() != null) {
                if (getArguments().containsKey(Defines.KEY_ETISALAT_CONTENT_URI)) {
                    String uri = getArguments().getString(Defines.KEY_ETISALAT_CONTENT_URI);

                    if (TextUtil.isNotNullEmpty(uri)) {
                        // Three fixed URIs open a category screen, passing the category name as
                        // both id and title; any other URI is treated as a content link.
                        String category = "";
                        if (uri.equals("app://etisalat.garnelix.com.psl")) {
                            category = "PSL";
                        } else if (uri.equals("app://etisalat.garnelix.com.whattpad")) {
                            category = "Wattpad";
                        } else if (uri.equals("app://etisalat.garnelix.com.aksyonnews")) {
                            category = "Aksyon";
                        }

                        if (TextUtil.isNotNullEmpty(category)) {
                            FragmentUtil.startCategoryFragmentById(getActivity(), category, category);
                        } else {
                            // Details open only when a content id can be pulled from the URI;
                            // otherwise nothing opens, though the arguments are still cleared.
                            String contentId = Utils.getContentUriFromUri(uri);
                            if (TextUtil.isNotNullEmpty(contentId)) {
                                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                                intent.putExtra(Defines.KEY_CONTENT_ID, contentId);
                                getActivity().startActivityForResult(intent, DetailsActivity.REQUEST_CODE_DETAILS);
                                getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);
                            }
                        }

                        // Clearing the arguments stops the same link from reopening on every later
                        // onStart.
                        getArguments().clear();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the load chain from onViewCreated already ends in
        // getWatchedFromNetwork, so this fetch serves returns from other screens.
        if (!firstStart) {
            getWatchedFromNetwork();
        }

        // Cleared after the check so only the very first resume is skipped; onCreateView sets it
        // again for a recreated view.
        firstStart = false;
    }

    /**
     * Method will first fetch the Home tags and then fetch lite content for all tags.
     */
    private void getCarouselAndContentLite() {
        if (getActivity() != null) {
            // Multiple subscribers get rows and items from one call; others need two calls, tags
            // first and then item content.
            if (UserHelper.isMultipleSubscriber(getActivity())) {
                getMultipleSubscriberData();
            } else {
                getHomeTags();
            }
        }
    }

    /**
     * Gets data from the New API path which has different data contract and provides
     * both Carousel and Content Lite in a single API.
     */

    private void getMultipleSubscriberData() {
        if (isAdded() && getActivity() != null) {
            progressBar.setVisibility(View.VISIBLE);

            new NetCom(getActivity()).getContentCarousel(new NetComRunnable<ResContentCarousel>(new TypeToken<ResContentCarousel>() {
            }.getType()) {
                public void run() {
                    if (isAdded() && getActivity() != null) {
                        if (responseData != null) {
                            ResHomeTagsList homeTagsList = new ResHomeTagsList();
                            // The carousel section of the combined response supplies the row list,
                            // wrapped so setupCategories can take it like a tags response.
                            homeTagsList.data = responseData.getCarousel();
                            if (homeTagsList.data != null) {
                                // Passes true because this response already holds the items, so
                                // setupCategories must not start a separate light-content fetch.
                                setupCategories(homeTagsList, true);
                            }

                            // Runs even when the carousel list was null, and then fills whatever
                            // categoryArray already holds.
                            if (responseData.getContent() != null) {
                                setCategoryLite(responseData.getContent());
                            }
                        } else if (responseCode == 401) {
                            // A 401 means the session expired: after the toast the user is logged
                            // out and the activity finished.
                            Toast.makeText(getActivity(), getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
                            UserHelper.logoutAndFinish(getActivity());
                        } else {
                            // Any other failure leaves the current rows as they are.
                            ToastHelper.displayErrorMessage(getActivity(), getString(R.string.network_error));
                        }

                        // Hidden in every branch here, since this single call ends the whole load.
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void getHomeTags() {
        if (isAdded() && getActivity() != null) {
            progressBar.setVisibility(View.VISIBLE);
            new NetCom(getActivity()).getHomeTags(new NetComRunnable<ResHomeTagsList>(new TypeToken<ResHomeTagsList>() {
            }.getType()) {
                public void run() {
                    if (isAdded() && getActivity() != null) {
                        // An empty tag list counts as a failure and shows the network error,
                        // unless the code is 401.
                        if (responseData != null && responseData.data != null && responseData.data.size() > 0) {
                            // The progress bar stays visible; getLightContent hides it when the
                            // item request finishes.
                            setupCategories(responseData, false);
                        } else if (responseCode == 401) {
                            Toast.makeText(getActivity(), getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
                            UserHelper.logoutAndFinish(getActivity());
                        } else {
                            // Failure path: the bar is hidden here because no content fetch
                            // follows.
                            progressBar.setVisibility(View.INVISIBLE);
                            ToastHelper.displayErrorMessage(getActivity(), getString(R.string.network_error));
                        }
                    }
                }
            }, getActivity());
        }
    }

    private void setupCategories(ResHomeTagsList homeTags, boolean isContentAvailable) {
        if (homeTags != null && homeTags.data != null) {
            categoryArray = new ArrayList<>();

            for (int i = 0; i < homeTags.data.size(); i++) {
                ResHomeTags homeTag = homeTags.data.get(i);
                if (homeTag != null) {
                    LightCategory category = new LightCategory();
                    category.setTag(homeTag.tag);
                    category.setName(homeTag.title);
                    category.setTagType(homeTag.tagType);

                    // A row is marked as carousel by the tag id, while setCategoryLite picks the
                    // carousel image by the tag value.
                    if (homeTag.id.equals("Carousel")) {
                        category.setCarousel(true);
                    }

                    categoryArray.add(category);
                }

                // Inserted right after the first server entry, even when that entry was null. For
                // tags Carousel, Drama, Kids the rows become Carousel, RecentlyWatched, Drama,
                // Kids; an empty list adds no such row.
                if (i == 0) {
                    LightCategory category = new LightCategory();
                    category.setTag("RecentlyWatched");
                    category.setName(getString(R.string.menu_recently_watched));
                    // Its header and "see more" open the list by id ("RecentlyWatched").
                    category.setTagType(TagType.category.name());
                    categoryArray.add(category);
                }
            }
        }

        // Both loads are started here without waiting on each other, and each fills its own rows
        // in categoryArray.
        if (!isContentAvailable) {
            getLightContent();
        }

        getWatchedFromLocalStorage();
    }

    private void getWatchedFromLocalStorage() {
        if (getActivity() != null) {
            Storage.getRecentlyWatched(getActivity(), new StorageRunnable<List<ResLightContent>>() {
                @Override
                public void run() {
                    // Appends stored items to the first recently watched row only, so the screen
                    // has something to show before the network answers.
                    if (data != null && categoryArray != null) {
                        for (int i = 0; i < categoryArray.size(); i++) {
                            LightCategory category = categoryArray.get(i);
                            if (category != null) {
                                if (category.getTag() != null && category.getTag().equals("RecentlyWatched")) {
                                    for (ResLightContent lightContent : data) {
                                        if (lightContent != null) {
                                            category.addMovie(lightContent);
                                        }
                                    }

                                    if (adapter != null) {
                                        adapter.notifyItemChanged(i);
                                    }

                                    break;
                                }
                            }
                        }
                    }

                    // Called even when nothing was stored, so the network list always gets a
                    // chance to replace or clear the stored one.
                    getWatchedFromNetwork();
                }
            });
        }
    }

    private void getLightContent() {
        if (isAdded() && getActivity() != null) {
            new NetCom(getActivity()).getHomePageContentLight(new NetComRunnable<HashMap<String, List<ResLightContent>>>(new TypeToken<HashMap<String, List<ResLightContent>>>() {
            }.getType()) {
                @Override
                public void run() {
                    if (isAdded() && getActivity() != null) {
                        // The response maps a row tag to its items, and setCategoryLite matches it
                        // against categoryArray.
                        if (responseData != null && categoryArray != null) {
                            setCategoryLite(responseData);
                        } else if (responseCode == 401) {
                            Toast.makeText(getActivity(), getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
                            UserHelper.logoutAndFinish(getActivity());
                        } else {
                            ToastHelper.displayErrorMessage(getActivity(), getString(R.string.network_error));
                        }

                        // Hides the bar shown by getHomeTags, whatever the outcome.
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }, getActivity());
        }
    }

    private void getCarouselImageSize(String url) {
        // Measures the image through into, which also refreshes the adapter when done.
        into(Picasso.get().load(url));
    }

    private void setCategoryLite(HashMap<String, List<ResLightContent>> data) {
        for (LightCategory category : categoryArray) {
            if (category != null) {
                List<ResLightContent> lightContentList = null;
                // Rows whose tag has no entry in the map keep their current items.
                if (data.containsKey(category.getTag())) {
                    lightContentList = data.get(category.getTag());
                }

                if (lightContentList != null) {
                    // The recently watched row is skipped because storage and the watched calls
                    // fill it.
                    if (!category.getTag().equals("RecentlyWatched")) {
                        // Only the first carousel item's image is measured, and only if that item
                        // has a carousel URL.
                        if (category.getTag().equals("Carousel") && lightContentList.size() > 0
                                && lightContentList.get(0).imageUrls != null && TextUtil.isNotNullEmpty(lightContentList.get(0).imageUrls.carousel)) {
                            getCarouselImageSize(Defines.IMAGE_URL_PREFIX + lightContentList.get(0).imageUrls.carousel);
                        }

                        // Items are appended to whatever the row already holds.
                        for (ResLightContent lightContent : lightContentList) {
                            if (lightContent != null) {
                                category.addMovie(lightContent);
                            }
                        }
                    }
                }
            }
        }

        if (adapter != null) {
            // This is where a rebuilt categoryArray becomes visible to the list.
            adapter.setCategories(categoryArray);
            adapter.notifyDataSetChanged();
        }
    }

    private void getWatchedFromNetwork() {
        if (getActivity() != null) {
            new NetCom(getActivity()).getCurrentlyWatching(new NetComRunnable<ResWatchingList>(new TypeToken<ResWatchingList>() {
            }.getType()) {
                @Override
                public void run() {
                    if (isAdded() && getActivity() != null) {
                        String contentIds = "";

                        if (responseData != null && responseData.watched != null) {
                            for (ResWatching watched : responseData.watched) {
                                if (watched != null) {
                                    if (TextUtils.isEmpty(contentIds)) {
                                        // Builds a comma-separated id list and skips null entries:
                                        // watched ids 12 and 34 give "12,34".
                                        contentIds += watched.contentId;
                                    } else {
                                        contentIds += "," + watched.contentId;
                                    }
                                }
                            }
                        } else if (responseCode == 401) {
                            Toast.makeText(getActivity(), getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
                            UserHelper.logoutAndFinish(getActivity());
                        }

                        // An empty list from the server wipes stored history; a failed fetch keeps it.
                        if (!TextUtils.isEmpty(contentIds)) {
                            // Non-empty ids fetch the full items. After a 401 the ids stay empty
                            // and responseData is null, so neither branch runs.
                            getWatchedDataFromNetwork(contentIds);
                        } else if (responseData != null && responseData.watched != null) {
                            //We clear local storage in case data is empty.
                            clearRecentlyWatched();
                        }
                    }
                }
            });
        }
    }

    private void getWatchedDataFromNetwork(String contentIds) {
        if (getActivity() != null) {
            new NetCom(getActivity()).getItemsByContentIds(new NetComRunnable<List<ResMovie>>(new TypeToken<List<ResMovie>>() {
            }.getType()) {
                @Override
                public void run() {
                    if (isAdded() && getActivity() != null) {
                        if (responseData != null && responseData.size() > 0) {
                            if (categoryArray != null) {
                                for (int i = 0; i < categoryArray.size(); i++) {
                                    LightCategory category = categoryArray.get(i);
                                    if (category != null) {
                                        if ("RecentlyWatched".equals(category.getTag())) {
                                            if (category.getMovies() != null) {
                                                // The network result replaces the row rather than
                                                // adding to the stored items already shown.
                                                category.getMovies().clear();
                                            }

                                            for (ResMovie movie : responseData) {
                                                // Items without info are dropped; only the content
                                                // id and image URLs are copied into the lighter row
                                                // item.
                                                if (movie != null && movie.info != null) {
                                                    ResLightContent lightContent = new ResLightContent();
                                                    lightContent.contentId = movie.info.contentId;
                                                    lightContent.imageUrls = movie.imageUrls;
                                                    category.addMovie(lightContent);
                                                }
                                            }

                                            // getWatchedFromLocalStorage reads this saved list
                                            // back on the next load.
                                            Storage.saveRecentlyWatched(getActivity(), category.getMovies());

                                            if (adapter != null) {
                                                adapter.notifyItemChanged(i);
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (responseCode == 200) {
                            // A successful but empty answer clears both the row and storage;
                            // failures other than 401 leave both as they are.
                            clearRecentlyWatched();
                        } else if (responseCode == 401) {
                            Toast.makeText(getActivity(), getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
                            UserHelper.logoutAndFinish(getActivity());
                        }
                    }
                }
            }, contentIds);
        }
    }

    private void clearRecentlyWatched() {
        Storage.clearRecentlyWatched(getActivity());

        if (categoryArray != null) {
            // Unlike the fill paths, this loop has no break, so every recently watched row is
            // emptied.
            for (int i = 0; i < categoryArray.size(); i++) {
                LightCategory category = categoryArray.get(i);
                if (category != null) {
                    if ("RecentlyWatched".equals(category.getTag())) {
                        if (category.getMovies() != null) {
                            category.getMovies().clear();
                        }

                        if (adapter != null) {
                            adapter.notifyItemChanged(i);
                        }
                    }
                }
            }
        }
    }

    public void into(final RequestCreator requestCreator) {
        // Picasso's synchronous get must not run on the main thread, hence the worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                try {
                    bitmap = requestCreator.get();
                } catch (IOException e) {
                    // If loading fails, the list is still refreshed, using the default carousel
                    // size.
                    updateAdapter();
                    return;
                }

                // Only a non-null bitmap with positive width and height replaces the default size.
                if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                    Defines.DEFAULT_CAROUSEL_WIDTH = bitmap.getWidth();
                    Defines.DEFAULT_CAROUSEL_HEIGHT = bitmap.getHeight();
                }
                updateAdapter();
            }
        }).start();
    }

    private void updateAdapter() {
        if (getActivity() != null) {
            // Adapter changes must happen on the UI thread; if the fragment has no activity the
            // refresh is skipped.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (adapter != null) {
                        adapter.setCategories(categoryArray);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
