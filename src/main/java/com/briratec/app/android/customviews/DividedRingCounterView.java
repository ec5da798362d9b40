/*
 * Ring counter whose ring is split into equal sections by short radial lines drawn in the tile
 * colour. Lines are drawn after the ring, and the filled arc is stopped short of the next division
 * line so the fill does not run into it. The line width follows the ring's stroke width, which is
 * copied whenever the view's size changes.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.briratec.app.android.R;

public class DividedRingCounterView extends RingCounterView {
    private final Paint backgroundColorPaint = new Paint();
    private final int sectionCount;

    public DividedRingCounterView(Context context, AttributeSet attrs, final int sectionCount) {
        super(context, attrs);
        backgroundColorPaint.setColor(ContextCompat.getColor(getContext(), R.color.blue_tile));
        backgroundColorPaint.setAntiAlias(true);
        this.sectionCount = sectionCount;

        removeShadow();
    }

    /**
     * Angles are shifted by -90 so that 0 degrees points to the top. Each line runs from the outer
     * radius inward by one stroke width and is offset to the view's centre. For example, 90
     * degrees gives radian 0, which places the line on the right-hand side.
     */
    private void drawLine(Canvas canvas, final int degreeRotation) {
        final double radian = Math.toRadians(degreeRotation - 90);
        final int endX = (int) (Math.cos(radian) * getDiameter() / 2);
        final int startX = (int) (endX - (getStrokeWidth() * Math.cos(radian)));

        final int endY = (int) (Math.sin(radian) * getDiameter() / 2);
        final int startY = (int) (endY - (getStrokeWidth() * Math.sin(radian)));

        canvas.drawLine(startX + getWidth() / 2, startY + getHeight() / 2, endX + getWidth() / 2, endY + getHeight() / 2, backgroundColorPaint);
    }

    @Override
    public void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        // The step uses integer division, so sectionCount must be non-zero. With 7 sections the
        // step is 51, and the last line lands at 357 rather than 360.
        for (int i = 1; i <= sectionCount; i++) {
            drawLine(canvas, (360 / sectionCount) * i);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        backgroundColorPaint.setStrokeWidth(getStrokeWidth());
    }

    @Override
    public void setDegreesFilled(int degrees) {
        // Finds the first division past the requested fill and clamps the fill to half a line
        // width before it. For example, with 4 sections and a width of 20, a fill of 85 is below
        // 90 and above 80, so it becomes 80, while 50 is left unchanged. Until onSizeChanged sets
        // the width it is 0, so no clamping happens.
        for (int i = 1; i <= sectionCount; i++) {
            int baseDegree = (360 / sectionCount) * i;
            if (degrees < baseDegree) {
                //Keeping us from filling into division line
                degrees = degrees > baseDegree - (int) backgroundColorPaint.getStrokeWidth() / 2 ? baseDegree - (int) backgroundColorPaint.getStrokeWidth() / 2 : degrees;
                super.setDegreesFilled(degrees);
                return;
            }
        }
        super.setDegreesFilled(degrees);
    }
}
