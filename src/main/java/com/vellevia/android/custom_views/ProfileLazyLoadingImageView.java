/*
 * Rectangular profile tile that paints over the superclass image in one of three ways, chosen by
 * the view tag. INVITE_MORE_TAG shows only the image; SHOW_ALL_TAG paints a coloured square with
 * the initials and "MORE" beneath them; any other tag paints a coloured square with large centred
 * initials. The coloured square is drawn only while isLoaded reports false. For any tag but
 * INVITE_MORE_TAG, a translucent strip with the first name is added along the bottom edge when a
 * name was set.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.vellevia.android.fonts.TypeFaces;

public class ProfileLazyLoadingImageView extends LazyLoadingImageView{

    public static final String INVITE_MORE_TAG = "INVITE_MORE_TAG";
    public static final String SHOW_ALL_TAG = "SHOW_ALL_TAG";

    private final TextPaint textPaint = new TextPaint();
    private final TextPaint textPaintMore = new TextPaint();
    private final Paint backgroundPaint = new Paint();
    private final Paint legendBackgroundPaint = new Paint();
    private final Paint legendTextPaint = new Paint();

    private String friendInititials;
    private String friendName;
    private int color = Color.BLACK;
    private int textColor = Color.WHITE;

    public ProfileLazyLoadingImageView (Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint.setColor(Color.WHITE);//TODO - merge with below
        textPaint.setTypeface(TypeFaces.createDefaultLight(context));

        friendName = null;

        legendBackgroundPaint.setColor(Color.BLACK);
        // Black at alpha 122 out of 255 lets the image show through the name strip.
        legendBackgroundPaint.setAlpha(122);//odd - works then its 50% transparent
        legendTextPaint.setColor(Color.WHITE);
        legendTextPaint.setTypeface(TypeFaces.createDefaultLight(context));

        Typeface tf= TypeFaces.createRobotoCondensedBold(getContext());
        textPaintMore.setTypeface(tf);
    }

    /**
     * Leaves textColor as it was: white, unless the four-argument overload has set it.
     */
    public void setFriendInitials(int color, String friendInititials, String firstName) {
        this.color = color;
        this.friendInititials = friendInititials;
        friendName = firstName;
    }

    public void setFriendInitials(int color, int textColor, String friendInititials, String firstName) {
        this.color = color;
        this.textColor = textColor;
        this.friendInititials = friendInititials;
        friendName = firstName;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //TODO- there are two many math here simplify those no recalculation of sizes on draw
        super.onDraw(canvas);
        if (INVITE_MORE_TAG.equals(getTag())) {
            //just draw the image no legends
        } else {
            if(friendInititials!=null && !isLoaded.get()) {

                if (SHOW_ALL_TAG.equals(getTag())) {
                    // Worked example for a 100 px tall tile: initials at size 30 on a baseline at
                    // y 50, then "MORE" at size 15 on a baseline at y 70.
                    textPaint.setTextSize(getHeight()*0.3f);
                    textPaint.setColor(textColor);
                    final float textWidth = textPaint.measureText(friendInititials);
                    backgroundPaint.setColor(color);
                    canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
                    canvas.drawText(friendInititials, (getWidth()-textWidth)/1.8f, getHeight() * 0.5f, textPaint);
                    textPaintMore.setTextSize(getHeight()*0.15f);
                    textPaintMore.setColor(textColor);
                    final float textWidthMore = textPaintMore.measureText(friendInititials);
                    backgroundPaint.setColor(color);
                    canvas.drawText("MORE", (getWidth()-textWidthMore)/2.4f, getHeight() * 0.7f, textPaintMore);//trying to align MORE to center
                } else {
                    textPaint.setTextSize(getHeight() * 0.5f);
                    textPaint.setColor(textColor);

                    final float textWidth = textPaint.measureText(friendInititials);
                    backgroundPaint.setColor(color);
                    canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
                    canvas.drawText(friendInititials, (getWidth()-textWidth)/2, getHeight() * 0.66f, textPaint);
                }
            }

            if(friendName!=null){
                // Legend geometry scales with height. For 200 px the strip is 50 px tall and the
                // text is inset 10 px from the left, sitting 15 px above the bottom, which gives a
                // font size of 25.
                final int nameLegendHeight = (int)(0.25f * getHeight());
                final int nameMarginTop = (int)(0.05f * getHeight());
                final int nameMarginBottom = (int)(0.075f * getHeight());
                final int nameFontSize = nameLegendHeight - nameMarginTop - nameMarginBottom;
                legendTextPaint.setTextSize(nameFontSize);
                float textWidth = legendTextPaint.measureText(friendName);

                //cut text when too long
                float rectWidth = nameMarginTop + textWidth + nameMarginBottom;
                // Each pass drops four characters and appends "...", a net loss of one; for
                // example, "Alexandra" becomes "Alexa..." and then "Alex...". It stops once the
                // strip fits, the name is 3 characters or fewer, or the width is still 0. The
                // shortened name is written back to friendName, so later draws start from it until
                // setFriendInitials is called again.
                while(friendName.length() > 3 && rectWidth > getWidth() && getWidth() > 0) {
                    friendName = friendName.substring(0, friendName.length() - 4) + "...";
                    textWidth = legendTextPaint.measureText(friendName);
                    rectWidth = nameMarginTop + textWidth + nameMarginBottom;
                }

                canvas.drawRect(0, getHeight() - nameLegendHeight, rectWidth, getHeight(), legendBackgroundPaint);
                canvas.drawText(friendName, nameMarginTop, getHeight()-nameMarginBottom, legendTextPaint);

                //TODO - paint is still 50% transparent
            }
        }
    }
}
