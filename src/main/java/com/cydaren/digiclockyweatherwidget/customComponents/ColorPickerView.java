/*
 * Holds one colour as hue, saturation, value and alpha fields and shows it as a square, a vertical
 * hue bar to its right and an optional alpha bar below. onMeasure derives the height from the
 * width. onSizeChanged lays out the three rectangles from that width. onDraw paints gradients and
 * one marker per part from the fields, and onTouchEvent maps touches back to the fields. The part
 * hit by ACTION_DOWN is kept in touched, so a drag stays bound to that part even when it leaves
 * it.
 */
package com.cydaren.digiclockyweatherwidget.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a saturation/value square, a hue bar beside it and, when visible, an alpha bar
 * below. A touch that starts in one of them moves its marker and changes the colour.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Every pixel size below scales with this, so the layout keeps its proportions across screen
     * densities.
     */
    private final float density = getResources().getDisplayMetrics().density;
    /** Space around the drawn parts, so the markers at their edges stay whole. */
    private final float drawingOffset = 6 * density;
    private final float barWidth = 30 * density;
    private final float spacing = 10 * density;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    /**
     * Part chosen by the last ACTION_DOWN, or null when the press began outside every part; later
     * events edit only this part.
     */
    private RectF touched;

    /**
     * Hue runs from 0 to 360 degrees, with 360 at the top of the hue bar; sat and val run from 0
     * to 1. The starting values with alpha 0xFF give opaque black.
     */
    private float hue = 360f, sat = 0f, val = 0f;
    private int alpha = 0xFF;
    private boolean showAlpha = false;
    private OnColorChangedListener listener;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public float getDrawingOffset() {
        return drawingOffset;
    }

    public void setAlphaSliderVisible(boolean visible) {
        showAlpha = visible;
        requestLayout();
        invalidate();
    }

    public int getColor() {
        // The ARGB value is rebuilt on each call. For example, hue 0, sat 1, val 1 and alpha 0x80
        // give 0x80FF0000.
        return Color.HSVToColor(alpha, new float[]{hue, sat, val});
    }

    /** Shows the colour; with callback, the listener hears of it. */
    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        if (callback && listener != null) listener.onColorChanged(getColor());
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit the view takes 300 dp; otherwise it takes the given width, whatever
        // the mode.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) width = (int) (300 * density);
        // The square's side is the width left after both margins, the gap and the hue bar. At
        // density 1 and width 300 that is 300 - 12 - 10 - 30 = 248, so the height is 260, or 300
        // with the alpha bar.
        float square = width - 2 * drawingOffset - spacing - barWidth;
        float height = square + 2 * drawingOffset + (showAlpha ? spacing + barWidth : 0);
        setMeasuredDimension(width, (int) height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Repeats onMeasure's arithmetic with the real width, so the rectangles match the measured
        // size. The alpha bar spans the square and the hue bar together.
        float square = w - 2 * drawingOffset - spacing - barWidth;
        satValRect.set(drawingOffset, drawingOffset, drawingOffset + square, drawingOffset + square);
        hueRect.set(satValRect.right + spacing, drawingOffset, w - drawingOffset, satValRect.bottom);
        alphaRect.set(drawingOffset, satValRect.bottom + spacing, hueRect.right, satValRect.bottom + spacing + barWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF r = satValRect;
        int pureHue = Color.HSVToColor(new float[]{hue, 1f, 1f});
        paint.setShader(new LinearGradient(r.left, 0, r.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP));
        canvas.drawRect(r, paint);
        // The second layer goes from transparent at the top to black at the bottom over the
        // white-to-hue layer. So the top right shows the pure hue, the top left white, and the
        // bottom edge black.
        paint.setShader(new LinearGradient(0, r.top, 0, r.bottom, 0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(r, paint);
        // Value is inverted for y because full value sits at the top of the square.
        drawMarker(canvas, r.left + sat * r.width(), r.top + (1 - val) * r.height());

        int[] hues = new int[7];
        // Seven stops from 360 down to 0 degrees in 60-degree steps put red at both ends, with 360
        // at the top, as the marker formula below expects.
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        drawMarker(canvas, hueRect.centerX(), hueRect.top + (360f - hue) / 360f * hueRect.height());

        if (showAlpha) {
            // The alpha bar fades from the colour fully transparent to fully opaque, over a grey
            // backing that makes the transparency visible.
            int opaque = getColor() | 0xFF000000;
            paint.setShader(null);
            paint.setColor(0xFF888888);
            canvas.drawRect(alphaRect, paint);
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
                    opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            // For example, alpha 0x80 puts the marker about halfway along the bar.
            drawMarker(canvas, alphaRect.left + alpha / 255f * alphaRect.width(), alphaRect.centerY());
        }
        paint.setShader(null);
    }

    private void drawMarker(Canvas canvas, float x, float y) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.WHITE);
        // A radius of drawingOffset minus 1 dp plus half of the 2 dp stroke reaches exactly
        // drawingOffset, so markers at the edges stay inside the margin.
        canvas.drawCircle(x, y, drawingOffset - density, paint);
        // Restored so the drawRect calls after a marker fill their area again.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touched = null;
            // The rectangles don't overlap, so at most one matches. The alpha entry is null while
            // the bar is hidden, so a press there selects nothing.
            for (RectF r : new RectF[]{satValRect, hueRect, showAlpha ? alphaRect : null}) {
                if (r != null && r.contains(x, y)) touched = r;
            }
        }
        // UP and CANCEL end the gesture without changing the colour. ACTION_DOWN itself falls
        // through and edits the colour, and returning true for it keeps the following MOVE events
        // coming.
        if (touched == null || event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            return touched != null;
        }
        // Clamping holds drags past an edge at the nearest end; for example, 20 px left of the
        // part gives fx 0.
        float fx = clamp((x - touched.left) / touched.width());
        float fy = clamp((y - touched.top) / touched.height());
        if (touched == satValRect) {
            sat = fx;
            val = 1 - fy;
        } else if (touched == hueRect) {
            // For example, a touch a quarter of the way down the bar gives 360 - 90 = 270 degrees.
            hue = 360f - fy * 360f;
        } else {
            // For example, fx 0.25 gives round(63.75) = 64, which is 0x40.
            alpha = Math.round(fx * 255);
        }
        if (listener != null) listener.onColorChanged(getColor());
        invalidate();
        return true;
    }

    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
