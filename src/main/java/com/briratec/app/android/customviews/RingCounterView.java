/*
 * Draws a circular progress ring: a filled arc from the top sweeping clockwise by a set number of
 * degrees, then a shadowed unfilled arc for the rest, with a short line in the background paint
 * crossing the ring at each end of the filled arc. onMeasure fixes a square size and the diameter,
 * onSizeChanged derives the arc rectangle and stroke widths from them, and onDraw uses both.
 */
package com.briratec.app.android.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.briratec.app.android.R;

@SuppressLint("NewApi")
public class RingCounterView extends View {
    private final RectF ringRectF;
    private final Paint filledRingPaint;
    private final Paint unfilledRingPaint;
    private final Paint backgroundColor;
    private int diameter;
    /**
     * Starts at a quarter ring; setDegreesFilled caps it at 360.
     */
    private int currentDegrees = 90;
    /**
     * Shadow blur and offset for the unfilled arc; the negative offset shifts the shadow up and
     * left.
     */
    private final float SHADOW_RADIUS = 0.5f;
    private final float SHADOW_OFFSET = -1;

    public RingCounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Initialize ring drawing variables
        filledRingPaint = new Paint();
        filledRingPaint.setStyle(Paint.Style.STROKE);
        filledRingPaint.setAntiAlias(true);
        unfilledRingPaint = new Paint();
        unfilledRingPaint.setColor(ContextCompat.getColor(getContext(), R.color.unfilled_ring_color));
        unfilledRingPaint.setStyle(Paint.Style.STROKE);
        unfilledRingPaint.setAntiAlias(true);
        unfilledRingPaint.setShadowLayer(SHADOW_RADIUS, SHADOW_OFFSET, SHADOW_OFFSET, ContextCompat.getColor(getContext(), R.color.shadow));
        ringRectF = new RectF(0, 0, 0, 0);
        backgroundColor = new Paint();
        backgroundColor.setColor(Color.rgb(255, 255, 255));
        backgroundColor.setAntiAlias(true);

        this.invalidate();
    }

    /**
     * Space kept for the shadow: 0.5 + |-1| = 1.5px.
     */
    private float getShadowPadding() {
        return SHADOW_RADIUS + Math.abs(SHADOW_OFFSET);
    }

    protected int getDiameter() {
        return diameter;
    }

    protected float getStrokeWidth() {
        return unfilledRingPaint.getStrokeWidth();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Angle 270 points straight up on the canvas, so the filled arc starts at twelve o'clock
        // and the unfilled arc resumes exactly where it stops, the two covering 360 degrees.
        canvas.drawArc(ringRectF, 270, currentDegrees, false, filledRingPaint);
        canvas.drawArc(ringRectF, 270 + currentDegrees, 360 - currentDegrees, false, unfilledRingPaint);

        //make the beginninng and end of the arcs have a line going toward the center
        float startX = getWidth() / 2;
        float startY = getHeight() / 2 - diameter / 2;
        float stopX = getWidth() / 2;
        float stopY = getHeight() / 2 - diameter / 2 + filledRingPaint.getStrokeWidth();
        canvas.drawLine(startX, startY, stopX, stopY, backgroundColor);

        // currentDegrees - 90 is the filled arc's end angle counted from three o'clock, as the
        // canvas counts it. At 90 degrees it is 0, so the line runs from radius diameter/2 inward
        // by one stroke width along the horizontal radius. Coordinates are truncated to whole
        // pixels before the centre is added.
        double radianAngle = Math.toRadians(currentDegrees - 90);
        startX = (int) ((int) (diameter * Math.cos(radianAngle) / 2.0) - filledRingPaint.getStrokeWidth() * Math.cos(radianAngle));
        startY = (int) ((int) (diameter * Math.sin(radianAngle) / 2.0) - filledRingPaint.getStrokeWidth() * Math.sin(radianAngle));
        stopX = (int) (diameter * Math.cos(radianAngle) / 2.0);
        stopY = (int) (diameter * Math.sin(radianAngle) / 2.0);
        canvas.drawLine(startX + getWidth() / 2, startY + getHeight() / 2, stopX + getWidth() / 2, stopY + getHeight() / 2, backgroundColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A 200 by 300 spec gives a 200px square and diameter (int) 198.5 = 198.
        int newSize = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        diameter = (int) (newSize - getShadowPadding());
        setMeasuredDimension(newSize, newSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        final float ringStrokeWidthRatio = 0.066f;
        // At 200px high the stroke is 13.2px, so the arc rectangle spans 8.1 to 191.4. The stroke
        // straddles that path, putting the ring's outer edge at 1.5 and 198.
        float ringStrokeWidth = getHeight() * ringStrokeWidthRatio;
        float shadowPadding = getShadowPadding();
        ringRectF.left = shadowPadding + ringStrokeWidth / 2;
        ringRectF.top = shadowPadding + ringStrokeWidth / 2;
        ringRectF.bottom = diameter - ringStrokeWidth / 2;
        ringRectF.right = diameter - ringStrokeWidth / 2;

        unfilledRingPaint.setStrokeWidth(ringStrokeWidth);
        filledRingPaint.setStrokeWidth(ringStrokeWidth);
        // The marker lines are a third as thick as the ring.
        backgroundColor.setStrokeWidth(ringStrokeWidth / 3);
    }

    /**
     * Zeroes the shadow, though the 1.5px shadow padding stays reserved in the diameter.
     */
    protected void removeShadow() {
        unfilledRingPaint.setShadowLayer(0, 0, 0, ContextCompat.getColor(getContext(), R.color.shadow));
    }

    /**
     * The new colour is used from the next draw onward, as these setters do not invalidate.
     */
    public void setColor(int color) {
        filledRingPaint.setColor(color);
    }

    public void setColor(int r, int g, int b) {
        filledRingPaint.setColor(Color.rgb(r, g, b));
    }

    public void setDegreesFilled(int degrees) {
        if (degrees != currentDegrees) {
            // Only the upper bound is clamped, so 360 or more fills the whole ring; the view
            // redraws only when the request differs from the current value.
            if (degrees < 360) {
                currentDegrees = degrees;
            } else {
                currentDegrees = 360;
            }
            this.invalidate();
        }
    }

    public void setUnfilledRingColor(int color) {
        unfilledRingPaint.setColor(color);
    }
}
