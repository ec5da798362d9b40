/*
 * A card tile whose click, through the inherited onClick, asks the fragment launcher for the
 * in-app purchases screen with no bundle. It is built from a layout resource by inflate and tagged
 * with the store save type in its constructor. Its layout and measure overrides place every child
 * at the top-left padding corner and, when the parent leaves the height open, size the tile to its
 * first child.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;

/**
 * Tile that opens the in-app purchases screen.
 */
public class StoreTile extends Tile
{
    public StoreTile(Context context, AttributeSet attributeSet)
    {
        // Size.ANY makes Tile.onMeasure defer to CardView measuring, which this class's onMeasure
        // calls first.
        super(context, attributeSet, Size.ANY) ;

        setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_STORE) ;
    }

    public static StoreTile inflate(Context context, ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(context);

        return (StoreTile) inflater.inflate(R.layout.store_tile_layout, parent, false);
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType()
    {
        return BriratecMainActivity.FragmentType.IN_APP_PURCHASES ;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + getChildAt(i).getMeasuredWidth(), getPaddingTop() + getChildAt(i).getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
        {
            // Requires at least one child from the inflated layout; the first child's measured
            // height becomes the tile height.
            setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
        }
    }
}
