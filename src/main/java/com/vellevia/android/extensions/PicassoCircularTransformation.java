/*
 * Picasso transformation that crops each loaded bitmap to a circle through CommonUtils.toCircular,
 * under a fixed cache key.
 */
package com.vellevia.android.extensions;

import android.graphics.Bitmap;

import com.vellevia.android.base.tools.CommonUtils;
import com.squareup.picasso.Transformation;

public class PicassoCircularTransformation implements Transformation {


    @Override
    public String key() {
        return "circular()";
    }

    @Override
    public Bitmap transform(Bitmap source) {

        return CommonUtils.toCircular(source);

    }
}
