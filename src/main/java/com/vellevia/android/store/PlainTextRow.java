/*
 * Shows a single centered, padded text label as a list row whose text comes from its Model. A tap
 * anywhere on the row opens the store, whatever the text says. Every constructor runs init, which
 * inflates and styles the label before setModel can set its text.
 */
package com.vellevia.android.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.tools.ActivitiesRouter;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.utils.RowFactory;
import com.vellevia.android.utils.UiUtils;

public class PlainTextRow extends RelativeLayout implements
		RowFactory.RowViewIf<PlainTextRow.Model>, View.OnClickListener {
	private static final long serialVersionUID = 7672646907570944935L;

	public static class Model implements RowFactory.RowModelIf {
		/**
		 * Declared as Object, so binding it through setModel needs a cast to Model first.
		 */
		public static final Object VIEW_ALL_CATEGORIES = new Model(
				"View All Categories");
		private String text;

		public Model(String text) {
			super();
			this.text = text;
		}

		public String getText() {
			return text;
		}

		@Override
		public RowFactory.RowModelIf.Type getType() {
			return RowFactory.RowModelIf.Type.STORE_CATEGORY_PLAIN_TEXT;
		}

		@Override
		public int getId() {
			// Every plain-text model reports id 0, so ids cannot tell these rows apart.
			return 0;
		}
	}

	private TextView text;
	private Model model;
	private int position;

	public PlainTextRow(Context context) {
		super(context);
		init();
	}

	public PlainTextRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PlainTextRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.v3_row_plain_text,
				this, true);
		text = (TextView) findViewById(R.id.text);

		int padding = UiUtils.toAndroidLength(20);
		int margin = UiUtils.toAndroidLength(10);
		text.setPadding(padding, padding, padding, padding);

		text.setBackgroundResource(R.drawable.v3_button_background_white);
		text.setGravity(Gravity.CENTER);

		// The margin cast that follows needs the label's layout params to be MarginLayoutParams,
		// otherwise it throws ClassCastException.
		UiUtils.fixFont(text, TypeFaces.createDefaultLight(getContext()), 40,
				R.color.vellevia_color, getContext());

		((ViewGroup.MarginLayoutParams) text.getLayoutParams()).setMargins(margin,
				margin, margin, margin);

		setClickable(true);
		setOnClickListener(this);
	}

	@Override
	public void setModel(Model model) {
		// The model must be non-null; a null text just leaves the label empty.
		this.model = model;
		text.setText(this.model.getText());
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public void setPosition(int position) {
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// The model is not consulted, so every row of this type leads to the store. The context
		// must be a BetterActivity or the cast throws.
		ActivitiesRouter.gotoStore((BetterActivity) getContext());
	}
}
