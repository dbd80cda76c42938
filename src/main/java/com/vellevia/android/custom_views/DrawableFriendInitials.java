/*
 * A Drawable that paints a filled circle in the given colour with the initials centred on it. The
 * constructor fixes the bounds at size by size, but draw reads the current bounds, so a later
 * setBounds resizes the picture. Alpha and colour filter apply to both paints at once.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.vellevia.android.fonts.TypeFaces;

/**
 * A friend's initials in white on a disc of the friend's colour, drawn as
 * ProfileLazyLoadingCircularImageView draws its placeholder. It has its size as bounds from the
 * start, so it can go straight into setCompoundDrawables.
 */
public class DrawableFriendInitials extends Drawable {

	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final String initials;
	private final int size;

	public DrawableFriendInitials(Context ctx, String initials, int backgroundColor, int size) {
		this.initials = initials;
		this.size = size;
		backgroundPaint.setColor(backgroundColor);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(TypeFaces.createDefaultLight(ctx));
		setBounds(0, 0, size, size);
	}

	/**
	 * Text size is half the height and the baseline sits at 66% of it.
	 */
	@Override
	public void draw(Canvas canvas) {
		// Example: bounds 0,0,100,100 give radius 50 and text size 50; initials 40 wide start at x
		// 30, with the baseline at y 66.
		final Rect b = getBounds();
		canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, backgroundPaint);
		// Null initials draw only the circle.
		if (initials != null) {
			textPaint.setTextSize(b.height() * 0.5f);
			final float textWidth = textPaint.measureText(initials);
			canvas.drawText(initials, b.left + (b.width() - textWidth) / 2, b.top + b.height() * 0.66f, textPaint);
		}
	}

	/**
	 * Values outside 0..255 are taken as the nearest end.
	 */
	@Override
	public void setAlpha(int alpha) {
		final int a = Math.max(0, Math.min(255, alpha));
		backgroundPaint.setAlpha(a);
		textPaint.setAlpha(a);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		backgroundPaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because the corners outside the circle stay transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return size;
	}

	@Override
	public int getIntrinsicHeight() {
		return size;
	}
}
