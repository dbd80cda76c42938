/*
 * A list row holding one button, built by RowFactory for the shared Model.MODEL that
 * ConversationsLoader puts first in the list. The model carries nothing, so setModel does nothing;
 * a tap records a statistic and opens friend selection.
 */
package com.vellevia.android.conversations;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vellevia.android.R;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.utils.RowFactory;

/**
 * The button on top of the conversations list that starts a new conversation: the user picks the
 * friends, then the vellevia to send them.
 */
public class RowConversationNewButton extends LinearLayout implements View.OnClickListener, RowFactory.RowViewIf<RowConversationNewButton.Model> {

	private int position;

	public RowConversationNewButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RowConversationNewButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RowConversationNewButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Only the inner button gets the listener; a tap elsewhere on the row does nothing.
		LayoutInflater.from(getContext()).inflate(R.layout.v3_2_row_conversation, this, true);
		final View button = findViewById(R.id.linearLayout_button_create_new);
		button.setClickable(true);
		button.setOnClickListener(this);
	}

	/**
	 * The row shows the same button for every model.
	 */
	@Override
	public void setModel(Model model) {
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
		Statistics.onConversationsCreateNewTapped();
		// The cast requires an Activity context.
		ActivitiesRouter.gotoSelectFriends((Activity) getContext());
	}

	public static class Model implements RowFactory.RowModelIf {

		private static final long serialVersionUID = 4102756320846517803L;

		/**
		 * The list needs only this one.
		 */
		public static final Model MODEL = new Model();

		/**
		 * Private, so MODEL is the only instance.
		 */
		private Model() {
		}

		@Override
		public Type getType() {
			return Type.CONVERSATION_NEW;
		}

		@Override
		public int getId() {
			// A constant, since there is only ever one such row.
			return -3;
		}
	}
}
