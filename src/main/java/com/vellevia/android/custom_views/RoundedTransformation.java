/*
 * Picasso transformation that redraws a bitmap as an antialiased rounded rectangle, inset from
 * each edge by its own margin, with the area outside the shape left transparent. transform paints
 * the source through a BitmapShader onto a new ARGB_8888 bitmap of the same size, then recycles
 * the source. key puts all five settings into the cache key, so instances with different settings
 * are cached apart.
 */
package com.vellevia.android.custom_views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {

	private final int radius;
	private final int marginTop;
	private final int marginBottom;
	private final int marginLeft;
	private final int marginRight;

	public RoundedTransformation(int radius, int margin) {
		this.radius = radius;
		this.marginTop = margin;
		this.marginBottom = margin;
		this.marginLeft = margin;
		this.marginRight = margin;
	}

	public RoundedTransformation(int radius, int marginTop, int marginBottom, int marginLeft, int marginRight) {
		this.radius = radius;
		this.marginTop = marginTop;
		this.marginBottom = marginBottom;
		this.marginLeft = marginLeft;
		this.marginRight = marginRight;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		// A null source gives a null result, and nothing is drawn or recycled.
		Bitmap output = null;
		if (source != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

			// The output keeps the full source size; margins shrink only the drawn shape, not the
			// bitmap.
			output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			// Example: a 100x80 source with margin 10 draws from (10,10) to (90,70), and the
			// 10-pixel border around it stays transparent.
			canvas.drawRoundRect(new RectF(marginLeft, marginTop, source.getWidth() - marginRight, source
					.getHeight()
					- marginBottom), radius, radius, paint);

			// createBitmap always returns a new bitmap here, so the source is recycled, as Picasso
			// expects when a transformation returns a different bitmap.
			if (source != output) {
				source.recycle();
			}
		}
		return output;
	}

	@Override
	public String key() {
		return "roundedtranformation(" + radius + "," + marginTop + "," + marginBottom + "," + marginLeft + ","
				+ marginRight + ")";
	}

}
