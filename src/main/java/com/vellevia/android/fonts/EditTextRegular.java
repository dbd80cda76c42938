/*
 * EditText that applies TypeFaces.createDefaultLight, which gives the regular face on narrow
 * screens. The typeface is loaded once into a static field shared by all instances.
 */
package com.vellevia.android.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextRegular extends EditText {
	private static Typeface tf;

	public EditTextRegular(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadFont(context);
		setCustomFont(context);
	}

	public EditTextRegular(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadFont(context);
		setCustomFont(context);
	}

	public EditTextRegular(Context context) {
		super(context);
		loadFont(context);
		setCustomFont(context);
	}

	public void setCustomFont(Context ctx) {
		if (tf != null) {
			setTypeface(tf);
		}
	}

	private void loadFont(Context ctx) {
		// Skipped in the layout editor. A failed load only prints the trace and leaves tf null, so
		// setCustomFont keeps the default typeface and the next instance retries.
		if (tf == null && !isInEditMode()) {

			try {
				tf = TypeFaces.createDefaultLight(ctx);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

}
