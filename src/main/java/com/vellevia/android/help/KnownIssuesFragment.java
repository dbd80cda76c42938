/*
 * Shows known issues as a flat list in which every row shows a title with its HTML answer already
 * open below it. A background loader reads DataHandler.getKnownIssues() and keeps each non-iOS
 * entry as a {title, text} pair. Loader id 0 is used throughout. A connectivity listener restarts
 * it when the connection returns and the list is empty. The mDestroyed flag stops onLoaderReset
 * from restarting the loader once the fragment is being destroyed.
 */
package com.vellevia.android.help;

import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.R;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.ListTagHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KnownIssuesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<String[]>> {

	private final BroadcastMessageHelper.OnConnectivityChangedListener onConnectivityChangedListener =
			new BroadcastMessageHelper.OnConnectivityChangedListener() {
				public void onConnectivityChanged(boolean connected) {
					// Unlike the FAQ listener, there is no view check here, so it reloads whenever
					// the connection returns and no rows are held, and shows progress until
					// onLoadFinished.
					if (connected && (mAdapter == null || mAdapter.isEmpty())) {
						if (mAdapter == null) {
							mAdapter = new KnownIssuesAdapter(new ArrayList<String[]>());
							getListView().setAdapter(mAdapter);
						}
						else
							mAdapter.clear();

						setListShown(false);
						getLoaderManager().restartLoader(0, null, KnownIssuesFragment.this);
					}
				}
			};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Paired with the unregister call in onDestroy.
		BroadcastMessageHelper.register(onConnectivityChangedListener);
		if (mAdapter == null) {
			mAdapter = new KnownIssuesAdapter(new ArrayList<String[]>());
		}

		// Set directly on the ListView instead of through setListAdapter, so the adapter is
		// reattached each time a view is created.
		getListView().setAdapter(mAdapter);

		LoaderManager lm = getLoaderManager();
		Loader<List<String[]>> loader = lm.getLoader(0);
		// When loader 0 already exists, initLoader reuses it and attaches this fragment as its
		// callbacks.
		if (loader != null)
			lm.initLoader(0, null, this);

		// Shows the progress view until onLoadFinished makes the list visible.
		setListShown(false);
        view.setBackgroundColor(Color.parseColor("#f4f7f6"));
	}

	@Override
	public void onDestroy() {
		// Set before destroyLoader runs, so the onLoaderReset it triggers skips the restart.
		mDestroyed = true;
		BroadcastMessageHelper.unregister(onConnectivityChangedListener);
		super.onDestroy();
		getLoaderManager().destroyLoader(0);
	}

	/**
	 * Replaces ListFragment's version and toggles the progress view from this fragment's own
	 * layout; it requires an existing view.
	 */
	public void setListShown(boolean shown) {
		if (shown) {
			getListView().setVisibility(View.VISIBLE);
			getView().findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
		} else {
			getListView().setVisibility(View.INVISIBLE);
			getView().findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The Bundle is ignored by onCreateLoader, so the load is the same whether or not state
		// was saved.
		getLoaderManager().initLoader(0, savedInstanceState, this);
		return inflater.inflate(R.layout.v3_list_fragment_with_empty_state_only,null);
	}

	@Override
	public Loader<List<String[]>> onCreateLoader(int id, Bundle args) {
		KnownIssuesLoader loader = new KnownIssuesLoader(getActivity());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<String[]>> loader, List<String[]> result) {
		// Replaces the adapter's rows only for a non-null result; the loader returns an empty list
		// on failure.
		if (result != null) {
			mAdapter.setList(result);
			mAdapter.notifyDataSetChanged();
		}

        ImageView emptyView = (ImageView) (getView().findViewById(R.id.empty_screen));

		// When the list is empty and the device is offline, the no-connection image replaces the
		// progress indicator. When online and empty, the empty list replaces the progress indicator.
		if (mAdapter == null || mAdapter.isEmpty()) {
            if(!ConnectivityReceiver.isConnected())
            {
                emptyView.setVisibility(View.VISIBLE);
                getView().findViewById(android.R.id.progress).setVisibility(View.GONE);;
                emptyView.setImageResource(R.drawable.no_internet_connection_empty_screen);
                UiUtils.fixViewSize(emptyView, 561, 311);

            }

            else
                setListShown(true);

        } else {
            emptyView.setVisibility(View.GONE);
			setListShown(true);
        }
	}

	private KnownIssuesAdapter mAdapter;

	/**
	 * True from onDestroy on; read only by onLoaderReset.
	 */
	private boolean mDestroyed;

	/**
	 * An ArrayAdapter of {title, text} pairs; resource id 0 is passed because getView inflates its
	 * own row layout.
	 */
	private final class KnownIssuesAdapter extends ArrayAdapter<String[]> {
		private LayoutInflater mInflater;

		public void setList(List<String[]> data)
		{
			// Replaces the whole contents rather than appending.
			super.clear();
			super.addAll(data);
		}

		private KnownIssuesAdapter(List<String[]> data) {
			super(getActivity(), 0, data);
			setList(data);
            mInflater = LayoutInflater.from(getContext());
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView==null){
				// A new row is inflated only when no recycled row is given.
				convertView = mInflater.inflate(R.layout.v2_5_known_issues_row, null);
			}
            String[] content = getItem(position);
            // A row with fewer than two strings is hidden instead of shown half empty.
            if (content != null && content.length >= 2)
            {
                convertView.setVisibility(View.VISIBLE);

                View question = convertView.findViewById(R.id.question);
                final TextView tv = (TextView)question.findViewById(R.id.text);
                ImageView arrow =(ImageView)question.findViewById(R.id.arrow);
                final View lineTop = question.findViewById(R.id.line_top);
                final View spaceLeft = question.findViewById(R.id.space_left);

                // The arrow, top line and left space come from the shared question layout; they
                // are hidden because the answer is always shown here.
                lineTop.setVisibility(View.INVISIBLE);
                spaceLeft.setVisibility(View.INVISIBLE);
                arrow.setVisibility(View.INVISIBLE);

                tv.setClickable(false);
                UiUtils.fixViewSize(arrow, 40, 20);
                UiUtils.fixFont(tv, TypeFaces.createDefaultLight(getActivity()),34 ,R.color.v3_faq_question_closed_textcolor, getActivity());

                tv.setText(getItem(position)[0]);

                final TextView answer =(TextView)convertView.findViewById(R.id.answer);
                UiUtils.fixFont(answer,TypeFaces.createDefaultLight(getActivity()),34 ,R.color.black, getActivity());
                answer.setMovementMethod(LinkMovementMethod.getInstance());
                // The answer is HTML with list tags handled by ListTagHandler, and its links open
                // on tap.
                answer.setText(Html.fromHtml(getItem(position)[1], null, new ListTagHandler()));
            }
            else
               convertView.setVisibility(View.GONE);
            return convertView;

        }
	}

	@Override
	public void onLoaderReset(Loader<List<String[]>> loader) {
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();

		// ListFragment.getListView throws when there is no content view; the error is ignored so
		// the restart below still runs unless the fragment is being destroyed.
		try {
			if (getListView() != null) {
				getListView().invalidateViews();
			}
		} catch (Exception e) {
		}

		// The loader is restarted only while the fragment is alive.
		if (!mDestroyed)
			getLoaderManager().restartLoader(0, null, this);
	}

	private static class KnownIssuesLoader extends AsyncTaskLoader<List<String[]>> {
		private static final String JSON_KEY_KNOWN_ISSUES = "known_issues";

		private static final String JSON_KEY_CLIENT = "client";

		private static final String JSON_KEY_TEXT = "text";

		private static final String JSON_KEY_TITLE = "title";

		private static final String JSON_VALUE_CLIENT_IOS = "iOS";

		public KnownIssuesLoader(Context ctx) {
			super(ctx);
		}

		@Override
		public List<String[]> loadInBackground() {
			try {
				JSONObject json = DataHandler.getKnownIssues();
				List<String[]> list = new ArrayList<String[]>();
				// A missing known_issues array gives null, and the failure is caught below.
				JSONArray knownIssues = json.optJSONArray(JSON_KEY_KNOWN_ISSUES);
				for (int j = 0; j < knownIssues.length(); j++) {
					JSONObject knownIssueJSON = knownIssues.getJSONObject(j);
                   	String client = knownIssueJSON.optString(JSON_KEY_CLIENT, "");
                        // Entries for the iOS client are skipped; an entry without a client field
                        // is kept.
                        if (!client.equals(JSON_VALUE_CLIENT_IOS)) {
						String question = knownIssueJSON.getString(JSON_KEY_TITLE);
						String answer = knownIssueJSON.getString(JSON_KEY_TEXT);
						list.add(new String[]{question, answer});
					}
				}
				return list;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return Collections.emptyList();

		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
			// Forces a fresh fetch on each start, since no result is cached.
			forceLoad();
		}

		@Override
		protected void onStopLoading() {
			super.onStopLoading();
			cancelLoad();
		}
	}




}
