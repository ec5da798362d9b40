/*
 * Tile view, built from XML, that shows one activity category's daily progress as a ring, a
 * progress figure and a goal label, with text and colors chosen by the UIType named in its
 * attributes (ACER or OLD branches). setActivity must be called first: it records the category and
 * sets the ring color, goal, background, title, icon and save type for it. updateProgress then
 * takes the matching value out of ActivityData, and updateGoal(User) refreshes the goal. Both
 * paths write the shared goal and progress fields and then recompute the ring from them. Sleep
 * progress is read from shared preferences on a background task and applied when that task
 * finishes.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.charts.ChartFragment;
import com.briratec.app.android.customviews.RingCounterView;
import com.briratec.app.constants.AndroidConstants;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;
import com.briratec.rest.ActivityData;
import com.briratec.rest.Goal;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A tile that shows the progress toward a daily goal. There are 3 ways that the
 * progress bar can be created.
 */
@Deprecated
public class OldActivityTile extends Tile {

    private RingCounterView progressView;
    private ImageView iconView;
    private TextView goalView;
    private TextView typeView;
    /**
     * Goal in the category's unit: minutes for SLEEP and ACTIVITY_MINUTES, the converted distance
     * for DISTANCE. It is the divisor of the ring fill.
     */
    private double goal;
    /**
     * Assigned by setActivity and read by every switch in this class, so it must be set before any
     * goal or progress update.
     */
    private Goal.Category currentCategory;
    private TextView progressTextView;
    /**
     * Starts at -1, so the first updateProgressText call with a real value sees a change and
     * draws.
     */
    private double progress = -1;

    /**
     * Fixed at construction from the XML attribute. It picks between the ACER and OLD formatting
     * and coloring branches.
     */
    private final UIType uiType;

    public OldActivityTile(Context context, AttributeSet attrs) {
        super(context, attrs, readSize(context, attrs));

        // Attribute index 1 holds the UI type name. valueOf needs an exact UIType constant name,
        // so a missing or misspelled value makes construction throw.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TileAttributes, 0, 0);
        String type = a.getString(1);
        a.recycle();
        uiType = UIType.valueOf(type);
    }

    /**
     * Static because it runs inside the super(...) call, before any field exists. It reads
     * attribute index 0 as the tile size, with 1 as the default.
     */
    private static int readSize(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TileAttributes, 0, 0);
        int size = a.getInteger(0, 1);
        a.recycle();
        return size;
    }

    /**
     * Shrinks every run of non-digit characters to half size and keeps digits full size. For
     * "7h30m", 'h' opens a run at 1 and '3' closes it at 2; 'm' opens one at 4, which the length
     * closes at 5. The result is half-size spans [1,2) and [4,5). Spaces and '.' count as
     * non-digits too.
     */
    private void customSleepString(String string) {
        SpannableString spannable = new SpannableString(string);

        List<Integer> subStringIndexesStart = new ArrayList<>();
        List<Integer> subStringIndexesEnd = new ArrayList<>();

        boolean isLastLetter = false;

        for (int i = 0; i < string.length(); i++) {
            if (Character.isDigit(string.charAt(i))) {
                if (isLastLetter) {
                    subStringIndexesEnd.add(i);
                }
                isLastLetter = false;
            } else {
                if (!isLastLetter) {
                    subStringIndexesStart.add(i);
                }
                isLastLetter = true;
            }
        }

        // A string that ends on a non-digit leaves its last run open. Without this close, the ends
        // list would be one shorter than the starts list.
        if (isLastLetter) {
            subStringIndexesEnd.add(string.length());
        }

        // Starts and ends pair up by index, because each run adds one start and then exactly one
        // end.
        for (int i = 0; i < subStringIndexesStart.size(); i++) {
            spannable.setSpan(new RelativeSizeSpan(0.5f), subStringIndexesStart.get(i),
                    subStringIndexesEnd.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        progressTextView.setText(spannable);
    }

    public static OldActivityTile inflate(Context context) {
        // The cast holds only if the root element of activity_tile_layout is an OldActivityTile.
        return (OldActivityTile) inflate(context, R.layout.activity_tile_layout, null);
    }

    /**
     * Initializes the colors for this tile.
     *
     * @param startGradient Color resource ID for the top of the gradient.
     * @param endGradient Color resource ID for the bottom of the gradient.
     */
    private void initColor(int startGradient, int endGradient) {
        // ACER fills the whole tile with the start color only. OLD paints a top-to-bottom gradient
        // behind the goal label. Any other UIType leaves the colors unchanged.
        switch (uiType) {
            case ACER:
                this.setBackgroundColor(ContextCompat.getColor(getContext(), startGradient));
                break;
            case OLD:
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                        ContextCompat.getColor(getContext(), startGradient),
                        ContextCompat.getColor(getContext(), endGradient)
                });
                goalView.setBackground(gradient);
                break;
        }
    }

    /**
     * Initializes the icon of the tile
     * @param icon Drawable resource ID
     */
    private void initIconView(int icon) {
        if (iconView != null) {
            iconView.setImageResource(icon);
        }
    }

    /**
     * Initializes the color of the progress circle on the tile.
     * @param color Color resource ID.
     */
    private void initProgressView(int color) {
        if (progressView != null) {
            progressView.setColor(ContextCompat.getColor(getContext(), color));
        }
    }

    /**
     * Initializes the text of the goal type
     * @param stringId String resource ID. Unlike the rest of the inits, this
     *                 method will not work with a color id or a drawable id.
     */
    private void initTypeView(int stringId) {
        if (typeView != null) {
            typeView.setText(stringId);
        }
    }

    /**
     * Stores the goal and redraws the ring before the label, so the fill always uses the new
     * divisor.
     */
    private void updateGoal(double goal) {
        this.goal = goal;
        updateProgressView();
        if (goalView != null) {
            String text;
            switch (currentCategory) {
                // ACER shows hours and minutes from the whole-minute goal. OLD shows hours, so a
                // 450-minute goal becomes 7.5 inside sleep_goal_format.
                case SLEEP:
                    if (uiType == UIType.ACER) {
                        text = DateUtil.getHoursAndMinutesFromMinutes(getContext(), (int) goal);
                    } else {
                        text = String.format(getResources().getString(R.string.sleep_goal_format),
                                NumberFormatterUtil.formatDoubleWithCommasAndDecimals(goal / 60.0));
                    }
                    break;
                // The break sits inside the if. A non-ACER tile falls through to the plain number
                // format in default.
                case ACTIVITY_MINUTES:
                    if (uiType == UIType.ACER) {
                        text = DateUtil.getHoursAndMinutesFromMinutes(getContext(), (int) goal);
                        break;
                    }
                default:
                    text = NumberFormatterUtil.formatDoubleWithCommasAndDecimals(goal);
            }
            // Every category's text, including the formatted sleep and minutes forms, is then
            // wrapped in the shared goal template.
            text = String.format(getResources().getString(R.string.TILES_ACTIVITY_GOAL), text);
            goalView.setText(text);
        }
    }

    /**
     * Compares against the stored progress field, so callers must run this before overwriting that
     * field. Only ACER activity minutes format the progress argument itself. Every other case
     * formats the figure taken from data.
     */
    private void updateProgressText(double progress, ActivityData data, User user) {
        if (progressTextView != null) {
            // Skips redrawing when the value has not moved by more than EPSILON.
            if (Math.abs(this.progress - progress) > AndroidConstants.EPSILON) {
                String text;
                if (currentCategory == Goal.Category.ACTIVITY_MINUTES && uiType == UIType.ACER) {
                    text = DateUtil.getHoursAndMinutesFromMinutes(getContext(), (int) progress);
                } else {
                    text = NumberFormatterUtil.formatForChallengeCard(getContext(), data, currentCategory, user);
                }

                // An empty formatter result becomes the zero string, so the tile never shows a
                // blank figure.
                if (text.compareTo("") == 0) {
                    text = getResources().getString(R.string.zero);
                }

                // Only the OLD sleep tile gets the half-size letters. Every other case sets the
                // text unchanged.
                if (currentCategory == Goal.Category.SLEEP && uiType == UIType.OLD) {
                    customSleepString(text);
                } else {
                    progressTextView.setText(text);
                }
            }
        }
    }

    private void updateProgressView() {
        if (progressView != null) {
            // The fill is the fraction of the goal in degrees: progress 5000 with goal 10000 gives
            // 180. Progress past the goal goes beyond 360. A goal of 0 yields an infinite or NaN
            // quotient, which the int cast turns into Integer.MAX_VALUE or 0.
            progressView.setDegreesFilled((int) (progress * 360.0 / goal));
        }
    }

    @Override
    public Bundle getBundle() {
        // Picks the chart shown when the tile is opened. A category not listed here gives null.
        switch (currentCategory) {
            case CALORIE:
                return ChartFragment.getBundleForChart(ChartActivityType.CALORIES);
            case ACTIVITY_MINUTES:
                return ChartFragment.getBundleForChart(ChartActivityType.MINUTE);
            case STEP:
                return ChartFragment.getBundleForChart(ChartActivityType.STEP);
            case STAIR:
                return ChartFragment.getBundleForChart(ChartActivityType.STEP);
            case DISTANCE:
                return ChartFragment.getBundleForChart(ChartActivityType.DISTANCE);
            case SLEEP:
                return ChartFragment.getBundleForChart(ChartActivityType.SLEEP);
        }

        return null;
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHART;
    }

    /**
     * Finds important views from the inflated XML.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Each lookup may find nothing in a given layout. The field then stays null, which is why
        // every init and update helper checks for null first.
        View progressView = findViewById(R.id.progress_view);
        if (progressView != null) {
            this.progressView = (RingCounterView) progressView;
        }

        View goalView = findViewById(R.id.goal_view);
        if (goalView != null) {
            this.goalView = (TextView) goalView;
        }

        View typeView = findViewById(R.id.type_view);
        if (typeView != null) {
            this.typeView = (TextView) typeView;
        }

        View iconView = findViewById(R.id.icon_view);
        if (iconView != null) {
            this.iconView = (ImageView) iconView;
        }

        View progressTextView = findViewById(R.id.progress_text);
        if (progressTextView != null) {
            this.progressTextView = (TextView) progressTextView;
        }
    }

    /**
     * Lays out the inflated XML
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child is placed at the top-left padding corner at its measured size, so children
        // overlap rather than stack.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + getChildAt(i).getMeasuredWidth(),
                    getPaddingTop() + getChildAt(i).getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are forced to the tile's full measured width and height, padding included.
        measureChildren(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    /**
     * Sets what corresponds to this tile and initializes the view to match.
     *
     * @param category The category of the tile.
     * @param user The current user.
     */
    public void setActivity(Goal.Category category, User user) {
        // Must come before updateGoal, which switches on the current category.
        currentCategory = category;
        switch (category) {
            case SLEEP:
                initProgressView(R.color.sleep_circle);
                updateGoal(user.getGoal(category));
                initColor(R.color.sleep_start, R.color.sleep_end);
                initTypeView(R.string.TILES_SLEEP_TITLE);
                initIconView(R.drawable.sleep_icon);
                setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_SLEEP);
                break;
            case CALORIE:
                initProgressView(R.color.calories_circle);
                updateGoal(user.getGoal(category));
                initColor(R.color.calories_start, R.color.calories_end);
                initTypeView(R.string.calories);
                initIconView(R.drawable.calorie_icon);
                setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_CALORIES);
                break;
            case STEP:
                initProgressView(R.color.steps_circle);
                updateGoal(user.getGoal(category));
                initColor(R.color.steps_start, R.color.steps_end);
                initTypeView(R.string.steps);
                initIconView(R.drawable.foot_icon);
                setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_STEPS);
                break;
            case ACTIVITY_MINUTES:
                initProgressView(R.color.minutes_circle);
                updateGoal(user.getGoal(category));
                initColor(R.color.minutes_start, R.color.minutes_end);
                initTypeView(R.string.minutes);
                initIconView(R.drawable.minutes_icon);
                setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_TIME);
                break;
            case STAIR:
                initProgressView(R.color.stairs_circle);
                updateGoal(user.getGoal(category));
                initColor(R.color.stairs_start, R.color.stairs_end);
                initTypeView(R.string.TILES_STAIRS_TITLE);
                initIconView(R.drawable.stairs_icon);
                setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_STAIRS);
                break;
            case DISTANCE:
                initProgressView(R.color.distance_circle);
                updateGoal(WeightsAndMeasuresUtil.getConvertedGoalDistance(user));
                initColor(R.color.distance_start, R.color.distance_end);
                // A user with no profile gets the metric title.
                initTypeView(user.getProfile() != null &&
                        user.getProfile().getDisplayUnits() == User.Units.IMPERIAL ?
                        R.string.TILES_DISTANCE_IMPERIAL_TITLE : R.string.TILES_DISTANCE_METRIC_TITLE);
                initIconView(R.drawable.distance_icon);
                setTileSaveType(DraggableTileView.TileSaveType.TILE_CONTENT_DISTANCE);
                break;
        }
    }

    /**
     * Refreshes only the goal for the category already set. DISTANCE uses the same unit conversion
     * as setActivity.
     */
    public void updateGoal(User user) {
        switch (currentCategory) {
            case DISTANCE:
                updateGoal(WeightsAndMeasuresUtil.getConvertedGoalDistance(user));
                break;
            default:
                updateGoal(user.getGoal(currentCategory));
        }
    }

    @Override
    public void updateProgress(final ActivityData data, final User user) {
        // Starts from the stored value, so SLEEP, which assigns nothing here, re-applies the old
        // progress on the synchronous path.
        double progress = this.progress;

        switch (currentCategory) {
            case CALORIE:
                progress = data.getCalories();
                break;
            case STEP:
                progress = data.getStepCount();
                break;
            case STAIR:
                progress = data.getStairCount();
                break;
            case ACTIVITY_MINUTES:
                // Seconds become fractional minutes: 1830 s gives 30.5.
                progress = data.getActivitySeconds() / 60.0;
                break;
            case DISTANCE:
                progress = data.getDistance();
                break;
            case SLEEP:
                // With no context, no read is scheduled and sleep progress stays at its previous
                // value.
                if (getContext() != null) {
                    final SharedPreferences prefs =
                            getContext().getSharedPreferences(
                                    "user", Context.MODE_PRIVATE);

                    // Sleep minutes are read off the main thread and applied when loaded
                    new AsyncTask<Void, Void, Integer>() {

                        @Override
                        protected Integer doInBackground(Void... params) {
                            return SharedPreferencesUtil.getSleepMinutes(prefs);
                        }

                        @Override
                        protected void onPostExecute(Integer sleepDuration) {
                            // Runs on the UI thread. It writes the minutes into the caller's
                            // ActivityData so the card formatter can read them, then follows the
                            // same text, field and ring order as the synchronous path.
                            double newProgress = sleepDuration;

                            data.setSleepMinutes(sleepDuration);
                            updateProgressText(newProgress, data, user);
                            OldActivityTile.this.progress = newProgress;
                            updateProgressView();
                        }
                    }.execute();
                }
                break;
            default:
                // A category without a data source counts as zero progress.
                progress = 0.0;
                break;
        }

        // Text is drawn before the field is overwritten, because updateProgressText compares
        // against the old value.
        updateProgressText(progress, data, user);
        this.progress = progress;
        updateProgressView();
    }
}
