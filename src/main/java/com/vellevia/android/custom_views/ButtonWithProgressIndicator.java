/*
 * A composite view that inflates a label and a progress view into itself. startProgress and
 * stopProgress swap which one shows and set the flag that callers read through inProgress. Clicks
 * still reach listeners while the progress shows, so callers check inProgress themselves. The
 * text, typeface, colour and size setters all go to the label.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;

/**
 * A button that can swap its label for a loading animation while a request runs. The whole view
 * is the button: it takes the clicks and the id, so listeners get this view, never the inner
 * label. The label text may come from the "CustomView" text attribute in XML.
 */
public class ButtonWithProgressIndicator extends RelativeLayout {

	private TextView label;
	private View progress;
	/**
	 * Changed only by startProgress and stopProgress.
	 */
	private boolean inProgress = false;

	public ButtonWithProgressIndicator(Context context) {
		super(context);
		init(null);
	}

	public ButtonWithProgressIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ButtonWithProgressIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		LayoutInflater.from(getContext()).inflate(R.layout.v2_button_with_progress_indicator, this, true);
		label = (TextView) findViewById(R.id.internal_button);
		progress = findViewById(R.id.progress_anim);

		// The label only shows the text; it follows this view's pressed and enabled states.
		label.setClickable(false);
		label.setFocusable(false);
		// The label draws this view's pressed and enabled states as its own.
		label.setDuplicateParentStateEnabled(true);
		progress.setVisibility(View.GONE);
		// Makes this RelativeLayout take the touches and press states.
		setClickable(true);

		CustomViewStyle style = CustomViewStyle.parse(attrs, getContext());
		// Without the attribute, the label keeps the text set in the layout.
		if (style.getText() != null) {
			label.setText(style.getText());
		}
	}

	/**
	 * Hides the label (it keeps its size, so the button does not shrink) and shows the animation.
	 */
	public void startProgress() {
		inProgress = true;
		label.setVisibility(View.INVISIBLE);
		progress.setVisibility(View.VISIBLE);
	}

	public void stopProgress() {
		inProgress = false;
		// Unlike the label, the animation is GONE when hidden, so it takes no space.
		progress.setVisibility(View.GONE);
		label.setVisibility(View.VISIBLE);
	}

	public boolean inProgress() {
		return inProgress;
	}

	/**
	 * A text set while the progress shows appears when it stops.
	 */
	public void setText(CharSequence text) {
		label.setText(text);
	}

	public void setTypeface(Typeface typeface) {
		label.setTypeface(typeface);
	}

	public void setTextColor(int color) {
		label.setTextColor(color);
	}

	/**
	 * unit is one of the TypedValue.COMPLEX_UNIT_ constants.
	 */
	public void setTextSize(int unit, float size) {
		label.setTextSize(unit, size);
	}
}
