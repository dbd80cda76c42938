/*
 * Shows one message thread from a local database cursor, keeps it in step with the server, and
 * lets the user reply with text, an emoticon or a trip to the store. Server tasks save newer or
 * older rows into the database, and then reloadCursor queries it again. reloadCursor compares the
 * query's bounds with MIN_PREVIOUS and MAX_SENT_ON and swaps a changed cursor into
 * FragmentListAdapter on the UI thread; the adapter adds one extra row at position 0. Broadcasts,
 * connectivity changes and scrolling start these fetches, and the isCallingServer flag lets only
 * one newer or older fetch run at a time. lastPositionOlder and hasNew carry scroll and indicator
 * state from the event that starts a reload to the swap that follows it. onViewCreated must build
 * the adapter and register listeners before onResume calls reloadCursor, and the first
 * reloadCursor starts the first server fetch.
 */
package com.vellevia.android.conversation_single;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevia.android.BroadcastMessageHelper;
import com.vellevia.android.BroadcastMessageHelper.BroadcastReceiverWithSpecifcMessageTypes;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.C2DMMessageReceiver;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.base.tools.StaticTools;
import com.vellevia.android.custom_views.EmoticonView;
import com.vellevia.android.custom_views.LazyLoadingCircularImageView;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.custom_views.RowLoadMore;
import com.vellevia.android.development.DebugUtils;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.exceptions.LimitedNumberOfRecipientsException;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.sqlite.DatabaseHandler.CursorWithBounds;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.SendTransactionCommentTask;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.RowFactory.RowModelIf;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.ConverrsationRowLight;
import com.vellevia.models.Conversation;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.GetEmoticonsResponse;
import com.vellevia.models.GetEmoticonsResponse.Emoticon;
import com.vellevia.models.LightContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class SingleConversationFragmentCursor extends Fragment implements OnClickListener,
		BetterActivity.OnKeyDownHandler, OnScrollListener {

	/**
	 * Width given to the text and emoticon toggle buttons; KEYBOARD_HEIGHT is derived from it as
	 * 110 - 20 = 90 and sizes those buttons, the send button and the text field.
	 */
	public final static int SHOW_HIDE_BUTTON_WIDTH = 110;
	public final static int KEYBOARD_HEIGHT = SHOW_HIDE_BUTTON_WIDTH - 20;
	/**
	 * Side of each emoticon cell, and the basis of the grid height set in onViewCreated.
	 */
	public final static int sizeOfEmoticon = 110;

	private String threadId;
	private EditText textfield;
	private ImageView imageArrow;

	/**
	 * Whether reaching the top of the list should request older rows. It starts true so the first
	 * scroll to the top can load, and reloadCursor recomputes it on each swap.
	 */
	private final AtomicBoolean hasOlder = new AtomicBoolean(true);

	/**
	 * True until the first reloadCursor. While it is set, refreshLayout shows progress instead of
	 * the list or the empty image, and clearing it under its own lock makes the first-load fetch
	 * run once.
	 */
	private final AtomicBoolean isFirstLoading = new AtomicBoolean(true);
	/**
	 * Set by the new-message broadcast and by a successful text send; the next swap shows the
	 * indicator while it is set. hideNewMessageIndicator clears it, and so does a swap that
	 * restores a saved position.
	 */
	private final AtomicBoolean hasNew = new AtomicBoolean(false);
	/**
	 * Set by the row-deleted broadcast and cleared by the new-message broadcast.
	 */
	private final AtomicBoolean hasDeleted = new AtomicBoolean(false);// Must we update last position or not?
	/**
	 * Set while an older-rows load is pending, so further scroll events at the top start no second
	 * load. It is cleared when the task finishes or when getOlderDataFromServer finds the server
	 * busy.
	 */
	private final AtomicBoolean hasOlderLoad = new AtomicBoolean(false);
	/**
	 * List position to select after the next cursor swap, where Integer.MIN_VALUE means nothing is
	 * pending. Before an older load it holds the item count, for example 21, and after 20 older
	 * rows arrive the swap selects min(21, 39) = 21.
	 */
	private AtomicInteger lastPositionOlder = new AtomicInteger(Integer.MIN_VALUE);
	/**
	 * Set to Integer.MAX_VALUE whenever a comment or emoticon is sent, and reset to
	 * Integer.MIN_VALUE when the view is created.
	 */
	private AtomicInteger lastPositionNew = new AtomicInteger(Integer.MIN_VALUE);
	/**
	 * Busy flag shared by the newer and older fetches. It is tested and set under its own monitor,
	 * so only one of the two tasks runs from this fragment at a time.
	 */
	private final AtomicBoolean isCallingServer = new AtomicBoolean(false);
	/**
	 * The cursor's previous bound. A value above 0 makes position 0 a load-more row and lets
	 * getOlderDataFromServer run; the Long.MAX_VALUE start counts as more rows before.
	 */
	private final AtomicLong MIN_PREVIOUS = new AtomicLong(Long.MAX_VALUE);// Must load previous
	/**
	 * Latest sent-on bound of the shown cursor. Together with MIN_PREVIOUS it is what reloadCursor
	 * compares, so setting it to 0 makes the next reload see a change.
	 */
	private final AtomicLong MAX_SENT_ON = new AtomicLong(0);// Must reload cursor

	private ImageView emptyView;
	private LightContact otherUser;
	private GridView emoticons;

	private View newMessagesIndicator;

	private View textfield_wrapper;
	private ImageView textfield_submit;

	/**
	 * Returns early on a null user, a null name, a detached fragment or no action bar. Otherwise
	 * it posts to the UI thread, so the adapter or a background path can call it; any exception
	 * there, such as a missing view, goes to BugHandler.
	 */
	private void setOtherUser(final LightContact otherUser) {
		if (otherUser == null) {
			return;
		}
		final String title = otherUser.getFullName();
		if (title == null || getActivity() == null || getActivity().getActionBar() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					String url = otherUser.getProfileImageUrlSmall();
					((LazyLoadingCircularImageView) getView().findViewById(R.id.otheruser_photo)).load(url,
							R.drawable.v3_conversations_friend_placeholder, R.drawable.list_no_photo_grey, false);

					if (getActivity() != null) {
						ActionBar bar = getActivity().getActionBar();
						if (bar != null) {
							bar.setTitle(title);
							bar.setDisplayHomeAsUpEnabled(true);
						}
					}
				} catch (Exception e) {
					BugHandler.sendException(e);
				}
			}
		});
	}

	/**
	 * Looks up the progress bar in the inflated layout on each call.
	 */
	public ProgressBar getProgressBar() {
		return (ProgressBar) getView().findViewById(android.R.id.progress);
	}

	/**
	 * Posts to the UI thread because reloadCursor, which calls this, can run on a task's
	 * background thread.
	 */
	public void startProgress() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (getProgressBar() != null) {
					getProgressBar().setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread; the feedback broadcast and refreshLayout's empty branch call it
	 * to reveal the list.
	 */
	public void stopProgress() {
		if (getProgressBar() != null) {
			getProgressBar().setVisibility(View.GONE);
		}
		if (getListView() != null) {
			getListView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both branches hide the progress bar and the photo, so only the list's visibility depends on
	 * showList.
	 */
	public void setListShownNoAnimation(boolean showList) {
		if (getView() == null) {
			return;
		}

		if (showList) {
			getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
			getView().findViewById(R.id.otheruser_photo).setVisibility(View.GONE);

		} else {
			getView().findViewById(android.R.id.list).setVisibility(View.GONE);
			getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
			getView().findViewById(R.id.otheruser_photo).setVisibility(View.GONE);
		}
	}

	/**
	 * False shows the progress bar over a hidden list and leaves the photo as it is; true shows
	 * the list and hides both progress and photo.
	 */
	public void setListShown(boolean showList) {
		if (getView() == null) {
			return;
		}

		if (showList) {
			getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
			getView().findViewById(android.R.id.progress).setVisibility(View.GONE);
			getView().findViewById(R.id.otheruser_photo).setVisibility(View.GONE);
		} else {
			getView().findViewById(android.R.id.list).setVisibility(View.GONE);
			getView().findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Routes each of the six listed actions to its own branch by comparing intent.getAction().
	 */
	private final BroadcastMessageHelper.BroadcastReceiverWithSpecifcMessageTypes onSingleConversationUpdatedListener = new BroadcastReceiverWithSpecifcMessageTypes() {

		@Override
		public String[] getMessageTypes() {
			return new String[] { "com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED",
					"com.android.pinnata.SINGLE_CONVERSATION_SHOULD_ENFORCE_UPDATE",
					"com.android.pinnata.NEW_MESSAGE",
					"com.android.vellevia.CONVERSATION_ROW_DELETED",
					"com.android.pinnata.DELIVERED_FOR_THREAD",
					"com.android.vellevia.FEEDBACK_ACTION_COMPLETED" };
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Feedback completion only ends the progress display.
			if (intent.getAction().equals("com.android.vellevia.FEEDBACK_ACTION_COMPLETED")) {
				stopProgress();
			} else

			if (intent.getAction().equals("com.android.pinnata.DELIVERED_FOR_THREAD")) {
				if (intent.getExtras() != null) {
					final String extraThreadId = intent.getStringExtra("threadId");
					final String messageId = intent.getStringExtra("messageId");
					// Only if we're in the conversation view
					// And here we're comparing thread ids and not ids of the current conversation

					String currentThread = null;
					if (ActivitiesRouter.currentConversation != null
							&& ActivitiesRouter.currentConversation.getId() != null) {
						currentThread = ActivitiesRouter.currentConversation.getId();
					}
					if (currentThread != null && currentThread.equals(extraThreadId)) {
						try {
							// Minimized state is checked before scheduling and again after the
							// 1000 ms delay, so minimizing during the wait skips the delivery
							// handling.
							if (!VelleviaSharedPreferences.isMinimized()) {
								getView().postDelayed(new Runnable() {

									@Override
									public void run() {
										if (!VelleviaSharedPreferences.isMinimized()) {
											C2DMMessageReceiver.onHandleMessageDelivered(extraThreadId, messageId);
										}
									}
								}, 1000);
							}
						} catch (Exception e) {
							// With Logger.LOG on, errors are reported locally; otherwise they go
							// to BugHandler.
							if (Logger.LOG) {
								Logger.report(getClass(), "onReceive", e);
							} else {
								BugHandler.sendException(e);
							}
						}
					}
				}
			} else

			if (intent.getAction().equals("com.android.vellevia.CONVERSATION_ROW_DELETED")) {
				if (Logger.LOG) {
					Logger.Log(SingleConversationFragmentCursor.class, "####",
							"BROADCAST_MESSAGE_CONVERSATION_ROW_DELETED");
				}
				try {
					// Saves the first visible position for the next swap and writes bounds that
					// differ from the stored ones, so the next reloadCursor, on whatever event
					// triggers it, swaps in a fresh cursor.
					hasDeleted.set(true);
					lastPositionOlder.set(getListView().getFirstVisiblePosition());
					MIN_PREVIOUS.set(Integer.MAX_VALUE);
					MAX_SENT_ON.set(0);
				} catch (Exception e) {
					BugHandler.sendException(e);
				}
			} else

			if (intent.getAction().equals("com.android.pinnata.NEW_MESSAGE")) {
				String extraThreadId = intent.getStringExtra("threadId");
				// A missing threadId counts as this thread. The branch marks new content, saves
				// the scroll position and fetches newer rows.
				if (extraThreadId == null || extraThreadId.equals(threadId)) {
					hasNew.set(true);
					lastPositionOlder.set(getListView().getFirstVisiblePosition());
					hasDeleted.set(false);
					getNewerDataFromServer();
				}
			} else

			if (intent.getAction().equals("com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED")) {
				String extraThreadId = intent.getStringExtra("threadId");
				// Here a missing threadId is ignored, unlike in the new-message branch.
				if (extraThreadId != null && extraThreadId.equals(threadId)) {
					reloadCursor();
				}
			} else

			if (intent.getAction().equals(
					"com.android.pinnata.SINGLE_CONVERSATION_SHOULD_ENFORCE_UPDATE")) {
				// Resets run for any thread: 0 bounds force the next reload to swap, and position
				// 0 makes that swap select the first row.
				MAX_SENT_ON.set(0);
				lastPositionOlder.set(0);
				String extraThreadId = intent.getStringExtra("threadId");
				if (extraThreadId != null && extraThreadId.equals(threadId)) {
					getNewerDataFromServer();
				}
			}
		}
	};

	private final BroadcastMessageHelper.OnConnectivityChangedListener onConnectivityChangedListener = new BroadcastMessageHelper.OnConnectivityChangedListener() {

		@Override
		public void onConnectivityChanged(boolean isOnline) {
			// On reconnect, fetches newer rows and retries the emoticon list if the grid still has
			// no adapter, which is the case when the earlier emoticon fetch failed.
			if (Logger.LOG) {
				Logger.Log(getClass(), "onConnectivityChanged", isOnline);
			}
			if (isOnline) {
				getNewerDataFromServer();
				if (emoticons.getAdapter() == null) {
					getEmoticons();
				}
			}
		}
	};

	/**
	 * reloadCursor swaps the cursor of the adapter created by this fragment instance.
	 */
	private FragmentListAdapter adapter;

	@Override
	public void onDestroy() {
		// Removes the same listener instances registered in onViewCreated.
		BroadcastMessageHelper.unregister(onSingleConversationUpdatedListener);
		BroadcastMessageHelper.unregister(onConnectivityChangedListener);
		otherUser = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every database query and server call below is keyed by this thread id from the
		// activity's intent.
		threadId = getActivity().getIntent().getExtras().getString("threadId");

		// Clears pending positions so nothing saved for an earlier view is applied to this one.
		lastPositionOlder.set(Integer.MIN_VALUE);
		lastPositionNew.set(Integer.MIN_VALUE);

		return inflater.inflate(R.layout.v3_single_conversation_cursor, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		BroadcastMessageHelper.register(onSingleConversationUpdatedListener);
		BroadcastMessageHelper.register(onConnectivityChangedListener);

		newMessagesIndicator = view.findViewById(R.id.new_messages_indicator);
		UiUtils.fixViewSize(newMessagesIndicator, 197, 72);
		newMessagesIndicator.setClickable(true);
		newMessagesIndicator.setOnClickListener(this);
		// The indicator starts hidden; tapping it scrolls to the newest rows.
		newMessagesIndicator.setVisibility(View.GONE);
		getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
		// Rows fill from the bottom, so the newest messages sit next to the input bar.
		getListView().setStackFromBottom(true);
		getListView().setOnScrollListener(this);

		RelativeLayout keyboard = (RelativeLayout) view.findViewById(R.id.keyboard);
		keyboard.setVisibility(View.VISIBLE);
		emptyView = (ImageView) view.findViewById(R.id.empty_screen);

		View showTextFieldBtn = view.findViewById(R.id.text_btn);
		UiUtils.fixViewSize(showTextFieldBtn, SHOW_HIDE_BUTTON_WIDTH, KEYBOARD_HEIGHT);
		// Same padding as the emoticon toggle button below.
		int paddingTopBottom = UiUtils.toAndroidLength(25);
		int paddingLeftRight = UiUtils.toAndroidLength(33);
		showTextFieldBtn.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
		showTextFieldBtn.setClickable(true);
		showTextFieldBtn.setOnClickListener(this);

		textfield_wrapper = (RelativeLayout) view.findViewById(R.id.textfield_wrapper);
		textfield = (EditText) view.findViewById(R.id.textfield);
		textfield_submit = (ImageView) view.findViewById(R.id.textfield_submit);
		UiUtils.fixFont(textfield, TypeFaces.createDefaultLight(getActivity()), 30, R.color.v3_333333, getActivity());
		UiUtils.fixViewSize(textfield_submit, 110, 65);
		textfield_wrapper.setMinimumHeight(UiUtils.toAndroidHeightLength(KEYBOARD_HEIGHT));
		textfield.setMaxHeight(UiUtils.toAndroidHeightLength(KEYBOARD_HEIGHT) * 2);
		textfield.setMaxLines(4);
		// Text is limited to 180 characters and 4 lines, and its height to twice the keyboard
		// height.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(180);
		textfield.setFilters(filterArray);
		textfield_submit.setClickable(true);
		textfield_submit.setOnClickListener(this);

		// While an emoticon animation plays, the root view is disabled and the overlay shown;
		// onComplete undoes both.
		getEmoticonView().setListener(new EmoticonView.Listener() {

			@Override
			public void onStart() {
				if (getView() != null) {
					getView().setEnabled(false);
					getView().findViewById(R.id.emoticon_overlay).setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onComplete() {
				if (getView() != null) {
					getView().setEnabled(true);
					getView().findViewById(R.id.emoticon_overlay).setVisibility(View.GONE);
				}
			}
		});

		imageArrow = (ImageView) view.findViewById(R.id.imageView_sticker_arrow);
		imageArrow.setVisibility(View.INVISIBLE);

		emoticons = (GridView) view.findViewById(R.id.emoticons);
		emoticons.setOnScrollListener(this);
		// The fetch is asynchronous and sets the grid's adapter on success; the sizing below does
		// not wait for it.
		getEmoticons();

		ViewGroup.LayoutParams layoutParams = emoticons.getLayoutParams();
		// Two rows of cells plus three 30-unit gaps: top padding, row spacing and bottom padding,
		// i.e. 2 × 110 + 3 × 30 before conversion.
		layoutParams.height = UiUtils.toAndroidLength(sizeOfEmoticon) * 2 + UiUtils.toAndroidLength(30) * 3;
		emoticons.setLayoutParams(layoutParams);

		emoticons.setNumColumns(4);

		emoticons.setPadding(UiUtils.toAndroidLength(30), UiUtils.toAndroidLength(30), UiUtils.toAndroidLength(10),
				UiUtils.toAndroidLength(30));

		emoticons.setHorizontalSpacing(UiUtils.toAndroidLength(20));
		emoticons.setVerticalSpacing(UiUtils.toAndroidLength(30));

		View show_hide_emoticons_btn = view.findViewById(R.id.show_hide_emoticons_btn);
		UiUtils.fixViewSize(show_hide_emoticons_btn, SHOW_HIDE_BUTTON_WIDTH, KEYBOARD_HEIGHT);
		paddingTopBottom = UiUtils.toAndroidLength(25);
		paddingLeftRight = UiUtils.toAndroidLength(33);
		show_hide_emoticons_btn.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
		show_hide_emoticons_btn.setClickable(true);
		show_hide_emoticons_btn.setOnClickListener(this);

		View send_vellevia_btn = view.findViewById(R.id.send_vellevia_btn);
		UiUtils.fixViewSize(send_vellevia_btn, 420, KEYBOARD_HEIGHT);
		send_vellevia_btn.setClickable(true);
		send_vellevia_btn.setOnClickListener(this);

		TextView send_vellevia_btn_text = (TextView) view.findViewById(R.id.send_vellevia_btn_text);
		UiUtils.fixFont(send_vellevia_btn_text, TypeFaces.createDefaultLight(getActivity()), 30, R.color.white,
				getActivity());

		// The bounds are stored before the adapter is built. If onResume's reloadCursor then finds
		// the same bounds, it closes its new query and keeps this cursor.
		CursorWithBounds cursor = DatabaseHandler.getSingleConversation(threadId);
		MAX_SENT_ON.set(cursor.maxSentOn);
		MIN_PREVIOUS.set(cursor.previous);
		setListAdapter(adapter = new FragmentListAdapter(getActivity(), cursor.cursor));
	}

	/**
	 * Fetches the emoticon list in a background task. On success it fills the grid and sets its
	 * click listener; on error the grid keeps no adapter, which the connectivity listener checks
	 * to retry.
	 */
	private void getEmoticons() {

		new AsyncWaitingNetworkTask<Void, Void, ArrayList<GetEmoticonsResponse.Emoticon>, BetterActivity>() {

			@Override
			protected BetterActivity getActivity() {
				return (BetterActivity) SingleConversationFragmentCursor.this.getActivity();
			}

			@Override
			protected boolean isBackground() {
				return true;
			}

			@Override
			protected void _onPreExecute() {
				super._onPreExecute();
			}

			@Override
			protected boolean requiresInternetConnection() {
				// Runs without a connectivity precheck, so an offline attempt ends as an error.
				return false;
			}

			@Override
			protected void _onPostExecute(ArrayList<GetEmoticonsResponse.Emoticon> result) {
				super._onPostExecute(result);

				if (!hasError()) {
					emoticons.setAdapter(new ArrayAdapter<GetEmoticonsResponse.Emoticon>(getActivity(),
							R.layout.v2_grid_item_emoticon, android.R.id.text1, result) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							// Reuses recycled cells and sizes the image on every bind.
							if (convertView == null) {
								convertView = getActivity().getLayoutInflater().inflate(R.layout.v2_grid_item_emoticon,
										parent, false);
							}
							LazyLoadingImageView image = (LazyLoadingImageView) convertView.findViewById(R.id.image);
							UiUtils.fixViewSize(image, sizeOfEmoticon, sizeOfEmoticon);
							GetEmoticonsResponse.Emoticon e = getItem(position);
							EmoticonView.loadPreview(image, e);

							return convertView;
						}
					});

					emoticons.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// A tap sends the chosen emoticon as a comment with null text.
							lastPositionNew.set(Integer.MAX_VALUE);
							GetEmoticonsResponse.Emoticon emoticon = (Emoticon) emoticons.getAdapter().getItem(
									position);
							Statistics.onSingleConversationSendQuickReply(emoticon);
							new SendComment(emoticon, null).executeIt();
						}
					});
				}
			}

			@Override
			protected ArrayList<GetEmoticonsResponse.Emoticon> _doInBackground(Void... params) throws IOException,
					BusinessException {

				// Runs on the worker thread with the task's own uid and access token.
				return DataHandler.wb_getAllEmoticons(getUid(), getAccessToken()).getEmoticons();
			}
		}.executeIt();
	}

	/**
	 * Reply task bound to this thread and other user; the call sites here pass either an emoticon
	 * with null text or text with a null emoticon, and no transaction.
	 */
	private class SendComment extends SendTransactionCommentTask<BetterActivity> {

		private final Emoticon emoticon;
		private final String comment;

		public SendComment(Emoticon emoticon, String comment) {
			super();
			this.emoticon = emoticon;
			this.comment = comment;
		}

		@Override
		protected BetterActivity getActivity() {
			return (BetterActivity) SingleConversationFragmentCursor.this.getActivity();
		}

		@Override
		protected boolean isBackground() {
			return true;
		}

		@Override
		protected boolean shouldAlertNoInternetConnection() {
			return true;
		}

		@Override
		protected ConverrsationRowLight getTransaction() {
			return null;
		}

		@Override
		protected String getCommentText() {
			return comment;
		}

		@Override
		protected Emoticon getCommentEmoticon() {
			return emoticon;
		}

		@Override
		protected void _onPreExecute() {
			super._onPreExecute();
		}

		@Override
		protected void _onPostExecute(final ConversationRow result) {
			super._onPostExecute(result);
			// On success, closes the emoticon grid and plays the send sound; the player is
			// released in its own completion callback.
			if (!hasError()) {

				// Hide keyboard at the end
				try {
					hideEmoticonKeyboard();

					final MediaPlayer mediaPlayers = MediaPlayer.create(getActivity(), R.raw.comment_send);
					mediaPlayers.start();

					mediaPlayers.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								mediaPlayers.release();
							} catch (Exception e) {
								BugHandler.sendException(e);
							}
							if (result != null) {

							}
						}
					});
				} catch (Exception e) {
					BugHandler.sendException(e);
				}
			}
		}

		@Override
		protected String getThreadId() {
			return threadId;
		}

		@Override
		protected LightContact getotherUser() {
			return otherUser;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Allow new incoming pop ups here
		StaticTools.resetUserHomeIncoming();
		// Takes the other user from the activity's conversation when one is loaded; otherwise the
		// adapter fills it from the first parsed row.
		Conversation conversation = ((SingleConversationActivityCursor) getActivity()).getConversation();
		if (conversation != null) {
			otherUser = conversation.getOtherUser();
			if (otherUser != null) {
				setOtherUser(otherUser);
			}
		}
		C2DMMessageReceiver.onShowSingleConversation(threadId);

		// The first call after creation also starts the initial server fetch inside reloadCursor.
		reloadCursor();
	}

	/**
	 * Picks one of three screens: progress while the first load is pending, an empty image when
	 * the adapter has no rows, or the list. Exceptions are only logged when Logger.LOG is on.
	 */
	public void refreshLayout() {
		try {
			if (isFirstLoading.get()) {
				emptyView.setVisibility(View.GONE);
				setListShown(false);
			} else if (getListAdapter().isEmpty()) {
				stopProgress();
				emptyView.setVisibility(View.VISIBLE);
				// Offline, the empty screen shows the no-connection image, and the activity's
				// separate no-internet view is hidden so it does not appear twice.
				if (!ConnectivityReceiver.isConnected()) {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setImageResource(R.drawable.no_internet_connection_empty_screen);
					UiUtils.fixViewSize(emptyView, 561, 311);
					getActivity().findViewById(R.layout.v3_no_internet_connection).setVisibility(View.GONE);
				} else {
					emptyView.setImageResource(R.drawable.v3_single_conversation_empty);
					UiUtils.fixViewSize(emptyView, 458, 271);
				}
			} else {
				emptyView.setVisibility(View.GONE);
				if (getListView().getVisibility() != View.VISIBLE) {
					setListShown(true);
				}
			}
		} catch (Exception e) {
			if (Logger.LOG) {
				Logger.report(getClass(), "onResume", e);
			}
		}
	}

	public void showNewMessageIndicator() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "showNewMessageIndicator");
		}
		// A hidden indicator fades in from alpha 0. One already showing drops from -100 to 0 on
		// the Y axis with a bounce to draw the eye again.
		if (newMessagesIndicator.getVisibility() != View.VISIBLE) {
			newMessagesIndicator.setAlpha(0f);
			newMessagesIndicator.setVisibility(View.VISIBLE);

			UiUtils.animate(newMessagesIndicator.animate().alpha(1f), 100, 400);
		} else {
			ObjectAnimator animY = ObjectAnimator.ofFloat(newMessagesIndicator, "translationY", -100, 0);
			animY.setStartDelay(200);
			animY.setDuration(1000);
			animY.setInterpolator(new BounceInterpolator());
			animY.start();
		}
	}

	public void hideNewMessageIndicator() {
		if (Logger.LOG) {
			Logger.Log(getClass(), "hideNewMessageIndicator");
		}
		// Clearing hasNew keeps the next swap from showing the indicator again.
		hasNew.set(false);
		newMessagesIndicator.setVisibility(View.GONE);
	}

	public boolean isTextCommentVisible() {
		return textfield_wrapper.getVisibility() == View.VISIBLE;
	}

	public boolean isEmoticonKeyboardVisisble() {
		return emoticons.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onAttach(Activity activity) {
		// Registers for key events on attach; onDetach removes the same handler.
		super.onAttach(activity);
		((BetterActivity) activity).addOnKeyDownHandler(this);
	}

	@Override
	public void onDetach() {
		((BetterActivity) getActivity()).removeOnKeyDownHandler(this);
		super.onDetach();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// Back closes the text field first, then the emoticon grid. It returns true only when
			// it closed one, and false otherwise so the activity handles the key.
			if (isTextCommentVisible()) {
				hideTextCommentField(textfield);
				return true;
			}

			if (isEmoticonKeyboardVisisble()) {
				hideEmoticonKeyboard();
				return true;
			}
			break;
		}

		return false;
	}

	public void hideEmoticonKeyboard() {
		// Closing the grid styles the text tab as active and the emoticon tab as inactive.
		onShowHideKeyboard(false, true);
		emoticons.setVisibility(View.GONE);
		imageArrow.setVisibility(View.INVISIBLE);
	}

	public void onShowHideKeyboard(boolean emoticonShow, boolean textShown) {
		// An active tab gets a white background with no bottom line, and an inactive one the grey
		// background with its line.
		if (emoticonShow) {
			getView().findViewById(R.id.show_hide_emoticons_btn).setBackgroundResource(R.color.white);
			getView().findViewById(R.id.show_hide_emoticons_btn_bottom_line).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.show_hide_emoticons_btn).setBackgroundResource(R.color.v3_f4f4f4);
			getView().findViewById(R.id.show_hide_emoticons_btn_bottom_line).setVisibility(View.VISIBLE);
		}

		if (textShown) {
			getView().findViewById(R.id.text_btn).setBackgroundResource(R.color.white);
			getView().findViewById(R.id.text_btn_bottom_line).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.text_btn).setBackgroundResource(R.color.v3_f4f4f4);
			getView().findViewById(R.id.text_btn_bottom_line).setVisibility(View.VISIBLE);
		}
	}

	public void showEmoticonKeyboard() {
		// The text field closes first so the two input panels never show together.
		hideTextCommentField(textfield);
		onShowHideKeyboard(true, false);

		View show_hide_emoticons_btn = getView().findViewById(R.id.show_hide_emoticons_btn);
		// Starts the grid one grid-height below the toggle button's Y and animates its translation
		// up to that Y with a bounce.
		int expectedY = (int) show_hide_emoticons_btn.getY();
		emoticons.setY(emoticons.getHeight() + expectedY);
		UiUtils.animate(emoticons.animate().setInterpolator(new BounceInterpolator()).translationY(expectedY), 10, 600);
		emoticons.setVisibility(View.VISIBLE);
		imageArrow.setVisibility(View.VISIBLE);
	}

	public void showTextCommentField(View v) {
		onShowHideKeyboard(false, true);
		// Slides the field up to the text button's Y the same way; focus and the soft keyboard
		// follow 300 ms later.
		int expectedY = (int) getView().findViewById(R.id.text_btn).getY();
		textfield_wrapper.setY(textfield_wrapper.getHeight() + expectedY);
		UiUtils.animate(textfield_wrapper.animate().setInterpolator(new BounceInterpolator()).translationY(expectedY),
				10, 100);
		textfield_wrapper.setVisibility(View.VISIBLE);
		textfield_wrapper.postDelayed(new Runnable() {

			@Override
			public void run() {
				textfield.requestFocus();
				CommonUtils.showKeyboard(getActivity(), textfield);
			}
		}, 300);
		// Closes the emoticon grid, leaving the text tab styled active.
		hideEmoticonKeyboard();
	}

	public void hideTextCommentField(View v) {
		// Both tabs go back to inactive styling, and the soft keyboard closes.
		onShowHideKeyboard(false, false);
		CommonUtils.hideKeyboard(getActivity(), v);
		textfield_wrapper.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.show_hide_emoticons_btn:
			if (isEmoticonKeyboardVisisble()) {
				hideEmoticonKeyboard();
			} else {
				showEmoticonKeyboard();
			}
			break;

		case R.id.text_btn:
			showTextCommentField(v);

			break;

		case R.id.send_vellevia_btn: {

			// Needs a known other user. It makes that user the sole recipient, opens the store,
			// and loads this thread into ActivitiesRouter.currentConversation, which the
			// delivered-for-thread branch compares against.
			if (otherUser != null) {
				Statistics.onSingleConversationReplyWithVellevia();

				VelleviaSharedPreferences.resetRecipients();
				try {
					VelleviaSharedPreferences.setCurrentSingleConversationUserId(otherUser.getId(), threadId);
					VelleviaSharedPreferences.addRecipient(getActivity(), otherUser);
				} catch (LimitedNumberOfRecipientsException e1) {
					// Unbelievable but yes
				}
				VelleviaSharedPreferences.resetFromSuggestionConsumed();
				ActivitiesRouter.gotoStore((BetterActivity) getActivity());
				ActivitiesRouter.currentConversation = DatabaseHandler.loadConversationByThreadId(getActivity(),
						threadId);
			}
		}

			break;

		case R.id.textfield_submit: {

			EditText textfield = (EditText) getView().findViewById(R.id.textfield);
			if (textfield != null) {
				final String textComment = textfield.getText().toString();
				// Empty text only shows a toast, and nothing is sent.
				if (CommonUtils.isEmptyOrNull(textComment)) {
					Toast.makeText(getActivity(), "Enter at least one character!", Toast.LENGTH_LONG).show();
					return;
				}

				lastPositionNew.set(Integer.MAX_VALUE);

				// The input type is saved so the field can be unlocked; until the task ends,
				// TYPE_NULL blocks typing and the button stays disabled.
				final int inputType = textfield.getInputType();
				textfield.setInputType(InputType.TYPE_NULL);
				v.setEnabled(false);

				new SendComment(null, textComment) {

					@Override
					protected void onNoInternetMessageAndCancel() {
						// Offline the task does not run: typing and the send button come back for a retry.
						v.setEnabled(true);
						textfield.setInputType(inputType);
					}

					@Override
					protected void _onPostExecute(ConversationRow result) {
						super._onPostExecute(result);
						v.setEnabled(true);
						// On error, typing comes back and the field regains focus. On success, the
						// field is cleared, hasNew is set, and lastPositionOlder 0 makes the next
						// swap select row 0 and clear hasNew.
						if (hasError()) {
							if (getView() != null) {
								EditText textfield = (EditText) getView().findViewById(R.id.textfield);
								if (textfield != null) {
									textfield.setInputType(inputType);
									textfield.requestFocusFromTouch();
								}
							}
						} else {
							Statistics.onSingleConversationSendTextComment(textComment);
							hasNew.set(true);
							lastPositionOlder.set(0);

							if (getView() != null) {
								EditText textfield = (EditText) getView().findViewById(R.id.textfield);
								if (textfield != null) {
									textfield.setText("");
								}
							}
						}
					}
				}.executeIt();
			}
		}
			break;

		case R.id.new_messages_indicator:
			// Scrolls to the adapter count, which includes the extra first row, then hides the
			// indicator and reloads.
			getListView().smoothScrollToPosition(getListAdapter().getCount(), 100);
			hideNewMessageIndicator();
			// Refresh the view
			reloadCursor();
			break;

		default:
			break;
		}
	}

	public EmoticonView getEmoticonView() {
		return (EmoticonView) getView().findViewById(R.id.emoticon);
	}

	/**
	 * CursorAdapter that puts one synthetic row at position 0 ahead of the cursor rows. getView
	 * builds every row through RowFactory, so newView and bindView are bypassed.
	 */
	private class FragmentListAdapter extends CursorAdapter {

		public FragmentListAdapter(Context context, Cursor c) {
			super(context, c, true);
		}

		public Object getItem(int position) {
			return getCurrentItem(getCursor(), position);
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			// The support CursorAdapter.swapCursor leaves the old cursor open, so it is closed
			// here unless the same cursor is passed again.
			if (getCursor() != null) {
				if (getCursor() != newCursor) {
					getCursor().close();
				}
			}
			return super.swapCursor(newCursor);
		}

		/**
		 * Position 0 is a load-more row while MIN_PREVIOUS > 0, and EMPTY otherwise. Position n
		 * reads cursor row n - 1, so position 3 parses row 2, and a row that fails to parse
		 * becomes EMPTY.
		 */
		private RowFactory.RowModelIf getCurrentItem(Cursor cursor, int position) {
			RowFactory.RowModelIf model;
			if (position == 0) {
				if (MIN_PREVIOUS.get() > 0) {
					// Last load more for the list
					model = RowLoadMore.STATIC_MODEL_INSTANCE;
				} else {
					// Nothing before
					model = RowFactory.RowModelIf.EMPTY;
				}
			} else {
				// The cursor is locked while parseRow positions it and reads the row.
				synchronized (cursor) {
					position = position - 1;
					try {
						ConversationRow conv = ConversationRow.parseRow(getActivity(), cursor, position);
						if (otherUser == null) {
							// The first parsed row supplies the other user when onResume had none.
							otherUser = conv.getOtherUser();
							setOtherUser(otherUser);
						}
						model = new AbstractSingleConversationRow.Model(conv);
					} catch (Exception e) {
						if (Logger.LOG) {
							DebugUtils.throwIllegalStateInCaseOfDebug(e);
						} else {
							BugHandler.sendException(e);
						}
						model = RowFactory.RowModelIf.EMPTY;
					}
				}
			}
			return model;
		}

		@Override
		public int getItemViewType(int position) {
			final int re;
			if (getCursor() != null) {
				RowModelIf row = getItemValue(position);
				// View type is the model type's ordinal, which getViewTypeCount covers by
				// returning the number of Type values.
				re = row.getType().ordinal();
			} else {
				re = RowFactory.RowModelIf.Type.LOAD_MORE.ordinal();
			}
			return re;
		}

		@Override
		public int getViewTypeCount() {
			return RowModelIf.Type.values().length;
		}

		public RowFactory.RowModelIf getItemValue(int position) {
			RowFactory.RowModelIf item;
			try {
				// Any failure, including a cast error, yields the EMPTY model instead of an
				// exception.
				item = (RowFactory.RowModelIf) getItem(position);
			} catch (Exception e) {
				if (Logger.LOG) {
					Logger.report(getClass(), "getItemValue", e);
				} else {
					BugHandler.sendException(e);
				}
				item = RowFactory.RowModelIf.EMPTY;
			}
			return item;
		}

		@Override
		public int getCount() {
			// Cursor rows plus the extra first row; for example, 20 rows give 21. No cursor or no
			// rows gives 0, so refreshLayout sees an empty list.
			return ((getCursor() == null) || getCursor().getCount() == 0) ? 0 : getCursor().getCount() + 1;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowModelIf rowModel = getItemValue(position);
			return RowFactory.getView(rowModel, getActivity(), position, convertView, parent);
		}
	}

	public ListView getListView() {
		// Null once the fragment has no view; getListAdapter and setListAdapter below use the
		// result directly.
		return getView() == null ? null : (ListView) getView().findViewById(android.R.id.list);
	}

	public ListAdapter getListAdapter() {
		return getListView().getAdapter();
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	/**
	 * Runs from UI callbacks and from the fetch tasks' background threads, so only the swap is
	 * posted to the UI thread. A query with unchanged bounds is closed and the shown cursor kept.
	 */
	private void reloadCursor() {
		/*
		 * We have to check if the cursor changed otherwise he has no way of knowing and the update won't be
		 * requested. This is why we have MAX_SENT_ON and MIN_PREVIOUS
		 */
		CursorWithBounds cursorWithBounds = DatabaseHandler.getSingleConversation(threadId);
		if (MIN_PREVIOUS.get() == cursorWithBounds.previous && MAX_SENT_ON.get() == cursorWithBounds.maxSentOn) {
			if (Logger.LOG)
				Logger.Log(getClass(), "reloadCursor", cursorWithBounds, " SAME AS PREVIOUS!");
			cursorWithBounds.cursor.close();
		} else {
			if (Logger.LOG)
				Logger.Log(getClass(), "reloadCursor", cursorWithBounds, " CHANGED!");
			// New bounds are stored before the emptiness check, so an empty result is closed and
			// still counts as the latest state.
			MIN_PREVIOUS.set(cursorWithBounds.previous);
			MAX_SENT_ON.set(cursorWithBounds.maxSentOn);
			if (cursorWithBounds != null && cursorWithBounds.cursor.getCount() > 0) {
				final Cursor cursor = cursorWithBounds.cursor;

				if (Logger.LOG) {
					Logger.Log(getClass(), "swapCursor");
				}
				// Older rows can be requested when the thread has no stored rows or the server
				// reports earlier ones.
				hasOlder.set(DatabaseHandler.getNumberOfRowsForThread(threadId) == 0 || MIN_PREVIOUS.get() > 0);
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (hasNew.get()) {
							showNewMessageIndicator();
						} else {
							newMessagesIndicator.setVisibility(View.GONE);
						}
						adapter.swapCursor(cursor);

						if (lastPositionOlder.get() != Integer.MIN_VALUE) {
							synchronized (lastPositionOlder) {
								// Re-checked under the lock so a saved position is applied once.
								if (lastPositionOlder.get() != Integer.MIN_VALUE) {
									if (hasNew.get()) {
										// Older trumps newer
										hasNew.set(false);
									}

									// Clamps to the cursor range: a saved 25 with 20 rows gives
									// min(25, 19) = 19, and a negative value gives 0.
									int newSelection = Math.max(0,
											Math.min(lastPositionOlder.get(), (cursor.getCount() - 1)));
									// This scrolls up, preserving the old scroll position
									getListView().setSelectionFromTop(newSelection, 0);

									lastPositionOlder.set(Integer.MIN_VALUE);
								}
							}
						}
					}
				});
			} else {
				cursorWithBounds.cursor.close();
			}
		}

		// Only the first call, chosen under the lock, shows progress and fetches from the server
		// when online. Offline, it calls refreshLayout, which shows the empty or no-connection
		// screen.
		if (isFirstLoading.get()) {
			synchronized (isFirstLoading) {
				if (isFirstLoading.get()) {
					isFirstLoading.set(false);
					if (ConnectivityReceiver.isConnected()) {
						startProgress();
						getNewerDataFromServer();
					} else {
						// Show no internet
						refreshLayout();
					}
				}
			}
		}
	}

	private void getNewerDataFromServer() {
		// Test-and-set under the shared lock; a second call while any fetch runs returns at once.
		synchronized (isCallingServer) {
			if (isCallingServer.get()) {
				return;
			}
			isCallingServer.set(true);
		}

		new AsyncWaitingNetworkTask<Void, Void, Boolean, BetterActivity>() {

			@Override
			protected BetterActivity getActivity() {
				return (BetterActivity) SingleConversationFragmentCursor.this.getActivity();
			}

			@Override
			protected boolean isBackground() {
				return true;
			}

			@Override
			protected boolean shouldAlertNoInternetConnection() {
				return true;
			}

			@Override
			protected void _onPostExecute(Boolean result) {
				super._onPostExecute(result);
				// The busy flag is cleared whether or not the task failed; the layout is refreshed
				// only on success.
				synchronized (isCallingServer) {
					isCallingServer.set(false);
				}
				if (!hasError()) {
					refreshLayout();
				}
			}

			@Override
			protected Boolean _doInBackground(Void... params) throws IOException, BusinessException {
				// The cursor reloads only when the save reports new rows and the task was not
				// cancelled.
				if (DataHandler.saveNewerSingleConversationRowsFromServerToDatabase(getUid(), getAccessToken(),
						threadId)) {
					if (!isCancelled()) {
						reloadCursor();
						return true;
					}
				}

				return false;
			}
		}.executeIt();
	}

	private void getOlderDataFromServer() {
		// When I scroll at the beginning and we have more previous
		if (MIN_PREVIOUS.get() > 0) {
			synchronized (isCallingServer) {
				if (isCallingServer.get()) {
					// When the server is busy, clearing hasOlderLoad lets a later scroll to the
					// top retry.
					hasOlderLoad.set(false);
					return;
				}
				isCallingServer.set(true);
			}
			// Saves the current item count as the position for the following swap.
			lastPositionOlder.set(getListView().getCount());
			new AsyncWaitingNetworkTask<Void, Void, Boolean, BetterActivity>() {

				@Override
				protected BetterActivity getActivity() {
					return (BetterActivity) SingleConversationFragmentCursor.this.getActivity();
				}

				@Override
				protected boolean isBackground() {
					return true;
				}

				@Override
				protected boolean shouldAlertNoInternetConnection() {
					return true;
				}

				@Override
				protected void _onPostExecute(Boolean result) {
					super._onPostExecute(result);
					// Both flags are cleared regardless of the result, so the next scroll to the
					// top can load again.
					hasOlderLoad.set(false);
					synchronized (isCallingServer) {
						isCallingServer.set(false);
					}
					if (!hasError()) {
						refreshLayout();
					}
				}

				@Override
				protected Boolean _doInBackground(Void... params) throws IOException, BusinessException {
					if (DataHandler.saveOlderSingleConversationRowsFromServerToDatabase(getUid(), getAccessToken(),
							threadId)) {
						if (!isCancelled()) {
							reloadCursor();
							return true;
						}
					}
					return false;
				}
			}.executeIt();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (Logger.LOG) {
			Logger.Log(SingleConversationFragmentCursor.class, "onScroll", "FirsriItem " + firstVisibleItem
					+ " VisibleItem " + visibleItemCount + " TotalItem " + totalItemCount + " ListViewPositionFirst "
					+ getListView().getFirstVisiblePosition() + " LastPosition " + lastPositionOlder);
		}

		// One listener serves both the message list and the emoticon grid, and the view id tells
		// them apart.
		if (view.getId() == android.R.id.list) {

			/*
			 * Show hide new message
			 */
			if (totalItemCount - (firstVisibleItem + visibleItemCount) < 2) {
				hideNewMessageIndicator();
			}

			/*
			 * Load previous
			 */
			if (firstVisibleItem == 0 && totalItemCount > 0 && hasOlder.get() && !hasOlderLoad.get()) {
				// Load Earlier rows
				synchronized (hasOlderLoad) {
					if (!hasOlderLoad.get()) {
						hasOlderLoad.set(true);
						getOlderDataFromServer();
					}
				}
			}
		} else if (view.getId() == R.id.emoticons) {
			// The arrow hides once the last emoticon cell is visible, for example 8 total with
			// first 4 and 4 visible.
			if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
				imageArrow.setVisibility(View.GONE);
			} else {
				imageArrow.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Required by OnScrollListener; scroll state changes trigger nothing here.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
