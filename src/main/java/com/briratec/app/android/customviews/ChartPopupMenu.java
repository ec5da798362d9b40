/*
 * Popup menu that lets the user pick a chart period, a chart or log view, or a health metric, and
 * reports each accepted pick to a listener. Each Option links a clickable view and, for the four
 * view and period choices, a check-mark view. The constructor inflates the layout, sizes the
 * window, and attaches a click handler to every option view found. setChecked keeps the check
 * marks exclusive, and setOptionVisibility resizes the window when a row is shown or hidden.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import com.briratec.app.android.R;
import com.briratec.app.android.charts.ChartActivityType;
import com.briratec.app.android.features.journal.JournalType;

public class ChartPopupMenu extends PopupWindow {
    public interface OptionClickListener {
        void onOptionClicked(Option option);
    }

    /**
     * Each constant holds its row id, a check-mark id (-1 when the row has no mark), a serialized
     * name, and the matching chart and journal types, which are null where none applies.
     */
    public enum Option {
        DAY(R.id.day, R.id.check_day, "daily", null, null),
        WEEK(R.id.week, R.id.check_week, "weekly", null, null),
        CHART(R.id.chart, R.id.check_chart, "chart", null, null),
        LOG(R.id.logs, R.id.check_logs, "log", null, null),
        ACTIVITY_TIME(R.id.activityTime, -1, "activityTime", ChartActivityType.MINUTE, null),
        CALORIES(R.id.calories, -1, "calories", ChartActivityType.CALORIES, null),
        DISTANCE(R.id.distance, -1, "distance", ChartActivityType.DISTANCE, null),
        HEARTRATE(R.id.heartRate, -1, "heartRate", ChartActivityType.HEART_RATE, null),
        CONTINUOUS_HEARTRATE(R.id.continuousHeartRate, -1, "continuousHeartRate", ChartActivityType.CONTINUOUS_HEART_RATE, null),
        STEPS(R.id.steps, -1, "steps", ChartActivityType.STEP, null),
        SLEEP(R.id.sleep, -1, "sleep", ChartActivityType.SLEEP, null),
        PAIN(R.id.pain, -1, "pain", ChartActivityType.PAIN, JournalType.PAIN),
        ANXIETY(R.id.anxiety, -1, "anxiety", ChartActivityType.ANXIETY, JournalType.ANXIETY),
        SLEEP_QUALITY(R.id.sleep_quality, -1, "sleepQuality", ChartActivityType.SLEEP_QUALITY, JournalType.SLEEP_QUALITY),
        MORNING_STIFFNESS(R.id.morning_stiffness, -1, "morningStiffness", ChartActivityType.MORNING_STIFFNESS, JournalType.MORNING_STIFFNESS),
        FATIGUE(R.id.fatigue, -1, "fatigue", ChartActivityType.FATIGUE, JournalType.FATIGUE),
        RHEUMATOID_ARTHRITIS(R.id.rheumatoid_arthritis, -1, "rheumatoidArthritis", ChartActivityType.GLOBAL_ASSESSMENT_OF_RA, JournalType.GLOBAL_ASSESSMENT_OF_RA);

        final int optionId;
        final int checkId;
        final String jsonString;
        ChartActivityType chartActivityType;
        JournalType journalType;

        Option(int optionId, int checkId, String jsonString, ChartActivityType chartActivityType, JournalType journalType) {
            this.optionId = optionId;
            this.checkId = checkId;
            this.jsonString = jsonString;
            this.chartActivityType = chartActivityType;
            this.journalType = journalType;
        }

        /**
         * Matches the serialized name case-insensitively, so "WEEKLY" yields WEEK. Unknown names
         * and null give null.
         */
        public static Option getOptionFromString(String name) {
            for (Option option : Option.values()) {
                if (option.jsonString.equalsIgnoreCase(name)) {
                    return option;
                }
            }

            return null;
        }

        public ChartActivityType getChartActivityType() {
            return chartActivityType;
        }

        public int getCheckId() {
            return checkId;
        }

        public JournalType getJournalType() {
            return journalType;
        }

        public int getOptionId() {
            return optionId;
        }
    }

    public ChartPopupMenu(Context context, OptionClickListener listener) {
        super(context);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View popupWindowView = View.inflate(context, R.layout.chart_menu_layout, null);
        setContentView(popupWindowView);
        // Sizes the window before any option visibility has been changed.
        remeasure();

        for (final Option option : Option.values()) {
            final View child = popupWindowView.findViewById(option.getOptionId());
            if (child != null) {
                // The listener fires only when setChecked reports a change, so tapping an
                // already-checked choice again is ignored.
                child.setOnClickListener(v -> {
                    if (setChecked(option.getCheckId())) {
                        listener.onOptionClicked(option);
                    }
                });
            }
        }
    }

    /**
     * Measuring with 0, 0 passes UNSPECIFIED specs, so the window takes the content's natural
     * size.
     */
    private void remeasure() {
        View view = getContentView();
        view.measure(0, 0);
        setWidth(view.getMeasuredWidth());
        setHeight(view.getMeasuredHeight());
    }

    /**
     * Returns the first option, in declaration order, whose check mark is visible, or null when no
     * mark is showing.
     */
    public Option getSelectedOption() {
        for (final Option option : Option.values()) {
            final View checkMark = getContentView().findViewById(option.getCheckId());
            if (checkMark != null && checkMark.getVisibility() == View.VISIBLE) {
                return option;
            }
        }
        return null;
    }

    /**
     * Shows the mark with the given id and hides every other mark. It returns false only when that
     * mark was already visible. An id of -1 matches no mark view, so a metric row hides every mark
     * and still returns true.
     */
    public boolean setChecked(final int viewId) {
        boolean changed = true;
        for (final Option option : Option.values()) {
            final View child = getContentView().findViewById(option.getCheckId());
            if (child != null) {
                if (option.getCheckId() == viewId) {
                    if (child.getVisibility() == View.VISIBLE) {
                        //If the item you're clicking has already been clicked
                        changed = false;
                    } else {
                        child.setVisibility(View.VISIBLE);
                    }
                } else {
                    getContentView().findViewById(option.getCheckId()).setVisibility(View.INVISIBLE);
                }
            }
        }
        return changed;
    }

    /**
     * The window is remeasured only when the visibility actually changes. The return value tells
     * the caller whether it did.
     */
    public boolean setOptionVisibility(final Option option, int visibility) {
        if (getContentView().findViewById(option.getOptionId()).getVisibility() != visibility) {
            getContentView().findViewById(option.getOptionId()).setVisibility(visibility);
            remeasure();
            return true;
        }
        return false;
    }
}
