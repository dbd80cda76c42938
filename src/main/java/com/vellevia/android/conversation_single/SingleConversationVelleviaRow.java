/*
 * Binds a shared vellevia to a chat bubble row and handles taps on it. init inflates the layout
 * and sets fixed sizes, fonts, paddings and margins; _setModel loads the thumbnail, picks
 * alignment, colors and status icon by direction, and decides whether the text card shows, which
 * in turn decides whether the bubble keeps its fixed height or wraps its content. _onClick marks
 * an incoming unread row read, first in the local unread counters under a lock, then on the row
 * model and through a scheduled server call, and then opens the vellevia by its transaction id.
 */
package com.vellevia.android.conversation_single;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.scheduling.Scheduler;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.conversations.ConversationsRow;
import com.vellevia.android.custom_views.LazyLoadingImageViewWithCorner;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.Conversation;

/**
 * Chat row for a shared vellevia: a thumbnail inside a bubble with an optional text card, aligned
 * left for incoming and right for outgoing messages.
 */
public class SingleConversationVelleviaRow extends AbstractSingleConversationRow {

	private static final long serialVersionUID = -312934435082528378L;
	private LazyLoadingImageViewWithCorner image;
	/**
	 * Text card whose visibility decides whether the bubble keeps its fixed 384 by 160 size or
	 * wraps its content.
	 */
	private TextView				card;

	public SingleConversationVelleviaRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SingleConversationVelleviaRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SingleConversationVelleviaRow(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.v3_single_conversation_row_vellevia, this, true);
		setOnClickListener(this);
		setOnLongClickListener(this);

		wrapper = findViewById(R.id.wrapper);
		arrow_incoming = findViewById(R.id.arrow_incoming);
		arrow_outgoing = findViewById(R.id.arrow_outgoing);
		image = (LazyLoadingImageViewWithCorner) findViewById(R.id.image);
		outgoing_date = (TextView) findViewById(R.id.date_outgoing);
		incoming_date = (TextView) findViewById(R.id.date_incoming);
		card = (TextView) findViewById(R.id.card);
		outgoing_status = (ImageView) findViewById(R.id.status_outgoing);
		incoming_status = (ImageView) findViewById(R.id.status_incoming);
		senderImage = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.sender_image);

		int cardPadding = UiUtils.toAndroidLength(20);
		int imagePadding = UiUtils.toAndroidLength(20);
		card.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
		image.setPadding(0, imagePadding, 0, imagePadding);

		UiUtils.fixFont(outgoing_date, TypeFaces.createDefaultLight(getContext()), 24,
				R.color.v3_single_conversation_row_date_textcolor, getContext());
		UiUtils.fixFont(incoming_date, TypeFaces.createDefaultLight(getContext()), 24,
				R.color.v3_single_conversation_row_date_textcolor, getContext());
		UiUtils.fixFont(card, TypeFaces.createDefaultLight(getContext()), 30, R.color.black, getContext());

		// The play indicator is only sized here; no field keeps it.
		UiUtils.fixViewSize(findViewById(R.id.play_indicator), 64, 64);

		UiUtils.fixViewSize(senderImage, 67, 67);
		((ViewGroup.MarginLayoutParams) senderImage.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(22);
		((ViewGroup.MarginLayoutParams) senderImage.getLayoutParams()).topMargin = UiUtils.toAndroidLength(22);

		((ViewGroup.MarginLayoutParams) arrow_incoming.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(8);
		((ViewGroup.MarginLayoutParams) arrow_outgoing.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(8);

		// This fixed size is the default for a row without card text; _setModel sets it again
		// whenever the card ends up hidden.
		UiUtils.fixViewSize(wrapper, 384, 160);
		((ViewGroup.MarginLayoutParams) wrapper.getLayoutParams()).setMargins(0, UiUtils.toAndroidLength(34), 0, 0);
		outgoing_date.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));
		incoming_date.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));
		incoming_status.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));
		outgoing_status.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));

		((ViewGroup.MarginLayoutParams) incoming_status.getLayoutParams()).setMargins(0, 0, UiUtils.toAndroidLength(22), 0);
		((ViewGroup.MarginLayoutParams) outgoing_status.getLayoutParams()).setMargins(UiUtils.toAndroidLength(22), 0, 0, 0);

		UiUtils.fixViewSize(arrow_incoming, 8, Integer.MIN_VALUE);
		UiUtils.fixViewSize(arrow_outgoing, 8, Integer.MIN_VALUE);

		UiUtils.fixViewSize(image, 360, 136);
	}

	@Override
	public void _setModel(Model model) {

		// The image loads from getVellevia(), so binding requires a non-null vellevia; the
		// placeholder drawable differs by direction.
		image.load(model.getVellevia().getThumbnailLarge(), model.isIncoming() ? R.drawable.v3_single_conversation_vellevia_placeholder : R.drawable.v3_single_conversation_outgoing_vellevia_placeholder);

		// As in the text row, each branch clears the opposite rule with anchor 0 before adding its
		// own, so the bubble never carries both LEFT_OF and RIGHT_OF after a direction change.
		if (model.isIncoming()) {
			((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
			((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.arrow_incoming);
			wrapper.setBackgroundResource(R.drawable.v3_single_conversation_vellevia_background_incoming);
			card.setTextColor(Color.BLACK);
			// An incoming new or unread vellevia hides its card. The text appears only once the
			// row counts as read, either in the else branch below or through the delayed check in
			// _onClick.
			card.setVisibility(View.GONE);
			// New takes priority over unread: an entry flagged as both shows the new badge, 53 by
			// 26, rather than the unread one, 73 by 26.
			if (model.getConversationRow().isNew()) {
				incoming_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_new);
				UiUtils.fixViewSize(incoming_status, 53, 26);
			} else if (model.getConversationRow().isUnread()) {
				incoming_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_unread);
				UiUtils.fixViewSize(incoming_status, 73, 26);
			} else {
				incoming_status.setVisibility(View.INVISIBLE);
				card.setVisibility(CommonUtils.isEmptyOrNull(model.getConversationRow().getText()) ? View.GONE : View.VISIBLE);
			}
		} else {
			((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 0);
			((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.arrow_outgoing);
			wrapper.setBackgroundResource(R.drawable.v3_single_conversation_vellevia_background_outgoing);
			card.setTextColor(Color.WHITE);
			card.setVisibility(CommonUtils.isEmptyOrNull(model.getConversationRow().getText()) ? View.GONE : View.VISIBLE);
			// Delivered and sent icons have different sizes, so the size is fixed again with each
			// image.
			if (model.getConversationRow().isDelivered()) {
				outgoing_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_delivered);
				UiUtils.fixViewSize(outgoing_status, 87, 18);
			} else {
				outgoing_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_sent);
				UiUtils.fixViewSize(outgoing_status, 47, 22);
			}
		}

		// Both new and unread rows reach hightLightView, but it acts only on new rows, so an
		// unread entry that is no longer new gets no transition and no delayed task. Only incoming
		// new rows swap in the transition background.
		if (model.getConversationRow().isNew() || model.getConversationRow().isUnread()) {
			if(model.isIncoming() && model.getConversationRow().isNew())
				wrapper.setBackgroundResource(R.drawable.transition_hightlight_facebook_incoming);
			hightLightView(wrapper, model);
		}
		
		// A hidden card means the fixed 384 by 160 bubble, which also undoes a WRAP_CONTENT height
		// left by an earlier bind that showed a card; a visible card gets its text, a wrapped
		// height and 20 units of space above the image.
		if (card.getVisibility() == View.GONE) {
			UiUtils.fixViewSize(wrapper, 384, 160);
		} else {
			card.setText(model.getConversationRow().getText());
			wrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			((ViewGroup.MarginLayoutParams) image.getLayoutParams()).topMargin = UiUtils.toAndroidLength(20);
		}
	}

	private void hightLightView(final View view, final Model model) {
		// The runnable checks the entry for null again because it runs 500 ms later; it then
		// starts the 1500 ms transition and resets the new flag.
		if (model.getConversationRow() != null && model.getConversationRow().isNew()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						Class<TransitionDrawable> transitionClass = TransitionDrawable.class;
						Drawable background = view.getBackground();
						if (transitionClass.isInstance(background)) {
							TransitionDrawable transition = (TransitionDrawable) background;
							transition.startTransition(1500);
						}
						if(model.getConversationRow() != null)
							model.getConversationRow().resetNew();
					} catch (Exception e) {
						BugHandler.sendException(e);
					}

				}
			}, 500);
		}
	}

	@Override
	protected void _onClick(View v) {

		// After one second the card is shown or hidden by the text of whatever model the row holds
		// then; this is how an incoming row whose card was hidden as new or unread shows its text
		// after a tap.
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				SingleConversationVelleviaRow.this.card.setVisibility(CommonUtils.isEmptyOrNull(getModel().getConversationRow().getText()) ? View.GONE : View.VISIBLE);
			}
		}, 1000);

		// Only incoming unread rows are marked read; clicking an outgoing or already read row
		// sends nothing and leaves the unread counters alone.
		boolean isDirtyAsRead = getModel().isIncoming() && getModel().getConversationRow().isUnread();

		// Update the unread counter of the current Conversation
		synchronized (ActivitiesRouter.class) {
			// Holding the lock on ActivitiesRouter.class serialises this read of the current
			// conversation and the counter update with any other block synchronized on that class.
			Conversation _thread = ActivitiesRouter.getCurrentConversation();
			if (isDirtyAsRead) {
				// When the tapped row belongs to the open conversation, a successful database
				// decrease is followed by reloading that conversation's in-memory counter; for any
				// other thread only the database counter drops.
				if (_thread != null && _thread.getId().equals(getModel().getConversationRow().getThreadId())) {
					if (DatabaseHandler.decreaseUnreadCounter(_thread.getId()))
						_thread.loadCounterUnreadFromDB();
				} else {
					DatabaseHandler.decreaseUnreadCounter(getModel().getConversationRow().getThreadId());
				}
			}
		}

		if (isDirtyAsRead) {
			getModel().getConversationRow().onPostMarkAsRead();
			// Rebinds with the same model so the row is drawn with the state left by
			// onPostMarkAsRead.
			setModel(getModel());
			final String readTransactionId = getModel().getConversationRow().getTransactionId();
			Scheduler.schedule(new Scheduler.APICall() {
				@Override
				public void _run() {
					try {
						// The transaction id is taken at the click, so a row rebound in the
						// meantime still marks the tapped one read.
						DataHandler.setRead(getUid(), getAccessToken(), readTransactionId);
					} catch (Exception _exception) {
						// A failed server call is reported only when Logger.LOG is set.
						if (Logger.LOG)
							Logger.report(ConversationsRow.class, "onClick", _exception);
					}
				}
			}, 1000);
		}

		if (getModel().getVellevia() != null) {
			String transactionId = getModel().getConversationRow().getTransactionId();
			// The context is cast to BetterActivity, so a tap on a row hosted anywhere else throws
			// ClassCastException.
			ActivitiesRouter.gotoLoadingVelleviaUsingTransactionId((BetterActivity) getContext(), transactionId,getModel().getConversationRow());
		}
	}

}
