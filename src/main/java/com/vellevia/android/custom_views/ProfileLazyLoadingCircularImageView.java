/*
 * Circular avatar that paints a filled circle in the given colour, with the initials centred on
 * it, until the lazily loaded image is in place. setFriendInitials only stores the values; they
 * take effect on the next onDraw, which paints over what the superclass has drawn.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.vellevia.android.R;
import com.vellevia.android.fonts.TypeFaces;

public class ProfileLazyLoadingCircularImageView extends LazyLoadingCircularImageView {

    private final TextPaint textPaint = new TextPaint();
    private final Paint backgroundPaint = new Paint();

    private String friendInititials;
    private int color = Color.BLACK;

    public ProfileLazyLoadingCircularImageView(Context context, AttributeSet attrs) {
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
        // The placeholder is drawn only when initials were set and isLoaded reports false.
        if(friendInititials!=null && !isLoaded.get()) {

            // A "+" on the v3_e1e1e1 colour is a special case drawn with v3_414141 text instead of
            // the white set in the constructor.
            if(friendInititials.equals("+") && color == getContext().getResources().getColor(R.color.v3_e1e1e1)) {
                textPaint.setTextSize(getHeight() * 0.5f);
                textPaint.setColor(getResources().getColor(R.color.v3_414141));
                final float textWidth = textPaint.measureText(friendInititials);
                backgroundPaint.setColor(color);
                canvas.drawCircle(getWidth()/2, getHeight()/2, Math.min(getWidth(), getHeight()) / 2, backgroundPaint);
                canvas.drawText(friendInititials, (getWidth()-textWidth)/2, getHeight() * 0.66f, textPaint);
            }
            else {
                // Worked example for a 100 by 100 view: text size 50, circle centre (50, 50) with
                // radius 50, and initials centred horizontally at (100 - textWidth) / 2 on a
                // baseline at y 66. Integer division means a 101 px width still gives centre 50.
                textPaint.setTextSize(getHeight() * 0.5f);
                final float textWidth = textPaint.measureText(friendInititials);
                backgroundPaint.setColor(color);
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, Math.min(getWidth(), getHeight()) / 2, backgroundPaint);
                canvas.drawText(friendInititials, (getWidth() - textWidth) / 2, getHeight() * 0.66f, textPaint);
            }

        }
    }
}
