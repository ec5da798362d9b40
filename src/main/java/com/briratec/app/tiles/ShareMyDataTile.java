/*
 * Hosts one child view that fills the tile's padded area and opens one of two share-data screens.
 * A stored flag picks the screen: while a report is being generated, it leads to the processing
 * screen. `inflate` builds the tile from its layout and tags it with its save type. Each click
 * logs an analytics event before the base class handles it.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.SharedPreferencesUtil;

public class ShareMyDataTile extends Tile {
    public ShareMyDataTile(Context context, AttributeSet attrs) {
        super(context, attrs, readSize(context, attrs));
    }

    private static int readSize(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TileAttributes, 0, 0);
        try {
            // Index 0 is the first attribute in the `TileAttributes` styleable, read as a size
            // ordinal that defaults to `Size.ANY`; `finally` recycles the `TypedArray` even if the
            // read throws.
            return a.getInteger(0, Size.ANY.ordinal());
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The child is given exactly the tile's size minus padding, e.g. 300 px wide with 16 px on
        // each side gives 268 px. Only child 0 is measured, so the layout must supply at least one
        // child.
        int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getMeasuredWidth() -
                getPaddingLeft() - getPaddingRight(), View.MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getMeasuredHeight() -
                getPaddingTop() - getPaddingBottom(), View.MeasureSpec.EXACTLY);
        getChildAt(0).measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The child is placed at the padding origin and given its own measured (padded) size.
        getChildAt(0).layout( getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + getChildAt(0).getMeasuredWidth(),
                getPaddingTop() + getChildAt(0).getMeasuredHeight());
    }

    public static ShareMyDataTile inflate(Context context, ViewGroup container){
        // Passing false for attach keeps the container only as the source of layout params, so the
        // caller adds the view. The layout's root must be a `ShareMyDataTile` for the cast to
        // hold.
        return ((ShareMyDataTile) LayoutInflater.from(context)
                .inflate(R.layout.share_my_data_tile, container, false)).init();
    }

    private ShareMyDataTile init() {
        setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_SHARE_MY_DATA);
        return this;
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType(){
        // The flag is read on every call, so the screen chosen follows the preference at the
        // moment of asking.
        if(SharedPreferencesUtil.getGeneratingReport(getContext())){
            return BriratecMainActivity.FragmentType.SHARE_MY_DATA_PROCESSING_REPORT;
        }
        else {
            return BriratecMainActivity.FragmentType.SHARE_MY_DATA;
        }
    }

    @Override
    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher) {
        // The event is logged before the base click handling runs.
        GoogleAnalyticsUtil.createGaLog(getContext().getString(R.string.ga_category_button),
                getContext().getString(R.string.ga_action_click), "Share My Data Tile");

        super.onClick(fragmentLauncher);
    }
}
