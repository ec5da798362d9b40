/*
 * Arranges up to three active children in a header bar: a left button at the left padding, an
 * optional right button against the right padding, and a middle view centred horizontally but
 * never starting before the left view ends. The set methods choose which child fills each slot by
 * id, hiding the old one with GONE and showing the new one. onMeasure measures only the active
 * children and reserves width for the side views, then onLayout places them from those measured
 * sizes.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratec.app.android.R;

public class HeaderBar extends RelativeLayout {
    /**
     * Each constant holds the id of the child shown in the left slot; NONE carries -1, which
     * setLeftView treats as no view because only ids above zero are looked up.
     */
    public enum LeftButton {
        MENU(R.id.nav_button),
        BACK(R.id.back_button),
        CANCEL(R.id.cancel_button),
        NONE(-1);
        private final int viewId;
        LeftButton(int viewId) {
            this.viewId = viewId;
        }
        public int getViewId() {
            return viewId;
        }
    }
    /**
     * Same mapping for the right slot, with NONE leaving it empty in setRightView.
     */
    public enum RightButton {
        REFRESH(R.id.refreshButton),
        COMPOSE(R.id.composeButton),
        PORTRAIT(R.id.portrait),
        ADD_FRIENDS(R.id.addFriendButton),
        SAVE(R.id.saveButton),
        CALENDAR(R.id.calendarButton),
        EDIT(R.id.editButton),
        NONE(-1);
        private final int viewId;
        RightButton(int viewId) {
            this.viewId = viewId;
        }
        public int getViewId() {
            return viewId;
        }
    }
    /**
     * The views filling each slot; null means the slot is empty and is skipped by both measuring
     * and layout.
     */
    private View leftView;
    private View middleView;
    private View rightView;

    public HeaderBar(Context context) {
        super(context);
        build();
    }

    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        build();
    }

    public HeaderBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        build();
    }

    /**
     * Sets the default left and middle slots by id and starts with no right view; whatever
     * findViewById returns here, null included, becomes the slot.
     */
    private void build() {
        leftView = findViewById(R.id.nav_button);
        middleView = findViewById(R.id.briratecNavIcon);
        rightView = null;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right;
        int top;
        int bottom;
        if (leftView != null) {
            // Centres the left view vertically: in a 56px bar a 40px button gets top 28 - 20 = 8.
            top = getMeasuredHeight()/2 - leftView.getMeasuredHeight()/2;
            right = left + leftView.getMeasuredWidth();
            bottom = top + leftView.getMeasuredHeight();
            leftView.layout(left,top,right,bottom);
        }

        if (rightView != null) {
            MarginLayoutParams rightLayoutParams = (MarginLayoutParams) rightView.getLayoutParams();
            left = getMeasuredWidth() - getPaddingRight() - rightLayoutParams.getMarginEnd() - rightView.getMeasuredWidth();
            top = getMeasuredHeight()/2 - rightView.getMeasuredHeight()/2;
            right = left + rightView.getMeasuredWidth();
            bottom = top + rightView.getMeasuredHeight();
            rightView.layout(left, top, right, bottom);
        }

        if (middleView != null) {
            // Centres the middle view, then moves it right if it would start before the left
            // view's right edge plus margins. In a 400px bar a 200px middle view starts at 100,
            // but a 120px left view with no padding or margins moves it to 120.
            left = getMeasuredWidth()/2 - middleView.getMeasuredWidth()/2;
            if (leftView != null) {
                MarginLayoutParams leftLayoutParams = (MarginLayoutParams) leftView.getLayoutParams();
                int leftViewRightPos = getPaddingLeft() + leftLayoutParams.leftMargin + leftView.getMeasuredWidth();
                leftViewRightPos += leftLayoutParams.rightMargin;
                if (left < leftViewRightPos) {
                    left = leftViewRightPos;
                }
            }
            right = left + middleView.getMeasuredWidth();
            top = getMeasuredHeight()/2 - middleView.getMeasuredHeight()/2;
            bottom = top + middleView.getMeasuredHeight();
            middleView.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar takes its own size from the specs, or the suggested minimum when unspecified, so
        // children are sized to fit the bar rather than the bar to fit them.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

        // measureChildWithMargins also subtracts the bar's padding, the child's margins and the
        // width passed as already used.
        int spec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);

        int leftPos = 0;
        if (leftView != null) {
            measureChildWithMargins(leftView, spec, 0, childHeightMeasureSpec, 0);
            MarginLayoutParams layoutParams = (MarginLayoutParams) leftView.getLayoutParams();
            leftPos += leftView.getMeasuredWidth() + layoutParams.leftMargin;
            leftPos += layoutParams.rightMargin;
        }

        int rightPos;
        if (rightView != null) {
            measureChildWithMargins(rightView, spec, leftPos, childHeightMeasureSpec, 0);
            MarginLayoutParams rightLayoutParmas = (MarginLayoutParams) rightView.getLayoutParams();
            rightPos = leftPos;
            rightPos += rightView.getMeasuredWidth() + rightLayoutParmas.leftMargin;
            rightPos += rightLayoutParmas.rightMargin;
        } else {
            // With no right view, the left view's space is reserved on both sides to keep the
            // middle centred: a 100px left view with 8px margins reserves 232px.
            rightPos = leftPos * 2;
        }

        if (leftView != null && rightView != null) {
            // With both side views, twice the wider one is reserved, margins excluded: a 100px
            // left and a 60px right view reserve 200px.
            rightPos = Math.max(leftView.getMeasuredWidth(), rightView.getMeasuredWidth()) * 2;
        }
        if (middleView != null) {
            measureChildWithMargins(middleView, spec, rightPos, childHeightMeasureSpec, 0);
        }
    }

    /**
     * Looks up any descendant by id, so it also reaches buttons that are currently hidden.
     */
    public void setButtonOnClickListener(int buttonId, OnClickListener listener) {
        View view = findViewById(buttonId);
        view.setOnClickListener(listener);
    }

    /**
     * Hides and drops the current left view first, so NONE just empties the slot, and choosing the
     * current button hides it and then shows it again.
     */
    public void setLeftView(LeftButton leftButton) {
        int nextLeftButtonId = leftButton.getViewId();
        if (leftView != null) {
            leftView.setVisibility(View.GONE);
            leftView = null;
        }
        if (nextLeftButtonId > 0) {
            leftView = findViewById(nextLeftButtonId);
            leftView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Works like setLeftView but takes a raw id; any id of zero or below only clears the middle
     * slot.
     */
    public void setMiddleViewById(int middleViewId) {
        if (middleView != null) {
            middleView.setVisibility(View.GONE);
            middleView = null;
        }
        if (middleViewId > 0) {
            middleView = findViewById(middleViewId);
            middleView.setVisibility(View.VISIBLE);
        }
    }

    public void setRightView(RightButton rightButton) {
        int nextRightViewId = rightButton.getViewId();
        if (rightView != null) {
            rightView.setVisibility(View.GONE);
            rightView = null;
        }
        if (nextRightViewId > 0) {
            rightView = findViewById(nextRightViewId);
            rightView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(int resId) {
        TextView title = (TextView) findViewById(R.id.briratecFragmentTitle);
        title.setText(resId);
    }

    public void setTitle(String title) {
        TextView titleTv = (TextView) findViewById(R.id.briratecFragmentTitle);
        titleTv.setText(title);
    }
}
