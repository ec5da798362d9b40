package com.briratec.app.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Displays a list view with a view (bottomView) that will
 * take up the last positions on the bottom of all of the view group's height
 * or will go immediately below the last bit of content depending on whether or
 * not all of the children of the list + emptyview + bottomview would take up more
 * space than the view itself (this).  The emptyview will be displayed if the
 * list has no children so make sure styling for the emptyView allows remaining
 * space to take up all the remaining space in the parent or else you'll see the
 * emptyview drawn behind the bottomView which takes up the rest of the parent
 */

public class ListViewWithBottomView extends LinearLayout {
    private ListView listView;
    private View emptyView;
    private View bottomView;

    public ListViewWithBottomView(Context context) {
        super(context);
        init();
    }

    public ListViewWithBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListViewWithBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    /**
     * Turns a child's layout dimension into a measure spec. WRAP_CONTENT gives AT_MOST and
     * MATCH_PARENT gives EXACTLY, both of parent minus padding; any other value is taken as exact
     * pixels. A parent of 500 with margins 16 and MATCH_PARENT gives EXACTLY 484.
     */
    private int specFromLayoutParam(int parentDimension
            , int layoutParam, int padding) {
        int spec;
        switch (layoutParam) {
            case ViewGroup.LayoutParams.WRAP_CONTENT:
                spec = MeasureSpec.makeMeasureSpec(parentDimension - padding, MeasureSpec.AT_MOST);
                break;
            case ViewGroup.LayoutParams.MATCH_PARENT:
                spec = MeasureSpec.makeMeasureSpec(parentDimension - padding, MeasureSpec.EXACTLY);
                break;
            default:
                spec = MeasureSpec.makeMeasureSpec(layoutParam, MeasureSpec.EXACTLY);
                break;
        }
        return spec;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child order is fixed: the ListView first, the bottom view last, and an optional empty
        // view between them. A non-ListView first child throws ClassCastException.
        switch(getChildCount()) {
            case 2:
                listView = (ListView) getChildAt(0);
                emptyView = null;
                bottomView = getChildAt(1);
                break;
            case 3:
                listView = (ListView) getChildAt(0);
                emptyView = getChildAt(1);
                bottomView = getChildAt(2);
                break;
            default:
                throw new IllegalStateException("must have exactly 2 or 3 children in ListViewWithBottomView");
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left, top, right, bottom;
        View emptyOrList;
        // The empty view replaces the list only when the list has no items and an empty view
        // exists.
        if (listView.getCount() > 0 || emptyView == null) {
            emptyOrList = listView;
        } else {
            emptyOrList = emptyView;
        }

        LinearLayout.LayoutParams emptyOrListLayoutParams = (LayoutParams) emptyOrList.getLayoutParams();
        LinearLayout.LayoutParams bottomViewLayoutParams = (LayoutParams) bottomView.getLayoutParams();

        // calculate full height of emptyOrListView and bottomView with layout params
        int viewHeight = emptyOrListLayoutParams.topMargin + emptyOrListLayoutParams.bottomMargin + bottomViewLayoutParams.topMargin + bottomViewLayoutParams.bottomMargin;
        // The sum counts both views' vertical margins and this layout's vertical padding.
        viewHeight += emptyOrList.getMeasuredHeight() + bottomView.getMeasuredHeight();
        viewHeight += getPaddingTop() + getPaddingBottom();

        if (viewHeight < getMeasuredHeight()) {  // all views fit on one screen, place display immediately after the listview/emptyView
            // layout top view
            left = getPaddingLeft() + emptyOrListLayoutParams.leftMargin;
            top = getPaddingTop() + emptyOrListLayoutParams.topMargin;
            right = left + emptyOrList.getMeasuredWidth();
            bottom = top + emptyOrList.getMeasuredHeight();
            emptyOrList.layout(left, top, right, bottom);

            // displays this view after the listview or empty view based on gravity
            int gravity = bottomViewLayoutParams.gravity;
            // Horizontal position uses only the bottom view's left margin, not padding.
            left = bottomViewLayoutParams.leftMargin;
            switch(gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.BOTTOM:
                    // Only the vertical part of the gravity is compared, so combined flags such as
                    // BOTTOM|CENTER_HORIZONTAL are placed at the bottom.
                    top = getMeasuredHeight() - bottomView.getMeasuredHeight() - bottomViewLayoutParams.bottomMargin;
                    break;
                case Gravity.CENTER_VERTICAL:
                case Gravity.CENTER:
                    // Centres the bottom view in the gap below the list. Height 800, list bottom
                    // 300 and view 100 give (800-300)/2 - 50 + 300 = 500.
                    top = getMeasuredHeight() - bottom;
                    top /= 2;
                    top -= bottomView.getMeasuredHeight()/2;
                    top += bottom;
                    break;
                default:
                    // Default: directly below the list, offset by its top margin.
                    top = bottomViewLayoutParams.topMargin + bottom;
                    break;
            }
            right = left + bottomView.getMeasuredWidth();
            bottom = top + bottomView.getMeasuredHeight();
            bottomView.layout(left, top, right, bottom);
        } else { // views don't fit, so place bottom view at bottom of the screen and empty or list view immediately above it
            // bottom view placed at very bottom
            left = bottomViewLayoutParams.leftMargin;
            top = getMeasuredHeight() - bottomView.getMeasuredHeight();
            top -= bottomViewLayoutParams.bottomMargin;
            right = left + bottomView.getMeasuredWidth();
            bottom = top + bottomView.getMeasuredHeight();
            bottomView.layout(left, top, right, bottom);

            // listView/emptyview ends immediately above bottomView's top
            bottom = top - bottomViewLayoutParams.topMargin;
            left = getPaddingLeft() + emptyOrListLayoutParams.leftMargin;
            top = getPaddingTop() + emptyOrListLayoutParams.topMargin;
            right = left + emptyOrList.getMeasuredWidth();
            emptyOrList.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // LinearLayout measures all children first. The bottom view is then re-measured against
        // the full parent, so its size does not depend on the space the list leaves.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        LinearLayout.LayoutParams bottomViewLayoutParams = (LayoutParams) bottomView.getLayoutParams();
        // measure child's height and width from their own LayoutParams
        int height = specFromLayoutParam(getMeasuredHeight(),
                bottomViewLayoutParams.height,
                bottomViewLayoutParams.topMargin + bottomViewLayoutParams.bottomMargin);
        int width = specFromLayoutParam(getMeasuredWidth(),
                bottomViewLayoutParams.width,
                bottomViewLayoutParams.leftMargin + bottomViewLayoutParams.rightMargin);
        // Parent 800x480, WRAP_CONTENT height, margins 10+10: the view gets AT_MOST 780.
        bottomView.measure(width, height);
    }
}
