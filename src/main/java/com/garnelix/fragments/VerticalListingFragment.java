/*
 * Shows a three-column grid of movie thumbnails and loads it page by page from the network, from
 * one of three sources: the watch history when category is "RecentlyWatched", any other category,
 * or a tag. onStart makes the first request when the list is empty, and the scroll listener asks
 * for another page when only a few items remain below the visible ones. The isFetchingItems flag
 * stops overlapping requests, and the callbacks that load movies append to the shared items list,
 * hand it to the adapter and clear the flag. Watch history loads in two steps: watch records by
 * paging key, then the movies for their content ids. Removing a history entry looks up its watch
 * record by title, deletes it, then drops the item at its grid position.
 */
package com.garnelix.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.garnelix.R;
import com.garnelix.adapters.VerticalListThumbnailAdapter;
import com.garnelix.models.ItemBase;
import com.garnelix.models.requests.ReqDeleteWatching;
import com.garnelix.models.responses.ResWatchByTitle;
import com.garnelix.models.responses.ResWatching;
import com.garnelix.models.responses.ResWatchingList;
import com.garnelix.models.responses.movie.ResMovie;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.UserHelper;

import java.util.ArrayList;
import java.util.List;

public class VerticalListingFragment extends BaseFragment
{
	private VerticalListThumbnailAdapter adapter;
	private ProgressBar progressBar;
	private ProgressBar progressBarFooter;
	private GridLayoutManager layoutManager;
	/**
	 * Set before a request starts and cleared by the movie-loading callbacks, so scroll events
	 * during a request do not start a second one.
	 */
	private boolean isFetchingItems;
	private ArrayList<ItemBase> items;
	/**
	 * Category is checked before tag, so tag is used only when category is empty; the value
	 * "RecentlyWatched" selects the watch-history path.
	 */
	public String category = "";
	public String tag = "";
	/**
	 * Checked only before a request starts, so the last page can take items.size() past this cap.
	 */
	public int maxAmountItems = Integer.MAX_VALUE;
	/**
	 * Set to false when a category or tag request returns 200 with no movies, which ends paging
	 * for good.
	 */
	private boolean moreItemsExist;
	/**
	 * Paging key for the watch history; it starts empty for the first page and becomes null when a
	 * response has no key, which blocks further scroll-triggered history requests.
	 */
	private String lastEvaluatedKey = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Cancels outstanding network calls before the list state below is reset.
		if (getActivity() != null)
		{
			NetCom netCom = new NetCom(getActivity());
			netCom.cancelAllCalls();
		}

		// Each new view starts with an empty list and paging enabled.
		isFetchingItems = false;
		moreItemsExist = true;
		items = new ArrayList<ItemBase>();
		
		return inflater.inflate(R.layout.fragment_verticallisting, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		progressBar = view.findViewById(R.id.progressbar);
		progressBarFooter = view.findViewById(R.id.progressbar_footer);
		
		if (getActivity() == null) return;
		
		adapter = new VerticalListThumbnailAdapter(getActivity(), items, this);
		// Three columns per row; the scroll check below counts items, not rows.
		layoutManager = new GridLayoutManager(getActivity(), 3);
		
		RecyclerView rv = view.findViewById(R.id.verticallisting_recyclerview);
		rv.setLayoutManager(layoutManager);
		rv.setAdapter(adapter);
		rv.addOnScrollListener(new OurOnScrollListener());
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		// Fetches only when nothing is loaded yet, so returning to the fragment keeps the items it
		// already has.
		if (items == null || items.size() == 0)
		{
			fetchMoreItems(false);
		}
	}

	private final class OurOnScrollListener extends RecyclerView.OnScrollListener
	{
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState)
		{
			super.onScrollStateChanged(recyclerView, newState);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy)
		{
			super.onScrolled(recyclerView, dx, dy);
			
			if (layoutManager != null && isAdded())
			{
				int visibleItems = layoutManager.getChildCount();
				int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
				
				// Counts the items not yet scrolled past; with 60 items, the first visible at 40
				// and 12 on screen, 8 remain, and a page is requested if vertical_paging_size is
				// larger than 8.
				if (getActivity() != null && (items != null) && (items.size() - (pastVisibleItems + visibleItems) < getActivity().getResources().getInteger(R.integer.vertical_paging_size)))
				{
					fetchMoreItems(true);
				}
			}
		}
	}

	/**
	 * Seventy percent of the thumbnail height, cut to an int; a height of 200 gives 140.
	 */
	private int columnWidth()
	{
		return (int) (getResources().getDimension(R.dimen.thumbnail_height) * 0.7f);
	}
	
	/******************************************************************************************************************************
	 * 
	 * GET ITEMS
	 * 
	 ******************************************************************************************************************************/

	private void fetchMoreItems(boolean isMoreListing)
	{
		// Items may be null here after clearAdapter, which still allows a fetch.
		if (!isFetchingItems && moreItemsExist && ((items == null) || (items.size() < maxAmountItems)))
		{
			isFetchingItems = true;
			
			if (TextUtil.isNotNullEmpty(category))
			{
				if (category.equals("RecentlyWatched"))
				{
					// The first load clears the grid before fetching; a scroll-triggered load goes
					// out only while a paging key remains, otherwise the flag is reset at once.
					if (!isMoreListing || lastEvaluatedKey != null)
					{
						if (!isMoreListing) clearAdapter();
						getWatchedFromNetwork();
					}else isFetchingItems = false;
				}else getNetworkCategoryMovies();
			}else if (TextUtil.isNotNullEmpty(tag))
			{
				getNetworkTagMovies();
			}
			Log.i("fetchMoreItems", "11");
		}
	}
	
	private void clearAdapter()
	{
		// Nulling the list makes the next loader create a fresh one and show the full-screen
		// spinner.
		items = null;
		
		if (adapter != null)
		{
			adapter.setItems(null);
			adapter.notifyDataSetChanged();
		}
	}

	private void getWatchedFromNetwork()
	{
		if (isAdded() == false || getActivity() == null) return;
		
		// Appending shows the footer spinner; a first page shows the centre spinner.
		if (items != null && items.size() != 0)
		{
			progressBarFooter.setVisibility(View.VISIBLE);
		}else
		{
			items = new ArrayList<>();
			progressBar.setVisibility(View.VISIBLE);
		}
		
		NetCom netCom = new NetCom(getActivity());
		netCom.getCurrentlyWatchingByKey(new NetComRunnable<ResWatchingList>(new TypeToken<ResWatchingList>(){}.getType())
		{
			@Override
			public void run()
			{
		    	if (isAdded() == false || getActivity() == null) return;

		    	if (responseData == null || !TextUtil.isNotNullEmpty(responseData.getLastEvaluatedKey()))
		    	{
		    		lastEvaluatedKey = null;
		    	}else lastEvaluatedKey = responseData.getLastEvaluatedKey();
		    	
		    	if (responseData != null && responseData.watched != null && responseData.watched.size() > 0)
		    	{
		    		// Joins the content ids with commas and skips null records, so ids a, null, b
		    		// give "a,b".
		    		String contentIds = "";
		    		
		    		for (ResWatching watching : responseData.watched)
		    		{
		    			if (watching != null)
		    			{
		    				if (TextUtils.isEmpty(contentIds))
		    				{
		    					contentIds += watching.contentId;
		    				}else contentIds += "," + watching.contentId;
		    			}
		    		}
		    		
		    		if (TextUtils.isEmpty(contentIds) == false)
		    		{
		    			getWatchedDataFromNetwork(contentIds);
		    			// Returns so the spinners stay visible until the movie request's callback
		    			// hides them.
		    			return;
		    		}
		    	}else if (responseCode == 200)
		    	{
		    		
		    	}else if (responseCode == 401)
		    	{
		    		// Logout
		    		if (isAdded() == false || getActivity() == null) return;

					Toast.makeText(getActivity(), getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
			    	UserHelper.logoutAndFinish(getActivity());
		    	}else
		    	{
		    		// General error
		    		if (isAdded() == false || getActivity() == null) return;
		    		// Code -1 gets no toast.
		    		if (responseCode != -1 && responseCode != 200) Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		    	}

		    	if (isAdded() == false || getActivity() == null) return;
		    	if (progressBar != null) progressBar.setVisibility(View.GONE);
		    	if (progressBarFooter != null) progressBarFooter.setVisibility(View.GONE);
			}
		}, lastEvaluatedKey);
}
	
	private void getWatchedDataFromNetwork(String contentIds)
	{
		if (getActivity() == null) return;

		NetCom netCom = new NetCom(getActivity());
		netCom.getItemsByContentIds(new NetComRunnable<List<ResMovie>>(new TypeToken<List<ResMovie>>(){}.getType())
		{
			@Override
			public void run()
			{
		    	if (isAdded() == false || getActivity() == null) return;

		    	if (responseData != null && responseData.size() > 0)
		    	{
		    		for (ResMovie movie : responseData)
		    		{
		    			if (movie != null)
		    			{
		    				// Marks each movie as coming from the watch history before appending
		    				// it.
		    				movie.isRecentlyWatched = true;
		    				items.add(movie);
		    			}
		    		}
		    		
					if (adapter != null)
					{
						adapter.setItems(items);
						adapter.notifyDataSetChanged();
					}
		    	}else if (responseCode == 401)
		    	{
		    		// Logout
					Toast.makeText(getActivity(), getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
			    	UserHelper.logoutAndFinish(getActivity());
		    	}else
		    	{
		    		// General error
		    		if (isAdded() && getActivity() != null && responseCode != -1 && responseCode != 200) Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		    	}

		    	if (isAdded() && getActivity() != null)
		    	{
		    		if (progressBar != null) progressBar.setVisibility(View.GONE);
		    		if (progressBarFooter != null) progressBarFooter.setVisibility(View.GONE);
		    	}
		    	// Cleared after every response, success or error, so paging can continue.
		    	isFetchingItems = false;

			}
		}, contentIds);
	}
	
	private void getNetworkCategoryMovies()
	{
		if (isAdded() == false || getActivity() == null) return;

		// A non-empty list is kept, and its size becomes the offset of the next page.
		if (items != null && items.size() != 0)
		{
			progressBarFooter.setVisibility(View.VISIBLE);
		}else
		{
			items = new ArrayList<>();
			progressBar.setVisibility(View.VISIBLE);
		}
		
		NetCom netCom = new NetCom(getActivity());
		netCom.getMoviesForCategory(new NetComRunnable<List<ResMovie>>(new TypeToken<List<ResMovie>>(){}.getType())
		{
			@Override
			public void run()
			{
		    	if (responseData != null && responseData.size() > 0)
		    	{
		    		for (ResMovie movie : responseData)
		    		{
		    			items.add(movie);
		    		}
		    		
					if (adapter != null)
					{
						adapter.setItems(items);
						adapter.notifyDataSetChanged();

					}
		    	}else if (responseCode == 200)
		    	{
		    		// An empty successful page means the category is exhausted.
		    		moreItemsExist = false;
		    	}else if (responseCode == 401)
		    	{
		    		// Logout
		    		if (isAdded() && getActivity() != null)
		    		{
						Toast.makeText(getActivity(), getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
				    	UserHelper.logoutAndFinish(getActivity());
		    		}
		    	}else
		    	{
		    		// General error
			    	if (isAdded() && getActivity() != null && responseCode != -1 && responseCode != 200) Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		    	}

		    	if (isAdded() && getActivity() != null)
		    	{
		    		if (progressBar != null) progressBar.setVisibility(View.GONE);
		    		if (progressBarFooter != null) progressBarFooter.setVisibility(View.GONE);
		    	}
		    	
		    	isFetchingItems = false;

			}
		}, category, getActivity().getResources().getInteger(R.integer.vertical_paging_size), items.size());
	}
	
	private void getNetworkTagMovies()
	{
		if (getActivity() == null) return;

		// Chooses the spinner by the adapter's count rather than the items list.
		if (adapter != null && adapter.getItemCount() != 0)
		{
			progressBarFooter.setVisibility(View.VISIBLE);
		}else
		{
			progressBar.setVisibility(View.VISIBLE);
		}
		
		// Items can be null after clearAdapter; the callback and the offset argument below need a
		// list.
		if (items == null) items = new ArrayList<>();
		
		NetCom netCom = new NetCom(getActivity());
		netCom.getMoviesForTag(new NetComRunnable<List<ResMovie>>(new TypeToken<List<ResMovie>>(){}.getType())
		{
			@Override
			public void run()
			{
		    	if (responseData != null && responseData.size() > 0)
		    	{
		    		for (ResMovie movie : responseData)
		    		{
		    			items.add(movie);
		    		}
		    		
					if (adapter != null)
					{
						adapter.setItems(items);
						adapter.notifyDataSetChanged();

					}
		    	}else if (responseCode == 200)
		    	{
		    		// An empty successful page means the tag has no more movies.
		    		moreItemsExist = false;
		    	}else if (responseCode == 401)
		    	{
		    		// Logout
		    		if (isAdded() && getActivity() != null)
		    		{
						Toast.makeText(getActivity(), getString(R.string.error_session_expired), Toast.LENGTH_SHORT).show();
				    	UserHelper.logoutAndFinish(getActivity());
		    		}
		    	}else
		    	{
		    		// General error
			    	if (isAdded() && getActivity() != null && responseCode != -1) Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		    	}

		    	if (isAdded() && getActivity() != null)
		    	{
		    		progressBar.setVisibility(View.GONE);
		    		progressBarFooter.setVisibility(View.GONE);
		    	}
		    	
		    	isFetchingItems = false;
			}
		}, tag, getActivity().getResources().getInteger(R.integer.vertical_paging_size), items.size());
	}
	
	/******************************************************************************************************************************
	 * 
	 * REMOVE RECENTLY WATCHED
	 * 
	 ******************************************************************************************************************************/
	private void deleteRecentlyWatched(String contentWatchId, final int position)
	{
		// The request carries a list of watch ids, here with a single entry.
		ReqDeleteWatching deleteWatching = new ReqDeleteWatching();
		ArrayList<String> contentWatchIds = new ArrayList<>();
		contentWatchIds.add(contentWatchId);
		deleteWatching.setContentWatchId(contentWatchIds);

		NetCom netCom = new NetCom(getActivity());
		netCom.deleteCurrentlyWatching(new NetComRunnable<String>(String.class)
		{
			@Override
			public void run()
			{
				try
				{
					// Removes the item only if the response had a body, the fragment is still
					// attached and position is still within the list.
					if (responseData != null && isAdded())
					{
						if (items != null && items.size() > position)
						{
							items.remove(position);
							adapter.notifyDataSetChanged();
						}
					}
					
					if (isAdded())
					{
						progressBar.setVisibility(View.GONE);
					}
				}catch (Exception ignore) {}
			}
		}, deleteWatching);
	}
	
	/**
	 * Removes one movie from the watch history: finds its watch record by title, then deletes it
	 * and removes position from the grid; without a title it does nothing.
	 */
	public void getCurrentlyWatchingByTitle(ResMovie resMovie, final int position)
	{
		if (resMovie == null || resMovie.info == null || !TextUtil.isNotNullEmpty(resMovie.info.title)) return;
		
		progressBar.setVisibility(View.VISIBLE);
		
		String titleLookup = UserHelper.getMovieTitle(resMovie);

		NetCom netCom = new NetCom(getActivity());
		netCom.getCurrentlyWatchingByTitle(new NetComRunnable<ResWatchByTitle>(new TypeToken<ResWatchByTitle>(){}.getType())
		{
			@Override
			public void run()
			{
		    	try
		    	{
					if (responseData != null)
					{
						ResWatching watching = responseData.watched;
						
						// Only a record with a play time is deleted; otherwise the spinner is
						// hidden below.
						if (watching.currentPlayTime != null)
						{
							deleteRecentlyWatched(watching.contentWatchId, position);
							// Returns so the spinner stays up until the delete callback hides it.
							return;
						}
					}
		    	}catch (Exception ignore) {}
		    	
		    	progressBar.setVisibility(View.GONE);
			}
		}, titleLookup);
	}
}
