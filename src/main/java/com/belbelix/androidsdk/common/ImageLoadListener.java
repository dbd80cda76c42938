/*
 * AdFormat implements this to store each download and set its status.
 */
package com.belbelix.androidsdk.common;

import android.graphics.Bitmap;

/**
 * Called with a downloaded ad image, or null when it failed. type is "icon" or "image".
 */
public interface ImageLoadListener {
    void imageHasLoaded(Bitmap bmp, String type);
}
