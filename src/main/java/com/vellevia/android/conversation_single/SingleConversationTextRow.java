/*
 * Binds a text message to a chat bubble row. init inflates the layout once, looks up the shared
 * child views and fixes their sizes, fonts, paddings and margins through UiUtils. _setModel runs
 * on every bind and switches alignment, colors, status icon, Facebook indicator and card thumbnail
 * between the incoming and outgoing layout. A row whose conversation entry is new goes through
 * hightLightView, which after a delay starts the background transition and clears the new flag, so
 * later binds of the same entry are drawn plain.
 */
package com.vellevia.android.conversation_single;

import android.content.Context;
import android.graphics.Color;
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
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.custom_views.LazyLoadingImageViewWithCorner;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent;
import com.vellevia.android.exceptions.BugHandler;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.LightVellevia;

/**
 * wrapper, the arrows, dates, statuses, indicator and sender image are inherited fields that init
 * fills in; only the two thumbnails and the text view belong to this row.
 */
public class SingleConversationTextRow extends AbstractSingleConversationRow {

	private static final long serialVersionUID = -312934435082528378L;
	/**
	 * The left thumbnail is used for outgoing rows and the right one for incoming rows; both are
	 * hidden when the entry has card id -1.
	 */
	private LazyLoadingImageViewWithCorner imageVelleviaThumbLeft;
	private LazyLoadingImageViewWithCorner imageVelleviaThumbRight;
	private TextView text;

	public SingleConversationTextRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SingleConversationTextRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SingleConversationTextRow(Context context) {
		super(context);
	}

	@Override
	protected void init() {
		// Inflates into this view with attachToRoot true, so the children are found on this row by
		// the findViewById calls that follow.
		LayoutInflater.from(getContext()).inflate(R.layout.v3_single_conversation_row_text, this, true);		
		setOnClickListener(this);
		setOnLongClickListener(this);

		wrapper = (View) findViewById(R.id.wrapper);
		arrow_incoming = findViewById(R.id.arrow_incoming);
		arrow_outgoing = findViewById(R.id.arrow_outgoing);
		outgoing_date = (TextView) findViewById(R.id.date_outgoing);
		incoming_date = (TextView) findViewById(R.id.date_incoming);
		text = (TextView) findViewById(R.id.text);
		outgoing_status = (ImageView) findViewById(R.id.status_outgoing);
		incoming_status = (ImageView) findViewById(R.id.status_incoming);
		imageIndicator = (ImageView) findViewById(R.id.imageView_indicator_facebook);
		imageVelleviaThumbLeft = (LazyLoadingImageViewWithCorner) findViewById(R.id.vellevia_thumbLeft);
		imageVelleviaThumbRight = (LazyLoadingImageViewWithCorner) findViewById(R.id.vellevia_thumbRight);

		senderImage = (ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent) findViewById(R.id.sender_image);

		UiUtils.fixViewSize(imageVelleviaThumbLeft, 138, 56);
		UiUtils.fixViewSize(imageVelleviaThumbRight, 138, 56);

		int defaultpadding = UiUtils.toAndroidLength(10);
		text.setPadding(defaultpadding, 0, defaultpadding, 0);

		UiUtils.fixFont(outgoing_date, TypeFaces.createDefaultLight(getContext()), 24,
				R.color.v3_single_conversation_row_date_textcolor, getContext());
		UiUtils.fixFont(incoming_date, TypeFaces.createDefaultLight(getContext()), 24,
				R.color.v3_single_conversation_row_date_textcolor, getContext());
		UiUtils.fixFont(text, TypeFaces.createDefaultLight(getContext()), 30, R.color.black, getContext());
		UiUtils.fixViewSize(senderImage, 67, 67);
		UiUtils.fixViewSize(imageIndicator, 37, 37);

		((ViewGroup.MarginLayoutParams) senderImage.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(22);
		((ViewGroup.MarginLayoutParams) senderImage.getLayoutParams()).topMargin = UiUtils.toAndroidLength(22);

		((ViewGroup.MarginLayoutParams) arrow_incoming.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(8);
		((ViewGroup.MarginLayoutParams) arrow_outgoing.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(8);

		// The bubble first gets a fixed 384 width, then both dimensions are set to WRAP_CONTENT
		// just below; the later assignment decides the size, and the text's maximum width of 384
		// set in _setModel bounds its content.
		UiUtils.fixViewSize(wrapper, 384, Integer.MIN_VALUE);

		wrapper.setPadding(defaultpadding, defaultpadding, defaultpadding, defaultpadding);
		wrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		wrapper.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		((ViewGroup.MarginLayoutParams) wrapper.getLayoutParams()).setMargins(0, UiUtils.toAndroidLength(34), 0, 0);

		outgoing_date.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));
		incoming_date.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));
		incoming_status.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));
		outgoing_status.setPadding(0, 0, 0, UiUtils.toAndroidLength(34));

		((ViewGroup.MarginLayoutParams) incoming_status.getLayoutParams()).setMargins(0, 0, UiUtils.toAndroidLength(22), 0);
		((ViewGroup.MarginLayoutParams) outgoing_status.getLayoutParams()).setMargins(UiUtils.toAndroidLength(22), 0, 0, 0);

		UiUtils.fixViewSize(arrow_incoming, 8, Integer.MIN_VALUE);
		UiUtils.fixViewSize(arrow_outgoing, 8, Integer.MIN_VALUE);

		text.setMinimumWidth(UiUtils.toAndroidLength(12));
		text.setMinimumHeight(UiUtils.toAndroidLength(12));
	}

	@Override
	public void _setModel(Model model) {
		// The suffix only changes the displayed text; visibility further down tests
		// getConversationRow().getText(), not the model text used here, so a Facebook message with
		// empty row text stays hidden despite the suffix.
		if (model.getType() == RowFactory.RowModelIf.Type.SINGLE_CONVERSATION_FACEBOOK) {
			text.setText(String.format("%s (via Facebook)", model.getText()));
		} else {
			text.setText(model.getText());
		}

		// Each branch clears the opposite RelativeLayout rule with anchor 0 before adding its own,
		// so a row bound earlier for the other direction never keeps both LEFT_OF and RIGHT_OF;
		// margin, background and text color are likewise set in both branches.
		if (model.isIncoming()) {
			arrow_outgoing.setVisibility(View.INVISIBLE);
			senderImage.setVisibility(View.VISIBLE);
			arrow_incoming.setVisibility(View.VISIBLE);

			((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, 0);
			((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.arrow_incoming);
			((ViewGroup.MarginLayoutParams) wrapper.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(22);
			wrapper.setBackgroundResource(R.drawable.v3_single_conversation_vellevia_background_incoming);
			text.setTextColor(Color.BLACK);
			text.setVisibility(CommonUtils.isEmptyOrNull(model.getConversationRow().getText()) ? View.GONE : View.VISIBLE);
			text.setMaxWidth(UiUtils.toAndroidLength(384));

			if (model.getConversationRow().isNew()) {
				incoming_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_new);
				UiUtils.fixViewSize(incoming_status, 53, 26);
				incoming_status.setVisibility(View.VISIBLE);
			} else {
				incoming_status.setVisibility(View.INVISIBLE);
			}
		} else {
			arrow_outgoing.setVisibility(View.VISIBLE);
			senderImage.setVisibility(View.INVISIBLE);
			arrow_incoming.setVisibility(View.INVISIBLE);

			((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, 0);
			((RelativeLayout.LayoutParams) wrapper.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.arrow_outgoing);
			((ViewGroup.MarginLayoutParams) wrapper.getLayoutParams()).rightMargin = 0;
			wrapper.setBackgroundResource(R.drawable.v3_single_conversation_vellevia_background_outgoing);
			text.setTextColor(Color.WHITE);
			text.setVisibility(CommonUtils.isEmptyOrNull(model.getConversationRow().getText()) ? View.GONE : View.VISIBLE);
			text.setMaxWidth(UiUtils.toAndroidLength(384));
			// Delivered and sent icons have different sizes, 87 by 18 and 47 by 22, so the size is
			// fixed again with each image.
			if (model.getConversationRow().isDelivered()) {
				outgoing_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_delivered);
				UiUtils.fixViewSize(outgoing_status, 87, 18);
			} else {
				outgoing_status.setImageResource(R.drawable.v3_single_conversation_row_vellevia_status_sent);
				UiUtils.fixViewSize(outgoing_status, 47, 22);
			}
		}

		// The Facebook indicator shows only for incoming Facebook rows; an outgoing Facebook row
		// hides it like any other type.
		if (model.getType() == RowFactory.RowModelIf.Type.SINGLE_CONVERSATION_FACEBOOK) {
			if (model.isIncoming()) {
				imageIndicator.setVisibility(View.VISIBLE);
			} else {
				imageIndicator.setVisibility(View.INVISIBLE);
			}
		} else {
			imageIndicator.setVisibility(View.INVISIBLE);
		}

		if (CommonUtils.isEmptyOrNull(model.getConversationRow().getText())) {
			text.setVisibility(View.GONE);
		} else {
			text.setVisibility(View.VISIBLE);
		}

		// Card id -1 means no card and hides both thumbnails. Otherwise exactly one is shown with
		// its color resource, right for incoming and left for outgoing, and the other is hidden so
		// a thumbnail left visible by an earlier bind disappears.
		int cardId = model.getConversationRow().getVelleviaCardId();
		if (cardId == -1) {
			imageVelleviaThumbLeft.setVisibility(View.GONE);
			imageVelleviaThumbRight.setVisibility(View.GONE);
		} else if (model.isIncoming()) {
			imageVelleviaThumbRight.setVisibility(View.VISIBLE);
			imageVelleviaThumbRight.load(LightVellevia.getThumbLarge(cardId), R.color.v3_grey);
			imageVelleviaThumbLeft.setVisibility(View.GONE);
		} else {
			imageVelleviaThumbLeft.setVisibility(View.VISIBLE);
			imageVelleviaThumbLeft.load(LightVellevia.getThumbLarge(cardId), R.color.v3_17cabe);
			imageVelleviaThumbRight.setVisibility(View.GONE);
		}

		// Unlike the vellevia row, only new rows are highlighted here; unread ones are not.
		if (model.getConversationRow().isNew()) {
			// Only incoming new rows swap in the transition background; an outgoing new row keeps
			// its outgoing background, and hightLightView starts a transition only if that
			// background is a TransitionDrawable.
			if(model.isIncoming())
				wrapper.setBackgroundResource(R.drawable.transition_hightlight_facebook_incoming);
			hightLightView(wrapper, model);
		}
		
		// Setting a background resource can replace the view's padding with the drawable's own
		// padding, so the 10-unit padding is applied again after every background change above.
		wrapper.setPadding(UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(10), UiUtils.toAndroidLength(10),
				UiUtils.toAndroidLength(10));
	}

	/**
	 * Posts to a Handler on the calling thread's looper: after 500 ms the 1500 ms background
	 * transition starts and the new flag is reset, so a later bind no longer highlights this
	 * entry. An exception goes to Logger when logging is on, otherwise to BugHandler.
	 */
	private void hightLightView(final View view, final Model model) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (TransitionDrawable.class.isInstance(view.getBackground())) {
						((TransitionDrawable) view.getBackground()).startTransition(1500);
					}
					model.getConversationRow().resetNew();
				} catch (Exception e) {
					if (Logger.LOG)
						Logger.report(getClass(), "hightLightView", e);
					else
						BugHandler.sendException(e);
				}
			}
		}, 500);
	}

	/**
	 * Text rows take no action of their own on click.
	 */
	@Override
	public void _onClick(View v) {
	}
}
