/*
 * Relays out a RelativeLayout so that its last child sits beside its first when both fit across
 * the layout's width, and below it when they do not. The decision uses the widths measured in the
 * current pass, and any change to the rule triggers a second measure in the same call.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class AdjustableRelativeLayout extends RelativeLayout {

    public AdjustableRelativeLayout(Context context) {
        super(context);
    }

    public AdjustableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The rule is decided from this pass's measurements; a change measures again at once.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With fewer than two children there is no pair to compare, so plain measuring is kept.
        if (getChildCount() >= 2) {
            View lastVisibleView = getChildAt(getChildCount() - 1);
            View firstVisibleView = getChildAt(0);
            RelativeLayout.LayoutParams params = (LayoutParams) lastVisibleView.getLayoutParams();
            // A rules entry of 0 means the last child has no BELOW anchor yet. For example,
            // children 120 and 150 wide in a 240-wide layout give 270 > 240, so the last child is
            // moved below the first.
            if (params.getRules()[RelativeLayout.BELOW] == 0) {
                //If this view wasn't already correctly formatted
                if (lastVisibleView.getMeasuredWidth() + firstVisibleView.getMeasuredWidth() > getMeasuredWidth()) {
                    // The anchor is the first child's id, so that child needs an id for the rule
                    // to place anything.
                    params.addRule(RelativeLayout.BELOW, firstVisibleView.getId());
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                if (lastVisibleView.getMeasuredWidth() + firstVisibleView.getMeasuredWidth() <= getMeasuredWidth()) {
                    params.removeRule(RelativeLayout.BELOW);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }
}
