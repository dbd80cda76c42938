/*
 * Drives the background AnimationDrawable from setVisibility: showing the view schedules start
 * after 100 ms, and any other visibility schedules stop. latestVisibility records the newest
 * request under a lock. Each delayed task returns unless its visibility is still the newest, so
 * quick show-hide sequences leave the animation matching the final call.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.vellevia.android.R;

/**
 * Vista personalizada que arranca o detiene la animacion definida en R.anim.v2_loading
 * segun el estado de setVisibility().
 */
public class LoadingView extends ImageView {

    public LoadingView(Context context) {
		super(context);
		init(null);
	}
	
	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public LoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * Newest visibility passed to setVisibility, guarded by the view's monitor; it is −1 until the
	 * first call.
	 */
	private int latestVisibility = -1;
	
    /**
     * Inicializa la vista, estableciendo la animacion de carga como fondo
     */
    private void init(AttributeSet attrs) {
    	setBackgroundResource(R.anim.v2_loading);
    }
    
	@Override
	public void setVisibility(final int visibility) {
		synchronized (this) {
			latestVisibility = visibility;
		}
		switch (visibility) {
		case View.VISIBLE: {
			super.setVisibility(visibility);
			if (getBackground() != null) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						synchronized (LoadingView.this) {
							// For example, if VISIBLE is followed by GONE within 100 ms, this task
							// sees GONE and returns, and only the stop task acts.
							if (visibility != latestVisibility)
								return;
						}
						try {
							if (getBackground() != null)
								((AnimationDrawable)getBackground()).start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 100);
		    }

	        break;
		}
		default: {
			super.setVisibility(visibility);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (LoadingView.this) {
						if (visibility != latestVisibility)
							return;
					}
					if (getBackground() != null)
						((AnimationDrawable) getBackground()).stop();
				}
			}, 100);
		}
	    }
	}
}
