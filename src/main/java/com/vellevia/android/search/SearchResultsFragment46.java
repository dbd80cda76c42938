/*
 * Shows keyword search results in a staggered grid and pages through them with a single loader of
 * id 0. The loader's background thread appends each fetched page to the shared model list,
 * advances counter and returns rows rebuilt from every result so far. onLoadFinished swaps those
 * rows in and chooses between the grid, the progress view and an empty screen. The next page is
 * requested from two places, onScroll near the end of the grid and the adapter's trailing
 * load-more row. Both check inProgress under a lock on it so that a second load is not started
 * while one is running.
 */
package com.vellevia.android.search;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.app.SearchManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.origamilabs.library.views.StaggeredGridView;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.RowLoadMore;
import com.vellevia.android.store.RowNameSelector47;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.RowFactory.RowModelIf;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.PinnattasGetResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchResultsFragment46 extends Fragment implements LoaderCallbacks<ArrayList<RowModelIf>>, OnScrollListener {

	/**
	 * Every result fetched so far. The loader thread appends to it, and its size becomes the
	 * offset for the next request.
	 */
	private final ArrayList<LightVellevia> model = new ArrayList<LightVellevia>();
	/**
	 * Row models for the grid, replaced as a whole on each non-empty result. The adapter reads
	 * from this list.
	 */
	private final ArrayList<RowModelIf> rows = new ArrayList<RowModelIf>();
	/**
	 * Adds the trailing load-more row in the adapter and gates paging in onScroll.
	 */
	private final AtomicBoolean hasMore = new AtomicBoolean(true);
	/**
	 * Set when a load starts. Cleared in the finally block of loadInBackground and in
	 * onStopLoading.
	 */
	private final AtomicBoolean inProgress = new AtomicBoolean(false);
	/**
	 * Offset passed to the request. Zero marks the first page, which is the only page that records
	 * result statistics.
	 */
	private final AtomicInteger counter = new AtomicInteger(0);
	/**
	 * Written by the loader thread. When false, onLoadFinished hides the grid, the progress view
	 * and the empty screen.
	 */
	private final AtomicBoolean keywordDefined = new AtomicBoolean(false);
	private final AtomicBoolean isNewSearch = new AtomicBoolean(true);
	/**
	 * Guarded by synchronized(this) because the delayed runnable in onScrollStop reads it.
	 */
	private boolean isScrolling = false;
	private View viewHeader;
	private BaseAdapter mAdapter;

	/**
	 * With false this hides the progress view as well, whereas setListShown(false) shows it.
	 */
	public void setListShownNoAnimation(boolean flag) {
		if (getView() != null) {
			if (flag) {
				getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
				getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
				getView().findViewById(R.id.empty_screen).setVisibility(View.GONE);
			} else {
				getView().findViewById(android.R.id.list).setVisibility(View.GONE);
				getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
				getView().findViewById(R.id.empty_screen).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With false the progress spinner replaces the grid. Both branches hide the empty screen.
	 */
	public void setListShown(boolean flag) {
		if (getView() != null) {
			if (flag) {
				getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
				getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
				getView().findViewById(R.id.empty_screen).setVisibility(View.GONE);
			} else {
				getView().findViewById(android.R.id.list).setVisibility(View.GONE);
				getView().findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.empty_screen).setVisibility(View.GONE);
			}
		}
	}

	private BaseAdapter getListAdapter() {
		return mAdapter;
	}

	/**
	 * The adapter is kept in mAdapter and attached to the grid only when the view already exists.
	 */
	public void setListAdapter(BaseAdapter adapter) {
		mAdapter = adapter;
		StaggeredGridView lv = getListView();
		if (lv != null) {
			lv.setAdapter(mAdapter);
		}
	}

	private StaggeredGridView getListView() {
		return getView() == null ? null : (StaggeredGridView) getView().findViewById(android.R.id.list);
	}

	/**
	 * The header view is built once and reused, so a recreated view gets the same header object.
	 */
	private void fixHeader() {
		if (getActivity() == null || getListView() == null) {
			return;
		}
		if (viewHeader == null) {
			viewHeader = RowFactory.getView(RowNameSelector47.MODEL_STORE, getActivity(), 0, null, null);
		}
		getListView().setHeaderView(viewHeader);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The first initLoader creates the loader with the fragment arguments as its arguments. Later
		// initLoader calls with id 0 reuse that loader and ignore new arguments.
		getLoaderManager().initLoader(0, getArguments(), this);
		// A new view starts with no rows until the loader delivers.
		rows.clear();
		return inflater.inflate(R.layout.v4_6_category_fragment, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the loader, so its next use builds a fresh one from onCreateLoader.
		getLoaderManager().destroyLoader(0);
	}

	/**
	 * resets paging state and loaded results
	 */
	public void reset() {
		// With the offset at zero and model cleared, the next load fetches the first page and
		// appends to an empty list. rows is left untouched here.
		counter.set(0);
		inProgress.set(false);
		model.clear();
		isNewSearch.set(true);
		if (isVisible()) {
			if (getView() != null && getListView() != null) {
				getListAdapter().notifyDataSetChanged();
			}
			setListShown(false);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getView().setBackgroundColor(Color.parseColor("#eaeaea"));
		getListView().setDrawSelectorOnTop(false);
		getListView().setItemMargin(UiUtils.toAndroidLength(10));
		getListView().setSelector(new ColorDrawable(Color.TRANSPARENT));
		getListView().setOnScrollListener(this);

		// Header and adapter are set up only when the current adapter is not a
		// FragmentListAdapter.
		if (!FragmentListAdapter.class.isInstance(getListAdapter())) {
			fixHeader();
			setListAdapter(new FragmentListAdapter());
			LoaderManager lm = getLoaderManager();
			Loader<?> l = lm.getLoader(0);
			// If the loader already exists, initLoader reattaches this fragment as its callbacks.
			if (l != null) {
				lm.initLoader(0, getArguments(), this);
			}
			setListShown(false);
		}
	}

	@Override
	public Loader<ArrayList<RowModelIf>> onCreateLoader(int id, Bundle args) {
		return new FragmentLoader(getActivity(), this, args);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<RowModelIf>> loader, ArrayList<RowModelIf> response) {
		// A null response comes from a missing keyword or a caught exception, and it leaves rows
		// and hasMore unchanged.
		if (response != null) {
			if (response.isEmpty()) {
				hasMore.set(false);
			} else {
				synchronized (rows) {
					rows.clear();
					rows.addAll(response);
				}

				// After a tapped suggestion with a related keyword, an empty id set is stored for
				// the current keyword. This requires the host to be a SearchResultsActivity.
				if (StaticTools.getLatestSuggestionTapped() != null
				        && StaticTools.getLatestSuggestionTapped().getRelatedKeyword() != null) {
					String keyword = ((SearchResultsActivity) getActivity()).getKeyword();
					if (keyword != null) {
						Set<Integer> ids = new TreeSet<Integer>();
						StaticTools.setLatestSuggestionTappedResultIds(keyword, ids);
					}
				}

				// The response holds rows for all results so far, so this threshold applies to the
				// total: 4 rows stops paging, while 7 keeps it on.
				if (response.isEmpty() || response.size() < 5) {
					hasMore.set(false);
				} else {
					hasMore.set(true);
				}
			}
		}

		// getView() must be non-null here.
		ImageView emptyView = (ImageView) getView().findViewById(R.id.empty_screen);

		if (keywordDefined.get()) {
			// display empty screen if the search returned nothing
			if (model.isEmpty()) {
				if (ConnectivityReceiver.isConnected()) {
					emptyView.setImageResource(R.drawable.v3_search_results_empty_screen);
					UiUtils.fixViewSize(emptyView, 484, 304);
				} else {
					// no internet connection screen
					emptyView.setImageResource(R.drawable.no_internet_connection_empty_screen);
					UiUtils.fixViewSize(emptyView, 561, 311);
				}
				emptyView.setVisibility(View.VISIBLE);
				getView().findViewById(android.R.id.list).setVisibility(View.GONE);
				getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.INVISIBLE);
				getListAdapter().notifyDataSetChanged();

				if (isNewSearch.get()) {
					isNewSearch.set(false);
				}
				setListShown(true);
				// hide keyboard
				CommonUtils.hideKeyboard(getActivity(), getView());
			}
		} else {
			emptyView.setVisibility(View.GONE);
			getView().findViewById(android.R.id.list).setVisibility(View.GONE);
			getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<RowModelIf>> loader) {
		// restartLoader gets null arguments, so getKeyword returns null and the new loader sets
		// keywordDefined to false.
		reset();
		getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Drawing the selector on top is turned off while scrolling and turned back on after scrolling
	 * stops.
	 */
	public void onScrollStart() {
		synchronized (this) {
			isScrolling = true;
		}

		// hide keyboard
		CommonUtils.hideKeyboard(getActivity(), getView());
		if (getListView() != null) {
			getListView().setDrawSelectorOnTop(false);
		}
	}

	public void onScrollStop() {
		synchronized (this) {
			isScrolling = false;
		}
		if (getListView() != null) {
			// The selector comes back only if scrolling has not resumed within 100 ms.
			getListView().postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (SearchResultsFragment46.this) {
						if (isScrolling) {
							return;
						}
					}
					// The fragment can be detached during the delay, and getListView would then
					// return null.
					if (isAdded()) {
						getListView().setDrawSelectorOnTop(true);
					}
				}
			}, 100);
		}
	}

	/**
	 * This returns the live list that the loader thread appends to.
	 */
	public List<LightVellevia> getLoadedPinnattas() {
		return model;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			onScrollStop();
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
		// Falling through to default has no effect.
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			onScrollStart();
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// if has more and scrolled down near the last item
		if (firstVisibleItem + visibleItemCount >= totalItemCount - 3 && model != null && hasMore.get() && totalItemCount > 3) {
			synchronized (inProgress) {
				if (!inProgress.get()) {
					inProgress.set(true);
					@SuppressWarnings("unchecked")
					final Loader<ArrayList<RowModelIf>> l = getLoaderManager().<ArrayList<RowModelIf>>getLoader(0);
					// startLoading reaches onStartLoading, which forces a background load.
					l.startLoading();
				}
			}
		}
	}

	/**
	 * A static class, so it holds the fragment only through owner. It writes the owner's model,
	 * counter and flags from the background thread.
	 */
	private static class FragmentLoader extends AsyncTaskLoader<ArrayList<RowModelIf>> {

		final SearchResultsFragment46 owner;

		final Bundle arguments;

		public FragmentLoader(Context context, SearchResultsFragment46 owner, Bundle arguments) {
			super(context);
			this.owner = owner;
			this.arguments = arguments;
		}

		protected String getKeyword() {
			if (arguments == null) {
				return null;
			} else {
				return arguments.getString(SearchManager.QUERY);
			}
		}

		@Override
		public ArrayList<RowModelIf> loadInBackground() {
			try {
				final String uId = VelleviaSharedPreferences.getUId(getContext());
				final String accessToken = VelleviaSharedPreferences.getAccessToken(getContext());
				final String keyword = getKeyword();
				// With no query there is nothing to fetch. The null result leaves rows unchanged.
				if (keyword == null) {
					owner.keywordDefined.set(false);
					return null;
				}
				owner.keywordDefined.set(true);

				Statistics.onSearchBegin(keyword);
				PinnattasGetResponse pinnattas = DataHandler.wb_getPinnattas(uId, accessToken, null, keyword, owner.counter.get(), null);
				if (pinnattas != null && pinnattas.getPinnattas().size() > 0) {
					owner.model.addAll(pinnattas.getPinnattas());
					if (owner.counter.get() <= 0) {
						Statistics.onSearchResults(keyword);
					}
					// The offset becomes the total loaded, e.g. 20 results followed by a page of
					// 20 more gives 40.
					owner.counter.set(owner.model.size());
					return RowFactory.toGUIModel46(owner.model, true, null, getKeyword());
				}
				if (owner.counter.get() <= 0) {
					Statistics.onSearchNoResults(keyword);
				}
				// An empty list tells onLoadFinished to turn hasMore off.
				return new ArrayList<RowFactory.RowModelIf>();
			} catch (BusinessException e) {
				if (Logger.LOG) {
					Logger.report(getClass(), "onCreateLoader", e);
				}
				// Business errors are passed to the host when it is a BetterActivity. Either
				// exception path returns null.
				if (getContext() instanceof BetterActivity) {
					((BetterActivity) getContext()).handleBusinessException(e);
				}
			} catch (Exception e) {
				if (Logger.LOG) {
					Logger.report(getClass(), "onCreateLoader", e);
				}
			} finally {
				// Runs on every exit, including the early returns, so paging can retry after an
				// error.
				owner.inProgress.set(false);
			}
			return null;
		}

		@Override
		protected void onStartLoading() {
			// Every start forces a fresh load, including the one LoaderManager triggers on
			// initLoader, so no held result is reused.
			owner.inProgress.set(true);
			super.onStartLoading();
			forceLoad();
		}

		@Override
		protected void onStopLoading() {
			super.onStopLoading();
			// Cancels any running load and clears the flag so paging can start again.
			cancelLoad();
			owner.inProgress.set(false);
		}
	}

	private class FragmentListAdapter extends BaseAdapter {

		@Override
		public int getItemViewType(int position) {
			// The view type is the ordinal of the row type. This matches getViewTypeCount, which
			// is the number of Type values.
			return getItemValue(position).getType().ordinal();
		}

		@Override
		public int getViewTypeCount() {
			return RowModelIf.Type.values().length;
		}

		@Override
		public int getCount() {
			// When more pages may exist, one extra slot holds the load-more row.
			return rows.size() + (hasMore.get() ? 1 : 0);
		}

		public RowModelIf getItemValue(int position) {
			return (RowModelIf) getItem(position);
		}

		/**
		 * Asking for any position past the loaded rows returns the load-more model and starts the
		 * next load if none is running. A negative position returns EMPTY.
		 */
		@Override
		public Object getItem(int position) {
			if (position < 0) {
				return RowModelIf.EMPTY;
			} else if (position >= rows.size()) {
				if (!inProgress.get()) {
					synchronized (inProgress) {
						if (!inProgress.get()) {
							inProgress.set(true);
							@SuppressWarnings("unchecked")
							final Loader<ArrayList<RowModelIf>> l = getLoaderManager().<ArrayList<RowModelIf>>getLoader(0);
							l.startLoading();
						}
					}
				}
				return RowLoadMore.STATIC_MODEL_INSTANCE;
			} else {
				return rows.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return getItemValue(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowModelIf rm = getItemValue(position);

			// RowFactory builds the view for the row type, or reuses convertView.
			return RowFactory.getView(rm, getActivity(), position, convertView, parent);
		}

	}
}
