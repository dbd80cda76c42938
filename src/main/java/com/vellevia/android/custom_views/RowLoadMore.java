/*
 * List row view used as a load-more placeholder. Each constructor inflates the loading layout into
 * the row itself and shows the loading animation, and the row consumes every touch. The nested
 * Model is the row model of type LOAD_MORE and id -1 that a RowFactory-based list uses for this
 * row.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.vellevia.android.R;
import com.vellevia.android.utils.RowFactory;

public class RowLoadMore extends RelativeLayout {

	/**
	 * Model's constructor is private, so code outside RowLoadMore can only use this shared
	 * instance.
	 */
	public final static Model STATIC_MODEL_INSTANCE = new Model();

	public static class Model implements RowFactory.RowModelIf {

		private final static long serialVersionUID = 3425984456018944808L;

		private Model() {
		}

		@Override
		public RowFactory.RowModelIf.Type getType() {
			return RowFactory.RowModelIf.Type.LOAD_MORE;
		}

		@Override
		public int getId() {
			return -1;
		}

	}

	public RowLoadMore(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RowLoadMore(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RowLoadMore(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Passing true attaches the inflated layout directly to this RelativeLayout, so the row
		// holds its views itself.
		LayoutInflater.from(getContext()).inflate(R.layout.v2_4_row_loadmore, this, true);
		findViewById(R.id.row_loading_animation).setVisibility(VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//consume ALL touch events
		return true;
	}
}
