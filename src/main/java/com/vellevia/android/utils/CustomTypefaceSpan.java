/*
 * Sets one fixed Typeface on the paint both when measuring and when drawing, so measured widths
 * match what is drawn.
 */
package com.vellevia.android.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws its text in a given Typeface (e.g. one loaded from assets by TypeFaces), which a plain
 * TypefaceSpan cannot do by family name. A bold or italic style that the surrounding text asks
 * for and the face lacks is faked, as the framework does.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

	private final Typeface typeface;

	public CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);
		this.typeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint, typeface);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint, typeface);
	}

	private static void apply(Paint paint, Typeface typeface) {
		// A null face leaves the paint as it is.
		if (typeface == null) {
			return;
		}
		final Typeface old = paint.getTypeface();
		final int oldStyle = old == null ? Typeface.NORMAL : old.getStyle();
		// These are the styles the paint asked for that the face lacks. Example: paint BOLD_ITALIC
		// (3) and face BOLD (1) give 3 & ~1 = 2, which is ITALIC, so only the skew is applied.
		final int missing = oldStyle & ~typeface.getStyle();
		if ((missing & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((missing & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(typeface);
	}
}
