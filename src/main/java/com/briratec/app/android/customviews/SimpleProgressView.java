package com.briratec.app.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A very basic progress view. It just supports setting progress as an int from 0 to 100. This view
 * works by using the width as a percentage buffer.
 */
public class SimpleProgressView extends View {
    private int progress = 0;

    public SimpleProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width is the parent's size scaled by progress. For example, 400 px at 25 gives 100 px;
        // multiplying first keeps integer rounding to the last step.
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) *
                progress / 100, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    public void setProgress(final int progressInteger) {
        this.progress = progressInteger;
        // The width is decided in onMeasure, so a new layout pass is needed; invalidate alone
        // would not resize the bar.
        requestLayout();
    }
}
