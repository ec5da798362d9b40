// Stand-in for DecoView (arc chart library): a View that draws each added series as an arc over the configured angle (the gap centered at the bottom), with no animation.
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {
    private final List<SeriesItem> series = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int totalAngle = 360;
    private int rotateAngle = 0;

    public DecoView(Context context) {
        super(context);
        init();
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DecoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Adds a series, drawn above those added before; returns its index. */
    public int addSeries(SeriesItem item) {
        series.add(item);
        invalidate();
        return series.size() - 1;
    }

    /** Removes every series. */
    public void deleteAll() {
        series.clear();
        invalidate();
    }

    /**
     * totalAngle is the sweep of a full arc (360 = a circle); the gap is centered at the bottom,
     * then the whole arc is turned by rotateAngle degrees clockwise.
     */
    public void configureAngles(int totalAngle, int rotateAngle) {
        this.totalAngle = totalAngle;
        this.rotateAngle = rotateAngle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Canvas angles start at 3 o'clock and run clockwise; 90 is the bottom.
        float startAngle = 90 + (360 - totalAngle) / 2f + rotateAngle;
        for (SeriesItem item : series) {
            float inset = item.getLineWidth() / 2;
            float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                    getHeight() - getPaddingTop() - getPaddingBottom());
            float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
            float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
            bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);

            float range = item.getMaxValue() - item.getMinValue();
            float fraction = range > 0 ? (item.getInitialValue() - item.getMinValue()) / range : 0;
            fraction = Math.max(0, Math.min(1, fraction));

            paint.setColor(item.getColor());
            paint.setStrokeWidth(item.getLineWidth());
            if (fraction > 0) {
                canvas.drawArc(bounds, startAngle, totalAngle * fraction, false, paint);
            } else if (item.showPointWhenEmpty()) {
                // A zero-length arc with round caps draws a dot at the start.
                canvas.drawArc(bounds, startAngle, 0.1f, false, paint);
            }
        }
    }
}
