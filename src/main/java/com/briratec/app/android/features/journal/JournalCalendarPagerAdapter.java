/*
 * Builds one pager page per month for a journal, each page showing a calendar, a weekly-grouped
 * entry list, streak counts, a reminder card and an icon, with the enabled set choosing which are
 * visible. The outer adapter turns a page position into a month and year and passes the journal
 * type and enabled views to the page fragment through its arguments bundle. The fragment finds its
 * views in onCreateView, then reads its arguments and works out a date window in
 * onActivityCreated, and loads entries for that window on a background task. It registers with the
 * activity's journal manager from onStart to onStop, so journal changes reload the entries and
 * streaks.
 */
package com.briratec.app.android.features.journal;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briratec.app.android.DependencyInjector;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.WeeklyLogListAdapter;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.listeners.NestedScrollWithFabListener;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.GoogleAnalyticsUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.app.util.ViewUtils;
import com.briratec.rest.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

class JournalCalendarPagerAdapter extends JournalMonthPagerAdapter {

    private static final String TAG = "JournalCalendarAdapter";
    /**
     * Copied in the constructor so later changes to the caller's set do not reach pages created
     * afterwards.
     */
    private final EnumSet<JournalHistoryFragment.HistoryView> historyViews;

    public JournalCalendarPagerAdapter(Context context,
                                       FragmentManager fm,
                                       JournalType journalType,
                                       EnumSet<JournalHistoryFragment.HistoryView> enabledViews) {
        super(context, fm, journalType);
        historyViews = EnumSet.copyOf(enabledViews);
    }

    @Override
    public Fragment getItem(int position) {
        // The inherited calendarFromPosition supplies the page's month and year; only those two
        // fields are passed on, with a fresh copy of the enabled views.
        Calendar calendar = calendarFromPosition(position);
        return JournalCalendarViewFragment.newInstance(logJournalType,
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.YEAR),
                historyViews);
    }

    /**
     * One month page; it must be created through newInstance, because onActivityCreated reads the
     * type, month, year and enabled views back from the arguments bundle.
     */
    public static class JournalCalendarViewFragment extends Fragment implements JournalUpdatedListener {

        private static final String CALENDAR_MONTH = "CALENDAR_MONTH";
        private static final String CALENDAR_YEAR = "CALENDAR_YEAR";
        JournalCalendar journalCalendar;
        private ImageView journalIcon;
        private View streakTile;
        private ImageView streakIcon;
        private TypefaceTextView bestStreakValue;
        private TypefaceTextView currentStreakValue;
        JournalType logJournalType;
        LogEntry[] data;
        WeeklyLogListAdapter listAdapter;
        private WeeklyLogListAdapter.ListItem<LogEntry> listData;
        /**
         * Page window in epoch milliseconds, set in onActivityCreated and reused by every
         * refreshEntries query, so later updates always reload the whole window.
         */
        long dataStartMilli;
        long dataEndMilli;
        EnumSet<JournalHistoryFragment.HistoryView> enabledViews;
        private ReminderCardView reminderCardView;
        private RecyclerView dataList;
        /**
         * Per-day summary: the maximum for rating-style types, the sum for amount types, the last
         * entry's value for the next group, and the entry count for event types. For example,
         * values 3, 7 and 5 in one day give 7, 15, 5 or 3 respectively. Unlisted types throw, so a
         * new journal type must be added here, in getFormatter and in getWeeklySummaryFunc.
         */
        private final WeeklyLogListAdapter.SummaryFunction<LogEntry> summaryFunc = entries -> {
            switch (logJournalType) {
                case ANXIETY:
                case FATIGUE:
                case GLOBAL_ASSESSMENT_OF_RA:
                case PAIN:
                    double max = 0;
                    for (LogEntry e : entries) {
                        max = Math.max(max, e.getValue());
                    }
                    return max;
                case HYDRATION:
                case BOTTLE_FEEDING:
                case BREAST_PUMPING:
                    double sum = 0;
                    for (LogEntry e : entries) {
                        sum += e.getValue();
                    }
                    return sum;
                case WEIGHT:
                case CHILD_WEIGHT:
                case BLOOD_SUGAR:
                case DIET:
                case MEDITATION:
                case CHORES:
                case EXERCISE:
                case MEDICATION:
                case WALK_PET:
                case MORNING_STIFFNESS:
                case PERSONAL_1:
                case PERSONAL_2:
                case SLEEP_QUALITY:
                case GLUTEN:
                case SUGAR_AVOIDANCE:
                    return entries.get(entries.size() - 1).getValue();
                case DIAPER:
                case NAPS:
                case NURSING:
                case FETAL_MOVEMENT:
                    return entries.size();
                default:
                    throw new IllegalArgumentException("Unhandled journal type " + logJournalType);
            }
        };

        /**
         * Creates a presentation-ready list from a list of archive entries.
         * <p/>
         * Returned list contains headers (Dates of weeks) and groups of items
         * that can be grouped by the day.
         */
        final List<Object> convertListData(LogEntry[] rawData) {
            // With no context the formatter and labels cannot be built, so an empty list is
            // returned and the adapter shows nothing.
            final Context ctx = getContext();
            if (ctx == null) {
                return new ArrayList<>();
            }
            final List<Object> resultList = new ArrayList<>();
            Calendar prevDate = null;
            List<LogEntry> list = new ArrayList<>();
            List<List<LogEntry>> week = new ArrayList<>();
            // Consecutive entries falling on the same day are collected in list; a day change
            // closes that group, and a week change also closes the week. Every insert goes to
            // index 0, which reverses the order and puts each week header above its own days.
            // Tracing days D1 and D2 in week one and D3 in week two gives [H2, D3, H1, D2, D1].
            for (LogEntry item : rawData) {
                Calendar eventDate = Calendar.getInstance();
                eventDate.setTimeInMillis(item.getEpochSeconds() * 1000L);
                // prevDate is null only for the first entry, which starts the first group without
                // closing anything.
                if (prevDate == null || !DateUtil.shareSamePeriod(eventDate, prevDate, Calendar.DAY_OF_YEAR)) {
                    if (!list.isEmpty()) {
                        //Add a group for this entry
                        resultList.add(0, new WeeklyLogListAdapter.ListItem<>(list, summaryFunc, getFormatter(logJournalType, ctx)));
                        //Prep weekly data cell
                        week.add(list);
                        list = new ArrayList<>();
                        // Only checked on a day change, so the week header is labelled from
                        // prevDate, the last day of the week being closed, and averages the days
                        // collected in week.
                        if (!DateUtil.shareSamePeriod(eventDate, prevDate, Calendar.WEEK_OF_YEAR)) {
                            //Add weekly cell
                            resultList.add(0, new WeeklyLogListAdapter.Header(
                                    DateUtil.getWeeklyLabel(getContext(), prevDate, false),
                                    getWeeklyValue(week)
                            ));
                            week = new ArrayList<>();
                        }
                    }
                    // A fresh Calendar is made rather than reusing eventDate, so prevDate keeps
                    // the first entry time of the current day.
                    prevDate = Calendar.getInstance();
                    prevDate.setTimeInMillis(item.getEpochSeconds() * 1000L);
                }
                list.add(item);
            }
            // The loop only closes a group when a later entry starts a new day, so the final day
            // and its week header are added here.
            if (!list.isEmpty()) {
                resultList.add(0, new WeeklyLogListAdapter.ListItem<>(list, summaryFunc, getFormatter(logJournalType, getContext())));
                week.add(list);
                resultList.add(0, new WeeklyLogListAdapter.Header(
                        DateUtil.getWeeklyLabel(getContext(), prevDate, false),
                        getWeeklyValue(week)
                ));
            }
            return resultList;
        }

        /**
         * Units are read once when the formatter is built and captured by the lambda; they may be
         * null when no activity is found.
         */
        private WeeklyLogListAdapter.DoubleFormatter getFormatter(JournalType journalType, Context ctx) {
            final User.Units units = getUnits(ctx);
            return doubleVal -> {
                switch (logJournalType) {
                    case HYDRATION:
                    case ANXIETY:
                    case WEIGHT:
                    case CHILD_WEIGHT:
                    case BLOOD_SUGAR:
                    case FATIGUE:
                    case PAIN:
                    case MEDICATION:
                    case CHORES:
                    case DIET:
                    case EXERCISE:
                    case MEDITATION:
                    case WALK_PET:
                    case MORNING_STIFFNESS:
                    case PERSONAL_1:
                    case PERSONAL_2:
                    case SLEEP_QUALITY:
                    case GLOBAL_ASSESSMENT_OF_RA:
                    case BOTTLE_FEEDING:
                    case BREAST_PUMPING:
                    case GLUTEN:
                    case SUGAR_AVOIDANCE:
                        return logJournalType.getLogFormatter().format(doubleVal, ctx, units);
                    case DIAPER:
                    case NAPS:
                    case NURSING:
                    case FETAL_MOVEMENT:
                        // Count-type values are whole numbers, so they are truncated to an int
                        // string, for example 3.0 becomes "3".
                        return Integer.toString((int) doubleVal);
                    default:
                        throw new IllegalArgumentException("Unhandled journal type " + logJournalType);

                }
            };
        }

        /**
         * Returns null when no activity is found from ctx. Otherwise the activity must be a
         * BriratecMainActivity for the cast.
         */
        private User.Units getUnits(Context ctx) {
            // The cast fails with a ClassCastException if the hosting activity is of another type.
            final BriratecMainActivity activity = (BriratecMainActivity) ViewUtils.scanForActivity(ctx);
            if (activity != null) {
                return activity.getCurrentUser().getProfile().getDisplayUnits();
            } else {
                return null;
            }
        }

        /**
         * Calculate summary value for a series of days.
         */
        private WeeklyLogListAdapter.SummaryFunction<List<LogEntry>> getWeeklySummaryFunc() {
            // Types that return a function get a weekly average of the day summaries; types that
            // return null get no weekly value, and getWeeklyValue then gives an empty string.
            switch (logJournalType) {
                case ANXIETY:
                case FATIGUE:
                case PAIN:
                case WEIGHT:
                case CHILD_WEIGHT:
                case GLOBAL_ASSESSMENT_OF_RA:
                case HYDRATION:
                case BOTTLE_FEEDING:
                case MORNING_STIFFNESS:
                case SLEEP_QUALITY:
                case BREAST_PUMPING:
                case NURSING:
                case FETAL_MOVEMENT:
                    // Each day's summary from summaryFunc is added and divided by the number of
                    // non-empty days, for example day summaries 4 and 6 give 5. An empty week list
                    // returns -1.
                    return entries -> {
                        if (!entries.isEmpty()) {
                            double sumTot = 0;
                            int ct = 0;
                            for (List<LogEntry> item : entries) {
                                if (!item.isEmpty()) {
                                    sumTot += summaryFunc.getSummary(item);
                                    ct++;
                                }
                            }
                            return sumTot / ct;
                        } else {
                            return -1;
                        }
                    };
                case BLOOD_SUGAR:
                case NAPS:
                case DIET:
                case MEDITATION:
                case CHORES:
                case EXERCISE:
                case MEDICATION:
                case WALK_PET:
                case PERSONAL_1:
                case PERSONAL_2:
                case GLUTEN:
                case SUGAR_AVOIDANCE:
                case DIAPER:
                    return null;
                default:
                    throw new IllegalArgumentException("Unhandled journal type " + logJournalType);
            }
        }

        private String getWeeklyValue(final List<List<LogEntry>> entries) {
            final WeeklyLogListAdapter.SummaryFunction<List<LogEntry>> func = getWeeklySummaryFunc();
            if (func != null) {
                // The weekly average is formatted with the same per-type formatter as the day rows
                // and wrapped in the average_value_format string resource.
                final double summaryVal = func.getSummary(entries);
                final String formattedVal = getFormatter(logJournalType, getContext()).format(summaryVal);
                return getResources().getString(R.string.average_value_format, formattedVal);
            }
            return "";
        }

        public static JournalCalendarViewFragment newInstance(JournalType logJournalType, int calendarMonth, int calendarYear, EnumSet<JournalHistoryFragment.HistoryView> enabledViews) {
            JournalCalendarViewFragment fragment = new JournalCalendarViewFragment();
            Bundle args = new Bundle();
            args.putInt(CALENDAR_MONTH, calendarMonth);
            args.putInt(CALENDAR_YEAR, calendarYear);
            args.putSerializable("serializable", logJournalType);
            // The keys "serializable" and "HistoryView" must match the ones read in
            // onActivityCreated.
            args.putSerializable("HistoryView", EnumSet.copyOf(enabledViews));
            fragment.setArguments(args);
            return fragment;
        }

        private void refreshStreaks() {
            // The streak views are only updated when the summary tile is enabled; a stored count
            // of -1 is shown as "--".
            if (enabledViews.contains(JournalHistoryFragment.HistoryView.SUMMARY_TILE)) {
                int streakCount = SharedPreferencesUtil.getJournalCurrentStreak(getActivity(), logJournalType);
                int bestStreakCount = SharedPreferencesUtil.getJournalBestStreak(getActivity(), logJournalType);
                currentStreakValue.setText(streakCount == -1 ? "--" : String.valueOf(streakCount));
                bestStreakValue.setText(bestStreakCount == -1 ? "--" : String.valueOf(bestStreakCount));
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The type must be read here before onStart, which registers the listener under
            // logJournalType.
            logJournalType = (JournalType) getArguments().getSerializable("serializable");
            final int calendarMonth = getArguments().getInt(CALENDAR_MONTH);
            final int calendarYear = getArguments().getInt(CALENDAR_YEAR);
            enabledViews = (EnumSet<JournalHistoryFragment.HistoryView>) getArguments().getSerializable("HistoryView");

            {//Determine start date to request data

                // Setting DAY_OF_WEEK and DAY_OF_WEEK_IN_MONTH last makes the Calendar resolve to
                // the first first-day-of-week in the month. If that is not the 1st, stepping back
                // seven days reaches the week start before the 1st. For example, with Sunday as
                // the first day and a month starting on a Wednesday, the first Sunday is the 5th,
                // and the window starts on the Sunday four days before the 1st.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, calendarMonth);
                calendar.set(Calendar.YEAR, calendarYear);
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
                if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
                    calendar.add(Calendar.DAY_OF_MONTH, -7);//make sure we have a full week in the series
                }
                DateUtil.setToStartOfDay(calendar);
                dataStartMilli = calendar.getTimeInMillis();
            }

            {//Determine end date to request data
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, calendarMonth);
                calendar.set(Calendar.YEAR, calendarYear);

                // The end is the month's last day pushed forward to Saturday, for example a last
                // day on Thursday the 30th moves to Saturday the 2nd of the next month. Saturday
                // is fixed here, not derived from the locale's first day of week.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

                while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                DateUtil.setToEndOfDay(calendar);
                dataEndMilli = calendar.getTimeInMillis();

            }

            // Window bounds are converted to epoch seconds to match the units refreshEntries
            // compares against and the journal table query takes.
            int dayFromSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(dataStartMilli);
            int dayToSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(dataEndMilli);

            // Each history view gets a visibility from the enabled set; the views were found in
            // onCreateView, which runs before this method.
            for (JournalHistoryFragment.HistoryView elem : JournalHistoryFragment.HistoryView.values()) {
                final int visibility = enabledViews.contains(elem) ? View.VISIBLE : View.GONE;
                switch (elem) {
                    case DATA_LIST:
                        dataList.setVisibility(visibility);
                        break;
                    case ALARM_TILE:
                        reminderCardView.setVisibility(visibility);
                        break;
                    case SUMMARY_TILE:
                        streakTile.setVisibility(visibility);
                        break;
                    case ICON:
                        journalIcon.setVisibility(visibility);
                        break;
                    case CALENDAR:
                        journalCalendar.setVisibility(visibility);
                        break;
                }

            }
            journalCalendar.initMonth(calendarMonth, calendarYear, logJournalType);

            // The load result is delivered later on the main thread, after this method returns, so
            // the list adapter created below already exists when onPostExecute uses it.
            refreshEntries(dayFromSeconds, dayToSeconds);

            if (logJournalType != null) {
                journalIcon.setImageResource(logJournalType.getSmallIconId());
                streakIcon.setImageResource(logJournalType.getIconId());
            }

            refreshStreaks();
            if (enabledViews.contains(JournalHistoryFragment.HistoryView.ALARM_TILE)) {
                // The reminder card is only set up when enabled; clicks are logged to Google
                // Analytics with the journal key before the card handles them.
                reminderCardView.updateJournalType((JournalType) getArguments().getSerializable("serializable"));
                reminderCardView.setOnClickListener(v -> {
                    GoogleAnalyticsUtil.createGaLog(GoogleAnalyticsUtil.REMINDERS, GoogleAnalyticsUtil.SELECT_FROM_JOURNAL, logJournalType.getKey());
                    reminderCardView.onClick();
                });
            }

            if (enabledViews.contains(JournalHistoryFragment.HistoryView.DATA_LIST)) {
                // A new adapter starts empty and is filled by refreshEntries with headers and day
                // groups, using the header and item layouts in that order.
                listAdapter = new WeeklyLogListAdapter(new ArrayList<Object>(), new int[]{
                        R.layout.log_view_header,
                        R.layout.log_view_item
                });
                dataList.setAdapter(listAdapter);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The inflater is cloned with the journaling theme so this page's views use that style
            // whatever the activity theme is.
            View view = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Journaling))
                    .inflate(R.layout.journal_calendar_page_layout, container, false);

            journalCalendar = (JournalCalendar) view.findViewById(R.id.journal_calendar_view);
            journalIcon = (ImageView) view.findViewById(R.id.journal_icon);
            streakTile = view.findViewById(R.id.journal_calendar_tile);
            streakIcon = (ImageView) view.findViewById(R.id.streak_tile_icon);
            bestStreakValue = (TypefaceTextView) view.findViewById(R.id.best_streak_value);
            currentStreakValue = (TypefaceTextView) view.findViewById(R.id.current_streak_value);
            reminderCardView = (ReminderCardView) view.findViewById(R.id.reminder_card);
            dataList = (RecyclerView) view.findViewById(R.id.data_list);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // With nested scrolling off, the list does not take nested scrolls and the
                // surrounding NestedScrollView scrolls the whole page.
                dataList.setNestedScrollingEnabled(false);
            }

            // The floating action button lives in the activity layout; when found, the scroll
            // listener is given the button so page scrolling can act on it.
            final FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.add_journal);

            if (fab != null) {
                final NestedScrollView nestedScrollView = (NestedScrollView) view.findViewById(R.id.scroll_view);

                nestedScrollView.setOnScrollChangeListener(new NestedScrollWithFabListener(fab));
            } else {
                Log.e(TAG, "Couldn't find fab to register with scrollview.");
            }
            return view;
        }

        @Override
        public void onDateRangeUpdate(int dayFrom, int dayTo) {
            refreshEntries(dayFrom, dayTo); //TODO optimize
            refreshStreaks();
        }


        @Override
        public void onStart() {
            super.onStart();
            ((DependencyInjector) getActivity()).getJournalManager().addListener(logJournalType, this);
        }

        @Override
        public void onStop() {
            final DependencyInjector activity = (DependencyInjector) getActivity();
            // The activity can be null when the fragment is detached; then there is nothing to
            // unregister from.
            if(activity != null) {
                activity.getJournalManager().removeListener(logJournalType, this);
            }
            super.onStop();
        }

        public void refreshEntries(final int startDay, final int endDay) {
            // Reloads only when the given range in seconds overlaps this page's window; the query
            // still fetches the full window, not just the given range.
            if (endDay * 1000L >= dataStartMilli && startDay * 1000L <= dataEndMilli) {
                new AsyncTask<Context, Void, LogEntry[]>() {
                    @Override
                    protected LogEntry[] doInBackground(Context... params) {
                        return JournalTable.getInstance(logJournalType).getEntriesForTimeFrame(
                                params[0],
                                (int) (dataStartMilli / 1000L),
                                (int) (dataEndMilli / 1000L),
                                true);
                    }

                    @Override
                    protected void onPostExecute(LogEntry[] entries) {
                        // Kept in data so the list is rebuilt from the latest result; the calendar
                        // and list are only updated when their views are enabled.
                        data = entries;
                        if (enabledViews.contains(JournalHistoryFragment.HistoryView.CALENDAR)) {
                            journalCalendar.addEntryStates(entries, dataStartMilli, dataEndMilli);
                        }
                        if (enabledViews.contains(JournalHistoryFragment.HistoryView.DATA_LIST)) {
                            listAdapter.refresh(convertListData(data));
                        }
                    }
                }.execute(getContext());
            }
        }
    }

}
