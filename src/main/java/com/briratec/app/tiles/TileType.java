package com.briratec.app.tiles;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.customviews.TranslatingTextGroup;
import com.briratec.app.android.features.journal.JournalTable;
import com.briratec.app.android.features.journal.JournalType;
import com.briratec.app.android.features.journal.LogEntry;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Goal;
import com.briratec.rest.User;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The kinds of home tile and how each one fills its views. A saved tile type maps to one of
 * these; the journal tiles get their JournalType from {@link JournalType#fromTileType}.
 * <p>
 * In an ActivityTile the count sits in the first TextView of the tileMetricCountGoalContainer
 * group and the goal in the second. Activity tiles and hydration draw an arc, weekly log goals a
 * row of dots, and the other journals show their last logged value.
 */
public enum TileType {
    TILE_STEPS(TileSaveType.TILE_CONTENT_STEPS, Kind.ACTIVITY, R.string.steps, Goal.Category.STEP,
            ChartActivityType.STEP, R.color.steps_circle),
    TILE_DISTANCE(TileSaveType.TILE_CONTENT_DISTANCE, Kind.ACTIVITY, R.string.distance_section, Goal.Category.DISTANCE,
            ChartActivityType.DISTANCE, R.color.distance_circle),
    TILE_CALORIES(TileSaveType.TILE_CONTENT_CALORIES, Kind.ACTIVITY, R.string.calories, Goal.Category.CALORIE,
            ChartActivityType.CALORIES, R.color.calories_circle),
    TILE_ACTIVE_MINUTES(TileSaveType.TILE_CONTENT_TIME, Kind.ACTIVITY, R.string.minutes, Goal.Category.ACTIVITY_MINUTES,
            ChartActivityType.MINUTE, R.color.minutes_circle),
    TILE_SLEEP(TileSaveType.TILE_CONTENT_SLEEP, Kind.ACTIVITY, R.string.TILES_SLEEP_TITLE, Goal.Category.SLEEP,
            ChartActivityType.SLEEP, R.color.sleep_circle),
    TILE_HEART_RATE(TileSaveType.TILE_CONTENT_HEARTRATE, Kind.HEART_RATE, R.string.heartrate_section, null,
            ChartActivityType.HEART_RATE, R.color.journal_primary),

    TILE_HYDRATION(TileSaveType.TILE_CONTENT_JOURNAL_HYDRATION, Kind.HYDRATION, 0, Goal.Category.HYDRATION, null,
            R.color.hydration_circle),
    TILE_LOG_DIET(TileSaveType.TILE_CONTENT_JOURNAL_DIET, Kind.WEEKLY_LOG),
    TILE_LOG_MEDICATION(TileSaveType.TILE_CONTENT_JOURNAL_MEDICATION, Kind.WEEKLY_LOG),
    TILE_LOG_WEIGHT(TileSaveType.TILE_CONTENT_JOURNAL_WEIGHT, Kind.WEEKLY_LOG),
    TILE_LOG_MEDITATION(TileSaveType.TILE_CONTENT_JOURNAL_MEDITATION, Kind.WEEKLY_LOG),
    TILE_LOG_GLUTEN(TileSaveType.TILE_CONTENT_JOURNAL_GLUTEN, Kind.WEEKLY_LOG),
    TILE_LOG_AVOID_SUGAR(TileSaveType.TILE_CONTENT_JOURNAL_AVOID_SUGAR, Kind.WEEKLY_LOG),
    TILE_LOG_CHORES(TileSaveType.TILE_CONTENT_JOURNAL_CHORES, Kind.WEEKLY_LOG),
    TILE_LOG_PET(TileSaveType.TILE_CONTENT_JOURNAL_PET, Kind.WEEKLY_LOG),
    TILE_LOG_EXERCISE(TileSaveType.TILE_CONTENT_JOURNAL_EXERCISE, Kind.WEEKLY_LOG),
    TILE_LOG_BLOOD_SUGAR(TileSaveType.TILE_CONTENT_JOURNAL_BLOOD_SUGAR, Kind.WEEKLY_LOG),
    TILE_LOG_GOAL_1(TileSaveType.TILE_CONTENT_JOURNAL_GOAL_1, Kind.WEEKLY_LOG),
    TILE_LOG_GOAL_2(TileSaveType.TILE_CONTENT_JOURNAL_GOAL_2, Kind.WEEKLY_LOG),

    TILE_LOG_PAIN(TileSaveType.TILE_CONTENT_JOURNAL_PAIN, Kind.SYMPTOM),
    TILE_LOG_ANXIETY(TileSaveType.TILE_CONTENT_JOURNAL_ANXIETY, Kind.SYMPTOM),
    TILE_SLEEP_QUALITY(TileSaveType.TILE_CONTENT_JOURNAL_SLEEP_QUALITY, Kind.SYMPTOM),
    TILE_MORNING_STIFFNESS(TileSaveType.TILE_CONTENT_JOURNAL_MORNING_STIFFNESS, Kind.SYMPTOM),
    TILE_FATIGUE(TileSaveType.TILE_CONTENT_FATIGUE, Kind.SYMPTOM),
    TILE_GLOBAL_ASSESSMENT_OF_RA(TileSaveType.TILE_CONTENT_GLOBAL_ASSESSMENT_OF_RA, Kind.SYMPTOM),

    TILE_BREAST_FEEDING(TileSaveType.TILE_CONTENT_JOURNAL_NURSING, Kind.BABY),
    TILE_BOTTLE_FEEDING(TileSaveType.TILE_CONTENT_JOURNAL_BOTTLE_FEEDING, Kind.BABY),
    TILE_BREAST_PUMPING(TileSaveType.TILE_CONTENT_JOURNAL_BREAST_PUMPING, Kind.BABY),
    TILE_DIAPER(TileSaveType.TILE_CONTENT_JOURNAL_DIAPER, Kind.BABY),
    TILE_BABY_WEIGHT(TileSaveType.TILE_CONTENT_JOURNAL_CHILD_WEIGHT, Kind.BABY),
    TILE_BABY_NAPS(TileSaveType.TILE_CONTENT_JOURNAL_NAPS, Kind.BABY),
    TILE_FETAL_KICKS(TileSaveType.TILE_CONTENT_JOURNAL_FETAL_MOVEMENT, Kind.BABY),

    TILE_SHARE_MY_DATA(TileSaveType.TILE_CONTENT_SHARE_MY_DATA, Kind.SHARE_MY_DATA, R.string.share_my_data_title, null,
            null, R.color.journal_primary),
    TILE_ONBOARDING(TileSaveType.TILE_CONTENT_ONBOARDING, Kind.ONBOARDING, R.string.onboard_tutorial_header, null,
            null, R.color.journal_primary);

    /**
     * Scale journals show at most this value as "value/max" on a last-log tile; larger ranges show
     * the value alone.
     */
    private static final int MAX_SCALE_VALUE = 10;

    private enum Kind {
        /** Today's activity data against the daily goal, as an arc. */
        ACTIVITY,
        /** The current heart rate, with no goal. */
        HEART_RATE,
        /** Today's logged volume against the daily hydration goal, as an arc. */
        HYDRATION,
        /** Days logged this week against the weekly goal, as dots. */
        WEEKLY_LOG,
        /** Scale journals: built by {@link #getTile} as a last-log tile. */
        SYMPTOM,
        /** Baby and pregnancy journals: the last logged value. */
        BABY,
        SHARE_MY_DATA,
        ONBOARDING
    }

    private final TileSaveType tileSaveType;
    private final Kind kind;
    /**
     * 0 for journal tiles, which take their journal's title.
     */
    private final int nameId;
    private final Goal.Category category;
    private final ChartActivityType chartActivityType;
    private final int halfCircleColor;

    TileType(TileSaveType tileSaveType, Kind kind) {
        this(tileSaveType, kind, 0, null, null, R.color.journal_primary);
    }

    TileType(TileSaveType tileSaveType, Kind kind, int nameId, Goal.Category category,
             ChartActivityType chartActivityType, int halfCircleColor) {
        this.tileSaveType = tileSaveType;
        this.kind = kind;
        this.nameId = nameId;
        this.category = category;
        this.chartActivityType = chartActivityType;
        this.halfCircleColor = halfCircleColor;
    }

    /**
     * Null for saved types that have no TileType (the tiles TilesFragment builds itself).
     */
    public static TileType fromTileSaveType(TileSaveType tileSaveType) {
        for (TileType tileType : values()) {
            if (tileType.tileSaveType == tileSaveType) {
                return tileType;
            }
        }
        return null;
    }

    /**
     * Builds the tiles only this type builds: share my data and onboarding when the build has
     * them, and the scale journals while their feature is on. Returns null for every other case,
     * so that TilesFragment builds the tile itself.
     */
    public Tile getTile(Context context, ViewGroup rootView, User user) {
        switch (kind) {
            case SHARE_MY_DATA:
                if (BuildConfig.HAS_SHARE_MY_DATA_TILE) {
                    Tile shareMyDataTile = ShareMyDataTile.inflate(context, rootView);
                    shareMyDataTile.setContentDescription(context.getString(R.string.share_my_data_title));
                    return shareMyDataTile;
                }
                return null;
            case ONBOARDING:
                if (BuildConfig.HAS_ONBOARDING_TILE) {
                    Tile onboardingTile = OnboardingTile.inflate(context, rootView);
                    onboardingTile.setContentDescription(context.getString(R.string.onboard_tutorial_header));
                    return onboardingTile;
                }
                return null;
            case SYMPTOM:
                JournalType journalType = getJournalType();
                if (!journalType.getFeature().isEnabled()) {
                    return null;
                }
                Tile journalTile;
                // With web charts the tile opens the journal's chart, otherwise its history.
                if (BuildConfig.HAS_JOURNAL_WEB_CHARTS) {
                    journalTile = ActivityTile.inflate(context, rootView, this, user, null);
                } else {
                    journalTile = LastLogJournalTile.inflate(context, rootView, this, user,
                            journalType.getMaxValue() > MAX_SCALE_VALUE
                                    ? LastLogJournalTile.DisplayType.NO_GOAL
                                    : LastLogJournalTile.DisplayType.GOAL);
                }
                journalTile.setContentDescription(context.getString(journalType.getContentDescId()));
                return journalTile;
            default:
                return null;
        }
    }

    public TileSaveType getTileSaveType() {
        return tileSaveType;
    }

    /**
     * Title string of the tile.
     */
    public int getName() {
        if (nameId != 0) {
            return nameId;
        }
        return getJournalType().getTitleId();
    }

    /**
     * What the tile opens: the chart type under "chart_type" and, for journal tiles, the
     * JournalType under "serializable".
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        JournalType journalType = getJournalType();
        if (journalType != null) {
            bundle.putSerializable("serializable", journalType);
            if (journalType.getChartActivityType() != null) {
                bundle.putSerializable("chart_type", journalType.getChartActivityType());
            }
        } else if (chartActivityType != null) {
            bundle.putSerializable("chart_type", chartActivityType);
        }
        return bundle;
    }

    public int getHalfCircleColor() {
        return halfCircleColor;
    }

    public int getExceededGoalColor() {
        return R.color.tile_arc_exceeded_goal;
    }

    /**
     * Nudge shown on a weekly log tile while today is not logged; null for other tiles.
     */
    public String getMotivatorMessage(Context context) {
        if (kind != Kind.WEEKLY_LOG) {
            return null;
        }
        return context.getString(R.string.TILE_LOG_MOTIVATOR, context.getString(getName()));
    }

    /**
     * Weekly log tiles show their goal as dots, so the goal text only shows while expanded.
     */
    public boolean shouldHideGoalIfCollapsed() {
        return kind == Kind.WEEKLY_LOG;
    }

    /**
     * Sets up a new activity tile and fills it.
     */
    public void configure(Context context, ActivityTile tile, User user, ActivityData data, boolean isExpanded) {
        ((TextView) tile.findViewById(R.id.tileTitle)).setText(getTitle(context, user));
        update(context, tile, user, data, isExpanded);
    }

    /**
     * Sets up a new last-log tile; the tile fills in the value itself.
     */
    public void configure(LastLogJournalTile tile) {
        ((TextView) tile.findViewById(R.id.tileTitle)).setText(getName());
    }

    /**
     * Refreshes the count, goal and progress of an activity tile. Activity tiles read data, which
     * may be null before the first download; journal tiles read their table in the background.
     */
    public void update(final Context context, final ActivityTile tile, final User user, ActivityData data, boolean isExpanded) {
        switch (kind) {
            case ACTIVITY: {
                float progress = data != null ? (float) getActivityProgress(context, data, user) : 0f;
                setCountText(tile, data != null ? getActivityCountText(context, data, user) : context.getString(R.string.zero));
                // Remembered for updateGoal, which gets no activity data.
                tile.setTag(R.id.tileActivityProgress, progress);
                showActivityGoal(context, tile, user, progress);
                break;
            }
            case HEART_RATE: {
                int heartRate = data != null ? data.getHeartRate() : 0;
                setCountText(tile, heartRate > 0
                        ? context.getString(R.string.TILE_HEART_RATE_UNITS, Integer.toString(heartRate))
                        : context.getString(R.string.heart_rate_unknown));
                setGoalText(tile, "");
                new ProgressableHiddenView().update(context, tile, this, 0, -1, 0);
                break;
            }
            case HYDRATION:
                new JournalTileTask(context, tile, user) {
                    @Override
                    protected LogEntry[] doInBackground(Context... contexts) {
                        return JournalTable.getInstance(getJournalType()).getEntriesForDay(contexts[0], Calendar.getInstance());
                    }

                    @Override
                    protected void onPostExecute(LogEntry[] entries) {
                        double milliliters = 0;
                        for (LogEntry entry : entries) {
                            milliliters += entry.getValue();
                        }
                        double goal = user.getGoal(category);
                        User.Units units = user.getProfile().getDisplayUnits();
                        setCountText(tile, NumberFormatterUtil.getVolumeJournalString(context, units, milliliters));
                        setGoalText(tile, context.getString(R.string.TILES_ACTIVITY_GOAL,
                                NumberFormatterUtil.getVolumeJournalString(context, units, goal)));
                        new ProgressableArcView().update(context, tile, TileType.this, (float) milliliters,
                                (float) (goal * 2), (float) goal);
                    }
                }.execute(context);
                break;
            case WEEKLY_LOG:
                new JournalTileTask(context, tile, user) {
                    @Override
                    protected LogEntry[] doInBackground(Context... contexts) {
                        return JournalTable.getInstance(getJournalType()).getEntriesForCurrentWeek(contexts[0], Calendar.getInstance());
                    }

                    @Override
                    protected void onPostExecute(LogEntry[] entries) {
                        int daysLogged = countDaysLogged(entries);
                        double goal = user.getGoal(getJournalType().getCategoryType());
                        setCountText(tile, Integer.toString(daysLogged));
                        setGoalText(tile, context.getString(R.string.TILES_ACTIVITY_GOAL,
                                NumberFormatterUtil.formatIntWithCommas((int) goal)));
                        new ProgressableLogView().update(context, tile, TileType.this, daysLogged, -1, (float) goal);
                    }
                }.execute(context);
                break;
            case SYMPTOM:
            case BABY:
                new JournalTileTask(context, tile, user) {
                    @Override
                    protected LogEntry[] doInBackground(Context... contexts) {
                        LogEntry last = JournalTable.getInstance(getJournalType()).getLastEntry(contexts[0]);
                        return last != null ? new LogEntry[]{last} : new LogEntry[0];
                    }

                    @Override
                    protected void onPostExecute(LogEntry[] entries) {
                        if (entries.length > 0) {
                            setCountText(tile, getJournalType().getLogFormatter().format(entries[0].getValue(), context,
                                    user.getProfile().getDisplayUnits()));
                        } else {
                            setCountText(tile, context.getString(R.string.no_logs_ever));
                        }
                        setGoalText(tile, "");
                        new ProgressableHiddenView().update(context, tile, TileType.this, 0, -1, 0);
                    }
                }.execute(context);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a changed goal. Activity tiles keep the progress of their last update; journal tiles
     * are read again.
     */
    public void updateGoal(Context context, ActivityTile tile, User user) {
        switch (kind) {
            case ACTIVITY:
                Object progress = tile.getTag(R.id.tileActivityProgress);
                showActivityGoal(context, tile, user, progress instanceof Float ? (Float) progress : 0f);
                break;
            case HYDRATION:
            case WEEKLY_LOG:
                update(context, tile, user, null, false);
                break;
            default:
                break;
        }
    }

    /**
     * Puts yesterday's value into the tile's motivator line: the activity data of yesterday for
     * activity tiles, yesterday's logged volume for hydration.
     */
    public void updateYesterdayInfo(ActivityTile tile, ActivityData data) {
        TextView motivatorMessage = (TextView) tile.findViewById(R.id.tileMotivatorMessage);
        Context context = tile.getContext();
        switch (kind) {
            case ACTIVITY:
                if (data != null && context instanceof com.briratec.app.android.BriratecMainActivity) {
                    User user = ((com.briratec.app.android.BriratecMainActivity) context).getCurrentUser();
                    motivatorMessage.setText(context.getString(R.string.TILE_YESTERDAY,
                            getActivityCountText(context, data, user)));
                }
                break;
            case HYDRATION:
                new YesterdayHydrationTask(motivatorMessage).execute(context);
                break;
            default:
                break;
        }
    }

    private JournalType getJournalType() {
        return JournalType.fromTileType(this);
    }

    /**
     * The distance title names the user's units.
     */
    private int getTitle(Context context, User user) {
        if (this == TILE_DISTANCE && user != null && user.getProfile() != null) {
            return user.getProfile().getDisplayUnits() == User.Units.IMPERIAL
                    ? R.string.TILES_DISTANCE_IMPERIAL_TITLE : R.string.TILES_DISTANCE_METRIC_TITLE;
        }
        return getName();
    }

    /**
     * Progress in the units of the goal: steps, calories, minutes, km or miles as the user shows
     * distance, and minutes of sleep (kept in the preferences, not in the activity data).
     */
    private double getActivityProgress(Context context, ActivityData data, User user) {
        switch (category) {
            case STEP:
                return data.getStepCount();
            case CALORIE:
                return data.getCalories();
            case ACTIVITY_MINUTES:
                return data.getActivitySeconds() / 60.0;
            case DISTANCE:
                if (user.getProfile().getDisplayUnits() == User.Units.IMPERIAL) {
                    return data.getDistance();
                }
                return WeightsAndMeasuresUtil.convertToMetricKm(data.getDistance());
            case SLEEP:
                return SharedPreferencesUtil.getSleepMinutes(SharedPreferencesUtil.getUserPrefs(context));
            default:
                return 0;
        }
    }

    private String getActivityCountText(Context context, ActivityData data, User user) {
        String text;
        if (category == Goal.Category.SLEEP) {
            int minutes = data.getSleepMinutes() > 0 ? data.getSleepMinutes()
                    : (int) getActivityProgress(context, data, user);
            text = context.getString(R.string.hours_minutes_format, minutes / 60, minutes % 60);
        } else {
            text = NumberFormatterUtil.formatForChallengeCard(context, data, category, user);
        }
        if (text.isEmpty()) {
            text = context.getString(R.string.zero);
        }
        if (category == Goal.Category.DISTANCE) {
            text = context.getString(user.getProfile().getDisplayUnits() == User.Units.IMPERIAL
                    ? R.string.TILE_DISTANCE_UNITS_US : R.string.TILE_DISTANCE_UNITS_METRIC, text);
        }
        return text;
    }

    private void showActivityGoal(Context context, ActivityTile tile, User user, float progress) {
        double goal;
        String goalText;
        switch (category) {
            case DISTANCE:
                goal = WeightsAndMeasuresUtil.getConvertedGoalDistance(user);
                goalText = context.getString(user.getProfile().getDisplayUnits() == User.Units.IMPERIAL
                        ? R.string.TILE_DISTANCE_UNITS_US : R.string.TILE_DISTANCE_UNITS_METRIC,
                        NumberFormatterUtil.formatDoubleWithCommasAndDecimals(goal));
                break;
            case SLEEP:
                goal = user.getGoal(category);
                goalText = String.format(context.getString(R.string.sleep_goal_format),
                        NumberFormatterUtil.formatDoubleWithCommasAndDecimals(goal / 60.0));
                break;
            default:
                goal = user.getGoal(category);
                goalText = NumberFormatterUtil.formatDoubleWithCommasAndDecimals(goal);
                break;
        }
        setGoalText(tile, context.getString(R.string.TILES_ACTIVITY_GOAL, goalText));
        // Past the goal, the second arc measures progress against twice the goal.
        new ProgressableArcView().update(context, tile, this, progress, (float) (goal * 2), (float) goal);
    }

    /**
     * A day counts once it has an entry; for yes/no journals only a "yes" counts.
     */
    private int countDaysLogged(LogEntry[] entries) {
        Set<Integer> days = new HashSet<>();
        Calendar calendar = Calendar.getInstance();
        for (LogEntry entry : entries) {
            if (getJournalType().hasNegative() && entry.getValue() <= 0) {
                continue;
            }
            calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(entry.getEpochSeconds()));
            days.add(calendar.get(Calendar.DAY_OF_YEAR));
        }
        return days.size();
    }

    private static void setCountText(ActivityTile tile, String text) {
        TranslatingTextGroup group = (TranslatingTextGroup) tile.findViewById(R.id.tileMetricCountGoalContainer);
        ((TextView) group.getChildAt(0)).setText(text);
    }

    private static void setGoalText(ActivityTile tile, String text) {
        TranslatingTextGroup group = (TranslatingTextGroup) tile.findViewById(R.id.tileMetricCountGoalContainer);
        ((TextView) group.getChildAt(1)).setText(text);
    }

    /**
     * Reads a journal table off the main thread for one tile and fills the tile on the main
     * thread.
     */
    private abstract static class JournalTileTask extends AsyncTask<Context, Void, LogEntry[]> {
        final Context context;
        final ActivityTile tile;
        final User user;

        JournalTileTask(Context context, ActivityTile tile, User user) {
            this.context = context;
            this.tile = tile;
            this.user = user;
        }
    }
}
