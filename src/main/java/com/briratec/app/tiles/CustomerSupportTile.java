/*
 * Shows a tile whose tap starts a support call through CallSupportUtil instead of opening a
 * fragment. The static inflate casts the inflated layout, and init sets the tile's save type.
 * Measuring and layout make its first child exactly fill the area inside the padding.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.util.CallSupportUtil;

public class CustomerSupportTile extends Tile {

    public static CustomerSupportTile inflate(Context context, ViewGroup rootView) {
        return ((CustomerSupportTile) LayoutInflater.from(context).inflate(R.layout.customer_support_tile, rootView, false)).init();
    }

    public CustomerSupportTile(Context context, AttributeSet attrs) {
        super(context, attrs, readSize(context, attrs));
    }

    /**
     * Reads the integer at index 0 of TileAttributes, defaulting to the ordinal of Size.ANY, and
     * recycles the array in finally.
     */
    private static int readSize(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        try {
            return a.getInteger(0, Size.ANY.ordinal());
        } finally {
            a.recycle();
        }
    }

    private CustomerSupportTile init() {
        setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_CUSTOMER_SUPPORT);
        return this;
    }

    @Override
    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher) {
        CallSupportUtil.callSupport(getContext());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the first child is placed, stretched to fill the padded area; any other children
        // are never laid out.
        getChildAt(0).layout(getPaddingLeft(), getPaddingTop(), getMeasuredWidth() - getPaddingRight(), getMeasuredHeight() - getPaddingBottom());

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The child gets exact specs equal to the tile's size minus the padding, for example a 300
        // px wide tile with 16 px side padding gives a 268 px wide child.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);

        getChildAt(0).measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }
}
