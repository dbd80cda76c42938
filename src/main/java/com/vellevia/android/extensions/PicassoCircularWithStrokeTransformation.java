/*
 * Picasso transformation that turns each bitmap into a circle with a border by passing it to
 * CommonUtils.toCircularWithStroke, using the width and color fixed at construction.
 */
package com.vellevia.android.extensions;

import android.graphics.Bitmap;

import com.vellevia.android.base.tools.CommonUtils;
import com.squareup.picasso.Transformation;

public class PicassoCircularWithStrokeTransformation implements Transformation {
    private final int strokeWidth;
    private final int strokeColor;

    public PicassoCircularWithStrokeTransformation(final int strokeWidth, final int strokeColor) {
        this.strokeWidth = strokeWidth;
        this.strokeColor = strokeColor;
    }


    @Override
    public String key() {
        // Both values are part of the key, so width 2 and width 4 results for the same image are
        // cached as separate bitmaps.
        return "circularStroke(width=" + strokeWidth + ", color=" + strokeColor + ")";
    }

    @Override
    public Bitmap transform(Bitmap source) {

        return CommonUtils.toCircularWithStroke(source, strokeWidth, strokeColor);

    }
}
