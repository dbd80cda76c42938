/*
 * TextView that uses TypeFaces.createDefaultRegular, loaded once into a static field shared by all
 * instances. It draws its text twice so that a faint shadow sits under a plain copy.
 */
package com.vellevia.android.fonts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewBold extends TextView {

    private static Typeface tf;

    public TextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadFont(context);
        setCustomFont(context);
    }

    public TextViewBold(Context context) {
        super(context);
        loadFont(context);
        setCustomFont(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw once with a faint shadow, then again without it on top
        getPaint().setShadowLayer((float) 1, (float) 0, (float) -1, 0x0BFFFFFF);
        // Any shader on the paint is removed before both passes, so each pass draws in the plain
        // text color.
        getPaint().setShader(null);
        super.onDraw(canvas);
        // The first pass used a near-transparent white shadow offset one pixel up with radius 1.
        // Clearing it here keeps it off the top pass, and setShadowLayer is applied again on every
        // onDraw.
        getPaint().clearShadowLayer();
        super.onDraw(canvas);

    }


    public TextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadFont(context);
        setCustomFont(context);
    }

    public void setCustomFont(Context ctx) {
        if (tf != null) {
            setTypeface(tf);
        }
    }

    private void loadFont(Context ctx) {
        // In edit mode or after a failure, tf stays null, the view keeps its default typeface, and
        // the next instance retries the load.
        if (tf == null && !isInEditMode()) {
            try {
                tf = TypeFaces.createDefaultRegular(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
