/*
 * The home tab's feed, built off the main thread by loader 0. HomeLoader puts the notice and
 * recent conversations rows first, then the suggestions, fetched or reused from the cache when an
 * ad arrives, then possibly an ad. onResume registers the receivers once and creates the loader,
 * or restarts it after a login or when the cached suggestions are no longer valid. It then posts
 * the notice reset and refreshes the recent conversations row. The static RELOAD flag is shared by
 * every instance.
 */
package com.vellevia.android.home;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.ads.AdsManager;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.home.rows.HomeTemplate35RecentConversationsHorizontalScroll;
import com.vellevia.android.home.rows.HomeTemplateModel;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.RowFactory.RowModelIf;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.UserSuggestionsResponseV3;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The home feed: the home notice, the recent conversations and the suggestions of User.suggestions,
 * with an ad where AdsManager places it. Suggestions already hidden or consumed are left out.
 */
public class HomeFragment extends android.app.ListFragment implements LoaderManager.LoaderCallbacks<List<RowModelIf>> {

	private static final String ACTION_SUGGESTIONS_UPDATED = "com.android.vellevia.SUGGESTIONS_UPDATED";
	private static final String ACTION_ADS_LOADED = "com.android.vellevia.ADS_LOADED";

	/**
	 * Set after a login, so the next home shown loads the new account's feed.
	 */
	private static final AtomicBoolean RELOAD = new AtomicBoolean(false);

	public static void onPostConnect() {
		// Static, so a login can set it while no home fragment exists; the next onResume reads and
		// clears it.
		RELOAD.set(true);
	}

	/**
	 * compareAndSet pairs each registration in onResume with one unregistration in onPause.
	 */
	private final AtomicBoolean receiversRegistered = new AtomicBoolean(false);

	/**
	 * Key of the boolean in the loader's args: true reuses StaticTools' suggestions instead of
	 * fetching.
	 */
	private static final String ARG_CACHED_SUGGESTIONS = "cached_suggestions";

	/**
	 * New suggestions rebuild the feed. A newly loaded ad rebuilds it from the suggestions already
	 * held.
	 */
	private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				final Bundle args = new Bundle();
				// Example: ADS_LOADED gives true and rebuilds from the cached suggestions;
				// SUGGESTIONS_UPDATED gives false and fetches them again.
				args.putBoolean(ARG_CACHED_SUGGESTIONS, ACTION_ADS_LOADED.equals(intent.getAction()));
				getLoaderManager().restartLoader(0, args, HomeFragment.this);
			}
		}
	};

	/**
	 * A change in the conversations refreshes the recent conversations row.
	 */
	private final BroadcastMessageHelper.OnConversationsUpdatedListenerNew conversationsListener = new BroadcastMessageHelper.OnConversationsUpdatedListenerNew() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No isAdded check is needed: the redraw only touches the adapter, and only when one
			// is set.
			refreshRecentConversations();
		}
	};

	/**
	 * The recent conversations row is built only once its model holds two contacts, and the model
	 * reloads them on an AsyncTask. A task queued after it on the same serial executor redraws the
	 * list when the reload is done.
	 */
	private void refreshRecentConversations() {
		HomeTemplate35RecentConversationsHorizontalScroll.recalculateModelOnly();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Does nothing; only its place in the executor's queue matters.
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (getListAdapter() != null) {
					((HomeAdapter) getListAdapter()).notifyDataSetChanged();
				}
			}
		}.execute();
	}

	/**
	 * Hides with INVISIBLE, so the list and the android.R.id.progress view keep their space.
	 */
	@Override
	public void setListShown(boolean shown) {
		getListView().setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
		getView().findViewById(android.R.id.progress).setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.v3_home_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setDivider(new ColorDrawable(0x00000000));
		getListView().setDrawSelectorOnTop(false);
		getListView().setSelector(android.R.color.transparent);

		setListAdapter(new HomeAdapter(getActivity()));
		setListShown(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (receiversRegistered.compareAndSet(false, true)) {
			BroadcastMessageHelper.register(new String[] { ACTION_SUGGESTIONS_UPDATED, ACTION_ADS_LOADED }, reloadReceiver);
			BroadcastMessageHelper.register(conversationsListener);
		}

		final LoaderManager lm = getLoaderManager();
		// Example: on the first resume there is no loader, so initLoader runs and RELOAD is
		// cleared, since that load is already for the current account. Later, RELOAD or invalid
		// suggestions restart it with null args, a fresh fetch; otherwise the existing loader
		// hands back its kept rows.
		if (lm.getLoader(0) == null) {
			RELOAD.set(false);
			lm.initLoader(0, null, this);
		} else if (RELOAD.getAndSet(false) || !StaticTools.isSuggestionsV3Valid()) {
			lm.restartLoader(0, null, this);
		}

		// Runs on every resume, and again after every load.
		resetHomeNotificationsIfNeeded();
		refreshRecentConversations();
	}

	@Override
	public void onPause() {
		if (receiversRegistered.compareAndSet(true, false)) {
			BroadcastMessageHelper.unregister(reloadReceiver);
			BroadcastMessageHelper.unregister(conversationsListener);
		}
		super.onPause();
	}

	/**
	 * The notice row fetches a new notice on the reset broadcast, which it receives only while
	 * attached, so the broadcast is sent after the list has laid out its rows.
	 */
	private void resetHomeNotificationsIfNeeded() {
		if (getView() != null) {
			// post runs after the layout pass already queued.
			getListView().post(new Runnable() {
				@Override
				public void run() {
					// Checked when the posted task runs, not when it is posted.
					if (StaticTools.shouldReloadUserHomeIncoming()) {
						BroadcastMessageHelper.sendBroadcaseMessageHomeNotificationsReset();
					}
				}
			});
		}
	}

	private void onPostUpdate() {
		final ImageView emptyView = (ImageView) getView().findViewById(R.id.empty_screen);
		// Only the two fixed rows: nothing could be loaded.
		if (getListAdapter().getCount() <= 2 && !ConnectivityReceiver.isConnected()) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setImageResource(R.drawable.no_internet_connection_empty_screen);
			UiUtils.fixViewSize(emptyView, 561, 311);
			getListView().setVisibility(View.INVISIBLE);
			getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			setListShown(true);
		}
	}

	@Override
	public Loader<List<RowModelIf>> onCreateLoader(int id, Bundle args) {
		// Null args, from initLoader or a restart in onResume, mean a fresh fetch.
		return new HomeLoader(getActivity(), args != null && args.getBoolean(ARG_CACHED_SUGGESTIONS));
	}

	@Override
	public void onLoadFinished(Loader<List<RowModelIf>> loader, List<RowModelIf> data) {
		final HomeAdapter adapter = (HomeAdapter) getListAdapter();
		adapter.clear();
		if (data != null) {
			adapter.addAll(data);
		}
		adapter.notifyDataSetChanged();
		onPostUpdate();
		resetHomeNotificationsIfNeeded();
	}

	@Override
	public void onLoaderReset(Loader<List<RowModelIf>> loader) {
		if (getListAdapter() != null) {
			((HomeAdapter) getListAdapter()).clear();
			((HomeAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the last feed, so coming back to the tab shows it at once. restartLoader builds a new
	 * one.
	 */
	private static class HomeLoader extends AsyncTaskLoader<List<RowModelIf>> {

		private List<RowModelIf> rows;

		private final boolean cachedSuggestions;

		public HomeLoader(Context context, boolean cachedSuggestions) {
			super(context);
			this.cachedSuggestions = cachedSuggestions;
		}

		@Override
		public List<RowModelIf> loadInBackground() {
			final List<RowModelIf> result = new ArrayList<RowModelIf>();
			// These two rows always come first, which is why onPostUpdate tests for 2 and addAd
			// inserts at index 2.
			result.add(HomeNoticationsView.MODEL);
			result.add(HomeTemplate35RecentConversationsHorizontalScroll.MODEL);

			final String uId = VelleviaSharedPreferences.getUId(getContext());
			final String accessToken = VelleviaSharedPreferences.getAccessToken(getContext());
			try {
				// The cached path falls back to a fetch when no suggestions are cached.
				final UserSuggestionsResponseV3 suggestions = cachedSuggestions && StaticTools.getSuggestionsV3() != null ? StaticTools.getSuggestionsV3()
						: DataHandler.userSuggestionsV3(uId, accessToken, true);
				if (suggestions != null) {
					for (HomeTemplateModel suggestion : suggestions.getSuggestions()) {
						// hide changes the model itself, so the suggestion stays hidden.
						if (VelleviaSharedPreferences.hasConsumedSuggestions(suggestion.getOriginalId())) {
							suggestion.hide();
						}
						if (!suggestion.isHidden()) {
							result.add(suggestion);
						}
					}
				}
			} catch (IOException e) {
				// On a failure the list has only the fixed rows, plus the ad if one is placed.
				if (Logger.LOG) {
					Logger.report(getClass(), "loadInBackground", e);
				}
			} catch (BusinessException e) {
				if (Logger.LOG) {
					Logger.report(getClass(), "loadInBackground", e);
				}
				BugHandler.sendException(e);
			}

			addAd(result);
			return result;
		}

		/**
		 * The ads take turns: the one shown is the first after a shuffle.
		 */
		private static void addAd(List<RowModelIf> rows) {
			if (AdsManager.POSITION == AdsManager.AD_HOME_POSITION.NONE) {
				return;
			}
			AdsManager.shuffleAds();
			final RowModelIf ad = AdsManager.getAdForHome();
			// EMPTY is a shared sentinel, compared by identity.
			if (ad == RowModelIf.EMPTY) {
				return;
			}
			// the notice and the recent conversations stay on top
			final int firstSuggestion = 2;
			switch (AdsManager.POSITION) {
			case TOP:
				rows.add(firstSuggestion, ad);
				break;
			case SCABBLED:
				// Example: 7 rows (2 fixed, 5 suggestions) give nextInt(6), so the index is 2 to
				// 7, where 7 appends at the end.
				rows.add(firstSuggestion + new Random().nextInt(rows.size() - firstSuggestion + 1), ad);
				break;
			default:
				// Every other position appends the ad after the last suggestion.
				rows.add(ad);
				break;
			}
		}

		@Override
		public void deliverResult(List<RowModelIf> data) {
			// Kept even while stopped, so the next start shows it at once.
			rows = data;
			if (isStarted()) {
				super.deliverResult(data);
			}
		}

		@Override
		protected void onStartLoading() {
			if (rows != null) {
				deliverResult(rows);
			}
			// A load runs only when nothing is kept or the content was marked changed.
			if (takeContentChanged() || rows == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
			// Cleared so a reset loader loads again on its next start.
			rows = null;
		}
	}

	private static class HomeAdapter extends ArrayAdapter<RowModelIf> {

		public HomeAdapter(Context context) {
			// getView is overridden, so the resource is never inflated.
			super(context, android.R.id.text1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RowModelIf model = getItem(position);
			// These checks run each time a suggestion row is drawn, not only when the feed is
			// built.
			if (model instanceof HomeTemplateModel) {
				final HomeTemplateModel suggestion = (HomeTemplateModel) model;
				// a suggestion consumed while shown collapses (AbstractHomeTemplate redraws the list)
				if (VelleviaSharedPreferences.hasConsumedSuggestions(suggestion.getOriginalId())) {
					suggestion.hide();
				}
				// markAsOld turns isNew off, so each model object counts one impression only.
				if (suggestion.isNew()) {
					Statistics.onHomeSuggestionImpression(suggestion);
					suggestion.markAsOld();
				}
			}
			return RowFactory.getView(model, getContext(), position, convertView, parent);
		}
	}
}
