/*
 * Shows a staggered grid of vellevia rows for a category or a search query, and fetches pages from
 * the server as the user scrolls. load() clears the state and restarts loader 0. Its background
 * task reads the category id and the query from the activity intent and fetches the next page at
 * its running offset. It then merges the page into loadedPinnattas and returns rows for every
 * loaded item. onLoadFinished merges those rows into model, which the adapter reads. The adapter's
 * trailing row and onScroll both call loadMore for the next page, and the fragment and loader
 * share the lists and the hasMore, inProgress and isScrolling flags.
 */
package com.vellevia.android.store;

import android.app.Fragment;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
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
import com.vellevia.android.search.SearchResultsActivity;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.RowFactory.RowModelIf;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.GetCategoriesResponse;
import com.vellevia.models.LightVellevia;
import com.vellevia.models.PinnattasGetResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CategoryFragment46 extends Fragment implements LoaderCallbacks<ArrayList<RowModelIf>>,
		OnScrollListener {

	/**
	 * The Adapter which will be used to populate the ListView/GridView with Views.
	 */
	private BaseAdapter mAdapter;
	/**
	 * Header and footer views are built once and reused; fixHeader and fixFooter attach them to
	 * the grid.
	 */
	private View viewFooter;
	private View viewHeader;

	/**
	 * Every vellevia fetched in the current load, with equal items replaced. The loader writes it
	 * under its lock, and getLoadedPinnattas hands out this same list.
	 */
	private final ArrayList<LightVellevia> loadedPinnattas = new ArrayList<LightVellevia>();
	/**
	 * Rows the adapter shows. onLoadFinished merges into it, and reset and the loader's onReset
	 * clear it.
	 */
	private final ArrayList<RowModelIf> model = new ArrayList<RowModelIf>();

	/**
	 * Stays true until a page comes back empty or null. When it is false, loadMore and the
	 * adapter's trailing row stop fetching, and fixFooter may show the footer.
	 */
	private final AtomicBoolean hasMore = new AtomicBoolean(true);
	/**
	 * Set while a page fetch is pending, so scroll events and the trailing row do not start a
	 * second one. It is cleared in the loader's finally block, on stop and on reset.
	 */
	private final AtomicBoolean inProgress = new AtomicBoolean(false);
	/**
	 * True while the grid is dragged or flung. onScrollStop's delayed task checks it before it
	 * draws the selector on top again.
	 */
	private final AtomicBoolean isScrolling = new AtomicBoolean(false);
	/**
	 * Taken from the from_action_url argument on each load. Once no pages remain, it makes
	 * fixFooter show the view-all-categories footer.
	 */
	private boolean showViewAllCategories = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View inputView;
		inputView = inflater.inflate(R.layout.v4_6_category_fragment, container, false);
		return inputView;
	}

	private BaseAdapter getListAdapter() {
		return mAdapter;
	}

	private StaggeredGridView getListView() {
		// Returns null while the fragment has no view.
		return getView() == null ? null : (StaggeredGridView) getView().findViewById(android.R.id.list);
	}

	/**
	 * Shows or hides the list; the progress indicator and the empty screen stay hidden.
	 */
	public void setListShownNoAnimation(boolean shown) {
		if (getView() == null || getListView() == null) {
			return;
		}
		// Unlike setListShown, hiding the list here leaves the progress indicator hidden too.
		if (shown) {
			getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
			getView().findViewById(R.id.empty_screen).setVisibility(View.GONE);
		} else {
			getView().findViewById(android.R.id.list).setVisibility(View.GONE);
			getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
			getView().findViewById(R.id.empty_screen).setVisibility(View.GONE);
		}
	}

	/**
	 * Control whether the list is being displayed. You can make it not displayed if you are waiting
	 * for the initial data to show in it. During this time an indefinite progress indicator will be
	 * shown instead.
	 */
	public void setListShown(boolean shown) {
		if (getView() == null || getListView() == null) {
			return;
		}
		if (shown) {
			getListView().setVisibility(View.VISIBLE);
			getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
			getView().findViewById(R.id.empty_screen).setVisibility(View.GONE);
		} else {
			getListView().setVisibility(View.GONE);
			// A hidden list means a load is running, so the progress indicator takes its place.
			getView().findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.empty_screen).setVisibility(View.GONE);
		}
	}

	public void setListAdapter(BaseAdapter adapter) {
		mAdapter = adapter;

		// The adapter is kept even before the view exists, and the grid gets it only if one is
		// present.
		StaggeredGridView gridView = getListView();
		if (gridView != null) {
			gridView.setAdapter(mAdapter);
		}
	}

	protected void setTitle(String title) {
		if (getActivity() != null)
			getActivity().setTitle(title);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Logger.LOG) {
			Logger.Log(CategoryFragment46.class, "ARGUMETNS", getArguments());
		}
		// Here the title comes from the fragment arguments, while load() reads it from the
		// activity intent.
		if (getArguments() != null && getArguments().containsKey("category_name")) {
			setTitle(getArguments().getString("category_name"));
		}
		// Redraws rows already bound when the screen returns. The adapter is set in onViewCreated,
		// which runs before onResume.
		getListAdapter().notifyDataSetChanged();
	}

	public void load(Bundle arguments) {
		reset();

		// Arguments only need to be non-null here; the title itself is read from the activity
		// intent's category_name extra.
		if (arguments != null
				&& getActivity().getIntent().getStringExtra("category_name") != null) {
			setTitle(getActivity().getIntent().getStringExtra("category_name"));
		} else {
			setTitle("");
		}

		// A missing key and a false value both give false.
		showViewAllCategories = arguments != null && arguments.containsKey("from_action_url")
				&& arguments.getBoolean("from_action_url");

		// Replaces loader 0 with a new FragmentLoader built from these arguments, so its offset
		// starts at 0. When the replaced loader is reset, it is marked discarded and a page it is
		// still fetching is dropped.
		getLoaderManager().restartLoader(0, arguments, this);
	}

	public void reset() {
		// hasMore is left as it is; the next onLoadFinished sets it again.
		inProgress.set(false);
		model.clear();
		loadedPinnattas.clear();
		setListShown(false);
	}

	private void fixHeader() {
		if (getActivity() != null && getListView() != null) {
			// Built once through RowFactory from the store header model at position 0, and
			// attached again on each call.
			if (viewHeader == null)
				viewHeader = RowFactory.getView(RowNameSelector47.MODEL_STORE, getActivity(), 0, null, null);
			getListView().setHeaderView(viewHeader);
		}
	}

	private void fixFooter() {
		// Only CategoryActivity hosts get a footer; other hosts' grids are left alone.
		if (CategoryActivity.class.isInstance(getActivity()) && getListView() != null) {
			if (viewFooter == null)
				viewFooter = RowFactory.getView((PlainTextRow.Model) PlainTextRow.Model.VIEW_ALL_CATEGORIES, getActivity(), 0, null, null);
			// For example, showViewAllCategories true and an empty last page (hasMore false) add
			// the footer; any other combination removes it.
			if (showViewAllCategories && !hasMore.get())
				getListView().setFooterView(viewFooter);
			else
				getListView().removeFooterView();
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
		fixHeader();

		setListAdapter(new FragmentListAdapter());
		LoaderManager lm = getLoaderManager();
		// If loader 0 already exists, as when the view is recreated, initLoader reconnects it so
		// its data is delivered again. Otherwise nothing loads until the activity calls load().
		Loader<ArrayList<RowModelIf>> loader = lm.getLoader(0);
		if (loader != null)
			lm.initLoader(0, getArguments(), this);
		// The grid stays behind the progress indicator until onLoadFinished shows it.
		setListShown(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroying loader 0 runs its onReset, which clears the shared lists and the offset.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public Loader<ArrayList<RowModelIf>> onCreateLoader(int id, Bundle args) {
		// The loader gets the fragment's own lists and flags, not copies, so each change is seen
		// on both sides.
		return new FragmentLoader<CategoryFragment46>(getActivity(), model, loadedPinnattas,
				hasMore, inProgress, isScrolling, args, this);
	}

	private void updateLayout() {
		// This applies only under SearchResultsActivity; other hosts rely on setListShown alone.
		if (SearchResultsActivity.class.isInstance(getActivity())) {
			if (StaticTools.getLatestSuggestionTapped() != null
					&& StaticTools.getLatestSuggestionTapped().getRelatedKeyword() != null) {
				String keyword = getKeyword();
				if (keyword != null) {
					Set<Integer> resultIds = new TreeSet<Integer>();
					StaticTools.setLatestSuggestionTappedResultIds(keyword, resultIds);
				}
			}
			ImageView emptyView = (ImageView) getView().findViewById(R.id.empty_screen);
			// With a keyword and an empty model, an empty-results image replaces the list. It is
			// sized 484x304 when connected and 561x311 when offline. With rows, the list is shown
			// and the keyboard is hidden. With no keyword, the list, the image and the progress
			// indicator are all hidden.
			if (!CommonUtils.isEmptyOrNull(getKeyword()))
				if (model.isEmpty()) {
					if (ConnectivityReceiver.isConnected()) {
						emptyView.setImageResource(R.drawable.v3_search_results_empty_screen);
						UiUtils.fixViewSize(emptyView, 484, 304);
					} else {
						emptyView.setImageResource(R.drawable.no_internet_connection_empty_screen);
						UiUtils.fixViewSize(emptyView, 561, 311);
					}
					emptyView.setVisibility(View.VISIBLE);
					getListView().setVisibility(View.GONE);
					getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.INVISIBLE);
					getListAdapter().notifyDataSetChanged();
					setListShown(true);
					CommonUtils.hideKeyboard(getActivity(), getView());
				}
			else {
				getListView().setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<RowModelIf>> loader, ArrayList<RowModelIf> response) {
		if (response != null) {
			// Removing equal rows before adding them means a row already in model is not added
			// twice. Rows already present move to the end.
			model.removeAll(response);
			model.addAll(response);
			// An empty page ends paging and a non-empty one allows the next fetch. For example, a
			// second page of 0 items sets hasMore false, which stops loadMore and may show the
			// footer.
			if (response.isEmpty())
				hasMore.set(false);
			else
				hasMore.set(true);

			// The scroll position is saved and restored around notifyDataSetChanged, so the grid
			// does not jump when rows are appended.
			int scrollY = getListView().getScrollY();
			getListAdapter().notifyDataSetChanged();
			getListView().setScrollY(scrollY);
			updateLayout();

		} else {
			// A null result ends paging as well. That happens with no category or keyword, on an
			// error, or for a discarded page.
			hasMore.set(false);
		}
		// A CategoryActivity host shows the list even when it is empty. Other hosts show it only
		// once something has loaded and leave the other states to updateLayout.
		if (CategoryActivity.class.isInstance(getActivity()) || loadedPinnattas.size() > 0)
			setListShown(true);
		fixFooter();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<RowModelIf>> loader) {
		// After a loader reset, the lists are cleared and a new loader starts without arguments.
		// It still reads the category and query from the activity intent.
		reset();
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Dragging and flinging both count as scrolling.
		case SCROLL_STATE_FLING:
		case SCROLL_STATE_TOUCH_SCROLL:
			onScrollStart();
			break;
		case SCROLL_STATE_IDLE:
			onScrollStop();
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Prefetch trigger: with 20 items, seeing up to position 17 (first 10 plus 7 visible)
		// meets 17 >= 20 - 3 and calls loadMore. Grids of 3 items or fewer never trigger it here.
		final int currentPosition = firstVisibleItem + visibleItemCount;
		final int DO_LOAD_IN_ADVANCE = 3;
		if (currentPosition >= totalItemCount - DO_LOAD_IN_ADVANCE && totalItemCount > DO_LOAD_IN_ADVANCE)
			loadMore();
	}

	/**
	 * Marks the list as scrolling and stops drawing the selector on top of the items.
	 */
	public void onScrollStart() {
		synchronized (isScrolling) {
			isScrolling.set(true);
		}
		CommonUtils.hideKeyboard(getActivity(), getView());
		if (getListView() != null)
			getListView().setDrawSelectorOnTop(false);
	}

	/**
	 * Marks the list as idle and, shortly after, draws the selector on top again unless scrolling
	 * has resumed.
	 */
	public void onScrollStop() {
		// The unlocked check skips the lock when the list is already idle.
		if (isScrolling.get()) {
			synchronized (isScrolling) {
				isScrolling.set(false);
			}
		}
		if (getListView() != null)
			getListView().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isScrolling.get())
						synchronized (isScrolling) {
							if (isScrolling.get())
								return;
						}
					if (isAdded())
						getListView().setDrawSelectorOnTop(true);
				}
			}, 100);
	}

	protected void loadMore() {
		// The unlocked check avoids the lock in the common case. The second check inside the lock
		// lets only one of two racing callers start the fetch. startLoading runs onStartLoading,
		// which forces a fetch at the loader's current offset, so loader 0 must already exist.
		if (!inProgress.get() && hasMore.get()) {
			synchronized (inProgress) {
				if (!inProgress.get()) {
					inProgress.set(true);
					getLoaderManager().getLoader(0).startLoading();
				}
			}
		}
	}

	/**
	 * Returns null when the host intent has no extras; otherwise returns the query extra.
	 */
	protected String getKeyword() {
		if (getActivity() != null && getActivity().getIntent() != null
				&& getActivity().getIntent().getExtras() != null) {
			return getActivity().getIntent().getStringExtra("query");
		} else {
			return null;
		}
	}

	/**
	 * Fetches one page per forceLoad. It works on the fragment's lists and flags and keeps its own
	 * offset, so each new loader pages from 0.
	 */
	private static class FragmentLoader<F extends Fragment & LoaderCallbacks<ArrayList<RowModelIf>>>
			extends AsyncTaskLoader<ArrayList<RowModelIf>> {

		final F owner;
		private final ArrayList<RowModelIf> model;
		private final ArrayList<LightVellevia> loadedPinnattas;
		private final AtomicBoolean hasMore;
		private final AtomicBoolean inProgress;
		private final AtomicBoolean isScrolling;
		final Bundle arguments;
		/**
		 * Count of vellevia received so far. It is sent as the paging offset and grows with each
		 * non-empty page.
		 */
		private final AtomicInteger offset = new AtomicInteger(0);
		// Set on reset, under the loaded list's lock. The list then belongs to the next loader.
		private boolean discarded;

		public FragmentLoader(Context context, ArrayList<RowModelIf> model,
				ArrayList<LightVellevia> loadedPinnattas, AtomicBoolean hasMore, AtomicBoolean inProgress,
				AtomicBoolean isScrolling, final Bundle arguments, final F owner) {
			super(context);
			this.owner = owner;
			this.model = model;
			this.loadedPinnattas = loadedPinnattas;
			this.hasMore = hasMore;
			this.inProgress = inProgress;
			this.isScrolling = isScrolling;
			this.arguments = arguments;
			// A new background load is scheduled no sooner than 500 ms after the previous one
			// finished.
			setUpdateThrottle(500);
		}

		protected String getKeyword() {
			if (owner.getActivity() != null && owner.getActivity().getIntent() != null
					&& owner.getActivity().getIntent().getExtras() != null) {
				return owner.getActivity().getIntent().getStringExtra("query");
			} else {
				return null;
			}
		}

		protected String getCategoryId() {
			String toReturn = null;
			if (owner.getActivity() != null && owner.getActivity().getIntent() != null
					&& owner.getActivity().getIntent().getExtras() != null) {
				// Read as a plain object, so an integer id and a string id become the same text;
				// for example, 12 becomes "12".
				Object categoryIdObject = owner.getActivity().getIntent().getExtras()
						.get("category");
				if (categoryIdObject != null) {
					toReturn = categoryIdObject.toString();
				}
			}
			return toReturn;
		}

		private boolean shouldShowCategoryName() {
			String categoryId = getCategoryId();
			// A missing category id, or one of 9001, 9002 or 8900, makes rows show their category
			// names; any other id hides them.
			if (categoryId == null || categoryId.equals(Integer.toString(9001))
					|| categoryId.equals(Integer.toString(9002))
					|| categoryId.equals(Integer.toString(8900))) {
				return true;
			}
			return false;
		}

		@Override
		public ArrayList<RowModelIf> loadInBackground() {

			try {
				String uId = VelleviaSharedPreferences.getUId(getContext());
				String accessToken = VelleviaSharedPreferences.getAccessToken(getContext());
				String categoryId = getCategoryId();
				String keyword = getKeyword();

				// Without a category id or a keyword there is nothing to fetch, and the result is
				// null.
				if (!CommonUtils.isEmptyOrNull(categoryId) || !CommonUtils.isEmptyOrNull(keyword)) {
					if (CategoryActivity.class.isInstance(owner.getActivity())) {
						// On a category screen that has no title yet, the category list is fetched
						// and the first category whose id matches supplies the title.
						if (!CommonUtils.isEmptyOrNull(categoryId)
								&& CommonUtils.isEmptyOrNull(owner.getActivity().getTitle())) {
							GetCategoriesResponse response = DataHandler.wb_getCategories(uId,
									accessToken, true);

							for (final GetCategoriesResponse.Category category : response.getCategories()) {
								if (String.valueOf(category.getId()).equals(categoryId)) {
									// The title is a view: it is set on the UI thread.
									owner.getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											owner.getActivity().setTitle(category.getTitle());
										}
									});
									break;
								}
							}
						}
					}
					if (!CommonUtils.isEmptyOrNull(keyword)) {
						Statistics.onSearchBegin(keyword);
					}

					PinnattasGetResponse pinnattas = DataHandler.wb_getPinnattas(uId, accessToken, categoryId,
							keyword, offset.get(), null);

					// An empty page returns rows built from that page alone, not the whole list,
					// and the offset does not move. The no-results statistic is sent only if
					// nothing has loaded yet.
					if (pinnattas.getPinnattas().size() == 0) {
						if (!CommonUtils.isEmptyOrNull(keyword) && loadedPinnattas.size() <= 0) {
							Statistics.onSearchNoResults(keyword);
						}
						return RowFactory.toGUIModel46(pinnattas.getPinnattas(), shouldShowCategoryName(),
								categoryId, null);
					}
					if (!CommonUtils.isEmptyOrNull(keyword)) {
						Statistics.onSearchResults(keyword);
					}
					// For example, with offset 20 and a page of 10 items, the next fetch asks from
					// 30. The offset moves before the discard check.
					offset.addAndGet(pinnattas.getPinnattas().size());

					// Equal pinnattas are replaced, not duplicated. The returned rows cover every
					// loaded vellevia, not just this page. A page that arrives after its loader was
					// reset belongs to the previous load and is dropped.
					synchronized (loadedPinnattas) {
						if (discarded) {
							return null;
						}
						loadedPinnattas.removeAll(pinnattas.getPinnattas());
						loadedPinnattas.addAll(pinnattas.getPinnattas());

						return RowFactory.toGUIModel46(loadedPinnattas, shouldShowCategoryName(), categoryId, null);
					}
				}
				return null;
			} catch (BusinessException e) {
				if (Logger.LOG) {
					Logger.report(getClass(), "onCreateLoader", e);
				}
				if (getContext() instanceof BetterActivity) {
					BetterActivity betterActivity = (BetterActivity) getContext();
					betterActivity.handleBusinessException(e);
				}
			} catch (Exception e) {
				if (Logger.LOG) {
					Logger.report(getClass(), "onCreateLoader", e);
				}
				return null;
			} finally {
				// Runs on every exit, including the early returns, so a later scroll can start a
				// fetch.
				inProgress.set(false);
			}
			return null;
		}

		@Override
		protected void onStartLoading() {
			// Each start forces a new fetch instead of redelivering the last result; this is how
			// loadMore pages.
			inProgress.set(true);
			super.onStartLoading();
			forceLoad();
		}

		@Override
		protected void onStopLoading() {
			super.onStopLoading();
			// Stopping cancels a pending fetch and clears inProgress, so loadMore can start one
			// later.
			cancelLoad();
			inProgress.set(false);
		}

		@Override
		protected void onReset() {
			super.onReset();
			// The merge takes the same lock, so a page in flight either lands before the clear or
			// is dropped. It is never merged into the next load's list.
			synchronized (loadedPinnattas) {
				discarded = true;
				loadedPinnattas.clear();
			}
			offset.set(0);
			model.clear();
			inProgress.set(false);

		}
	}

	/**
	 * Adapts model with one extra trailing position, which holds either the load-more row or an
	 * empty row.
	 */
	private class FragmentListAdapter extends BaseAdapter {

		@Override
		public int getItemViewType(int position) {
			return getItemValue(position).getType().ordinal();
		}

		@Override
		public int getViewTypeCount() {
			return RowModelIf.Type.values().length;
		}

		@Override
		public int getCount() {
			// For example, 10 rows give 11 positions, and the last one is the load-more row while
			// hasMore is true.
			return 1 + model.size();
		}

		public RowModelIf getItemValue(final int position) {
			return (RowModelIf) getItem(position);
		}

		@Override
		public Object getItem(final int position) {
			RowModelIf item;
			if (position < 0) {
				item = RowModelIf.EMPTY;
			} else if (position >= model.size()) {
				if (hasMore.get()) {
					loadMore();
					item = RowLoadMore.STATIC_MODEL_INSTANCE;
				} else {
					item = RowModelIf.EMPTY;
				}
			} else {
				item = model.get(position);
			}
			return item;
		}

		@Override
		public boolean hasStableIds() {
			// Ids come from each row model's getId, so they stay stable only as long as those ids
			// do.
			return true;
		}

		@Override
		public long getItemId(final int position) {
			return getItemValue(position).getId();
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			RowModelIf model = getItemValue(position);
			return RowFactory.getView(model, getActivity(), position, convertView, parent);
		}
	}

	/**
	 * Returns the list shared with the loader, not a copy, so later pages and resets change what
	 * callers hold.
	 */
	public List<LightVellevia> getLoadedPinnattas() {
		return loadedPinnattas;
	}
}
