/*
 * Works like the plain circular profile view but is built on the 8-pixel stroke base. While the
 * image is not loaded, it fills a circle in the colour given to setFriendInitials and centres the
 * initials in white over it.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.vellevia.android.fonts.TypeFaces;

public class ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent extends LazyLoadingCircularImageViewWithStroke8PixelsTransparent {

    private final TextPaint textPaint = new TextPaint();
    private final Paint backgroundPaint = new Paint();

    private String friendInititials;
    private int color = Color.BLACK;

    public ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(TypeFaces.createDefaultLight(context));
    }

    public void setFriendInitials(int color, String friendInititials) {
        this.color = color;
        this.friendInititials = friendInititials;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing extra is painted when no initials were set or once isLoaded reports true,
        // leaving only what the superclass drew.
        if(friendInititials!=null && !isLoaded.get()) {
            // Text size is half the height and the baseline sits at 66% of it; for a 60 px view
            // that is size 30 at y 39.6.
            textPaint.setTextSize(getHeight() * 0.5f);
            final float textWidth = textPaint.measureText(friendInititials);
            backgroundPaint.setColor(color);
            canvas.drawCircle(getWidth()/2, getHeight()/2, Math.min(getWidth(), getHeight()) / 2, backgroundPaint);
            canvas.drawText(friendInititials, (getWidth()-textWidth)/2, getHeight() * 0.66f, textPaint);
        }
    }
}
