/*
 * Wraps a ViewPager inflated from a layout and keeps a row of dot indicators in step with it.
 * build inflates the layout, finds the pager and the dot row by id, and registers a listener that
 * repaints the dots whenever a page is selected. setPagerAdapter hands the adapter to the pager
 * and appends one dot per page, so a dot's index in the row matches its page position. addDot and
 * setDotOpaque share the two drawable ids for the opaque and the transparent dot.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briratec.app.android.R;

public class BriratecPager extends FrameLayout {

    /**
     * Drawable id for the dot of the selected page, with transparentCircleId below for every other
     * dot; both are set at the end of build and can be replaced through setCircleId.
     */
    private int circleId;
    private int transparentCircleId;
    private ViewPager viewPager;
    private LinearLayout dotsLayout;

    public BriratecPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        build(context, R.layout.briratec_pager_layout);
    }

    public BriratecPager(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        build(context, R.layout.briratec_pager_layout);
    }

    /**
     * Lets a caller choose the layout, which must still contain views with the ids view_pager and
     * dots_layout, since build casts them without checks.
     */
    public BriratecPager(final Context context, final int layoutResId) {
        super(context);

        build(context, layoutResId);
    }

    private void addDot() {

        ImageView dot = new ImageView(getContext());
        // Only the first dot starts opaque, which matches page 0 of a new adapter; each later dot
        // starts transparent.
        dot.setImageResource((dotsLayout.getChildCount() > 0) ? transparentCircleId : circleId);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // The horizontal margin comes from the drawable's own width, so dots sit one dot width
        // apart: a 12 px circle gets 6 px on each side.
        int margin = dot.getDrawable().getIntrinsicWidth();
        params.setMargins(margin/2, 0, margin/2, 0);
        dot.setScaleType(ImageView.ScaleType.CENTER);
        dot.setLayoutParams(params);
        dotsLayout.addView(dot);
    }

    private void build(final Context context, final int layoutResId) {
        // Inflated without a parent and then added, so this FrameLayout becomes the parent of the
        // layout's root.
        View view = inflate(context, layoutResId, null);
        addView(view);

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) view.findViewById(R.id.dots_layout);

        // This listener stays attached for the view's whole life; listeners added through
        // addOnPageChangeListener run alongside it.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setDotOpaque(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        circleId = R.drawable.small_white_circle;
        transparentCircleId = R.drawable.small_white_transparent_circle;
    }

    private void setDotOpaque(int position) {
        // Every child of the dot row is treated as an ImageView, as addDot creates them. Only the
        // dot whose index equals position gets the opaque circle, so a position past the last dot
        // leaves all dots transparent.
        for (int i = 0; i < dotsLayout.getChildCount(); i++) {
            ImageView dot = (ImageView) dotsLayout.getChildAt(i);
            dot.setImageResource((i == position) ? circleId : transparentCircleId);
        }
    }

    @SuppressWarnings("unused")
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    /**
     * Only changes the ids used by later addDot and setDotOpaque calls; dots already shown keep
     * their images until the next page selection.
     */
    public void setCircleId(int circleId, int transparentCircleId) {
        this.circleId = circleId;
        this.transparentCircleId = transparentCircleId;
    }

    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
    }

    public void setDotsMarginBottom(int bottomMargin) {
        // The cast requires the dot row's parent in the layout to be a LinearLayout; the left, top
        // and right margins are reset to zero.
        LinearLayout.LayoutParams params =
                (LinearLayout.LayoutParams) dotsLayout.getLayoutParams();
        params.setMargins(0, 0, 0, bottomMargin);
        dotsLayout.setLayoutParams(params);
    }

    public void setDotsVisibility(int visibility) {
        dotsLayout.setVisibility(visibility);
    }

    /**
     * @deprecated Use {@link #addOnPageChangeListener(ViewPager.OnPageChangeListener)} instead.
     */
    @Deprecated public void setListener(final BriratecPagerListener listener) {
        // The listener added in build keeps running as well, so on each selection the dots are
        // repainted by both before the caller's callback is reached.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int i, final float v, final int i2) {

            }

            @Override
            public void onPageSelected(final int position) {
                setDotOpaque(position);
                listener.onPositionChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(final int i) {

            }
        });
    }

    /**
     * @deprecated Use {@link #addOnPageChangeListener(ViewPager.OnPageChangeListener)} instead.
     */
    @Deprecated public interface BriratecPagerListener {
        void onPositionChanged(int position);
    }

    public void setPagerAdapter(final PagerAdapter pagerAdapter) {
        viewPager.setAdapter(pagerAdapter);

        // Dots are appended to whatever the row already holds, and their number is taken from
        // getCount at the moment of this call.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            addDot();
        }
    }
}
