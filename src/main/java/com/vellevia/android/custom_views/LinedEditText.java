package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.utils.UiUtils;

/**
 * Custom EditText component that draws lines in the background.
 * This gives the illusion that the user is writing on a lined paper.
 */
public class LinedEditText extends EditText {
    private static final int[] ATTRS = new int[] {
            android.R.attr.textAppearance,
            android.R.attr.textColor,
            android.R.attr.textSize
    };

    /**
     * Minimum underline length for a single line; -1 means none. LinedEditTextWithCounter sets it
     * from the text width.
     */
    int linesMinWidth = -1;
    final Rect mRect;
    final Paint underlinePaint;

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Creates a Rect and a Paint object, and sets the style and color of the Paint object.
        mRect = new Rect();
        underlinePaint = new Paint();
        underlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        CustomViewStyle style = CustomViewStyle.parse(attrs, context);

        // -1 means no color set. As an ARGB int it is also opaque white, so white falls back to
        // the default too.
        if (style.getUnderlineColor() == -1)
            underlinePaint.setColor(getResources().getColor(R.color.v2_configuration_profiletext_color));
        else
            underlinePaint.setColor(style.getUnderlineColor());

        // Must follow the paint's creation, since fixTextSize writes into it.
        fixTextSize();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);

        fixTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);

        fixTextSize();
    }

    /**
     * The subclass draws its counter with this paint, right-aligned, at half the text size but
     * never below 18 converted units: text size 48 gives 24.
     */
    private void fixTextSize() {
        underlinePaint.setTextSize(Math.max(getTextSize() * .5f, UiUtils.toAndroidLength(18)));
        underlinePaint.setTextAlign(Paint.Align.RIGHT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Number of lines that fit in the View, or the text's line count if larger.
        int count = getHeight()/ getLineHeight();

        // Text taller than the view still gets a line under every row.
        if (getLineCount() > count) count = getLineCount();

        // Gets the global Rect and Paint objects
        Rect r = mRect;
        Paint paint = underlinePaint;

        /*
         * Draws one line for every line counted above
         */
        int baseLine = getLineBounds(0, r);
        int right_border = 0;

        // Only a single line is widened to linesMinWidth, so its underline can run past the view
        // width under long text.
        if (getLineCount() == 1)
            right_border = Math.max(getWidth() - 5, linesMinWidth);
        else
            right_border = getWidth() - 5;

        int toYOffset = CommonUtils.toPixelsFromDP(8, getContext());

        // For each line
        for (int i = 0; i < count; i++) {

            // Draws a line from the left edge of the View to the right border,
            // at a vertical position 8 dp below the baseline, using the "paint" object
            // for details.
            canvas.drawLine(0, baseLine + toYOffset, right_border, baseLine + toYOffset, paint);

            // Moves the current Y position to the next line in the EditText
            baseLine += getLineHeight();
        }

    }

}
