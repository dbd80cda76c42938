/*
 * A TextView that draws one underline under its first line and, once showCheck is called, a
 * checkmark at the bottom right. The checkmark is placed with the same X and Y helpers as the
 * editable variant. initComponents prepares the paints and padding, and onDraw reads mRect, mPaint
 * and the showIcon flag on every pass. showIcon is cleared only in initComponents, so after
 * showCheck the checkmark stays for the life of the view.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.utils.UiUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class LimitedTextViewWIthEraseAndCheckButton extends TextView {

    private final int DEFAULT_X_MARGIN = 15;
    /**
     * Bottom padding margin, smaller than the editable variant's 25.
     */
    private final int DEFAULT_Y_MARGIN = 20;

    private Paint limit_text_paint;
    private int current_text_size;

    private Paint mPaint;
    private Rect mRect;

    private Paint paint_icon;

    /**
     * Written by showCheck, which requests a redraw with postInvalidate (callable from any
     * thread); read by onDraw on the UI thread.
     */
    private AtomicBoolean showIcon = new AtomicBoolean(false);

    public LimitedTextViewWIthEraseAndCheckButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponents(attrs);
    }

    /**
     * Every constructor goes through initComponents, which creates mRect and mPaint for onDraw.
     */
    public LimitedTextViewWIthEraseAndCheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(attrs);
    }

    public LimitedTextViewWIthEraseAndCheckButton(Context context) {
        super(context);
        initComponents(null);
    }

    /**
     * Shows the checkmark from the next draw on; no method hides it again.
     */
    public void showCheck() {
        this.showIcon.set(true);
        this.postInvalidate();
    }

    private void initComponents(AttributeSet attrs) {

        showIcon.set(false);

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(this.getResources().getColor(R.color.v3_vellevia_overview_customization_field_textcolor));

        limit_text_paint = new Paint();
        limit_text_paint.setColor(this.getContext().getResources().getColor(R.color.v3_999999));
        limit_text_paint.setTextSize(UiUtils.toAndroidLength(20));
        paint_icon = new Paint(Paint.FILTER_BITMAP_FLAG);

        // Zero left and top padding, three X margins on the right to keep text clear of the icon,
        // and one Y margin at the bottom; this replaces padding set in XML.
        this.setPadding(0,0,UiUtils.toAndroidLength(DEFAULT_X_MARGIN)* 3, UiUtils.toAndroidLength(DEFAULT_Y_MARGIN));
    }

    /**
     * Right-aligns a string one X margin from the right edge by summing its glyph widths in
     * limit_text_paint.
     */
    protected float getLimitIndicatorX(String text) {

        float[] widths = new float[text.length()];
        limit_text_paint.getTextWidths(text, widths);
        float sum = 0;
        for (float w : widths) {
            sum += w;
        }
        return (getWidth() - sum - (UiUtils.toAndroidLength(DEFAULT_X_MARGIN)));
    }

    protected float getLimitIndicatorX(Bitmap bitmap, float multiplier) {

        float[] widths = new float[bitmap.getWidth()];
        float sum = 0;
        for (float w : widths) {
            sum += w;
        }

        return (getWidth() - (sum+(UiUtils.toAndroidLength(DEFAULT_X_MARGIN)* multiplier)));
    }

    protected float getLimitIndicatorY(String text) {
        return getHeight() + getScrollY();
    }

    /**
     * Icon top: the visible bottom minus the bitmap height, two-thirds of the underline Y (integer
     * division) and 5. For example, height 120, bitmap 30 and baseline 45 give 120 − (30 + 30) − 5
     * = 55.
     */
    protected float getLimitIndicatorY(Bitmap bitmap, int baseline) {
        return getHeight() + getScrollY() - (bitmap.getHeight() + baseline * 2 / 3) - 5;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect r = mRect;
        Paint paint = mPaint;
        // Underline Y: the first line's baseline plus 5 units, converted by toAndroidLength and
        // then from dp to pixels.
        int baseLine = getLineBounds(0, r) + CommonUtils.toPixelsFromDP(UiUtils.toAndroidLength(5), this.getContext());
        // At least the full view width.
        float right_border = Math.max(getWidth(), r.right+15);

        if (this.showIcon.get()) {

            Bitmap checkErase = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.vellevia_personalization_checkmark_icon);

            // Decoded on every draw while shown and placed at the same helper positions the
            // editable variant uses for its icon.
            canvas.drawBitmap(checkErase,getLimitIndicatorX(checkErase, 2),getLimitIndicatorY(checkErase, baseLine), paint_icon);
        }

        // Only the first line gets an underline, whatever the line count.
        canvas.drawLine(r.left, baseLine, right_border, baseLine, paint);
        baseLine += getLineHeight();
    }

    /**
     * Scales bm to newWidth × newHeight with a matrix, with height given first and filtering off.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }
}
