/*
 * Shows a resting and an active heart-rate value in a tile that can be expanded and collapsed and
 * that otherwise opens the heart-rate chart. The latest values are cached in fields, so the labels
 * can be redrawn after a tap or when the expand animation ends. Whether a value shows its label
 * text depends on the TileAnimation's state. The expanded state is stored in the user preferences
 * under the class's simple name and read back in onFinishInflate, which also builds the animation
 * when the layout has an expand area. Feature flags decide which value views are bound; an unbound
 * view stays null and is skipped.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.UserPersister;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.android.customviews.TranslatingTextGroup;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.User;
import com.briratec.sdk.data.HeartRateMode;

import java.util.Date;

/**
 * A tile that shows the user's heart rate status and otherwise acts
 * as a launcher for the heart rate chart.
 */
public class HeartrateTile extends Tile implements Expandable {

    /**
     * Preference key for this tile's expanded state, which is the class's simple name.
     */
    private static final String HEART_RATE_TILE = HeartrateTile.class.getSimpleName();
    private static final String HEART_RATE_TILE_STATE_TRACKED =
            "heart_rate_tile_state_tracked";

    /**
     * The cast only succeeds if the root of heartrate_tile_layout is a HeartrateTile; passing
     * false leaves attaching the view to the caller.
     */
    public static HeartrateTile inflate(Context context, ViewGroup rootView) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        return (HeartrateTile) layoutInflater.inflate(
                R.layout.heartrate_tile_layout,
                rootView,
                false);
    }
    /**
     * Pixel heights for the two states, handed to the TileAnimation builder in onFinishInflate.
     */
    private final int collapsedHeight;
    private final int expandedHeight;
    private final SharedPreferences userPrefs;
    private TextView lastUpdatedView;
    private TextView heartRateRestingView;
    private TextView heartRateActiveView;
    /**
     * The last values passed to the update methods, replayed by onAnimationEnd and onClick so the
     * labels can be redrawn without new data.
     */
    private long lastUpdatedDate;
    private int lastRestingValue;
    private int lastActiveValue;
    private TileAnimation tileAnimation;
    private boolean isExpanded;
    private ImageView pulseIcon;

    public HeartrateTile(Context context, AttributeSet attrs) {
        // The size comes from a static helper because the call to super has to come before any
        // instance code can read the attributes.
        super(
                context,
                attrs,
                readTileSize(context, attrs));

        userPrefs = SharedPreferencesUtil.getUserPrefs(context);

        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        float collapsedSize = context.getResources().getDimension(R.dimen.tile_collapsed_size);
        float expandedSize = context.getResources().getDimension(R.dimen.tile_expanded_size);
        // Index 3 of TileAttributes gives the collapsed height and index 2 the expanded height. If
        // either is missing, the fallback is the dimension resource multiplied by the display
        // density and truncated, so 100 at density 2.0 gives 200.
        collapsedHeight = ta.getDimensionPixelSize(3, (int)((collapsedSize
                * context.getResources().getDisplayMetrics().density)));
        expandedHeight = ta.getDimensionPixelSize(2, (int)((expandedSize
                * context.getResources().getDisplayMetrics().density)));
        ta.recycle();
        this.setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_HEARTRATE);
    }

    private static int readTileSize(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        // Index 0 of TileAttributes is the tile size, and it defaults to 1 when the attribute is
        // absent.
        int size = a.getInteger(0, 1);
        a.recycle();
        return size;
    }


    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHART;
    }

    /**
     * Builds the text as format_pair(units(value), label). A value of 0 is shown with the
     * heart_rate_unknown string instead of a number, so a real reading of 0 can't be told apart
     * from no data. For 72 with the label shown, the first slot gets 72 formatted through
     * TILE_HEART_RATE_UNITS and the second gets the text of stringId.
     */
    private void setHeartRateValue(TextView view, int heartRateValue, int stringId) {
        Resources res = getResources();
        String units = res.getString(R.string.TILE_HEART_RATE_UNITS);
        String pair = res.getString(R.string.format_pair);
        String labelText = res.getString(R.string.heart_rate_unknown);
        if(heartRateValue != 0) {
            labelText = String.valueOf(heartRateValue);
        }

        String value;

        // True leaves the label off: the animation is collapsing or the tile is not expanded.
        // With no animation the label is always shown.
        boolean hideLabel = false;
        if(tileAnimation != null) {
            hideLabel = tileAnimation.isCollapsing();
            if(!tileAnimation.isExpanded()) {
                hideLabel = true;
            }
        }

        if(hideLabel) {
            value = "";
        } else {
            value = res.getString(stringId);
        }
        view.setText(String.format(pair, String.format(units, labelText), value));
    }

    @Override
    public Bundle getBundle() {
        return ChartFragment.getBundleForChart(
                ChartActivityType.HEART_RATE);
    }

    @Override
    public boolean isExpanding() {
        // With no expand area there is no animation, so the tile never reports that it is
        // expanding.
        return tileAnimation != null ? tileAnimation.isExpanding() : false;
    }

    @Override
    public void onAnimationEnd(boolean isExpanding) {
        // Redraws with the cached values so that the label hiding in setHeartRateValue matches the
        // animation's final state.
        updateActiveData(lastActiveValue);
        updateRestingData(lastUpdatedDate, lastRestingValue);
    }

    @Override
    public void setIsExpanded(boolean isExpanded) {
        // Saves the state under the same key that onFinishInflate reads on the next inflation.
        SharedPreferencesUtil.setIsTileExpanded(userPrefs, HEART_RATE_TILE, isExpanded);
        this.isExpanded = isExpanded;
    }

    @Override
    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher, int x, int y) {
        View expandArea = findViewWithTag("expand");
        // Only taps in the right third toggle the tile; at a width of 300, x must be greater than
        // 200. Integer division truncates the bound.
        if (expandArea != null && x > (getMeasuredWidth() * 2 / 3)) {
            tileAnimation.fire(this);
            updateActiveData(lastActiveValue);
            updateRestingData(lastUpdatedDate, lastRestingValue);
        } else {
            // Calls Tile's one-argument onClick, not the empty override below.
            super.onClick(fragmentLauncher);
        }
    }

    @Override
    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher) {
        // no-op
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // When the feature is off, heartRateRestingView stays null and updateRestingData skips it.
        if (EnabledFeaturesUtil.Feature.HEART_RATE.isEnabled()) {
            heartRateRestingView = (TextView) findViewById(R.id.heart_rate_resting);
        }
        if (EnabledFeaturesUtil.Feature.CONTINUOUS_HEARTRATE.isEnabled()) {
            heartRateActiveView = (TextView) findViewById(R.id.heart_rate_active);
            pulseIcon = (ImageView) findViewById(R.id.hr_pulse);
        } else {
            // With continuous heart rate off, the active view and pulse icon are cleared and
            // hidden. Their fields stay null, so updateActiveData does nothing to them.
            TextView activeView = (TextView) findViewById(R.id.heart_rate_active);
            activeView.setText("");
            activeView.setPadding(0, 0, 0, 0);
            activeView.setVisibility(GONE);
            findViewById(R.id.hr_pulse).setVisibility(GONE);
        }


        // Both tagged views are optional; a missing one leaves its reference null.
        View tmp = findViewWithTag("last_updated");
        if (tmp != null) {
            lastUpdatedView = (TextView) tmp;
        }
        tmp = findViewWithTag("type_view");
        TextView typeView = null;
        if (tmp != null) {
            typeView = (TextView) tmp;
        }
        View expandArea = findViewWithTag("expand");
        TranslatingTextGroup translatingTextGroup = (TranslatingTextGroup) findViewById(R.id.translating_group);
        if (expandArea != null) {
            // State is restored and the animation is built only when the layout has an expand
            // area; otherwise tileAnimation stays null.
            isExpanded = SharedPreferencesUtil.isTileExpanded(userPrefs, HEART_RATE_TILE);

            boolean isStateTracked =SharedPreferencesUtil.getTileStateTracked(
                    getContext(), HEART_RATE_TILE_STATE_TRACKED);
            // Records the state-tracked flag the first time the tile is inflated with an expand
            // area.
            if (!isStateTracked) {
                SharedPreferencesUtil.setTileStateTracked(
                        getContext(), HEART_RATE_TILE_STATE_TRACKED);
            }
            // pulseIcon is null here when continuous heart rate is disabled.
            tileAnimation = new TileAnimation.Builder(collapsedHeight, expandedHeight, getRootView(), expandArea)
                    .setTypeView(typeView)
                    .setExtraDetailView(pulseIcon)
                    .setTranslatingGroup(translatingTextGroup)
                    .build(isExpanded);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // two steps in onMeasure, measure the container (which will return default dimension)
        // and then measure the children inside of the container.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // When the parent sets no height limit, the tile takes the measured height of its first
        // child, so the layout must have at least one child.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child is placed at the top-left padding corner at its measured size, so the
        // children overlap and the l, t, r, b bounds are ignored.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(
                    getPaddingLeft(),
                    getPaddingTop(),
                    getPaddingLeft() + getChildAt(i).getMeasuredWidth(),
                    getPaddingTop() + getChildAt(i).getMeasuredHeight()
            );
        }
    }

    public void updateActiveData(int activeData) {
        lastActiveValue = activeData;
        if (heartRateActiveView != null) {
            setHeartRateValue(heartRateActiveView, activeData, R.string.heart_rate_tile_active);
            // The text colour and pulse icon depend on the profile's heart-rate mode: CONTINUOUS
            // gives pink, and any other mode gives grey.
            User currentUser = UserPersister.getInstance().getUser(getContext());
            if(currentUser != null) {
                if(currentUser.getProfile().getHeartRateSetting() == HeartRateMode.CONTINUOUS){
                    heartRateActiveView.setTextColor(ContextCompat.getColor(getContext(), R.color.heartrate_text));
                    pulseIcon.setImageResource(R.drawable.pulse_pink);
                } else {
                    heartRateActiveView.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_text));
                    pulseIcon.setImageResource(R.drawable.pulse_grey);
                }
            } else {
                // With no stored user, the values are still written but no colour is set, and
                // sendKickOut is called instead.
                UserPersister.getInstance().sendKickOut(getContext());
            }
        }
    }

    public void updateRestingData(long timeMillis, int restingData) {
        // The values are cached even when the views are absent, so later redraws use the newest
        // data.
        lastRestingValue = restingData;
        lastUpdatedDate = timeMillis;
        if (heartRateRestingView != null) {
            setHeartRateValue(heartRateRestingView, restingData, R.string.heart_rate_tile_resting);
        }
        if (lastUpdatedView != null) {
            // timeMillis is treated as epoch milliseconds and turned into text by DateUtil.
            lastUpdatedView.setText(
                    DateUtil.getHeartrateLastUpdatedString(
                            new Date(timeMillis), getContext()));
        }
    }
}
