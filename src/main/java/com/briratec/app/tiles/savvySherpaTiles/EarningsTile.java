/*
 * Tile that shows two dollar amounts, year-to-date and last-month earnings, which are stored as
 * integer cents in shared preferences. Its size comes from the first TileAttributes value, default
 * 2, read before the Tile constructor runs. updateEarningsTile must be called after inflation so
 * both text views can be found; each amount is shown as dollars with two-digit cents, or as a dash
 * placeholder when the stored value is -1.
 */
package com.briratec.app.tiles.savvySherpaTiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.Tile;
import com.briratec.app.util.SharedPreferencesUtil;

public class EarningsTile extends Tile {

    public EarningsTile(Context context, AttributeSet attrs) {
        super(context, attrs, readTileSize(context, attrs));
        setTileSaveType(DraggableTileView.TileSaveType.TILE_EARNINGS);
    }

    /**
     * Static because it has to produce the size argument for super(); recycling in finally
     * releases the TypedArray even if reading throws.
     */
    private static int readTileSize(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TileAttributes, 0, 0);
        try {
            return a.getInteger(0, 2);
        } finally {
            a.recycle();
        }
    }

    public static EarningsTile inflate(Context context, ViewGroup root) {
        return (EarningsTile) LayoutInflater.from(context).inflate(
                R.layout.earning_tile_layout, root, false);
    }

    private void setEarningsText(TypefaceTextView earningsTextView, int earningsInCents) {
        // -1 is treated as a sentinel and shown as "--" instead of an amount.
        if (earningsInCents == -1) {
            earningsTextView.setText("--");
        } else {
            String paddedCents;

            // Example: 1205 cents gives dollars "12" and cents 5, padded to "05", so the text
            // reads $12.05; 1230 gives cents "30" unpadded and $12.30.
            String dollars = String.valueOf(earningsInCents / 100);
            int centsAsInt = earningsInCents % 100;
            String cents = String.valueOf(centsAsInt);

            if (centsAsInt < 10) {
                paddedCents = "0".concat(cents);
            } else {
                paddedCents = cents;
            }
            earningsTextView.setText("$".concat(dollars).concat(".").concat(paddedCents));
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Each child is placed at the top-left padding corner at its measured size, so several
        // children would overlap.
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + getChildAt(index).getMeasuredWidth(),
                    getPaddingTop() + getChildAt(index).getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // With an unbounded height the tile adopts its first child's height, so the inflated
        // layout must give it at least one child.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
        }
    }

    /**
     * Both values are read fresh on every call, so calling this again after the preferences change
     * refreshes the text.
     */
    public void updateEarningsTile() {
        int currentYearData = SharedPreferencesUtil
                .getFitEarningsCurrentYearData(getContext());
        int lastMonthData = SharedPreferencesUtil
                .getFitEarningsLastMonthData(getContext());

        TypefaceTextView yearToDateEarningsTextView =
                (TypefaceTextView) findViewById(R.id.year_to_date_value);
        TypefaceTextView lastMonthEarningsTextView =
                (TypefaceTextView) findViewById(R.id.last_month_value);

        setEarningsText(yearToDateEarningsTextView, currentYearData);
        setEarningsText(lastMonthEarningsTextView, lastMonthData);
    }

}
