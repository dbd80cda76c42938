/*
 * Keeps a character-limit indicator in step with the text. The watcher added in initComponents
 * caches the length in current_text_size and invalidates the view, and onDraw turns that cache
 * into the remaining count; onDraw paints nothing extra while maximum_text_size equals UNLIMITED.
 * Focus changes set iconErase, which onDraw uses to pick the clear or checkmark bitmap and onTouch
 * uses to let a tap at the icon's X clear the text. UNLIMITED is a mutable sentinel: setMinTexLine
 * rewrites it, so a later setMaxTextSize(UNLIMITED) or removeTextSizeLimit compares against the
 * new value.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.vellevia.android.R;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.utils.UiUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * EditText that draws a remaining-characters counter at the bottom right, an erase or check icon,
 * and underlines. With saveText on, every edit is also stored through
 * VelleviaSharedPreferences.setCardText.
 */
public class LimitedEditTextWIthEraseAndCheckButton extends EditText implements View.OnTouchListener, View.OnFocusChangeListener {

    /**
     * Margins in units passed through UiUtils.toAndroidLength. X sets the gap from the right edge
     * for the counter and icon and the right padding; Y is used only for the bottom padding.
     */
    private final int DEFAULT_X_MARGIN = 15;
    private final int DEFAULT_Y_MARGIN = 25;

    //integer max text size when the text is unlimited.
    public int UNLIMITED = -100;

    private Paint limit_text_paint;
    /**
     * Cached text length, refreshed by afterTextChanged only while a limit is set; onDraw and
     * onTouch read it only in that case too.
     */
    private int current_text_size;
    /**
     * Limit taken from the maxLength attribute or from setMaxTextSize; while it equals UNLIMITED,
     * no counter, icon or underlines are drawn.
     */
    private int maximum_text_size;

    private Paint mPaint;
    /**
     * Scratch rect filled by getLineBounds in onDraw; its left and right bound the underlines.
     */
    private Rect mRect;

    private Paint paint_icon;

    /**
     * Tracks focus through onFocusChange; the initial true is overwritten with false in
     * initComponents.
     */
    private AtomicBoolean iconErase = new AtomicBoolean(true);
    private AtomicBoolean saveText = new AtomicBoolean(false);

    public LimitedEditTextWIthEraseAndCheckButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponents(attrs);
    }

    public LimitedEditTextWIthEraseAndCheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents(attrs);
    }

    public LimitedEditTextWIthEraseAndCheckButton(Context context) {
        super(context);
        initComponents(null);
    }

    private void initComponents(AttributeSet attrs) {
        setOnTouchListener(this);
        setOnFocusChangeListener(this);

        // Default keyboard action, which setTextButton can replace.
        setImeOptions(EditorInfo.IME_ACTION_NEXT);

        iconErase.set(false);
        saveText.set(false);

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(this.getResources().getColor(R.color.v3_vellevia_overview_customization_field_textcolor));

        limit_text_paint = new Paint();
        limit_text_paint.setColor(this.getContext().getResources().getColor(R.color.v3_999999));

        limit_text_paint.setTextSize(UiUtils.toAndroidLength(20));
        
        paint_icon = new Paint(Paint.FILTER_BITMAP_FLAG);
        
        maximum_text_size = UNLIMITED;
        current_text_size = 0;

        // Falls back to UNLIMITED when the attribute is absent; this only enables the counter,
        // since no InputFilter is installed here.
        if (attrs != null)
            maximum_text_size = attrs.getAttributeIntValue("android", "maxLength", UNLIMITED);

        // Replaces any padding from attributes: zero left and top, three X margins on the right to
        // keep text clear of the counter and icon, and one Y margin at the bottom.
        this.setPadding(0,0,UiUtils.toAndroidLength(DEFAULT_X_MARGIN)* 3, UiUtils.toAndroidLength(DEFAULT_Y_MARGIN));

        super.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // While saveText is set, every callback stores the text, so the preference follows
                // each intermediate state.
                if (saveText.get()) {
                    VelleviaSharedPreferences.setCardText(LimitedEditTextWIthEraseAndCheckButton.this.getContext(), s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After removeTextSizeLimit the old length stays in the field, but it is not read
                // while unlimited.
                if (maximum_text_size != UNLIMITED)
                    current_text_size = getText().toString().length();

                if (saveText.get()) {
                    VelleviaSharedPreferences.setCardText(LimitedEditTextWIthEraseAndCheckButton.this.getContext(), s.toString());
                }

                // Redraw so the counter shows the new length.
                invalidate();
            }
        });

    }

    /**
     * Installs a LengthFilter for the limit, or clears all filters when max equals the current
     * UNLIMITED; either way, filters set earlier are replaced. current_text_size is not recomputed
     * here, so the counter catches up on the next edit.
     */
    public void setMaxTextSize(int max) {
        this.maximum_text_size = max;

        if (max == UNLIMITED) {
            setFilters(new InputFilter[0]);
        }
        else {

            setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(max)
            });
        }
    }

    /**
     * Sets the keyboard action and whether edits are saved; saving starts with the next text
     * change, not with the text already present.
     */
    public void setTextButton(int ime_action, boolean saveText) {
        this.setImeOptions(ime_action);
        this.saveText.set(saveText);
    }

    /**
     * Encodes the minimum line count in UNLIMITED as max × −100, and onDraw decodes it to choose
     * how many underlines to draw. For example, 3 gives −300 and onDraw draws four lines (i from 0
     * to 3). A value of 1 gives −100, which onDraw does not treat as encoded.
     */
    public void setMinTexLine (int max) {
        this.setMinLines(max);
        this.UNLIMITED = max * -1 * 100;
    }

    public void removeTextSizeLimit() {
        setMaxTextSize(UNLIMITED);
    }

    /**
     * Right-aligns the counter by summing the glyph widths of text in limit_text_paint and
     * subtracting them and one X margin from the view width. For example, with width 500, glyphs
     * 12 + 12 and toAndroidLength(15) taken as 15, the result is 461.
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

    /**
     * Icon X shared by onDraw and onTouch, both with multiplier 2, so the tap area for clearing
     * starts where the icon is drawn.
     */
    protected float getLimitIndicatorX(Bitmap bitmap, float multiplier) {

        float[] widths = new float[bitmap.getWidth()];
        float sum = 0;
        for (float w : widths) {
            sum += w;
        }

        return (getWidth() - (sum+(UiUtils.toAndroidLength(DEFAULT_X_MARGIN)* multiplier)));
    }

    /**
     * Bottom of the visible area: adding getScrollY keeps the counter's baseline on the bottom
     * edge while the text scrolls.
     */
    protected float getLimitIndicatorY(String text) {
        return getHeight() + getScrollY();
    }

    /**
     * Takes the bitmap height, two-thirds of the first underline's Y (integer division) and 5 off
     * the visible bottom. For example, height 200, scroll 0, bitmap 40 and baseline 60 give 200 −
     * (40 + 40) − 5 = 115.
     */
    protected float getLimitIndicatorY(Bitmap bitmap, int baseline) {
        return getHeight() + getScrollY() - (bitmap.getHeight() + baseline * 2 / 3) - 5;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (maximum_text_size != UNLIMITED) {

            // Underline loop bound; it is replaced by the decoded minimum line count when
            // setMinTexLine stored a value below −100.
            int top = Math.max(getBaseline(), getLineCount());
            if (UNLIMITED < -100) {
                top = Math.abs(this.UNLIMITED / 100);
            }

            String remaining_size = String.valueOf(maximum_text_size - current_text_size);
            canvas.drawText(remaining_size, getLimitIndicatorX(remaining_size),getLimitIndicatorY(remaining_size), limit_text_paint);

            Rect r = mRect;
            Paint paint = mPaint;
            // Y of the first underline: the first line's baseline plus 5 units, converted through
            // toAndroidLength and then from dp to pixels. The icon's Y is derived from it too.
            int baseLine = getLineBounds(0, r) + CommonUtils.toPixelsFromDP(UiUtils.toAndroidLength(5), this.getContext());
            // At least the view width, so the underlines reach the right edge.
            float right_border = Math.max(getWidth(), r.right+15);

            // The icon shows only when there is text. The clear bitmap is decoded on each draw and
            // swapped for the checkmark while the field is unfocused.
            if (current_text_size > 0) {

                Bitmap checkErase = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.vellevia_personalization_clear_icon);

                if (! iconErase.get()) {
                    checkErase = BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.vellevia_personalization_checkmark_icon);
                }
                canvas.drawBitmap(checkErase,getLimitIndicatorX(checkErase, 2),getLimitIndicatorY(checkErase, baseLine), paint_icon);
            }

            // Draws top + 1 underlines, one line height apart, starting at baseLine.
            for (int i = 0; i <= top; i++) {
                canvas.drawLine(r.left, baseLine, right_border, baseLine, paint);
                baseLine += getLineHeight();
            }
        }
    }

    /**
     * Scales bm with a matrix to newWidth × newHeight, with height given first, and filtering off.
     * For example, 40×20 with newHeight 10 and newWidth 20 uses factors 0.5 and 0.5.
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

    /**
     * El onTouch solo consume el evento al pulsar el icono de borrado; en otro caso
     * devuelve false, con lo que se llamara al performClick.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Makes an unfocused field focusable in touch mode, so the default touch handling
                // that follows the false return can give it focus.
                if (! isFocused()) {
                    setFocusable(true);
                    setFocusableInTouchMode(true);
                }

                // iconErase reflects focus before this touch, so a tap on an unfocused field never
                // clears it; nor does one where onDraw shows no erase icon.
                if (iconErase.get() && maximum_text_size != UNLIMITED && current_text_size > 0) {
                    Bitmap checkErase = BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.vellevia_personalization_clear_icon);

                    float iconPosition = (getLimitIndicatorX(checkErase, 2));

                    // Any touch at or right of the icon's left edge, at any height, clears the
                    // text; returning true keeps the EditText from handling this down event.
                    if (motionEvent.getX() >= iconPosition) {
                        getText().clear();
                        return true;
                    }
                }
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Keeps iconErase in step with focus for onDraw and onTouch; replacing this listener
        // through setOnFocusChangeListener would stop those updates.
        this.iconErase.set(hasFocus);
    }
}
