/*
 * Adds a remaining-character count and an X erase mark to LinedEditText's underlined layout. The
 * view registers itself once, through super, as its own TextWatcher and touch listener. The
 * overridden addTextChangedListener and setOnTouchListener wrap outside listeners so this class's
 * handlers run first and keep running. onTextChanged maintains counter and linesMinWidth, which
 * onDraw and LinedEditText's line drawing read. maxLength starts at 0, so the counter, the X and
 * the erase tap stay inactive until setMaxLength gets a positive length.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.utils.UiUtils;

/**
 * Lined EditText that also draws a remaining-characters counter and an erase button.
 */
public class LinedEditTextWithCounter extends LinedEditText implements TextWatcher,
        View.OnTouchListener {

    /**
     * Glyph drawn as the erase button and measured for its hit area.
     */
    final static String X = "X";

    static final private int[] ATTRS = new int[] {
            android.R.attr.textAppearance,
            android.R.attr.textColor,
            android.R.attr.textSize,
            android.R.attr.maxLength
    };

    private Paint textPaint;
    private int counter = 0;
    private int maxLength = 0;

    public LinedEditTextWithCounter(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Registered through super, because going through the overrides below would wrap the
        // view's own handlers and run them twice.
        super.addTextChangedListener(this);
        super.setOnTouchListener(this);

        // The X starts in the underline color; setTextColor later replaces it with the text color.
        getTextPaint().setColor(underlinePaint.getColor());
    }

    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);

        if (Logger.LOG)
            Logger.Log(getClass(), "setFocusable", focusable);
    }

    /**
     * Created lazily, because overridden setters can be reached from the superclass constructor
     * before this class's fields are set. onDraw and onTouch read textPaint directly and rely on
     * the constructor having created it.
     */
    private Paint getTextPaint() {
        synchronized (this) {
            if (textPaint == null) {
                textPaint = new Paint();
                textPaint.setTextAlign(Paint.Align.CENTER);
            }
        }
        return textPaint;
    }



    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        getTextPaint().setColor(color);
    };

    @Override
    public void setOnTouchListener(final OnTouchListener l) {
        // A View keeps one touch listener, so l is wrapped: this class's onTouch runs first, and
        // l's result decides whether the event is consumed. l must be non-null, since it is called
        // on every touch.
        super.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LinedEditTextWithCounter.this.onTouch(v, event);
                return l.onTouch(v, event);
            }
        });
    };

    @Override
    public void addTextChangedListener(final TextWatcher watcher) {
        // Wrapping means counter and linesMinWidth are already updated when the caller's watcher
        // runs.
        super.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LinedEditTextWithCounter.this.onTextChanged(s, start, before, count);
                watcher.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                LinedEditTextWithCounter.this.beforeTextChanged(s, start, count, after);
                watcher.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                LinedEditTextWithCounter.this.afterTextChanged(s);
                watcher.afterTextChanged(s);
            }
        });
    };

    /**
     * Installs a single LengthFilter, replacing any filters set earlier. A positive value enables
     * the counter and the erase tap; 0 blocks all input and hides them.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxLength);
        setFilters(fArray);
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        getTextPaint().setTypeface(tf);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        getTextPaint().setTypeface(tf);
    }

    /**
     * The paint gets the raw size argument until the next text change resets it to getTextSize()
     * in pixels.
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        getTextPaint().setTextSize(size);
    }

    /**
     * Counter and X are drawn before super.onDraw, so the text and the underlines paint over them.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Baseline of the first line
        int baseLine = getLineBounds(0, mRect);
        int right = 0;
        if (maxLength > 0) {
            // The counter ends at right because LinedEditText makes underlinePaint right-aligned;
            // for a single line, right follows linesMinWidth when that is wider than the view.
            if (getLineCount() == 1)
                right = Math.max(getWidth(), linesMinWidth);
            else
                right = getWidth();
            canvas.drawText(Integer.toString(maxLength - counter), right, baseLine, underlinePaint);
            if (counter > 0) {
                // textPaint is centered, so the X sits its own width plus 30 units left of right.
                // For example, right 400 and X width 20 put it at 350, taking the 30 units as 30.
                canvas.drawText(X,(int)(right-textPaint.measureText(X)-UiUtils.toAndroidLength(30)),baseLine, textPaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // We have to calculate the length of the text we're editing.
        if (s != null) {
            // counter mirrors the whole text length, not the count argument.
            counter = s.length();
            if (s != null && textPaint != null) {
                getTextPaint().setTypeface(getTypeface());
                getTextPaint().setTextSize(getTextSize());
                // Line width needed for a single line: the text width measured with the current
                // typeface and size, plus right padding, minus 2 units, rounded up. For example,
                // 120.4 + 30 − 2 = 148.4 gives 149.
                float size = textPaint.measureText(s.toString()) + getPaddingRight() - UiUtils.toAndroidLength(2);
                linesMinWidth = (int)Math.ceil(size);
            }
        } else counter = 0;

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == this) {
            // Validar que el toque esté en el botón de borrado
            float x = event.getX();
            // Hit area: x past the width less the right padding less 1.3 X widths, and y within
            // 1.3 text sizes of the top. For example, width 400, padding 60 and X width 20 give x
            // > 314, and text size 40 gives y < 52.
            float w = getWidth() - getPaddingRight() - (textPaint.measureText(X) * 1.3f);
            float y = event.getY();
            float h = getTextSize() * 1.3f;
            if ((maxLength > 0) && (counter > 0) && (x > w) && (y < h)) {
                // After clearing, focus is requested and the keyboard shown so typing can
                // continue.
                getText().clear();
                setFocusable(true);
                requestFocusFromTouch();
                CommonUtils.showKeyboard(getContext(), this);

                requestFocusFromTouch();
            }
        }

        // Always false, so the EditText still handles the touch itself.
        return false;
    }
}
