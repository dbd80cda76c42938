/*
 * Shows the user's threads as list rows built off the main thread by a loader. load() chooses a
 * fetch direction from connectivity, marks a load as running and restarts loader 0 with that
 * direction. ConversationsLoader fetches, reads the stored threads into row models and adds a
 * load-more row while threads remain on the server. onLoadFinished swaps the adapter contents,
 * clears the running flag and picks the empty picture. The broadcast receivers live from onResume
 * to onPause, and the loading flag stops scrolling and database broadcasts from starting a second
 * load while one runs.
 */
package com.vellevia.android.conversations;

import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.custom_views.RowLoadMore;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.RowFactory.RowModelIf;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.Conversation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The conversations tab: the "new conversation" button, then the user's threads, newest first,
 * from the local database. Showing the tab, or a new message arriving, fetches the newer threads
 * from the server (User.conversations); scrolling to the end fetches the older ones until all are
 * stored.
 */
public class ConversationsFragment extends android.app.ListFragment implements LoaderManager.LoaderCallbacks<List<RowModelIf>>, AbsListView.OnScrollListener {

	/**
	 * Key of the int in the loader's args that carries the direction chosen by load.
	 */
	private static final String ARG_DIRECTION = "direction";

	private static final String ACTION_NEW_MESSAGE = "com.android.pinnata.NEW_MESSAGE";

	/**
	 * compareAndSet pairs each registration in onResume with exactly one unregistration in
	 * onPause, so a repeated onResume never registers the receivers twice.
	 */
	private final AtomicBoolean receiversRegistered = new AtomicBoolean(false);

	/**
	 * True from a restart of the loader until its rows are shown.
	 */
	private final AtomicBoolean loading = new AtomicBoolean(false);

	/**
	 * A change in the stored conversations or counters is shown from the database. A change made
	 * by this screen's own load is already in its result.
	 */
	private final BroadcastMessageHelper.OnConversationsUpdatedListenerNew conversationsListener = new BroadcastMessageHelper.OnConversationsUpdatedListenerNew() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// load calls getLoaderManager, which needs the fragment attached to its activity; the
			// loading check skips the database read while another load runs.
			if (isAdded() && !loading.get()) {
				load(DataHandler.USER_CONVERSATION_RETRIEVE_FROM_DATABASE);
			}
		}
	};

	private final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlike the conversations listener, this restarts even during a load: restartLoader
			// replaces the running loader with one that fetches the newer threads.
			if (isAdded()) {
				load(DataHandler.USER_CONVERSATION_RETRIEVE_NEWER);
			}
		}
	};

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
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.v3_list_fragment_with_empty_state, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A fully transparent divider and selector leave no line between rows and no highlight
		// over them; the rows draw their own backgrounds and take their own clicks.
		getListView().setDivider(new ColorDrawable(0x00000000));
		getListView().setDrawSelectorOnTop(false);
		getListView().setSelector(android.R.color.transparent);
		getListView().setOnScrollListener(this);

		// The adapter starts empty and the progress view shows until the first onLoadFinished
		// calls onPostUpdate.
		setListAdapter(new ConversationsAdapter(getActivity()));
		setListShown(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (receiversRegistered.compareAndSet(false, true)) {
			BroadcastMessageHelper.register(conversationsListener);
			BroadcastMessageHelper.register(new String[] { ACTION_NEW_MESSAGE }, newMessageReceiver);
		}

		// Each time the tab is shown the newer threads are fetched; offline, the stored ones show.
		load(DataHandler.USER_CONVERSATION_RETRIEVE_NEWER);
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause, so no broadcast reaches a paused fragment.
		if (receiversRegistered.compareAndSet(true, false)) {
			BroadcastMessageHelper.unregister(conversationsListener);
			BroadcastMessageHelper.unregister(newMessageReceiver);
		}
		super.onPause();
	}

	/**
	 * A server direction turns into a database read when offline; the older threads wait for a connection.
	 */
	private void load(int direction) {
		// Offline, an older-threads request returns without touching loading, so the list and its
		// load-more row stay as they are; offline NEWER becomes FROM_DATABASE in the next check.
		if (direction == DataHandler.USER_CONVERSATION_RETRIEVE_OLDER && !ConnectivityReceiver.isConnected()) {
			return;
		}
		if (direction != DataHandler.USER_CONVERSATION_RETRIEVE_FROM_DATABASE && !ConnectivityReceiver.isConnected()) {
			direction = DataHandler.USER_CONVERSATION_RETRIEVE_FROM_DATABASE;
		}
		final Bundle args = new Bundle();
		args.putInt(ARG_DIRECTION, direction);
		// Set before the restart so a scroll or broadcast arriving meanwhile cannot start another
		// load; onLoadFinished clears it.
		loading.set(true);
		// The id is always 0, so each call drops the previous load and onCreateLoader builds a new
		// loader from these args.
		getLoaderManager().restartLoader(0, args, this);
	}

	private void onPostUpdate() {
		final ImageView emptyView = (ImageView) getView().findViewById(R.id.empty_screen);
		// Only the "new conversation" button: there is no thread to show.
		if (getListAdapter().getCount() <= 1) {
			emptyView.setVisibility(View.VISIBLE);
			// Connectivity is read when the rows arrive, not when the load started, to pick the
			// picture.
			if (ConnectivityReceiver.isConnected()) {
				emptyView.setImageResource(R.drawable.v3_conversations_empty_screen);
			} else {
				emptyView.setImageResource(R.drawable.no_internet_connection_empty_screen);
				// Only the offline picture gets a fixed size here.
				UiUtils.fixViewSize(emptyView, 561, 311);
			}
		} else {
			emptyView.setVisibility(View.GONE);
		}
		setListShown(true);
	}

	@Override
	public Loader<List<RowModelIf>> onCreateLoader(int id, Bundle args) {
		// load always passes args; a null bundle falls back to a database read.
		final int direction = args == null ? DataHandler.USER_CONVERSATION_RETRIEVE_FROM_DATABASE : args.getInt(ARG_DIRECTION);
		return new ConversationsLoader(getActivity(), direction);
	}

	@Override
	public void onLoadFinished(Loader<List<RowModelIf>> loader, List<RowModelIf> data) {
		final ConversationsAdapter adapter = (ConversationsAdapter) getListAdapter();
		// Clear then addAll replaces the whole list; null data leaves it empty, which onPostUpdate
		// treats as having no thread.
		adapter.clear();
		if (data != null) {
			adapter.addAll(data);
		}
		adapter.notifyDataSetChanged();
		loading.set(false);
		onPostUpdate();
	}

	@Override
	public void onLoaderReset(Loader<List<RowModelIf>> loader) {
		// Guarded because the adapter is only set in onViewCreated.
		if (getListAdapter() != null) {
			((ConversationsAdapter) getListAdapter()).clear();
			((ConversationsAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Reaching the load-more row at the end fetches the older threads.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: 12 rows (button, 10 threads, load-more), first visible 5 and 7 visible gives 12
		// >= 12, and the last row is the shared load-more instance (compared by identity), so
		// OLDER is requested; with every thread stored there is no such row and nothing happens.
		if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && !loading.get()
				&& getListAdapter() != null
				&& ((ConversationsAdapter) getListAdapter()).getItem(totalItemCount - 1) == RowLoadMore.STATIC_MODEL_INSTANCE) {
			load(DataHandler.USER_CONVERSATION_RETRIEVE_OLDER);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Fetches in the given direction (see DataHandler.refreshConversations), then reads every
	 * stored visible thread. A failed fetch still shows what is stored.
	 */
	private static class ConversationsLoader extends AsyncTaskLoader<List<RowModelIf>> {

		/**
		 * Fixed for the loader's life; a new direction always comes with a new loader from
		 * restartLoader.
		 */
		private final int direction;

		/**
		 * The last result, kept so onStartLoading can hand it back without loading again.
		 */
		private List<RowModelIf> rows;

		public ConversationsLoader(Context context, int direction) {
			super(context);
			this.direction = direction;
		}

		@Override
		public List<RowModelIf> loadInBackground() {
			final long start = System.currentTimeMillis();
			final Context ctx = getContext();
			final String uId = VelleviaSharedPreferences.getUId(ctx);
			final String accessToken = VelleviaSharedPreferences.getAccessToken(ctx);
			// Passed to refreshConversations, which can set it; it is read later to choose the
			// load-more row and the broadcast.
			final AtomicBoolean hasUpdatesFromServer = new AtomicBoolean(false);

			Cursor cursor;
			try {
				cursor = DataHandler.refreshConversations(ctx, uId, accessToken, false, hasUpdatesFromServer, direction);
			} catch (IOException e) {
				// On a failed fetch hasUpdatesFromServer keeps the value the call left, and the
				// stored threads are read directly.
				if (Logger.LOG) {
					Logger.report(getClass(), "loadInBackground", e);
				}
				cursor = DatabaseHandler.getUserConversationsFromDatabase(ctx);
			} catch (BusinessException e) {
				if (Logger.LOG) {
					Logger.report(getClass(), "loadInBackground", e);
				}
				// Only a BusinessException is also sent to BugHandler; an IOException is just
				// logged.
				BugHandler.sendException(e);
				cursor = DatabaseHandler.getUserConversationsFromDatabase(ctx);
			}

			final List<RowModelIf> result = new ArrayList<RowModelIf>();
			// The button is always first, so an adapter count of 1 means no thread.
			result.add(RowConversationNewButton.Model.MODEL);
			int count = 0;
			if (cursor != null) {
				try {
					// A row that does not parse or has no other user is skipped and not counted;
					// count goes to the statistics.
					for (int i = 0; i < cursor.getCount(); i++) {
						final Conversation conversation = Conversation.parseRow(ctx, cursor, i);
						if (conversation != null && conversation.getOtherUser() != null) {
							result.add(new ConversationsRow.Model(conversation));
							count++;
						}
					}
				} finally {
					// Closed in finally, even when parseRow throws.
					cursor.close();
				}
			}
			// The load-more row stays off after a fetch of older threads that brought nothing.
			final boolean olderFetchFailed = direction == DataHandler.USER_CONVERSATION_RETRIEVE_OLDER && !hasUpdatesFromServer.get();
			// Example: an OLDER fetch that brought nothing leaves the row out, so onScroll cannot
			// fetch again endlessly; after a NEWER fetch or a database read the row is present
			// while the database says threads are missing.
			if (!olderFetchFailed && !DatabaseHandler.checkIfAllConversationsAreStored(ctx)) {
				result.add(RowLoadMore.STATIC_MODEL_INSTANCE);
			}

			// This broadcast also reaches this fragment's listener, which skips it while loading
			// is still true.
			if (hasUpdatesFromServer.get()) {
				ConversationsManager.onUserConversationsChanged(ctx);
			}
			// Elapsed milliseconds and the number of thread rows built.
			Statistics.onConversationsLoaded(System.currentTimeMillis() - start, count);
			return result;
		}

		@Override
		public void deliverResult(List<RowModelIf> data) {
			// Kept even while stopped, so the next start delivers it.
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
			// A new load runs only when nothing is kept or the content was marked changed;
			// otherwise the kept rows alone are shown.
			if (takeContentChanged() || rows == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			// A load still running when the loader stops has its result dropped.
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

	private static class ConversationsAdapter extends ArrayAdapter<RowModelIf> {

		public ConversationsAdapter(Context context) {
			// getView is overridden, so the resource is never inflated.
			super(context, android.R.id.text1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// RowFactory builds or reuses the row view from the model's type.
			return RowFactory.getView(getItem(position), getContext(), position, convertView, parent);
		}
	}
}
