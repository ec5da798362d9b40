/*
 * A ScrollView that turns off overscroll and requires a BriratecScrollContentViewGroup as its
 * first child. It passes every new vertical scroll offset on to that child.
 */
package com.briratec.app.android.customviews.scrollheader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class BriratecScrollView extends ScrollView {

	private BriratecScrollContentViewGroup child;

	public BriratecScrollView(Context context) {
		super(context);
		build();
	}

	public BriratecScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		build();
	}

	public BriratecScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		build();
	}

	private void build() {
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The check runs once after inflation, so a missing or wrong child fails when the layout
		// loads.
		if (getChildCount() < 1 || !(getChildAt(0) instanceof BriratecScrollContentViewGroup)) {
			throw new IllegalArgumentException("Must have " + BriratecScrollContentViewGroup.class
					.getSimpleName() + " as child of " + BriratecScrollView.class.getSimpleName());
		}
		child = (BriratecScrollContentViewGroup) getChildAt(0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Only the new top offset is passed on; the horizontal and old offsets are not used.
		child.onScroll(t);
	}

}
