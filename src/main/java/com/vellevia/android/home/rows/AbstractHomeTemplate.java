/*
 * Base for home rows bound to a HomeTemplateModel. setModel stores the model, shows or hides the
 * view by isHidden, hands the model to the subclass's bindModel, and then checks whether the row
 * should trigger a list refresh. That check also runs when the window becomes visible. It asks the
 * parent ListView's adapter to redraw once the preferences mark the model's original id as
 * consumed. FadeUpAnimation shrinks a view's height and alpha to zero together.
 */
package com.vellevia.android.home.rows;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.development.DebugUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractHomeTemplate<E extends HomeTemplateModel> extends RelativeLayout {
	
	protected E model;
	
	public AbstractHomeTemplate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public AbstractHomeTemplate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AbstractHomeTemplate(Context context) {
		super(context);
	}
	
	/**
	 * Set on the first refresh attempt and cleared only if it fails, so each instance refreshes the adapter at most once.
	 */
	private final AtomicBoolean isConsuming = new AtomicBoolean(false);
	
	protected void consumeIfNeeded() {
		// Needs a model, a context and a consumed mark in the preferences for the model's original
		// id; if any of these is missing, nothing happens.
		if (getModel() != null && getContext() != null && VelleviaSharedPreferences.hasConsumedSuggestions(getModel().getOriginalId())) {
			// Testing and setting the flag under the lock lets only one caller go on to the
			// refresh.
			synchronized (isConsuming) {
				if (isConsuming.get()) {
					return;
				}
				isConsuming.set(true);
			}
			
			try {
				((BaseAdapter) ((ListView) getParent()).getAdapter()).notifyDataSetChanged();
			} catch (Exception e) {
				// A failure, such as a parent that is not a ListView backed by a BaseAdapter,
				// clears the flag so a later call can try again.
				isConsuming.set(false);
				DebugUtils.throwIllegalStateInCaseOfDebug(e);
			}
		}
	}
	
	public final E getModel() {
		return model;
	}
	
	/**
	 * The model must be non-null; bindModel runs before consumeIfNeeded, so the subclass has bound
	 * its views before the list is refreshed.
	 */
	public final void setModel(E model) {
		this.model = model;
		
		if (model.isHidden()) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
		
		bindModel(model);
		consumeIfNeeded();
	}
	
	protected abstract void bindModel(E model);
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE) {
			consumeIfNeeded();
		}
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
	
	/**
	 * The height is read when the animation is created, so the view should already be laid out.
	 * Starting from 200 pixels, interpolated time 0.25 gives height 150 and alpha 0.75, and time 1
	 * gives 0 and 0.
	 */
	public class FadeUpAnimation extends Animation {
		View mView;
		int mFromHeight;
		
		public FadeUpAnimation(View view) {
			mView = view;
			mFromHeight = view.getHeight();
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newHeight = (int) (mFromHeight * (1 - interpolatedTime));
			final ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
			layoutParams.height = newHeight;
			mView.setAlpha(1f - interpolatedTime);
			mView.requestLayout();
		}
		
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}
		
		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}
}
