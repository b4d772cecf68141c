/*
 * Draws one colour, given by setColor, as a rectangle inset by one pixel, with a grey hairline
 * frame around it. setColor invalidates, so the next draw shows the new colour.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A framed swatch of one colour.
 */
public class ColorPanelView extends View {
    private final Paint paint = new Paint();
    private int color = 0xFF000000;

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF6E6E6E);
        // The frame sits half a pixel in, so the hairline stroke covers exactly the outermost
        // pixel row instead of straddling the edge.
        canvas.drawRect(0.5f, 0.5f, getWidth() - 0.5f, getHeight() - 0.5f, paint);
    }
}
