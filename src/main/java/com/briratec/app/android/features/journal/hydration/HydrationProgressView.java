/*
 * Draws eight cup bitmaps in a row as a gauge for a fraction from 0 to 1. Cups below the fraction
 * are full, one cup is partly filled from the bottom, and the rest are empty. setProgress stores
 * the clamped fraction and requests a redraw, and onDraw derives the cup split from it. onMeasure
 * asks for eight cups wide and one cup high when the parent leaves the size open. Bitmaps and
 * display metrics are loaded once in init, which every constructor runs.
 */
package com.briratec.app.android.features.journal.hydration;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.briratec.app.android.R;

public class HydrationProgressView extends View {

    /**
     * Each cup stands for one eighth of the goal, which matches the 0.125 step used in onDraw.
     */
    private final int TOTAL_CUPS = 8;

    /**
     * Lets getScaledWidth and getScaledHeight convert the bitmap size to the screen density.
     */
    private DisplayMetrics metrics;

    private Rect dst = new Rect();
    private Rect src = new Rect();

    private Bitmap emptyCup;
    private Bitmap fullCup;

    /**
     * Fraction of the goal reached, at most 1.0, and set only by setProgress.
     */
    private double percent;

    public HydrationProgressView(Context context) {
        super(context);
        init(context);
    }

    public HydrationProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HydrationProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.fullCup = BitmapFactory.decodeResource(context.getResources(), R.drawable.water_fill);
        this.emptyCup = BitmapFactory.decodeResource(context.getResources(), R.drawable.water_empty);
        metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // For example, percent 0.3 gives 0.3 / 0.125 = 2.4, so 2 full cups, and the remainder 0.05
        // / 0.125 = 0.4 of the third cup is filled.
        int fullCups = (int)(percent / 0.125);
        double percentOfLastCup = (percent % 0.125) / 0.125;

        int cupWidth = fullCup.getScaledWidth(metrics);
        int cupHeight = fullCup.getScaledHeight(metrics);

        dst.set(0, 0, cupWidth, cupHeight);

        // Step between cup left edges: the spare width split into seven gaps between eight cups,
        // plus one cup width. For example, width 800 and cup 80 give (800 - 640) / 7 = 22, so a
        // step of 102.
        int xOffset = (getMeasuredWidth() - cupWidth * TOTAL_CUPS) / (TOTAL_CUPS - 1) + cupWidth;

        for (int i = 0; i < fullCups; i++) {
            canvas.drawBitmap(this.fullCup, null, dst, null);
            dst.offset(xOffset, 0);
        }

        // Skipped only at percent 1.0, when all eight cups are already full. At an exact multiple
        // of 0.125 the fill height is 0, so this draws a whole empty cup.
        if (fullCups < TOTAL_CUPS) {
            // With cupHeight 100 and fill 0.4, the top 60 source rows come from the empty bitmap
            // and the bottom 40 from the full one. Each is drawn into the matching part of dst.
            int lastCupHeight = (int) (percentOfLastCup * cupHeight);

            src.set(0, 0, cupWidth, cupHeight - lastCupHeight);
            dst.bottom -= lastCupHeight;
            canvas.drawBitmap(this.emptyCup, src, dst, null);

            src.set(0, src.bottom, cupWidth, cupHeight);
            dst.top = dst.bottom;
            dst.bottom += lastCupHeight;
            canvas.drawBitmap(this.fullCup, src, dst, null);
            dst.offset(xOffset, 0);
        }

        // The split moved dst.top down. Resetting it restores full height, since dst.bottom
        // already ends at cupHeight.
        dst.top = 0;

        // Starts after the partial cup, so a fraction from 0 to 1 yields exactly eight cups in
        // total.
        for (int j = fullCups + 1; j < TOTAL_CUPS; j++) {
            canvas.drawBitmap(this.emptyCup, null, dst, null);
            dst.offset(xOffset, 0);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Unless the parent fixes the width, the view takes eight cups plus padding, even under an
        // AT_MOST limit. Height is one cup plus padding, capped only by an AT_MOST limit.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            int contentWidth = fullCup.getScaledWidth(metrics) * TOTAL_CUPS + getPaddingLeft() + getPaddingRight();
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
        }

        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int contentHeight = fullCup.getScaledHeight(metrics) + getPaddingBottom() + getPaddingTop();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                contentHeight = Math.min(contentHeight, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setProgress(double progress, double goal) {
        // For example, 2500 of a 2000 goal gives 1.0. postInvalidate schedules the redraw and may
        // be called off the UI thread.
        this.percent = Math.min(1.0, progress / goal);
        postInvalidate();
    }

}
