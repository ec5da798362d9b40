/*
 * Lays out a content child pushed down by the header's measured height and moves an optional
 * header on its own, using a bottom edge that follows the scroll position. BriratecScrollView
 * passes each scroll offset to onScroll, which recomputes headerBottom and then runs onLayout
 * directly. onMeasure records the header height and adds it to the measured height. When that
 * height changes, onMeasure also corrects headerBottom and scrolls the parent by the difference.
 */
package com.briratec.app.android.customviews.scrollheader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places a content child below a header's height and moves the header separately on each scroll
 * reported by its BriratecScrollView.
 */
public class BriratecScrollContentViewGroup extends ViewGroup {

	private View headerView;
	private View contentView;
	private int headerHeight;
	/**
	 * This is the Y of the header's bottom edge in this view's coordinates. The header is laid out
	 * from headerBottom minus headerHeight down to headerBottom.
	 */
	private int headerBottom;
	private int prevScrollY;
	/**
	 * Set once the header has scrolled fully above the visible top, and cleared when the clamp in
	 * calculateHeaderBottom pins the header there.
	 */
	private boolean canAppear = false;

	public BriratecScrollContentViewGroup(Context context) {
		super(context);
	}

	public BriratecScrollContentViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BriratecScrollContentViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private int calculateBottomForHeader(int scrollY) {
		// The bottom edge starts at twice the header height and rises by a quarter of the scroll
		// distance; a 100-pixel header at scroll 400 gives 200 - 100 = 100.
		return headerHeight * 2 - (scrollY / 4);
	}

	private void calculateHeaderBottom(int scrollY) {
		if (scrollY > headerHeight && canAppear) {
			headerBottom = calculateBottomForHeader(scrollY);
		}

		// The header's top may not sink below the visible top, scrollY, so it is pinned there and
		// stops reappearing.
		if (headerBottom > headerHeight + scrollY) {
			headerBottom = headerHeight + scrollY;
			canAppear = false;
		}

		// With a 100-pixel header at scroll 200, the formula gives 150, which is above 200, so the
		// header is fully hidden and may appear again.
		if (scrollY > headerHeight && calculateBottomForHeader(scrollY) < scrollY) {
			canAppear = true;
		}

	}

	private void scrollTo(int y) {
		((BriratecScrollView) getParent()).scrollTo(0, y);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getParent() != null && !(getParent() instanceof BriratecScrollView)) {
			throw new IllegalStateException("BriratecScrollView must be the " +
					"parent of BriratecScrollContentViewGroup");
		}

		switch (getChildCount()) {
			case 1:
				contentView = getChildAt(0);
				break;
			case 2:
				// With two children the first is the content and the second is the header.
				headerView = getChildAt(1);
				contentView = getChildAt(0);
				break;
			default:
				throw new RuntimeException(BriratecScrollContentViewGroup.class
						.getSimpleName() + " must have 1 or 2 children");
		}
		requestLayout();// declare there is an imminent layout pass to come
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (contentView != null) {
			contentView.layout(l, t + headerHeight, r, t + headerHeight
					+ contentView.getMeasuredHeight());
		}
		if (headerView != null) {
			headerView.layout(l, t + headerBottom - headerHeight, r, t
					+ headerBottom);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int oldHeaderHeight = headerHeight;
		contentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				heightMeasureSpec, MeasureSpec.UNSPECIFIED));
		if (headerView != null && headerView.getVisibility() == View.VISIBLE) {
			headerView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					heightMeasureSpec, MeasureSpec.UNSPECIFIED));
			headerHeight = headerView.getMeasuredHeight();
		} else {
			headerHeight = 0;
		}

		setMeasuredDimension(width, (contentView.getMeasuredHeight() + headerHeight));
		if (oldHeaderHeight != headerHeight) {
			int diff = headerHeight - oldHeaderHeight;
			if (headerBottom <= prevScrollY) {
				headerBottom = headerHeight;
			} else if (diff > 0) {
				headerBottom = headerBottom + diff + (headerHeight - oldHeaderHeight);
			} else if (headerBottom > headerHeight + prevScrollY) {
				headerBottom = prevScrollY + headerHeight;
			}
			// The parent scrolls by the same amount the content moved down, or up when diff is
			// negative.
			scrollTo(prevScrollY + diff);
		}

	}

	@SuppressLint("WrongCall")
	public void onScroll(int scrollY) {
		prevScrollY = scrollY;
		calculateHeaderBottom(scrollY);
		// onLayout is called directly, which the SuppressLint covers, to move the children without
		// a new measure pass.
		onLayout(true, getLeft(), getTop(), getRight(), getBottom());
	}
}
