/*
 * Draws a circular progress arc with a gradient stroke, starting at twelve o'clock and sweeping
 * clockwise by the angle last passed to updateAngle. Insets and stroke width are fixed in init
 * from dp values. Each onDraw rebuilds the shader and paint settings, then draws the arc inside
 * the view bounds less those insets.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.CommonUtils;

public class ProgressIndicatorView extends View {
	int left;
	int top;

	int imageLeft;
	int imageTop;

	int strokeWidth;
	int angle = 0;
	
	Paint progress = new Paint();
	Paint background = new Paint();
		
	RectF rect = new RectF();

	public ProgressIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public ProgressIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public ProgressIndicatorView(Context context) {
		super(context);
		init(null);
	}
	
	protected void init(AttributeSet attrs) {

		left = CommonUtils.toPixelsFromDP(5, getContext());
		top = CommonUtils.toPixelsFromDP(5, getContext());
		strokeWidth = CommonUtils.toPixelsFromDP(4, getContext());
		imageLeft = left + strokeWidth - CommonUtils.toPixelsFromDP(2, getContext());
		imageTop = top + strokeWidth - CommonUtils.toPixelsFromDP(2, getContext());
				
		// In the layout editor the arc is shown as a full circle, so the preview is visible.
		if (isInEditMode()) {
			updateAngle(360);
		}
		
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		Shader SHADER = new LinearGradient(
				100, 
				0, 
				0, 
				getHeight(), 
				getContext().getResources().getColor(R.color.loading_gradient_right), 
				getContext().getResources().getColor(R.color.loading_gradient_left), 
				Shader.TileMode.MIRROR);
		
		// The arc's box is inset by left and top on every side; for a 100 px view with 10 px
		// insets it spans (10, 10) to (90, 90).
		int right = getWidth() - left; 
		int bottom = getHeight() - top; 
		
		background.setStyle(Paint.Style.STROKE);
		background.setAntiAlias(true);
		background.setStrokeWidth(strokeWidth);
		background.setColor(getContext().getResources().getColor(R.color.loading_background));
		
		progress.setStyle(Paint.Style.STROKE);
		progress.setStrokeWidth(strokeWidth);
		progress.setShader(SHADER);

		rect.set(left, top, right, bottom);			
		// Start -90 is the top: an angle of 90 sweeps a quarter circle to three o'clock, and 360
		// closes the ring. useCenter is false, so only the stroke is drawn, not a wedge.
		canvas.drawArc(rect, -90, angle, false, progress);

	}

	/**
	 * Stores the sweep and invalidates, so the next onDraw shows it; no range is enforced.
	 */
	public void updateAngle(int angle) {
		this.angle = angle;
		invalidate();

	}

}
