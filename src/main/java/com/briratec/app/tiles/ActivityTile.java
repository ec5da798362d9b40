/*
 * Hosts one home-screen tile whose content and updates are delegated to its TileType, and which
 * expands and collapses with an animation. The static inflate casts the inflated layout and calls
 * init, which restores the saved expanded state, lets the tile type configure the views, builds
 * the TileAnimation when a toggle button exists, and registers with the journal for the type. New
 * data arrives through updateProgress, updateGoal, updateYesterdayData and the journal callback
 * onDateRangeUpdate, and each forwards to the tile type along with the last activity data and the
 * expansion state. A tap on the right third toggles expansion; any other tap logs an analytics
 * event and defers to the superclass, and detaching unregisters the journal listener.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TranslatingTextGroup;
import com.briratec.app.android.features.journal.JournalManager;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.JournalUpdatedListener;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Goal;
import com.briratec.rest.User;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class ActivityTile extends Tile implements Expandable, JournalUpdatedListener {

    /**
     * Pixel heights for the two states; they are read once in the constructor and handed to the
     * animation builder.
     */
    private final int collapsedHeight, expandedHeight;
    private TileType tileType;
    private Context context;
    private User user;
    private boolean isExpanded;
    private TileAnimation tileAnimation;
    /**
     * Latest data given to the tile; it is sent to the tile type again when only the expansion
     * state changes, and a journal-driven refresh replaces it with null.
     */
    private ActivityData lastActivityData;
    private final SharedPreferences userPrefs;

    /**
     * The root of the layout must be an ActivityTile, or the cast fails; the tile is not attached
     * to rootView, which only supplies layout parameters.
     */
    public static ActivityTile inflate(Context context, ViewGroup rootView, TileType tileType, User userData, ActivityData lastActivityData) {
        return ((ActivityTile) LayoutInflater.from(context).inflate(R.layout.activity_tile, rootView, false)).init(context, tileType, userData, lastActivityData);
    }

    public ActivityTile(Context context, AttributeSet attrs) {
        // readSize is static so it can read the size from attrs before the superclass constructor
        // runs, since that constructor takes the size as an argument.
        super(context, attrs, readSize(context, attrs));
        userPrefs = SharedPreferencesUtil.getUserPrefs(context);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        // The fallback heights are each dimension value times the display density, truncated to
        // int, for example 80.5 at density 2.0 gives 161; they apply only when attrs omit the
        // values read below.
        final float collapsedSizeDp = context.getResources().getDimension(R.dimen.tile_collapsed_size);
        final float expandedSizeDp = context.getResources().getDimension(R.dimen.tile_expanded_size);
        // Index 3 of TileAttributes is read as the collapsed height and index 2 as the expanded
        // height.
        collapsedHeight = a.getDimensionPixelSize(3, (int) (collapsedSizeDp *
                                                            context.getResources().getDisplayMetrics().density));
        expandedHeight = a.getDimensionPixelSize(2, (int) (expandedSizeDp *
                                                           context.getResources().getDisplayMetrics().density));
        // The array is recycled after the last read, and both heights have already been copied
        // into fields.
        a.recycle();
    }

    /**
     * Reads the integer at index 0 of TileAttributes, defaulting to the ordinal of Size.ANY; the
     * finally block recycles the array even if the read throws.
     */
    private static int readSize(Context context, AttributeSet attrs) {
        TypedArray sizeAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TileAttributes, 0, 0);
        try {
            return sizeAttrs.getInteger(0, Size.ANY.ordinal());
        } finally {
            sizeAttrs.recycle();
        }
    }

    /**
     * Must run once after inflation. The context is cast to DependencyInjector here, and to
     * BriratecMainActivity when the listener is removed.
     */
    private ActivityTile init(Context context, TileType tileType, User userData, ActivityData lastActivityData) {
        this.tileType = tileType;
        setTileSaveType(tileType.getTileSaveType());
        this.user = userData;
        this.context = context;

        // check to see if the tile is expanded and get the isExpanded state of the tile from shared preferences
        isExpanded = SharedPreferencesUtil.isTileExpanded(userPrefs, tileType.name());
        // The key is the enum name plus a fixed suffix, for example TILE_STEPS gives
        // TILE_STEPSTileStateTracked; once it is set, later inits skip the write.
        String tileStateTracked = tileType.name() + "TileStateTracked";
        if (!SharedPreferencesUtil.getTileStateTracked(context, tileStateTracked)) {
            SharedPreferencesUtil.setTileStateTracked(context, tileType.name() + "TileStateTracked");
        }
        this.lastActivityData = lastActivityData;
        // configure runs before the view lookups and before the animation is built, so the views
        // already reflect the restored expansion state.
        tileType.configure(context, this, userData, lastActivityData, isExpanded);
        View toggleBtn = findViewById(R.id.tileToggleBtn);
        TextView tileTitle = (TextView) findViewById(R.id.tileTitle);
        View tileMotivatorMessage = findViewById(R.id.tileMotivatorMessage);
        ((TextView) tileMotivatorMessage).setHorizontallyScrolling(true);
        View activityProgress = findViewById(R.id.tileActivityProgress);
        View secondaryProgressView = findViewById(R.id.tileSecondaryProgress);
        TranslatingTextGroup translatingTextGroup = (TranslatingTextGroup) findViewById(R.id.tileMetricCountGoalContainer);
        // Tile types that hide the goal while collapsed tell the translating group before the
        // animation receives it.
        if (tileType.shouldHideGoalIfCollapsed()) {
            translatingTextGroup.hideMovingViewWhenCollapsed();
        }
        // A layout without a toggle button gets no animation, so tileAnimation stays null for that
        // tile.
        if (toggleBtn != null) {
            // build receives the restored state, so a tile that was saved expanded starts out
            // expanded.
            tileAnimation = new TileAnimation.Builder(collapsedHeight, expandedHeight, getRootView(), toggleBtn).setExtraDetailView(tileMotivatorMessage)
                                                                                                                .setTypeView(tileTitle)
                                                                                                                .setActivityProgressView(
                                                                                                                        activityProgress)
                                                                                                                .setSecondaryProgressView(
                                                                                                                        secondaryProgressView)
                                                                                                                .setTranslatingGroup(translatingTextGroup)
                                                                                                                .build(isExpanded);
        }
        // Registration comes last, once tileType and context are set, because
        // addOrRemoveJournalListener reads both.
        addOrRemoveJournalListener(true);
        return this;
    }

    /**
     * Each listed tile type adds or removes this tile under the JournalType stored in its bundle
     * under the key "serializable", and every case runs the same code; unlisted types are never
     * registered. Adding goes through the context as a DependencyInjector and removing goes
     * through it as a BriratecMainActivity, so the context must be both.
     */
    private void addOrRemoveJournalListener(boolean add) {
        // register so that the corresponding journal will call back to this tile when new data is available or when the current data changes
        JournalManager journalManager = ((DependencyInjector) context).getJournalManager();
        switch (tileType) {
            case TILE_LOG_BLOOD_SUGAR:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_MEDICATION:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_WEIGHT:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_DIET:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_PET:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_EXERCISE:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_CHORES:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_GLUTEN:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_AVOID_SUGAR:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_GOAL_1:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_GOAL_2:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_LOG_MEDITATION:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
            case TILE_HYDRATION:
                if (add) {
                    journalManager.addListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                } else {
                    BriratecMainActivity activity = (BriratecMainActivity) context;
                    activity.getJournalManager()
                            .removeListener((JournalType) tileType.getBundle().getSerializable("serializable"), this);
                }
                break;
        }
    }

    @Override
    public Bundle getBundle() {
        return tileType.getBundle();
    }

    /**
     * Every tile type must be listed in a case; a type with no destination reaches the throw
     * below.
     */
    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        switch (tileType) {
            case TILE_FATIGUE:
            case TILE_GLOBAL_ASSESSMENT_OF_RA:
            case TILE_LOG_ANXIETY:
            case TILE_LOG_PAIN:
            case TILE_HEART_RATE:
            case TILE_MORNING_STIFFNESS:
            case TILE_SLEEP_QUALITY:
                return BriratecMainActivity.FragmentType.CHART;
            case TILE_STEPS:
            case TILE_DISTANCE:
            case TILE_CALORIES:
            case TILE_ACTIVE_MINUTES:
                return BriratecMainActivity.FragmentType.CHART;
            // Sleep is the only type sent to the sleep summary; all the journal-backed types go to
            // the journal history.
            case TILE_SLEEP:
                return BriratecMainActivity.FragmentType.SLEEP_SUMMARY;
            case TILE_BABY_NAPS:
            case TILE_BABY_WEIGHT:
            case TILE_BREAST_PUMPING:
            case TILE_BREAST_FEEDING:
            case TILE_FETAL_KICKS:
            case TILE_BOTTLE_FEEDING:
            case TILE_DIAPER:
            case TILE_LOG_MEDICATION:
            case TILE_LOG_WEIGHT:
            case TILE_LOG_EXERCISE:
            case TILE_LOG_GOAL_1:
            case TILE_LOG_GLUTEN:
            case TILE_LOG_AVOID_SUGAR:
            case TILE_LOG_BLOOD_SUGAR:
            case TILE_LOG_CHORES:
            case TILE_LOG_DIET:
            case TILE_LOG_PET:
            case TILE_HYDRATION:
            case TILE_LOG_GOAL_2:
            case TILE_LOG_MEDITATION:
                return BriratecMainActivity.FragmentType.JOURNAL_HISTORY;
        }

        throw new IllegalArgumentException("Tile Type fragment destination not set: " + tileType + ".");
    }

    /**
     * Delegates to the animation, which exists only for tiles that have a toggle button.
     */
    @Override
    public boolean isExpanding() {
        return tileAnimation.isExpanding();
    }

    @Override
    public void onAnimationEnd(boolean hasExpanded) {

    }

    /**
     * This overload only logs an analytics event whose label is the tile type's name string plus "
     * Tile"; it opens nothing.
     */
    @Override
    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher) {
        //create google analytics log
        GoogleAnalyticsUtil.createGaLog(context.getString(R.string.ga_category_button), context.getString(R.string.ga_action_click), context.getString(tileType.getName()) + " Tile");
    }

    /**
     * A tap past two thirds of the measured width toggles the animation when a toggle button
     * exists; for example, with a width of 300, any x of 201 or more toggles it.
     */
    @Override
    public void onClick(TilesFragment.FragmentLauncher fragmentLauncher, int x, int y) {
        // journalType is assigned inside the else-if condition, so it is set only when the toggle
        // branch is not taken.
        JournalType journalType;
        if (findViewById(R.id.tileToggleBtn) != null && x > ((getMeasuredWidth() * 2) / 3)) {
            tileAnimation.fire(this);

        } else if ((journalType = (JournalType) tileType.getBundle().getSerializable("serializable")) != null) {

                // Journal tiles log their category, converted by Goal.Category.getSafeConstant,
                // rather than the tile name, and then defer to the superclass click.
                GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.LOGS,
                                                GoogleAnalyticsUtil.SELECT,
                                                GoogleAnalyticsUtil.TILE + "-" + Goal.Category.getSafeConstant(journalType.getCategoryType()));
                super.onClick(fragmentLauncher);
        } else {
            //create google analytics log
            GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.HOMESCREEN_TILE, GoogleAnalyticsUtil.TAP, context.getString(tileType.getName()) + " Tile");
            // Tiles without a JournalType log a tap with their name, and then the superclass
            // handles the click.
            super.onClick(fragmentLauncher);
        }
    }

    /**
     * Each child is placed at the top-left padding corner at its own measured size; the changed
     * flag and the bounds passed in are ignored.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(),
                                 getPaddingLeft() + getChildAt(i).getMeasuredWidth(),
                                 getPaddingTop() + getChildAt(i).getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first, so getMeasuredWidth holds a value for the
        // unspecified-height case below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // With no height limit, the tile takes the first child's height, for example a 240 px
        // child makes it 240 px tall; this case needs at least one child.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension(getMeasuredWidth(), getChildAt(0).getMeasuredHeight());
        }
    }

    /**
     * Saves the state under the tile type name, so the next init restores it, and then redraws
     * through the tile type with the stored data.
     */
    @Override
    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
        SharedPreferencesUtil.setIsTileExpanded(userPrefs, tileType.name(), isExpanded);
        tileType.update(this.getContext(), this, user, lastActivityData, isExpanded);
    }

    @Override
    public void updateProgress(ActivityData data, User user) {
        // Stored before the update, so later expansion changes re-render with this data; a null
        // argument clears it.
        this.lastActivityData = data;
        tileType.update(this.getContext(), this, user, lastActivityData, isExpanded);
    }

    public void updateGoal(User user) {
        tileType.updateGoal(this.getContext(), this, user);
    }

    public void updateYesterdayData(ActivityData activityData) {
        tileType.updateYesterdayInfo(this, activityData);
    }

    /**
     * Unregisters under the same JournalType that init used, then drops the animation.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        addOrRemoveJournalListener(false);
        tileAnimation = null;
    }

    /**
     * Range ends are compared, as epoch seconds, with local midnight today and with the start of
     * the current week.
     */
    @Override
    public void onDateRangeUpdate(int rangeStart, int rangeEnd) {
        // check to see if any of the data here is for today, if so, update the progress
        Calendar today = Calendar.getInstance();
        DateUtil.setToStartOfDay(today);
        switch (tileType) {
            case TILE_HYDRATION:
                // Midnight today in epoch seconds; a range that ends after it, for example at
                // 10:00 today, touches today, so the tile is redrawn with null data.
                int secondsThisDay = (int) TimeUnit.MILLISECONDS.toSeconds(today.getTimeInMillis());
                if (rangeEnd > secondsThisDay) {
                    updateProgress(null, user);
                }
                // falls through to the start-of-week check
            case TILE_LOG_WEIGHT:
            case TILE_LOG_MEDICATION:
            case TILE_LOG_DIET:
            case TILE_LOG_GLUTEN:
            case TILE_LOG_GOAL_1:
            case TILE_LOG_AVOID_SUGAR:
            case TILE_LOG_BLOOD_SUGAR:
            case TILE_LOG_CHORES:
            case TILE_LOG_PET:
            case TILE_LOG_EXERCISE:
            case TILE_LOG_GOAL_2:
            case TILE_LOG_MEDITATION:
                // Moves back to the locale's first day of the week, still at midnight, for example
                // Sunday in a US locale; any range ending after that refreshes the tile.
                today.set(Calendar.DAY_OF_WEEK, today.getFirstDayOfWeek());
                int weekStartInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(today.getTimeInMillis());
                if (rangeEnd > weekStartInSeconds) {
                    updateProgress(null, user);
                }
                break;
        }
    }
}
