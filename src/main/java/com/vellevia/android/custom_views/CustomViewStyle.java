/*
 * parse builds an instance from a view's attributes and the getters return what it read; nothing
 * changes a style afterwards.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.vellevia.android.R;

/**
 * Values of the app's own "CustomView" attributes, read once from a view's XML. An attribute that
 * is not set keeps its default: -1 for the colour, null for the text.
 */
public class CustomViewStyle {

	private int underlineColor = -1;
	private CharSequence text;

	private CustomViewStyle() {
	}

	/**
	 * Null attrs (a view built in code) give the defaults.
	 */
	public static CustomViewStyle parse(AttributeSet attrs, Context ctx) {
		CustomViewStyle style = new CustomViewStyle();
		if (attrs == null) {
			return style;
		}

		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.CustomView);
		try {
			// An attribute set to opaque white (0xFFFFFFFF) reads as -1, the same value as when it
			// is unset.
			style.underlineColor = a.getColor(R.styleable.CustomView_underlineColor, -1);
			style.text = a.getText(R.styleable.CustomView_text);
		} finally {
			// Recycled in finally, so the TypedArray is returned even if a read throws.
			a.recycle();
		}
		return style;
	}

	public int getUnderlineColor() {
		return underlineColor;
	}

	public CharSequence getText() {
		return text;
	}
}
