/*
 * Tile that hosts a single inflated child and opens the tutorial slides when clicked. inflate
 * builds it from its layout and tags it with the onboarding save type.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.fragments.TilesFragment;

public class OnboardingTile extends Tile {

    public OnboardingTile(Context context, AttributeSet attrs) {
        super(context, attrs, readSize(context, attrs));
    }

    /**
     * Static so it can run inside the super(...) call. It reads attribute index 0 as the size and
     * defaults to the ordinal of Size.ANY.
     */
    private static int readSize(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TileAttributes,
                0, 0);
        // The finally block recycles the TypedArray even if the read throws.
        try {
            return a.getInteger(0, Size.ANY.ordinal());
        } finally {
            a.recycle();
        }
    }

    public static OnboardingTile inflate(Context context, ViewGroup viewGroup) {
        // The root of onboarding_tile must be an OnboardingTile. Passing false inflates it without
        // attaching it to viewGroup.
        return ((OnboardingTile) LayoutInflater.from(context)
                .inflate(R.layout.onboarding_tile, viewGroup, false)).init();
    }

    private OnboardingTile init() {
        setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_ONBOARDING);
        return this;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only child 0 is laid out, so the layout needs at least one child.
        getChildAt(0).layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + getChildAt(0).getMeasuredWidth(),
                getPaddingTop() + getChildAt(0).getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The child gets exactly the tile's inner area, with padding subtracted on each side.
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public void onClick(TilesFragment.FragmentLauncher launcher) {
        // The fragment type must be set before run so the launcher opens the tutorial slides.
        launcher.setFragmentType(BriratecMainActivity.FragmentType.TUTORIAL_SLIDES);
        launcher.run();
    }
}
