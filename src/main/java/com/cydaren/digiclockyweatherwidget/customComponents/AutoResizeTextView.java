/*
 * Shrinks a TextView's text to fit its padded area. The size from the layout is captured once as a
 * ceiling. Every text or size change asks ClockRenderer.fitTextSize for a size and applies the
 * smaller of the two in pixels.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from the size the layout gives, until it fits the view.
 */
public class AutoResizeTextView extends TextView {
    /**
     * Text size in pixels, read right after super(...). fitText never goes above it, so a shorter
     * text can grow back only as far as this size.
     */
    private final float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText() {
        // Compound padding covers the padding plus any compound drawables, so the text is fitted
        // to the space it is really drawn in.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        String text = getText().toString();
        // Also skips the call from TextView's constructor, before maxTextSize is set.
        if (maxTextSize == 0 || width <= 0 || height <= 0 || text.trim().isEmpty()) return;
        // The paint is copied, so measuring does not change the view's own paint. For example,
        // with a ceiling of 48 and a fit of 60, the size set is 48.
        float size = Math.min(maxTextSize,
                ClockRenderer.fitTextSize(text, width, height, new TextPaint(getPaint())));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
