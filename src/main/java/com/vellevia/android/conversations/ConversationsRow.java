/*
 * A reusable list row that RowFactory fills from a Model through setModel. init inflates and
 * styles the child views once per view; setModel rewrites every field each time, because a
 * recycled row still shows the previous thread. The model and position fields carry state from
 * setModel to the click handlers. A tap opens the thread, and a long press asks before hiding it
 * on the server and locally.
 */
package com.vellevia.android.conversations;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Dialogs;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.Conversation;
import com.vellevia.models.HasResponseStatus;
import com.vellevia.models.LightContact;

import java.io.IOException;
import java.util.Date;

/**
 * One thread in the conversations list: the other user's photo (initials until it loads), name,
 * the thread's last status, its date, and the counts of new and unread messages. A tap opens the
 * thread; a long press offers to hide it from the list.
 */
public class ConversationsRow extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, RowFactory.RowViewIf<ConversationsRow.Model> {

	/**
	 * Passed to fixViewSize for both width and height.
	 */
	private static final int IMAGE_SIZE = 81;

	private ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent image;
	private TextView fullname;
	private TextView status;
	private TextView date;
	private TextView newCounter;
	private TextView unreadCounter;

	/**
	 * Null until setModel; both click handlers check it.
	 */
	private Model model;
	private int position;

	public ConversationsRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ConversationsRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ConversationsRow(Context context) {
		super(context);
		init();
	}

	/**
	 * Called by every constructor; attachToRoot true makes the layout's views children of this
	 * row, so findViewById finds them.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.v3_conversations_row, this, true);
		setClickable(true);
		setOnClickListener(this);
		setOnLongClickListener(this);

		image = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.image);
		UiUtils.fixViewSize(image, IMAGE_SIZE, IMAGE_SIZE);

		fullname = (TextView) findViewById(R.id.fullname);
		UiUtils.fixFont(fullname, TypeFaces.createDefaultRegular(getContext()), 34, R.color.v3_conversations_row_fullname_textcolor, getContext());

		status = (TextView) findViewById(R.id.status);
		UiUtils.fixFont(status, TypeFaces.createDefaultLight(getContext()), 28, R.color.v3_conversations_row_status_textcolor, getContext());

		date = (TextView) findViewById(R.id.date);
		UiUtils.fixFont(date, TypeFaces.createDefaultLight(getContext()), 24, R.color.v3_conversations_row_date_textcolor, getContext());

		newCounter = (TextView) findViewById(R.id.new_counter);
		UiUtils.fixFont(newCounter, TypeFaces.createDefaultRegular(getContext()), 24, R.color.white, getContext());
		newCounter.setBackgroundResource(R.drawable.v3_2_new_message_indicator);

		unreadCounter = (TextView) findViewById(R.id.unread_counter);
		UiUtils.fixFont(unreadCounter, TypeFaces.createDefaultLight(getContext()), 24, R.color.v3_conversations_row_status_textcolor, getContext());
	}

	@Override
	public void setModel(Model model) {
		this.model = model;
		final Conversation conversation = model.getConversation();
		final LightContact otherUser = conversation.getOtherUser();

		// Both branches set the picture and name, so a recycled row never keeps the previous user.
		if (otherUser != null) {
			image.setFriendInitials(otherUser.getBackgroundColor(), otherUser.getInitials());
			image.load(otherUser.getProfileImageUrlSmall(), R.drawable.v3_conversations_friend_placeholder, R.drawable.list_no_photo_grey, false);
			// fromHtml renders markup and entities in the name as text.
			fullname.setText(Html.fromHtml(otherUser.getFullName()));
		} else {
			image.setImageResource(R.drawable.v3_conversations_friend_placeholder);
			fullname.setText("");
		}

		// A null status shows an empty line.
		status.setText(conversation.getStatus() == null ? "" : Html.fromHtml(conversation.getStatus()));
		date.setText(CommonUtils.toStringYMD(conversation.getLastUpdate(), getContext(), new Date()));

		// A thread with new messages is highlighted.
		final int counterNew = conversation.getCounterNew();
		// Both branches set the background, for the same recycling reason.
		if (counterNew > 0) {
			newCounter.setText(String.valueOf(counterNew));
			newCounter.setVisibility(View.VISIBLE);
			setBackgroundResource(R.drawable.v3_conversations_row_background);
		} else {
			newCounter.setVisibility(View.GONE);
			setBackgroundResource(R.drawable.v3_conversations_row_default);
		}

		final int counterUnread = conversation.getCounterUnread();
		if (counterUnread > 0) {
			// The count is the argument of the formatted string.
			unreadCounter.setText(getResources().getString(R.string.v4_7_0_conversationrow_unread, counterUnread));
			unreadCounter.setVisibility(View.VISIBLE);
		} else {
			unreadCounter.setVisibility(View.GONE);
		}
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void onClick(View v) {
		// The cast requires the row to be built with an Activity context.
		if (model != null) {
			ActivitiesRouter.gotoSignleConversation((Activity) getContext(), model.getConversation().getId());
		}
	}

	/**
	 * After a yes, the thread is hidden for this user on the server (Thread.localHide) and in the
	 * local database; a later message in it shows it again.
	 */
	@Override
	public boolean onLongClick(View v) {
		// Returning false lets the long press go on; the true at the end consumes it, so no click
		// follows.
		if (model == null) {
			return false;
		}
		final Conversation conversation = model.getConversation();
		final BetterActivity activity = (BetterActivity) getContext();
		Dialogs.showYesNoDialog(getResources().getString(R.string.v2_3_5_thread_delete_title),
				getResources().getString(R.string.v2_3_5_thread_delete_question), getResources().getString(R.string.v2_yes),
				getResources().getString(R.string.v2_no), new Runnable() {
					@Override
					public void run() {
						new AsyncWaitingNetworkTask<Void, Void, HasResponseStatus, BetterActivity>() {

							@Override
							protected BetterActivity getActivity() {
								return activity;
							}

							@Override
							protected HasResponseStatus _doInBackground(Void... params) throws IOException, BusinessException {
								// hide runs only when the server call returns without throwing, so
								// a failure leaves the local thread as it was.
								final HasResponseStatus status = DataHandler.threadLocalHide(getUid(), getAccessToken(), conversation.getId());
								conversation.hide();
								return status;
							}

							@Override
							protected void _onPostExecute(HasResponseStatus result) {
								super._onPostExecute(result);
								// On success the broadcast makes the conversations list reload
								// without the hidden thread.
								if (!hasError()) {
									ConversationsManager.onUserConversationsChanged(activity);
								}
							}
						}.executeIt();
					}
				}, null, activity);
		return true;
	}

	/**
	 * A row for one stored conversation. The conversation is held for the list only; it does not
	 * survive serialization.
	 */
	public static class Model implements RowFactory.RowModelIf {

		private static final long serialVersionUID = -2207139516658315226L;

		private final transient Conversation conversation;

		public Model(Conversation conversation) {
			this.conversation = conversation;
		}

		public Conversation getConversation() {
			return conversation;
		}

		@Override
		public Type getType() {
			return Type.CONVERSATIONS_ROW;
		}

		/**
		 * The thread id's hash.
		 */
		@Override
		public int getId() {
			// Equal ids give equal values; different ids can give the same one.
			return conversation.getId().hashCode();
		}
	}
}
